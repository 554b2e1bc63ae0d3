/*
 * Exercises the preservation tools: a bulk scan of a folder that keeps the files not yet preserved
 * and uploads them, checksum lookups, the staging area's filters, paging, downloads and status
 * changes, upload statistics, Guybrush entries and the image analyser. Tests switch between an
 * ordinary account and a preserver account to show which changes each is allowed to make. Dialogs
 * are opened with titles from TITLES, and closeWindows closes any of them still showing after each
 * test. Private controller state is read or set by reflection where the dialog would otherwise
 * need a native folder chooser.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.GuybrushEntryController;
import se.draletro.assembly64.fx.ImageAnalyzerShowInfoController;
import se.draletro.assembly64.fx.PreserversAreaMainController;
import se.draletro.assembly64.fx.PreserversBulkToolMainController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.Emulator;
import se.draletro.assembly64.model.KeyVal;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.OpenNextPreserverFileEvent;
import se.draletro.assembly64.model.event.OpenNextPreserverFileEvent.OPEN_STATE;
import se.draletro.assembly64.model.guybrush.GuybrushEntry;
import se.draletro.assembly64.model.preserve.ChecksumRequest;
import se.draletro.assembly64.model.preserve.ChecksumResponse;
import se.draletro.assembly64.model.preserve.PreservationItem;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.EmulatorService;
import se.draletro.assembly64.service.GuybrushService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PreservationService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.PreserveCheck;
import stubs.servers.backend.Catalogue;

/** Jobs 77-83: the 3L41N3 bulk tool, staging area, statistics, Guybrush and the image analyser. */
class PreservationJobsTest {

    private static final String PRESERVER = "admin@example.org";
    private static final String USER = "preservation@example.org";
    /**
     * Titles that closeWindows closes after each test; a dialog opened under any other title stays
     * open.
     */
    private static final List<String> TITLES = List.of("Bulk test", "Staging test", "Guybrush test", "Analyser test", "Progress");

    private final PreservationService preservation = PreservationService.getInstance();

