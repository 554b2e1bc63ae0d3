package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.U64Support;
import se.draletro.assembly64.fx.MainTreeUtil;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.u64.DriveDeviceInfo;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.FTPService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.Ultimate64FileDeployService;
import se.draletro.assembly64.service.u64.UltimateOperations;
import stubs.servers.ultimate.UltimateDevice;

/** Jobs 42-55: the Ultimate device, driven through the program's device menus and services against the stand-in. */
class UltimateJobsTest {

    private static final String IP = TestEnvironment.DEVICE_IP;
    /**
     * Set once in discovered() and reused by every test, so tests that change drives or settings
     * put them back before they end.
     */
    private static U64Device device;

    /**
     * Logs in before discovery so that onlineDevice() can return the device that was found.
     */
    @BeforeAll
    static void discovered() throws Exception {
        TestEnvironment.login("ultimate@example.org");
        device = TestEnvironment.onlineDevice();
    }

    /**
     * Linear search of the service's device list; gives null when no device has the address, which
     * is how a forgotten device is detected.
     */
    private static U64Device find(String ip) {
        return U64Service.getInstance().getDevices().stream().filter(d -> ip.equals(d.getIpAddress())).findFirst().orElse(null);
    }

    private static List<String> recorded() {
        return UltimateDevice.at(IP).getRecorded();
    }

    private static boolean seen(String event) {
        return recorded().contains(event);
    }

    /** Builds the menu on the FX thread and fires the item at the path ("uConfig/Audio Mixer"). */
    private static void fire(Callable<ContextMenu> menu, String path) throws Exception {
        // Builds and fires the item through TestEnvironment.onFx, so an item that opens a modal
        // dialog must go through fireForDialog instead.
        TestEnvironment.onFx(() -> fireNow(menu, path));
    }

    /** Fires an item that opens a modal dialog (which waits on the FX thread) and waits for the dialog's window. */
    private static Stage fireForDialog(Callable<ContextMenu> menu, String path, String title) throws Exception {
        // The fire is posted with runLater instead of onFx because the modal dialog keeps the
        // posted task from finishing until it closes; the test thread polls for the window
        // meanwhile.
        javafx.application.Platform.runLater(() -> {
            try {
                fireNow(menu, path);
            }
            catch (Exception e) {
                // A Runnable cannot throw checked exceptions, so a missing menu item is rethrown
                // unchecked on the FX thread.
                throw new IllegalStateException(e);
            }
        });
        // The dialog is found by its exact window title, so the title passed in must match what
        // the program shows.
        assertTrue(TestEnvironment.waitFor(() -> window(title) != null, 10), "dialog " + title);
        return window(title);
    }

    /**
     * Returns null only to fit the Callable that onFx takes.
     */
    private static Object fireNow(Callable<ContextMenu> menu, String path) throws Exception {
        List<MenuItem> items = menu.call().getItems();
        MenuItem found = null;
        // Each part must match an item's text exactly; for "Select Drive (Active: 8)/9/Enable" the
        // walk enters the top menu, then submenu "9", then fires "Enable".
        for (String part : path.split("/")) {
            found = items.stream().filter(i -> part.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError("no menu item " + part));
            // A plain item leaves an empty list, so any further path part fails with an
            // AssertionError.
            items = found instanceof Menu ? ((Menu) found).getItems() : List.of();
        }
        found.fire();
        return null;
    }

