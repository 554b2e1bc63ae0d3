/*
 * Checks local-file features mostly by calling the services' singletons, MainTreeUtil and the
 * controllers directly where a user would click, and by using reflection where the handler is
 * private. registerEmulator logs in, turns off running double-clicked files on the device, and
 * registers the emulator held in standIn, which the launch tests use and which forgetEmulator
 * deletes at the end. TestEnvironment.emulatorStartFor runs a launch and returns a string; the
 * tests match its ending against the bracketed arguments they expect. Disk images are written with
 * TestEnvironment.diskWith into the shared temporary folder, under file names that differ between
 * tests.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.scene.input.KeyCode;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import droid64.d64.DiskImage;
import droidext.ExtDroidUtils;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.CreateNewD64Controller;
import se.draletro.assembly64.fx.MainTreeController;
import se.draletro.assembly64.fx.MainTreeUtil;
import se.draletro.assembly64.model.DragDropHolder;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.Emulator;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.tree.ArtifactFolder;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.service.EmulatorService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.ExecuteFileService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.PrivateFoldersService;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.util.LocalStorageUtil;
import stubs.servers.backend.Catalogue;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.GuiUtils2;

/**
 * Jobs 31-41: private folders, disk images in local folders, and the emulator (the stand-in in
 * stubs/bin registered as a VICE emulator, as Emulators > Add Emulator does).
 */
class LocalFilesAndEmulatorsJobsTest {

    @TempDir
    static Path dir;

    /**
     * The emulator registered once for the whole class; several tests launch it, and the emulator
     * test makes it the current choice again when it finishes.
     */
    private static Emulator standIn;

    @BeforeAll
    static void registerEmulator() throws Exception {
        TestEnvironment.login("localfiles@example.org");
        // Preferences > Device: double-clicked files go to the emulator, even while the device stand-in is online.
        U64Service.getInstance().setRunDoubleclickedFilesOnU64(false);
        // The display name carries the temporary folder's name, so it differs from emulators left
        // over from other runs.
        standIn = TestEnvironment.useEmulatorStandIn("Stand-in " + dir.getFileName());
    }

    @AfterAll
    static void forgetEmulator() {
        // Removes the registered emulator after every test has run, so it is not left in the
        // stored emulator list.
        EmulatorService.getInstance().deleteEmulator(standIn);
    }

    @Test
    void privateFoldersAreAddedAndDeleted() throws Exception {
        PrivateFoldersService folders = PrivateFoldersService.getInstance();
        // The count is taken first because folders stored earlier may already be present.
        int before = folders.getFolders().size();
        folders.addFolder(dir.toString());
        folders.addFolder(dir.toString());
        assertEquals(before + 1, folders.getFolders().size(), "a folder already present is not added again");
        // The folder just added is expected at the end of the list, at index before, so deleting
        // there brings the count back.
        folders.deleteFolderAtPosition(before);
        assertEquals(before, folders.getFolders().size());
        // A folder whose path is part of a stored one's is still a folder of its own.
        folders.addFolder(Files.createDirectories(dir.resolve("inner")).toString());
        folders.addFolder(dir.toString());
        assertEquals(before + 2, folders.getFolders().size());
        // The higher index is deleted first so that the lower index still points to the right
        // folder.
        folders.deleteFolderAtPosition(before + 1);
        folders.deleteFolderAtPosition(before);
    }