    @AfterEach
    void closeWindows() throws Exception {
        TestEnvironment.onFx(() -> {
            // Copies the window list first, because closing a stage removes it from the live
            // window list the stream would otherwise be walking.
            List.copyOf(Window.getWindows()).stream().filter(w -> w instanceof Stage && TITLES.contains(((Stage) w).getTitle()))
                    .forEach(w -> ((Stage) w).close());
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T dialog(String fxml, String title, Object... params) throws Exception {
        // Opens the fxml under the title with the given controller parameters and returns its
        // controller, cast to whatever type the caller assigns it to.
        return (T) TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder().fxml(fxml).title(title).params(params).build()));
    }

    private static List<PreservationItem> all(Long from, int range) {
        // Every status flag on except the sixth, which is turned on alone later and yields
        // nothing; from is the id after which items are listed and range the most to return.
        return PreservationService.getInstance().getPreservationItems(true, true, true, true, true, false, from, range, null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws Exception {
        // Looks only at the object's own class, so a field inherited from a superclass isn't
        // found.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    @Test
    void bulkToolScansAFolderAndUploadsTheUnpreservedFindings(@TempDir Path folder) throws Exception {
        TestEnvironment.login(USER);
        // The first image is expected to be preserved already and the second not, which decides
        // which one the scan keeps.
        Files.write(folder.resolve("pixel_quest.d64"), Catalogue.d64("PIXEL QUEST", "AB", "PIXEL QUEST", Catalogue.prg("PIXEL QUEST BY ARCADIA BYTES")));
        Files.write(folder.resolve("bulk_intro.d64"), Catalogue.d64("BULK INTRO", "BI", "BULK INTRO", Catalogue.prg("AN INTRO NOBODY HAS UPLOADED YET")));
        byte[] tap = new byte[400];
        // A 400-byte file that begins with the 12 ASCII bytes C64-TAPE-RAW and is zero after them.
        System.arraycopy("C64-TAPE-RAW".getBytes(), 0, tap, 0, 12);
        Files.write(folder.resolve("tape.tap"), tap);
        PreserversBulkToolMainController tool = dialog("preservers-bulktool-main-view.fxml", "Bulk test");
        // The folder chooser of Prepare is a native dialog: the chosen folder and its files are put in place here.
        Field base = PreserversBulkToolMainController.class.getDeclaredField("bulkBaseFolder");
        base.setAccessible(true);
        // Sets the scan folder as the Prepare folder chooser would.
        base.set(tool, folder.toFile());
        ObservableList<File> sources = field(tool, "sourceData");
        // A listed file that is gone by the time of the scan is passed over.
        TestEnvironment.onFx(() -> sources.addAll(folder.resolve("pixel_quest.d64").toFile(), folder.resolve("bulk_intro.d64").toFile(),
                folder.resolve("tape.tap").toFile(), folder.resolve("gone.prg").toFile()));

        TestEnvironment.onFx(() -> {
            tool._startScanning();
            return null;
        });
        // The preserve button becomes visible once the scan has finished, which is the point the
        // test waits for.
        assertTrue(TestEnvironment.waitFor(() -> ((Button) field(tool, "preserveButton")).isVisible(), 10));
        ObservableList<File> findings = field(tool, "targetData");
        // pixel_quest.d64 is left out as already preserved and gone.prg because the file doesn't
        // exist; the other two keep their listed order.
        assertEquals(List.of("bulk_intro.d64", "tape.tap"), findings.stream().map(File::getName).toList());
        // A TAP is no disk image: the note lists only the D64.
        String note = field(tool, "noteBuilder").toString();
        assertTrue(note.contains("Listing disk image: bulk_intro.d64") && !note.contains("tape.tap"), note);

        // M on a finding mounts it in the emulator.
        TableView<File> table = field(tool, "targetFiles");
        // Registers an emulator under this name for the mount check; the finally block deletes it
        // again.
        Emulator standIn = TestEnvironment.useEmulatorStandIn("Bulk stand-in");
        try {
            // Passes when emulatorStartFor returns non-null for the first finding after the action
            // selects row 0 and sends a released M key to the table.
            assertTrue(TestEnvironment.emulatorStartFor(findings.get(0), () -> Platform.runLater(() -> {
                table.getSelectionModel().select(0);
                table.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "m", "m", KeyCode.M, false, false, false, false));
            })) != null, "M mounts the finding");
        } finally {
            EmulatorService.getInstance().deleteEmulator(standIn);
        }

        TestEnvironment.onFx(() -> {
            tool._preserve();
            return null;
        });
        // After _preserve, the uploaded finding appears in the staging list submitted by this user
        // with status PE.
        assertTrue(TestEnvironment.waitFor(() -> all(0L, 1000).stream()
                .anyMatch(i -> i.getName().equals("bulk_intro.d64") && i.getSubmitter().equals(USER) && i.getStatus().equals("PE")), 10));
    }

    @Test
    void checkIfPreservedNeedsAnIdenticalChecksum() throws Exception {
        TestEnvironment.login(USER);
        String known = PreserveCheck.getCheckSumsAsString(Catalogue.d64("OCEAN WAVES", "LC", "OCEAN WAVES", Catalogue.prg("OCEAN WAVES BY LUNAR CREW")), true);
        String unknown = PreserveCheck.getCheckSumsAsString(Catalogue.prg("SOMETHING THAT WAS NEVER PRESERVED ANYWHERE"), false);
        // Key 0 asks for an exact match on a known image's checksums, key 1 for a loose match on a
        // program nobody preserved; answers are read back in request order.
        List<ChecksumResponse> answer = SearchService.getInstance().checkIfPreserved(List.of(
                ChecksumRequest.builder().key(0).exactMatch(true).checksum(known).build(),
                ChecksumRequest.builder().key(1).exactMatch(false).checksum(unknown).build()));
        assertTrue(answer.get(0).getPreserved());
        assertEquals("Ocean Waves", answer.get(0).getEntries().get(0).getName());
        assertFalse(answer.get(1).getPreserved());
        // A file shorter than the seven leading sectors still gives its eight sector checksums.
        assertEquals(8, PreserveCheck.getCheckSums(new byte[] {1, 8, 0}, false).size());
    }

    @Test
    void stagingAreaListsTheCheckedStatusesOnly() throws Exception {
        TestEnvironment.login(USER);
        PreserversAreaMainController area = dialog("preservers-main-view.fxml", "Staging test");
        List<String> statuses = TestEnvironment.onFx(() -> {
            // Ticks only nonSceneCheckbox and clears the other five, so the reloaded table may
            // hold NS items only.
            for (String box : List.of("pendingCheckbox", "processingCheckbox", "preservedCheckbox", "rejectedCheckbox", "nonSceneCheckbox", "onlyMineCheckbox")) {
                ((CheckBox) TestEnvironment.lookupNow("Staging test", box)).setSelected(box.equals("nonSceneCheckbox"));
            }
            area.update();
            TableView<PreservationItem> table = (TableView<PreservationItem>) TestEnvironment.lookupNow("Staging test", "preservationItems");
            return table.getItems().stream().map(PreservationItem::getStatus).distinct().toList();
        });
        assertEquals(List.of("NS"), statuses);
    }

    @Test
    void stagingAreaPagesFromTheLastShownId() throws Exception {
        TestEnvironment.login(USER);
        List<PreservationItem> first = all(0L, 2);
        // Paging passes the last shown id as from, so the second page holds only ids after the
        // first page's last one.
        List<PreservationItem> next = all(first.get(1).getId(), 2);
        assertEquals(2, first.size());
        assertTrue(next.stream().allMatch(i -> i.getId() > first.get(1).getId()));
        // With only the sixth flag on, the list is empty.
        assertTrue(preservation.getPreservationItems(false, false, false, false, false, true, 0L, 10, null).isEmpty());
    }

    @Test
    void stagingItemDownloadsItsBinary(@TempDir Path folder) throws Exception {
        TestEnvironment.login(USER);
        PreservationItem item = all(0L, 1000).get(0);
        File file = DownloadArtifactsService.getInstance().downloadPreservationItem(folder.resolve(item.getName()).toFile(), item.getId());
        assertEquals(174848, Files.size(file.toPath()));
    }

    @Test
    void preserversProcessItemsAndOthersAreRefused() throws Exception {
        TestEnvironment.login(USER);
        // Uploads a program as the ordinary account so there is an item to process.
        UserService.getInstance().preserve(Catalogue.prg("PROCESS ME"), "process_me.prg");
        PreservationItem item = all(0L, 1000).stream().filter(i -> i.getName().equals("process_me.prg")).findFirst().orElseThrow();
        // The ordinary account may not change the status, so the update returns false.
        assertFalse(preservation.updatePreservationItem(PreservationItem.newBuilder(item).status("PR").build()));

        TestEnvironment.login(PRESERVER);
        // The preserver takes the item: handler, status AC and note are all stored.
        assertTrue(preservation.updatePreservationItem(PreservationItem.newBuilder(item).handledBy(PRESERVER).status("AC").note("looking").build()));
        // Because from is exclusive, the item's id minus one with a range of 1 fetches exactly
        // this item.
        PreservationItem active = all(item.getId() - 1, 1).get(0);
        assertEquals("AC", active.getStatus());
        assertEquals(PRESERVER, active.getHandledBy());
        assertEquals("looking", active.getNote());

        // Unticking "handled by me" sends no handler, which clears the assignment.
        assertTrue(preservation.updatePreservationItem(PreservationItem.newBuilder(active).handledBy(null).status("RJ").build()));
        PreservationItem rejected = all(item.getId() - 1, 1).get(0);
        assertEquals("RJ", rejected.getStatus());
        assertNull(rejected.getHandledBy());

        // With two item windows open, the viewer's next-item key switches neither of them.
        SettingsService.getInstance().addSetting("autoOpenElaine", false);
        dialog("preservers-item-view.fxml", "Staging test", rejected, null);
        dialog("preservers-item-view.fxml", "Staging test", rejected, null);
        // The listener confirms the next-item message was published before the windows are
        // counted.
        NextItemRequests requests = new NextItemRequests();
        MessagingService.getInstance().register(requests);
        MessagingService.getInstance().publish("next_preserver_item", new OpenNextPreserverFileEvent(OPEN_STATE.NEXT));
        assertTrue(TestEnvironment.waitFor(() -> requests.received, 5));
        // Half a second gives the item views time to react to the message before the count is
        // taken.
        Thread.sleep(500);
        // Both item windows are still showing under the same title, so neither closed or replaced
        // itself.
        assertEquals(2L, (long) TestEnvironment.onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && "Staging test".equals(((Stage) w).getTitle())).count()));
    }