    /**
     * Looks through the open windows on the FX thread and gives null when no Stage has that title.
     */
    private static Stage window(String title) throws Exception {
        return TestEnvironment.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null));
    }

    @Test
    void discoveryMarksTheDeviceOnlineAndAnUnknownAddressIsOffline() throws Exception {
        // The device info is asked for after the device is seen online.
        assertTrue(TestEnvironment.waitFor(() -> "Ultimate 64".equals(device.getU64DeviceInfo().product()), 10), device.getU64DeviceInfo().product());
        assertTrue(device.isStreamingDevice());
        assertNotNull(U64Service.getInstance().getPrimaryDeviceOnline());
        // An address with no device must be reported offline within the 200 timeout.
        assertFalse(U64Service.getInstance().checkOnline("127.0.9.9", 200));
    }

    @Test
    void addModifyAndForgetADevice() throws Exception {
        // The spare device is added by hand and is never reachable, which is why it stays offline
        // after the rename.
        U64Service.getInstance().addDevice(U64Device.newBuilder().ipAddress("127.0.9.9").name("Spare").manuallyAdded(true).build(), true);
        // The Modify dialog is titled with the device name, so its title here is "Spare".
        Stage dialog = fireForDialog(() -> MainTreeUtil.buildU64ContextMenu(find("127.0.9.9")).build(), "Modify", "Spare");
        TestEnvironment.onFx(() -> {
            ((TextField) dialog.getScene().lookup("#name")).setText("Spare Renamed");
            // The Save button is found by its text among the nodes with the button style class.
            dialog.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n).filter(b -> "Save".equals(b.getText())).findFirst().get().fire();
            return null;
        });
        assertTrue(TestEnvironment.waitFor(() -> "Spare Renamed".equals(find("127.0.9.9").getName()), 10));
        assertFalse(find("127.0.9.9").getOnline());
        // Forgetting the spare must leave the discovered device as the primary one.
        fire(() -> MainTreeUtil.buildU64ContextMenu(find("127.0.9.9")).build(), "Forget");
        assertNull(find("127.0.9.9"));
        assertEquals(device.getIpAddress(), U64Service.getInstance().getPrimaryDeviceOnline().getIpAddress());
    }

    @Test
    void mountOnPrimaryOnlyMountsAndMountAndRunAlsoRuns(@TempDir Path dir) throws Exception {
        File disk = dir.resolve("game.d64").toFile();
        // 174848 zero bytes give a file of plain 35-track D64 size.
        Files.write(disk.toPath(), new byte[174848]);
        Callable<ContextMenu> menu = () -> {
            ContextMenuBuilder builder = ContextMenuBuilder.newBuilder(() -> true);
            MainTreeUtil.attachUltimateMenuForFile(builder, ArtifactFile.toArtifactFile(disk));
            return builder.build();
        };
        // The first item of the built menu is the Ultimate submenu; its mount item must carry the
        // U_SHIFT shortcut.
        MenuItem mount = TestEnvironment.onFx(() -> ((Menu) menu.call().getItems().get(0)).getItems().stream()
                .filter(i -> "Mount on Primary Ultimate".equals(i.getText())).findFirst().get());
        assertEquals(Support.U_SHIFT, mount.getAccelerator());

        // Only events after this index count, because the log holds the events of earlier tests.
        int before = recorded().size();
        fire(menu, "Ultimate/Mount on Primary Ultimate");
        assertTrue(TestEnvironment.waitFor(() -> recorded().stream().skip(before).anyMatch(e -> e.matches("mount a /Temp/assembly64_\\d+a\\.d64")), 10));
        // Gives a run event time to appear, so that "mount only" checks that the plain mount never
        // runs the image.
        Thread.sleep(300);
        assertTrue(recorded().stream().skip(before).noneMatch(e -> e.startsWith("run_prg")), "mount only");

        fire(menu, "Ultimate/Mount & Run on Primary Ultimate");
        assertTrue(TestEnvironment.waitFor(() -> recorded().stream().skip(before).anyMatch(e -> e.matches("run_prg /Temp/assembly64_\\d+a\\.d64/\\*")), 10));
    }

    @Test
    void browseCreateUploadDownloadAndDeleteOnTheDeviceFileSystem(@TempDir Path dir) throws Exception {
        FTPService ftp = FTPService.getInstance();
        assertTrue(ftp.listFilesInDir(IP, "/Usb0").stream().map(FTPFile::getName).collect(Collectors.toList()).containsAll(List.of("Games", "Music", "readme.txt")));
        assertTrue(ftp.createFolder(IP, "/Temp/jobs"));
        File local = dir.resolve("up.prg").toFile();
        Files.write(local.toPath(), new byte[] { 1, 8, 0, 0, 0 });
        assertTrue(ftp.uploadFile(IP, "/Temp/jobs", local.getAbsolutePath(), Support.JOB_TYPE.U64_FTP));
        File target = dir.resolve("down.prg").toFile();
        File fetched = ftp.getFile(IP, "/Temp/jobs", "up.prg", target, Support.JOB_TYPE.U64_FTP);
        assertEquals(5, Files.size(fetched.toPath()));
        assertTrue(ftp.deleteFolder(IP, "/Temp/jobs", Support.JOB_TYPE.U64_FTP));
        assertTrue(ftp.listFilesInDir(IP, "/Temp").stream().noneMatch(f -> f.getName().equals("jobs")));
        // Deleting the folder a second time must return false and not throw.
        assertFalse(ftp.deleteFolder(IP, "/Temp/jobs", Support.JOB_TYPE.U64_FTP), "a refused delete is reported");
    }

    @Test
    void createADiskImageOnTheDevice() throws Exception {
        // The name ends in .d64 but the type is D71, and the created file is expected as made.d71:
        // the extension follows the disk type.
        device.getU64Operations().createDisk("/Temp/made.d64", "made", UltimateOperations.DISK_TYPE.D71);
        assertTrue(TestEnvironment.waitFor(() -> FTPService.getInstance().listFilesInDir(IP, "/Temp").stream().anyMatch(f -> f.getName().equals("made.d71")), 10));
    }

    @Test
    void driveMenuEnablesSelectsAndUnmountsDrives() throws Exception {
        // The top menu label shows the active bus ID; drive "b" answers as 9 and drive "a" as 8.
        fire(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "Select Drive (Active: 8)/9/Enable");
        assertTrue(TestEnvironment.waitFor(() -> drive("b").enabled(), 10));
        fire(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "Select Drive (Active: 8)/9/Select");
        assertEquals("b", device.getU64Operations().getSelectedDrive());
        // Selecting 8 again, and the unmount and disable below, put the shared device back in its
        // starting drive state.
        fire(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "Select Drive (Active: 9)/8/Select");
        device.getU64Operations().mountExistingDisk("/Usb0/Games/blank.d64", false);
        assertTrue(TestEnvironment.waitFor(() -> "/Usb0/Games/blank.d64".equals(drive("a").imagePath()), 10));
        fire(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "Select Drive (Active: 8)/8/Unmount Disk");
        assertTrue(TestEnvironment.waitFor(() -> drive("a").imagePath().isEmpty(), 10));
        fire(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "Select Drive (Active: 8)/9/Disable");
        assertTrue(TestEnvironment.waitFor(() -> !drive("b").enabled(), 10));
    }

    /**
     * Drive info is a list of id and info pairs; an unknown id throws from get().
     */
    private static DriveDeviceInfo drive(String id) {
        return device.getU64Operations().getDriveInfo().stream().filter(p -> p.getLeft().equals(id)).map(Pair::getRight).findFirst().get();
    }

    @Test
    void uConfigStoresAPresetOnTheDevice() throws Exception {
        SearchAndContentJobsTest.Toasts toasts = new SearchAndContentJobsTest.Toasts();
        MessagingService.getInstance().register(toasts);
        // A port-1 loopback address makes the reset fail, so only the failure toast may appear.
        new UltimateOperations("127.0.0.1:1").resetConfigToDefault();
        assertTrue(TestEnvironment.waitFor(() -> toasts.texts.contains("Unable to restore settings to default"), 10), toasts.texts.toString());
        assertFalse(toasts.texts.contains("Settings were restored to default"));
        // Deregistered so later toasts are not collected into this list.
        MessagingService.getInstance().deRegister(toasts);
        // The Audio Mixer dialog's #levels choice is read back below as the "Vol UltiSid 1" item.
        Stage dialog = fireForDialog(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "uConfig/Audio Mixer", "Audio Mixer");
        TestEnvironment.onFx(() -> {
            ChoiceBox<String> levels = (ChoiceBox<String>) dialog.getScene().lookup("#levels");
            levels.getSelectionModel().select("+6 dB");
            ((Button) dialog.getScene().lookup("#saveButton")).fire();
            dialog.close();
            return null;
        });
        assertTrue(TestEnvironment.waitFor(() -> "+6 dB".equals(device.getU64Operations().getConfigSubCategory("Audio Mixer", "Vol UltiSid 1").getCurrentAndValue().getCurrent()), 10));
        // Resetting brings the level back to "0 dB" for the tests that follow.
        device.getU64Operations().resetConfigToDefault();
        assertTrue(TestEnvironment.waitFor(() -> "0 dB".equals(device.getU64Operations().getConfigSubCategory("Audio Mixer", "Vol UltiSid 1").getCurrentAndValue().getCurrent()), 10));
    }

    @Test
    void pauseResumeAndResetTheMachine() throws Exception {
        int before = recorded().size();
        fire(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "Pause");
        assertTrue(TestEnvironment.waitFor(() -> device.getU64Operations().isPaused(), 10));
        fire(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "Resume");
        assertTrue(TestEnvironment.waitFor(() -> !device.getU64Operations().isPaused(), 10));
        fire(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "Reset");
        // The new log entries must be exactly these three in this order; Reset records "reboot".
        assertTrue(TestEnvironment.waitFor(() -> recorded().subList(before, recorded().size()).equals(List.of("pause", "resume", "reboot")), 10));
    }

    @Test
    void keysReachTheC64() throws Exception {
        // With the flag true a 0x0d byte is sent after the given byte, so the device records the
        // hex "410d".
        device.getU64Operations().sendCommand(new byte[] { 0x41 }, true);
        assertTrue(TestEnvironment.waitFor(() -> seen("keys 410d"), 10));
    }

    @Test
    void streamSendsVideoToTheBoundPortUntilStopped() throws Exception {
        Pair<java.net.DatagramSocket, Integer> bound = U64Support.bindServerSocket();
        try (java.net.DatagramSocket socket = bound.getLeft()) {
            // A limit of 5000 ms makes receive fail instead of hanging when no packet arrives.
            socket.setSoTimeout(5000);
            device.getU64Operations().startStream(Support.getMyIp() + ":" + bound.getRight(), UltimateOperations.STREAM.video);
            DatagramPacket packet = new DatagramPacket(new byte[780], 780);
            socket.receive(packet);
            assertEquals(780, packet.getLength());
            assertEquals(4, packet.getData()[9]);
        } finally {
            // The stream is stopped even when receive fails, and the stop event is checked after
            // the socket is closed.
            device.getU64Operations().stopStream(UltimateOperations.STREAM.video);
        }
        assertTrue(TestEnvironment.waitFor(() -> seen("stream video stop"), 10));
    }

    @Test
    void ultimateInfoShowsProductFirmwareAndDrives() throws Exception {
        // Posted without waiting, like fireForDialog; the window is then found through its
        // #systemlog text area.
        javafx.application.Platform.runLater(() -> {
            try {
                fireNow(() -> MainTreeUtil.buildU64ContextMenu(device).build(), "Ultimate Info");
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A one-element array lets the polling lambda hand the matched text back out.
        String[] text = new String[1];
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> Window.getWindows().stream()
                .map(w -> w.getScene().lookup("#systemlog")).filter(n -> n instanceof javafx.scene.control.TextArea)
                .map(n -> ((javafx.scene.control.TextArea) n).getText()).filter(t -> t.contains("Firmware Version")).findFirst()
                .map(t -> text[0] = t).isPresent()), 10), "info window");
        // The product name is shown with its first letter capitalized.
        assertTrue(text[0].contains("Product\n" + org.apache.commons.lang3.StringUtils.capitalize(device.getU64DeviceInfo().product())), text[0]);
        assertTrue(text[0].contains("Drive  A\nEnabled  true\nBus ID  8"), text[0]);
        TestEnvironment.onFx(() -> {
            // Hides the info window so it is not still open for later window lookups.
            Window.getWindows().stream().filter(w -> w.getScene().lookup("#systemlog") != null).findFirst().ifPresent(Window::hide);
            return null;
        });
    }

    @Test
    void deployerRunsTheNewestFileAndMarksIt(@TempDir Path dir) throws Exception {
        Ultimate64FileDeployService deployer = Ultimate64FileDeployService.getInstance();
        File plain = Files.writeString(dir.resolve("notes.txt"), "not a folder").toFile();
        // A plain file as scan directory must be accepted without an exception.
        assertDoesNotThrow(() -> deployer.setScanDir(plain.toString()));
        deployer.setScanDir(dir.toString());
        deployer.start();
        try {
            File prg = dir.resolve("demo.prg").toFile();
            Files.write(prg.toPath(), new byte[] { 1, 8, 0, 0, 0 });
            // A .prg written after start is expected to be run and renamed with "___deployed"
            // before its extension.
            assertTrue(TestEnvironment.waitFor(() -> new File(dir.toFile(), "demo___deployed.prg").exists(), 15));
        } finally {
            // Stopped in finally so the scan does not outlive the temporary directory.
            deployer.stop();
        }
    }
}