    @Test
    void createDiskFromTheFolderMenuWritesTheImage() throws Exception {
        File folder = Files.createDirectories(dir.resolve("created")).toFile();
        // The title includes the folder path, and lookupNow uses that title to find the dialog's
        // fields.
        String title = "Create Disk " + folder;
        CreateNewD64Controller ctrl = TestEnvironment.onFx(() -> GuiUtils2.<CreateNewD64Controller>showDialog(
                DialogProperties.newBuilder().fxml("create-disk.fxml").constructorArgs(folder).title(title).build()));
        TestEnvironment.onFx(() -> {
            ((TextField) TestEnvironment.lookupNow(title, "diskLabel")).setText("mydisk");
            ((TextField) TestEnvironment.lookupNow(title, "diskId")).setText("01");
            // __d81 is called before __createImage, and the created file is then expected to end
            // in .d81.
            ctrl.__d81();
            ctrl.__createImage();
            return null;
        });
        File created = ctrl.getCreatedImage();
        // The file name comes from the label as typed, in lowercase and with the extension: mydisk
        // becomes mydisk.d81 inside the chosen folder.
        assertEquals(new File(folder, "mydisk.d81"), created);
        DiskImage disk = ExtDroidUtils.openDiskImage(created);
        // The BAM is read here before its disk name is checked.
        disk.readBAM();
        // The label is expected in uppercase at the start of the disk name; startsWith allows for
        // padding after it.
        assertTrue(disk.getBam().getDiskName().startsWith("MYDISK"));
        assertTrue(TestEnvironment.diskEntries(created).isEmpty());
    }

    @Test
    void droppingAnImageOnADiskAppendsItsEntries() throws Exception {
        File target = TestEnvironment.diskWith(dir, "target.d64", "one");
        File source = TestEnvironment.diskWith(dir, "source.d64", "two", "three");
        // MainTreeController.drop on a modifiable disk file
        D64Converter.saveDisk(D64Converter.appendImageTo(source, target), target);
        assertEquals(List.of("ONE", "TWO", "THREE"), TestEnvironment.diskEntries(target));
        assertEquals(List.of("TWO", "THREE"), TestEnvironment.diskEntries(source));
    }