    /** Notes that a next-item request went out. */
    public static class NextItemRequests {
        /**
         * Volatile so the polling check sees the write made by the message delivery.
         */
        volatile boolean received;

        @Message(type = "next_preserver_item")
        public void requested(OpenNextPreserverFileEvent event) {
            received = true;
        }
    }

    @Test
    void statisticsGivePersonalCountsAndRankTheUploaders() throws Exception {
        // A fresh account whose only uploads are the three below, so its personal count is exactly
        // 3.
        String me = "preservation-stats@example.org";
        TestEnvironment.login(me);
        UserService.getInstance().preserve(Catalogue.prg("STATS ONE"), "stats_one.prg");
        UserService.getInstance().preserve(Catalogue.prg("STATS TWO"), "stats_two.prg");
        UserService.getInstance().preserve(Catalogue.prg("STATS THREE"), "stats_three.prg");
        List<KeyVal<String, Integer>> top = preservation.getTopUploadersAndPreservers();
        // The individual entries are the current user's counts by status: a single PE entry
        // holding 3.
        List<KeyVal<String, Integer>> personal = top.stream().filter(e -> e.getType().equals("individual")).toList();
        assertEquals(1, personal.size());
        assertEquals("PE", personal.get(0).getKey());
        assertEquals(3, personal.get(0).getVal());
        List<Integer> uploads = top.stream().filter(e -> e.getType().equals("submitter")).map(KeyVal::getVal).toList();
        // The submitter entries must already be sorted by upload count, highest first.
        assertEquals(uploads.stream().sorted((a, b) -> b - a).toList(), uploads);
    }

    @Test
    void guybrushListFiltersAndAnEntryShowsItsFiles(@TempDir Path folder) throws Exception {
        TestEnvironment.login(USER);
        GuybrushService guybrush = GuybrushService.getInstance();
        GuybrushEntry toolkit = guybrush.getEntries("toolkit").get(0);
        assertEquals("Disk Toolkit", toolkit.getName());
        GuybrushEntryController view = dialog("guybrush-entry-view.fxml", "Guybrush test", toolkit);
        // Joins the group field and the file count as group/count so one assert checks both.
        String shown = TestEnvironment.onFx(() -> ((TextField) TestEnvironment.lookupNow("Guybrush test", "group")).getText()
                + "/" + ((TableView<?>) TestEnvironment.lookupNow("Guybrush test", "fileList")).getItems().size());
        assertEquals("Arcadia Bytes/1", shown);
        File zip = DownloadArtifactsService.getInstance().downloadGuybrushEntry(toolkit);
        assertTrue(zip.exists());
        TestEnvironment.onFx(() -> {
            view.close();
            return null;
        });
    }

    @Test
    void preserversCreateFillAndDeleteAGuybrushEntry(@TempDir Path folder) throws Exception {
        TestEnvironment.login(PRESERVER);
        GuybrushService guybrush = GuybrushService.getInstance();
        // Create opens the entry view on a blank entry (category 0).
        GuybrushEntryController view = dialog("guybrush-entry-view.fxml", "Guybrush test", (Object) null);
        TestEnvironment.onFx(() -> {
            ((TextField) TestEnvironment.lookupNow("Guybrush test", "name")).setText("Preserved Tape Loader");
            ((TextField) TestEnvironment.lookupNow("Guybrush test", "group")).setText("Test Crew");
            view.save();
            return null;
        });
        // A search for tape loader finds the entry just saved from the view.
        GuybrushEntry created = guybrush.getEntries("tape loader").get(0);
        assertEquals("Test Crew", created.getGroup());
        guybrush.addFile(created.getId(), "loader.prg", Catalogue.prg("LOADER"));
        guybrush.addImage(created.getId(), "shot.png", new byte[] {1, 2, 3});
        // Images are kept apart from files: the entry's file list holds only loader.prg.
        assertEquals(List.of("loader.prg"), guybrush.getEntry(created.getId()).getFiles().stream().map(f -> f.getFile()).toList());
        // The screenshot comes back as the same 3 bytes that were added.
        assertEquals(3, Files.size(guybrush.downloadScreenshot(folder.resolve("shot.png").toFile(), created.getId()).toPath()));
        guybrush.deleteEntry(created);
        assertTrue(guybrush.getEntries("tape loader").isEmpty());
    }

    @Test
    void analyserShowsTheBestMatchesAndTheSectorDots() throws Exception {
        TestEnvironment.login(PRESERVER);
        byte[] image = Catalogue.d64("OCEAN WAVES", "LC", "OCEAN WAVES", Catalogue.prg("OCEAN WAVES BY LUNAR CREW"));
        // A loose match, so the response carries entries for the analyser to list.
        ChecksumResponse response = SearchService.getInstance().checkIfPreserved(List.of(ChecksumRequest.builder()
                .key(0).exactMatch(false).checksum(PreserveCheck.getCheckSumsAsString(image, true)).build())).get(0);
        ImageAnalyzerShowInfoController analyser = dialog("imageanalyzer-showinfo-view.fxml", "Analyser test", image, response);
        // Joins the first match's file name with whether the sector 7 dot image failed to load.
        String shown = TestEnvironment.onFx(() -> ((Label) TestEnvironment.lookupNow("Analyser test", "match1Filename")).getText()
                + "/" + ((ImageView) TestEnvironment.lookupNow("Analyser test", "sector7")).getImage().isError());
        // The first match shown is the response's first entry, and the sector image loaded without
        // error.
        assertEquals(response.getEntries().get(0).getName() + "/false", shown);
        TestEnvironment.onFx(() -> {
            analyser.close();
            return null;
        });
    }
}