    @Test
    void emulatorsAreChosenByPositionAndReordered() throws Exception {
        EmulatorService service = EmulatorService.getInstance();
        // Add Emulator's help names the token that stands for the file in the arguments.
        String title = "Add Emulator test";
        // The dialog is opened only to read its help text and is closed again below.
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder("emulators-view.fxml").title(title).build()));
        String help = TestEnvironment.onFx(() -> ((Label) TestEnvironment.lookupNow(title, "otherEmulHelpText")).getText());
        Stage add = TestEnvironment.showing(title);
        TestEnvironment.onFx(() -> {
            add.close();
            return null;
        });
        // The first space-delimited word containing "target" or "file" is kept. For example,
        // "Write myfile here" gives "myfile". If nothing matches, the whole help text remains.
        String token = help.replaceAll(".*? (\\S*(target|file)\\S*) .*", "$1");
        Emulator second = new Emulator(Emulator.TYPE.OTHER, "stubs/bin/emulator", token, "Second " + dir.getFileName());
        Emulator third = new Emulator(Emulator.TYPE.OTHER, "stubs/bin/emulator", token, "Third " + dir.getFileName());
        service.storeEmulator(second);
        try {
            // Storing an emulator is expected to write the emulators file straight away.
            assertTrue(Files.readString(PathService.getInstance().getEmulatorsFile().toPath()).contains("Second "));
            // The position is set to id + 1, and getEmulator(-1) is expected to return that
            // emulator as the current choice.
            service.setCurrentEmulatorPosition(second.getId() + 1);
            assertEquals(second, service.getEmulator(-1));
            File game = TestEnvironment.diskWith(dir, "other.d64", "other");
            // Launching with a file is expected to pass the file's absolute path in brackets.
            assertTrue(TestEnvironment.emulatorStartFor(game, () -> service.launchEmulator(game)).contains("[" + game.getAbsolutePath() + "]"));
            // size + 1 is past the last emulator, and the current choice is expected to stay
            // Second.
            service.setCurrentEmulatorPosition(service.getEmulators().size() + 1);
            assertEquals(second, service.getEmulator(-1), "a free position keeps the choice");
            // Dragging "Second" onto the stand-in puts it first; the choice follows the emulator.
            service.insertEmulatorBefore(second, standIn);
            // After Second is moved before the registered emulator, that emulator's id is Second's
            // id plus one, and the choice still points to Second.
            assertEquals(second.getId() + 1, standIn.getId());
            assertEquals(second, service.getEmulator(-1));
            // Dragging it down onto a later one puts it just before that one, and the order is saved.
            service.storeEmulator(third);
            service.insertEmulatorBefore(second, third);
            assertEquals(second.getId() + 1, third.getId());
            // The saved file must list the three display names in their new order.
            String saved = Files.readString(PathService.getInstance().getEmulatorsFile().toPath());
            assertTrue(saved.indexOf(standIn.getDisplayName()) < saved.indexOf(second.getDisplayName())
                    && saved.indexOf(second.getDisplayName()) < saved.indexOf(third.getDisplayName()), saved);
            // Deleting the chosen emulator when it is the last one leaves a valid choice.
            service.setCurrentEmulatorPosition(third.getId() + 1);
            // Third is both the last emulator and the current choice when it is deleted.
            service.deleteEmulator(third);
            assertDoesNotThrow(() -> service.getEmulator(-1));
        } finally {
            // Third may already be deleted by this point; the cleanup deletes it again and
            // restores the registered emulator as the choice even when an assertion has failed.
            service.deleteEmulator(third);
            service.deleteEmulator(second);
            service.setCurrentEmulatorPosition(standIn.getId() + 1);
        }
        assertEquals(standIn, service.getEmulator(-1));
    }

    @Test
    void doubleClickAutostartsADiskAndMountOnlyAttachesIt() throws Exception {
        File game = TestEnvironment.diskWith(dir, "game.d64", "game");
        // Double-click or Enter on a local file; no Ultimate is online, so the emulator runs it.
        String autostart = TestEnvironment.emulatorStartFor(game, () -> ExecuteFileService.getInstance()
                .executeOnEmulatorOrUltimate(ArtifactFile.toArtifactFile(game), false, true));
        assertTrue(autostart.endsWith(": [" + game.getAbsolutePath() + "]"), autostart);

        // The K key event takes the mount path, and its start line is expected to have [-8] before
        // the file.
        String mount = TestEnvironment.emulatorStartFor(game, () -> MainTreeUtil.executeOnUltimateOrEmulator(
                ArtifactFile.toArtifactFile(game), KeyOrEnterEvent.of(KeyCode.K)));
        assertTrue(mount.endsWith(": [-8] [" + game.getAbsolutePath() + "]"), mount);
    }

    @Test
    void launchingTheEmulatorNodeStartsIt() throws Exception {
        // The log size is read first so the wait below can tell when a new start has been
        // recorded.
        int before = TestEnvironment.emulatorLog().size();
        EmulatorService.getInstance().launchEmulator(standIn.getId());
        // The launch may be recorded after the call returns, so the test polls with a limit of 10.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.emulatorLog().size() > before, 10));
        // The node's launch names no file: end the process by its own command line.
        ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").endsWith("stubs/bin/emulator"))
                .forEach(ProcessHandle::destroyForcibly);
    }

    @Test
    void aPrgAutostartsOrMountsFromATemporaryDiskAndASidConvertsToAPrgBesideIt() throws Exception {
        File prg = dir.resolve("hello.prg").toFile();
        // A four-byte file with a .prg name is enough for the launch path checked here.
        FileUtils.writeByteArrayToFile(prg, new byte[] {0x01, 0x08, 0x0b, 0x08});
        String autostart = TestEnvironment.emulatorStartFor(prg, () -> ExecuteFileService.getInstance()
                .executeOnEmulatorOrUltimate(ArtifactFile.toArtifactFile(prg), false, true));
        assertTrue(autostart.endsWith(": [" + prg.getAbsolutePath() + "]"), autostart);
        // Mounting a lone PRG wraps it in a temporary D64 for drive 8.
        File wrapped = new File(PathService.getInstance().getTmpFolderAsString() + "assembly64.d64");
        String mount = TestEnvironment.emulatorStartFor(wrapped, () -> MainTreeUtil.executeOnUltimateOrEmulator(
                ArtifactFile.toArtifactFile(prg), KeyOrEnterEvent.of(KeyCode.K)));
        assertTrue(mount.endsWith(": [-8] [" + wrapped.getAbsolutePath() + "]"), mount);
        // The wrapped disk holds one entry named from the file, hello.prg giving HELLO.
        assertEquals(List.of("HELLO"), TestEnvironment.diskEntries(wrapped));

        // The file sits in a sids subfolder that writeByteArrayToFile creates, so the PRG can be
        // checked next to it.
        File sid = dir.resolve("sids/tune.sid").toFile();
        byte[] header = new byte[0x7c];
        System.arraycopy("PSID".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        header[5] = 2;
        header[7] = 0x7c;
        header[8] = 0x10;
        // The tune is 0x7c + 3 = 127 bytes: the header, then three bytes, of which only the last
        // is non-zero (0x60).
        byte[] tune = java.util.Arrays.copyOf(header, 0x7c + 3);
        tune[0x7c + 2] = 0x60;
        FileUtils.writeByteArrayToFile(sid, tune);
        // The folder item is modifiable and of type PRIVATE_FOLDER; the file item is added under
        // it so the file has a parent in the tree, as a listed file would.
        TreeItem<TreeBaseParent> folder = new TreeItem<>(ArtifactFolder.newBuilder().path(sid.getParentFile()).root(false).needsUpdate(false).filesInFolderModifieable(true)
                .type(TreeBaseParent.TYPE.PRIVATE_FOLDER).build());
        TreeItem<TreeBaseParent> file = new TreeItem<>(ArtifactFile.newBuilder().path(sid).modifieable(true).type(TreeBaseParent.TYPE.SYSTEM_FILE).build());
        folder.getChildren().add(file);
        TestEnvironment.onFx(() -> {
            // The consumer runs on the FX thread, but the PRG can appear later, which is why
            // existence is polled.
            MainTreeUtil.convertSidsToPrgConsumer.accept(List.of(file));
            return null;
        });
        File prgOfSid = new File(sid.getParentFile(), "tune.prg");
        assertTrue(TestEnvironment.waitFor(prgOfSid::exists, 10));
        // The PRG's second byte is expected to equal the value written at offset 8 of the header
        // (0x10); & 0xff compares it as unsigned.
        assertEquals(0x10, Files.readAllBytes(prgOfSid.toPath())[1] & 0xff);
    }

    /** A release file of the backend's catalogue, downloaded the way a Latest Releases file is before it is used. */
    private static File catalogueDisk() throws Exception {
        // The first .d64 among the catalogue's files is used; get() throws if the catalogue has
        // none.
        Catalogue.FileRef ref = TestEnvironment.backend().catalogue.files.values().stream()
                .filter(f -> f.path().endsWith(".d64")).findFirst().get();
        // The download uses the release id, category and path and returns the local file.
        return DownloadArtifactsService.getInstance().downloadItem(ref.release().id, ref.release().category, ref.path());
    }

    @Test
    void aFolderFileIsRecognisedByItsChecksumAndAnUnknownOneIsNot() throws Exception {
        File folder = Files.createDirectories(dir.resolve("recognise")).toFile();
        File known = new File(folder, "copy.d64");
        // The copy gets a new name, so a match can only come from its content.
        FileUtils.copyFile(catalogueDisk(), known);
        // Single click or right-click on the folder looks up each file's checksums.
        Optional<ContentKey> key = SearchService.getInstance().retrieveContentKeyForFile(known);
        assertTrue(key.isPresent());
        // The same filter over the same catalogue picks the file catalogueDisk downloaded, so its
        // release id is the expected item id.
        assertEquals(TestEnvironment.backend().catalogue.files.values().stream().filter(f -> f.path().endsWith(".d64"))
                .findFirst().get().release().id, key.get().getItemId());
        // A freshly written disk is not in the catalogue, so no key is expected.
        assertFalse(SearchService.getInstance().retrieveContentKeyForFile(TestEnvironment.diskWith(dir, "unknown.d64", "nothing")).isPresent());
    }

    @Test
    void createFolderAddsItAndDeleteFolderRemovesIt() throws Exception {
        // createDir takes the parent path and the new folder's name.
        File created = LocalStorageUtil.createDir(dir.toString(), "made");
        assertTrue(created.isDirectory());
        LocalStorageUtil.deleteFile(created);
        assertFalse(created.exists());
        // A name below a file cannot be made: the handler shows "Error when creating the dir".
        File plain = Files.writeString(dir.resolve("plain.txt"), "x").toFile();
        // Here the parent path names a regular file, so making a folder below it is expected to
        // throw IOException.
        assertThrows(java.io.IOException.class, () -> LocalStorageUtil.createDir(plain.toString(), "sub"));
    }

    /** Drops the dragged node on the target through MainTreeController's drop handler, as a tree cell's DRAG_DROPPED does. */
    private static void drop(TreeItem<TreeBaseParent> dragged, TreeItem<TreeBaseParent> target) throws Exception {
        // Registering the dragged item returns the holder object that the drop handler reads back
        // from the dragboard.
        Object holder = DragDropHolder.register(dragged);
        // The dragboard of an in-program drag: it carries the holder and no files.
        Class<?> peerType = Class.forName("com.sun.javafx.tk.TKClipboard");
        // The proxy answers getContent for SERIALIZED_MIME_TYPE with the holder, false for any
        // method returning boolean, and null for everything else.
        Object peer = Proxy.newProxyInstance(peerType.getClassLoader(), new Class<?>[] {peerType},
                (proxy, method, args) -> method.getName().equals("getContent") && Support.SERIALIZED_MIME_TYPE.equals(args[0]) ? holder
                        : method.getReturnType() == boolean.class ? false : null);
        // Dragboard's constructor that takes the clipboard is not public, so it is opened through
        // reflection, as is the controller's drop method below.
        Constructor<Dragboard> board = Dragboard.class.getDeclaredConstructor(peerType);
        board.setAccessible(true);
        Method drop = MainTreeController.class.getDeclaredMethod("drop", DragEvent.class, TreeCell.class);
        drop.setAccessible(true);
        TestEnvironment.onFx(() -> {
            // The event is a DRAG_DROPPED with TransferMode.MOVE, built on the FX thread.
            DragEvent event = new DragEvent(DragEvent.DRAG_DROPPED, board.newInstance(peer), 0, 0, 0, 0, TransferMode.MOVE, null, null, null);
            TreeCell<TreeBaseParent> cell = new TreeCell<>();
            // Binding the cell to the target item is how the handler learns where the drop landed.
            cell.updateTreeItem(target);
            // drop is invoked on the controller returned by inflate().getRight(), and onFx returns
            // its result.
            return drop.invoke(MainTreeController.inflate().getRight(), event, cell);
        });
    }

    @Test
    void droppingAFileOnAFolderOrPrivateFolderMovesItAndRelistsTheTarget() throws Exception {
        for (TreeBaseParent.TYPE type : List.of(TreeBaseParent.TYPE.SYSTEM_FOLDER, TreeBaseParent.TYPE.PRIVATE_FOLDER)) {
            // The same file name can be used in every pass because the previous pass moved that
            // file away.
            File file = TestEnvironment.diskWith(dir, "moved.d64", "moved");
            // Each type gets its own new target folder, so the relisting check sees only this
            // pass's file.
            File target = Files.createDirectories(dir.resolve("target-" + type)).toFile();
            TreeItem<TreeBaseParent> folder = new TreeItem<>(ArtifactFolder.newBuilder().path(target).filesInFolderModifieable(true).type(type).build());
            TreeItem<TreeBaseParent> dragged = new TreeItem<>(ArtifactFile.newBuilder().path(file).modifieable(true).type(TreeBaseParent.TYPE.SYSTEM_FILE).build());
            // The dragged item gets a parent item, as a file listed in the tree has.
            new TreeItem<TreeBaseParent>().getChildren().add(dragged);
            drop(dragged, folder);
            // The file must be gone from its old place, showing it was moved and not copied.
            assertFalse(file.exists(), type.name());
            // The target item, which had no children, is expected to be relisted with just the
            // moved file.
            assertEquals(List.of("moved.d64"), folder.getChildren().stream().map(c -> c.getValue().getName()).collect(Collectors.toList()));
            assertEquals(TreeBaseParent.TYPE.SYSTEM_FILE, folder.getChildren().get(0).getValue().getType());
        }
    }

    @Test
    void saveFileCopiesARemoteFileIntoTheChosenFolder() throws Exception {
        File remote = catalogueDisk();
        File chosen = Files.createDirectories(dir.resolve("saved")).toFile();
        // Save File... after its folder chooser
        Support.saveFileToDir(remote, chosen);
        assertTrue(FileUtils.contentEquals(remote, new File(chosen, remote.getName())));
    }

    @Test
    void t64MenuConvertsToADiskAndMountsRunsOrViewsIt() throws Exception {
        byte[] prg = {0x01, 0x08, 0x0b, 0x08, 0x0a, 0x00, (byte) 0x9e, 0x32, 0x30, 0x36, 0x31, 0x00, 0x00, 0x00, 0x60};
        // The program is 15 bytes, so the image is 96 + 15 - 2 = 109 bytes.
        byte[] t64 = new byte[96 + prg.length - 2];
        // A 19-byte ASCII signature is placed at the very start of the image.
        System.arraycopy("C64 tape image file".getBytes(StandardCharsets.US_ASCII), 0, t64, 0, 19);
        t64[32] = 1; t64[33] = 1; t64[34] = 1; t64[36] = 1;
        // t64[68] is worked out from the program length as 0x01 + 13 = 14, and t64[72] = 96 is the
        // offset where the data is copied below.
        t64[64] = 1; t64[65] = (byte) 0x82; t64[66] = 0x01; t64[67] = 0x08; t64[68] = (byte) (0x01 + prg.length - 2); t64[69] = 0x08; t64[72] = 96;
        // The name is 16 bytes, padded with spaces, and placed at offset 80.
        byte[] name = "TAPEGAME        ".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, t64, 80, 16);
        // The program is copied from its index 2 onward, 13 bytes, starting at offset 96.
        System.arraycopy(prg, 2, t64, 96, prg.length - 2);
        File tape = dir.resolve("tape.t64").toFile();
        FileUtils.writeByteArrayToFile(tape, t64);
        ContextMenu menu = TestEnvironment.onFx(() -> {
            ContextMenuBuilder builder = ContextMenuBuilder.newBuilder(() -> true);
            // The tape file is built with the true flag, and its menu is expected to offer the
            // convert items fired below.
            MainTreeUtil.attachUltimateMenuForFile(builder, ArtifactFile.toArtifactFile(tape, true));
            return builder.build();
        });
        // Converting writes to the same temporary image as the PRG test, assembly64.d64.
        File converted = new File(PathService.getInstance().getTmpFolderAsString() + "assembly64.d64");
        String mount = TestEnvironment.emulatorStartFor(converted, () -> fire(menu, "Convert to D64 and Mount in Emulator"));
        assertTrue(mount.endsWith(": [-8] [" + converted.getAbsolutePath() + "]"), mount);
        // The disk's single entry is the tape name without its padding.
        assertEquals(List.of("TAPEGAME"), TestEnvironment.diskEntries(converted));
        String run = TestEnvironment.emulatorStartFor(converted, () -> fire(menu, "Convert to D64 and Mount & Run in Emulator"));
        // Mount & Run is expected to pass the converted image without [-8].
        assertTrue(run.contains(converted.getAbsolutePath()) && !run.contains("[-8]"), run);
        // The viewer is a dialog of its own, titled by the converted image.
        javafx.application.Platform.runLater(() -> menu.getItems().stream()
                .filter(i -> "Convert to D64 and View Disk in New Window".equals(i.getText())).findFirst().orElseThrow().fire());
        // closeWindow returns true only once a window with that title exists, and it hides that
        // window at the same moment.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> closeWindow(converted.getName())), 10));
    }

    /**
     * Checked exceptions from onFx are rethrown wrapped in IllegalStateException, so fire can be
     * called in a lambda body without a throws clause.
     */
    private static void fire(ContextMenu menu, String text) {
        try {
            TestEnvironment.onFx(() -> {
                menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow().fire();
                return null;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hides the showing window of that title; call on the FX thread. */
    private static boolean closeWindow(String title) {
        // Only the first stage with that exact title is hidden; false means none is showing yet.
        return javafx.stage.Window.getWindows().stream().filter(w -> w instanceof javafx.stage.Stage && title.equals(((javafx.stage.Stage) w).getTitle()))
                .findFirst().map(w -> {
                    w.hide();
                    return true;
                }).orElse(false);
    }
}
