/*
 * Drives the Sidify features end to end against the test backend and a stub Ultimate device:
 * browsing the collection tree, playing in the bare player, playback controls, playlist editing,
 * public lists, export, PRG and D64 creation, sending to the device, and saving preferences.
 * Services are process-wide singletons, so player state, shuffle, volume and settings carry over
 * between tests unless a test restores them. Each test's after-hook stops playback and closes its
 * "Sidify test" windows. UI access goes through TestEnvironment.onFx, and asynchronous outcomes
 * are polled with TestEnvironment.waitFor, whose boolean result is either asserted or, where a
 * plain assertion follows, only used as a wait.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.WindowEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import libsidplay.sidtune.SidTune;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.SidifyBareController;
import se.draletro.assembly64.fx.SidifyExportPlaylistController;
import se.draletro.assembly64.fx.SidifyPlayerPlayerController;
import se.draletro.assembly64.fx.SidifyPlayerTreeController;
import se.draletro.assembly64.model.ContentCollection;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.model.sidify.SidifyCategoryProvider;
import se.draletro.assembly64.model.sidify.SidifyEntryInfo;
import se.draletro.assembly64.model.sidify.SidifyPlayerEvent.PlayState;
import se.draletro.assembly64.model.sidify.SidifyStateInfo;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.FTPService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.service.SIDPlayerService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.SidCreationService;
import se.draletro.assembly64.service.SidifyService;
import se.draletro.assembly64.util.GuiUtils2;
import stubs.servers.ultimate.UltimateDevice;

/** Sidify jobs 56-69: browse, play (also on the Ultimate), control, playlists, public lists, export, PRG/D64, device and preferences. */
class SidifyJobsTest {

    /**
     * Three fixture tunes built in the login hook with the ids the download calls use, plus file
     * name, display name, group and year. The playlist and export tests compare against these
     * names and file ids, so they must match what the test backend serves.
     */
    private static SidifyTrack SUNSET, TINY, BASS;

    /**
     * The shared playlist service, fetched once after login because the tests below create, alter
     * and delete playlists through it.
     */
    private static PlaylistService playlists;

    /**
     * Logs in before any track or playlist is touched, because the service calls below act on
     * behalf of this user.
     */
    @BeforeAll
    static void login() throws Exception {
        TestEnvironment.login("sidify@example.org");
        playlists = PlaylistService.getInstance();
        SUNSET = new SidifyTrack(null, "h4002", 18, "Sunset_Drive.sid", "Sunset Drive", "Andersson, Lars", "1989");
        TINY = new SidifyTrack(null, "h4001", 18, "Tiny_Loop.sid", "Tiny Loop", "Andersson, Lars", "1987");
        BASS = new SidifyTrack(null, "h4003", 18, "Bass_Attack.sid", "Bass Attack", "Berg, Kim", "1992");
    }

    /**
     * The player and the windows are shared across tests, so each test ends with playback stopped
     * and its own "Sidify test" dialogs closed.
     */
    @AfterEach
    void stopAndCloseWindows() throws Exception {
        SIDPlayerService.getInstance().stop();
        TestEnvironment.onFx(() -> {
            // The matching windows are copied with toList before closing, because closing a stage
            // removes it from the live window list being streamed.
            Window.getWindows().stream().filter(w -> w instanceof Stage && ((Stage) w).getTitle() != null
                    && ((Stage) w).getTitle().startsWith("Sidify test")).toList().forEach(w -> ((Stage) w).close());
            return null;
        });
    }

    /**
     * Fetches the tune's SID file from the backend into the local file Support.getSid chooses for
     * it, and returns that file for SidTune.load or the PRG and D64 builders.
     */
    private static File download(SidifyTrack track) {
        File sid = Support.getSid(track);
        DownloadArtifactsService.getInstance().downloadTo(sid, track.getItemId(), track.getCategoryId(), track.getFileId());
        return sid;
    }

    /**
     * Reads a label's text by fx:id. It must run on the FX thread, and an id that is missing or
     * not on a Label throws instead of returning null.
     */
    private static String text(Parent view, String id) {
        return ((Label) view.lookup("#" + id)).getText();
    }

    /** Opens the player on a provider folder's tracks and starts the first, as the playlist view's play does. */
    private static Parent play() throws Exception {
        // The track info is keyed on the downloaded file, so the file must be present, and its
        // info must report sub-tunes, before the player can show a length.
        File sid = download(SUNSET);
        assertTrue(TestEnvironment.waitFor(() -> playlists.getSidFileInfo(SidTune.load(sid)).getNofTracks() > 0, 10),
                "track info matched by MD5");
        // Both tunes are wrapped as a folder-style playlist so the player has a current and a next
        // track. Index 0 in the state selects Sunset Drive and its first sub-tune.
        PlaylistInfo folder = playlists.registerFakePlaylist(new ArrayList<>(List.of(SUNSET, TINY)), -20L, "Andersson, Lars");
        SidifyStateInfo state = SidifyStateInfo.newBuilder().playlistInfo(folder).currentTrack(0).currentSubTrack(0)
                .sidifyTrackData(Support.transformToTrackData(playlists.getTracksForPlaylist(folder))).build();
        // Inflating and initialising the controller touches scene nodes, so it runs on the FX
        // thread. The state and the start override are set before ___init, and only the root node
        // is returned for label lookups.
        return TestEnvironment.onFx(() -> {
            Pair<Parent, SidifyBareController> player = SidifyBareController.inflate();
            player.getRight().___setSidifyStateInfo(state);
            player.getRight().___setStartOverride();
            player.getRight().___init();
            return player.getLeft();
        });
    }

    @Test
    void browseSidCollectionsFromProviderToTunes() throws Exception {
        // Walks the collection as the tree does, one level at a time: letters at level 0, groups
        // under a letter at level 1, then a group's files at level 2.
        SidifyService sidify = SidifyService.getInstance();
        SidifyCategoryProvider hvsc = sidify.getProviders().stream().filter(p -> p.getName().equals("HVSC")).findFirst().orElseThrow();
        Integer category = hvsc.getCategories().get(0).getId();
        assertTrue(sidify.getEntries(category, 0).stream().anyMatch(e -> e.getName().equals("A")));
        assertTrue(sidify.getEntries(category, 1, "A").stream().anyMatch(e -> e.getName().equals("Andersson, Lars")));
        List<String> files = sidify.getAllEntries(category, 2, "Andersson, Lars").stream().map(SidifyEntryInfo::getFileId).toList();
        // The exact list, in this order, means the group folder holds only these two files and is
        // served sorted by file name.
        assertEquals(List.of("Sunset_Drive.sid", "Tiny_Loop.sid"), files);
    }

    @Test
    void sidFromBackendShowsTitleAuthorSubtunesAndTrackInfoLengthAndCountsAHit() throws Exception {
        Parent view = play();
        SidTune tune = SidTune.load(download(SUNSET));
        // This wait's result is ignored. The assertions that follow report which of the two labels
        // never updated.
        TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> text(view, "remaining")).equals("1:50 (1/3)")
                && TestEnvironment.onFx(() -> text(view, "group")).equals(tune.getInfo().getAuthor()), 10);
        assertEquals("1:50 (1/3)", TestEnvironment.onFx(() -> text(view, "remaining")));
        assertEquals(tune.getInfo().getAuthor(), TestEnvironment.onFx(() -> text(view, "group")));
        assertEquals(tune.getInfo().getTitle(), TestEnvironment.onFx(() -> text(view, "releaseName")));
        // The label's "(1/3)" suffix is the first of the tune's three sub-tunes, cross-checked
        // here against the song count in the SID header.
        assertEquals(3, tune.getInfo().getSongs());
        assertEquals(PlayState.PLAY, SIDPlayerService.getInstance().getPlayState());
        // The play hit is sent asynchronously, so the charts are polled until Sunset Drive's item
        // shows a non-zero hit count.
        assertTrue(TestEnvironment.waitFor(() -> playlists.getCharts().stream()
                .anyMatch(c -> "h4002".equals(c.getItemId()) && c.getHits() > 0), 5), "hit registered");
    }

    @Test
    void controlPlaybackPauseSubtuneShuffleAndVolume() throws Exception {
        Parent view = play();
        // A separate Sidify player view is inflated only to check that its shuffle button has an
        // image. It is not attached to the running player.
        assertNotNull(TestEnvironment.onFx(() -> ((ImageView) SidifyPlayerPlayerController.inflate().getLeft().lookup("#shuffle")).getImage()),
                "the Sidify tab's player shows its shuffle button");
        SIDPlayerService player = SIDPlayerService.getInstance();
        assertTrue(TestEnvironment.waitFor(() -> player.getPlayState() == PlayState.PLAY, 5));
        // Sub-tunes change while playing: the stopped loop hands over and does not advance by itself.
        player.playNextSubtrack();
        TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> text(view, "remaining")).equals("2:20 (2/3)"), 5);
        assertEquals("2:20 (2/3)", TestEnvironment.onFx(() -> text(view, "remaining")));
        // waitFor returns false when its condition never becomes true in time. Asserting false
        // therefore checks that for a full second the sub-tune index stays at 1, the second of
        // three.
        assertFalse(TestEnvironment.waitFor(() -> player.getStateInfo().getCurrentSubTrack() != 1, 1), "no extra skip");
        assertEquals(PlayState.PLAY, player.getPlayState());
        player.pauseContinue();
        // Asserted with no wait, so pauseContinue must switch the state before it returns.
        assertEquals(PlayState.PAUSE, player.getPlayState());
        player.playPrevSubtrack();
        // Stepping back while paused still lands on index 0 at once, and the player then resumes
        // to PLAY on its own, which the next wait checks.
        assertEquals(0, player.getStateInfo().getCurrentSubTrack());
        assertTrue(TestEnvironment.waitFor(() -> player.getPlayState() == PlayState.PLAY, 5));
        player.toggleShuffle();
        assertTrue(player.isShuffle());
        // The second toggle turns shuffle off again, because the player singleton keeps it for
        // later tests.
        player.toggleShuffle();
        player.setVolume(-10);
        player.storeVolume();
        // The volume is stored as the string form of a floating-point value, so -10 reads back as
        // "-10.0", not "-10".
        assertEquals("-10.0", SettingsService.getInstance().getSetting("sidifyVolume", "0"));
    }

    @Test
    void createEditFillReorderRemoveAndDeleteAPlaylist() throws Exception {
        // The false argument is passed unchanged to createPlaylist and is also used for the export
        // and Ultimate playlists below.
        PlaylistInfo list = playlists.createPlaylist("Sidify jobs", false);
        assertTrue(playlists.getPlaylistsInfo().stream().anyMatch(p -> p.getId().equals(list.getId()) && Support.isPlaylistMine(p)));
        assertEquals("Sidify mix", playlists.alterPlaylist(list.getId(), "Sidify mix", false).getName());

        // The Sidify tree adds tunes by their ids: the playlist brings their names and groups.
        playlists.addSongs(list, List.of(TINY, SUNSET, BASS).stream().map(t -> new SidifyTrack(t.getItemId(), t.getCategoryId(), t.getFileId())).toList());
        List<SidifyTrack> tracks = playlists.getTracksForPlaylist(list);
        assertEquals(List.of("Tiny_Loop.sid", "Sunset_Drive.sid", "Bass_Attack.sid"), files(tracks));
        assertEquals(List.of("Tiny Loop", "Sunset Drive", "Bass Attack"), tracks.stream().map(SidifyTrack::getName).toList());
        assertEquals(List.of("Andersson, Lars", "Andersson, Lars", "Berg, Kim"), tracks.stream().map(SidifyTrack::getGroupMasked).toList());

        // Moves the third entry, Bass Attack, to index 0: Tiny, Sunset, Bass becomes Bass, Tiny,
        // Sunset.
        playlists.moveSongInList(list, tracks.get(2), 0);
        assertEquals(List.of("Bass_Attack.sid", "Tiny_Loop.sid", "Sunset_Drive.sid"), files(playlists.getTracksForPlaylist(list)));
        // tracks is still the snapshot from before the move, so get(1), get(0), get(2) is Sunset,
        // Tiny, Bass whatever the current order. The whole list is replaced with that order.
        playlists.setPlaylistOrder(list, List.of(tracks.get(1), tracks.get(0), tracks.get(2)));
        assertEquals(List.of("Sunset_Drive.sid", "Tiny_Loop.sid", "Bass_Attack.sid"), files(playlists.getTracksForPlaylist(list)));

        // Removes Tiny Loop and Bass Attack by entry, leaving only Sunset Drive whatever their
        // positions are now.
        playlists.deleteSongs(list, List.of(tracks.get(0), tracks.get(2)));
        assertEquals(List.of("Sunset_Drive.sid"), files(playlists.getTracksForPlaylist(list)));

        playlists.deletePlaylist(list);
        assertTrue(playlists.getPlaylistsInfo().stream().noneMatch(p -> p.getId().equals(list.getId())));
    }

    /**
     * Maps tracks to their file ids so orders and contents can be compared as plain strings.
     */
    private static List<String> files(List<SidifyTrack> tracks) {
        return tracks.stream().map(SidifyTrack::getFileId).collect(Collectors.toList());
    }

    /**
     * Looks up the public list named "Staff picks" each time it is needed. orElseThrow fails the
     * test if the backend does not offer it.
     */
    private static PlaylistInfo staffPicks() {
        return playlists.getPublicPlaylists().stream().filter(p -> p.getName().equals("Staff picks")).findFirst().orElseThrow();
    }

    @Test
    void songsCannotBeAddedToSomeoneElsesList() {
        // Staff picks belongs to another user. Any exception type passes, so this checks only that
        // the add is refused.
        assertThrows(Exception.class, () -> playlists.addSong(staffPicks(), BASS));
    }

    @Test
    void publicPlaylistInfoFollowUnfollowAndCopy() throws Exception {
        // Opens the public-lists dialog under a "Sidify test" title so the after-each hook closes
        // it.
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder("sidify-public-playlists-view.fxml")
                .title("Sidify test public").params(ContentCollectionEnum.PLAYLIST).build()));
        @SuppressWarnings("unchecked")
        TableView<ContentCollection> table = TestEnvironment.onFx(() -> (TableView<ContentCollection>) TestEnvironment.lookupNow("Sidify test public", "publicLists"));
        // A right click with no row selected offers no menu.
        assertNull(TestEnvironment.onFx(() -> {
            // The press is marked as secondary button down and as a popup trigger, the combination
            // a table's context-menu handler reacts to. With nothing selected, no menu may be set.
            table.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, true, false, null));
            return table.getContextMenu();
        }));
        TestEnvironment.onFx(() -> {
            table.getSelectionModel().select(table.getItems().stream().filter(c -> c.getName().equals("Staff picks")).findFirst().orElseThrow());
            // A primary double click on the selected Staff picks row opens its contents window.
            // The wait below polls for that window's name label.
            table.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> TestEnvironment.lookupNow("Contents of Playlist", "playlistName")) != null, 5));
        assertEquals("Staff picks", TestEnvironment.onFx(() -> ((Label) TestEnvironment.lookupNow("Contents of Playlist", "playlistName")).getText()));
        assertEquals("Staff", TestEnvironment.onFx(() -> ((Label) TestEnvironment.lookupNow("Contents of Playlist", "playlistOwner")).getText()));
        TestEnvironment.onFx(() -> {
            // The contents window has no "Sidify test" title, so this test closes it itself.
            Window.getWindows().stream().filter(w -> w instanceof Stage && "Contents of Playlist".equals(((Stage) w).getTitle()))
                    .toList().forEach(w -> ((Stage) w).close());
            return null;
        });

        PlaylistInfo staff = staffPicks();
        playlists.subscribeToPlaylist(staff);
        // Once followed, the public list appears among the user's own playlists as public and not
        // owned. Unfollowing removes it again.
        assertTrue(playlists.getPlaylistsInfo().stream().anyMatch(p -> p.getId().equals(staff.getId()) && Support.isPlaylistPublicAndNotMine(p)));
        playlists.unsubscribeToPlaylist(staff);
        assertTrue(playlists.getPlaylistsInfo().stream().noneMatch(p -> p.getId().equals(staff.getId())));

        // Subscribing from the menu refills the table on the FX thread, without the followed list.
        List<Boolean> changedOnFxThread = new CopyOnWriteArrayList<>();
        TestEnvironment.onFx(() -> {
            table.getItems().addListener((ListChangeListener<ContentCollection>) c -> changedOnFxThread.add(Platform.isFxApplicationThread()));
            table.getSelectionModel().select(table.getItems().stream().filter(c -> c.getName().equals("Staff picks")).findFirst().orElseThrow());
            table.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, true, false, null));
            // Fires the menu item directly. The refill it causes is awaited below, not assumed to
            // have happened on return.
            table.getContextMenu().getItems().stream().filter(m -> "Subscribe to List".equals(m.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> table.getItems().stream().noneMatch(c -> c.getName().equals("Staff picks"))), 5));
        // The wait above only passes after the items have changed, so at least one entry exists. A
        // single false means a refill touched the table off the FX thread.
        assertFalse(changedOnFxThread.contains(false));
        // Undoes the menu subscription so the user's playlists are back as they were.
        playlists.unsubscribeToPlaylist(staff);

        PlaylistInfo copy = playlists.createPlaylist("Sidify copy", false);
        playlists.copyPlaylist(staff, copy);
        // Only the sets of file ids are compared, by sorting both sides, so the copy may hold the
        // tunes in any order.
        assertEquals(files(playlists.getTracksForPlaylist(staff)).stream().sorted().toList(),
                files(playlists.getTracksForPlaylist(copy)).stream().sorted().toList());
        playlists.deletePlaylist(copy);
    }

    @Test
    void exportPlaylistGivesItsSidFiles() throws Exception {
        // Export all playlists is offered on the tree's root, its first row.
        TreeView<?> tree = (TreeView<?>) TestEnvironment.onFx(() -> SidifyPlayerTreeController.inflate().getLeft());
        // The tree's root may be set after inflation, so the test waits for it before selecting
        // the first row.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> tree.getRoot() != null), 5));
        List<String> menu = TestEnvironment.onFx(() -> {
            tree.getSelectionModel().select(0);
            tree.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, true, false, null));
            return tree.getContextMenu().getItems().stream().map(MenuItem::getText).toList();
        });
        // On the root row the context menu must hold exactly this one item.
        assertEquals(List.of("Export all playlists"), menu);

        PlaylistInfo list = playlists.createPlaylist("Sidify export", false);
        playlists.addSongs(list, List.of(TINY, SUNSET));
        List<Pair<String, File>> files = SidifyExportPlaylistController.getInstance(list).exportPlaylistToFiles();
        // The playlist is deleted before the assertions so a failure does not leave it behind. The
        // exported files stay usable afterwards.
        playlists.deletePlaylist(list);
        assertEquals(2, files.size());
        // Exported files follow the playlist order, so the first is Tiny Loop, the first song
        // added.
        assertEquals("Tiny Loop", SidTune.load(files.get(0).getRight()).getInfo().getTitle());
    }

    @Test
    void sidsBecomePrgsAndD64() throws Exception {
        File sid = download(SUNSET);
        File dir = Files.createTempDirectory("sidify").toFile();
        // Each pair holds the name to use and the SID file. The PRG is written into the directory
        // with the .sid suffix replaced by .prg.
        SidCreationService.getInstance().createPrgsOutOfSids(List.of(Pair.of("Sunset_Drive.sid", sid)), dir.getAbsolutePath());
        assertTrue(new File(dir, "Sunset_Drive.prg").length() > 0);
        File d64 = SidCreationService.getInstance().createD64OutOfSids(List.of(Pair.of("Sunset_Drive.sid", sid)), false, dir + "/sids.d64");
        // 174848 bytes is a standard 35-track D64 image of 683 sectors of 256 bytes, without error
        // bytes.
        assertEquals(174848, d64.length());
    }

    /**
     * Checks only device commands recorded since index from, so commands from earlier steps or
     * tests cannot satisfy it. Math.min clamps from to the list size, so a shorter list gives an
     * empty view instead of an exception: from 5 with 3 entries gives subList(3, 3).
     */
    private static boolean deviceRecorded(int from, String start) {
        List<String> recorded = UltimateDevice.at(TestEnvironment.DEVICE_IP).getRecorded();
        return recorded.subList(Math.min(from, recorded.size()), recorded.size()).stream().anyMatch(e -> e.startsWith(start));
    }

    @Test
    void playOnUltimateCheckboxSendsTheTuneToTheDevice() throws Exception {
        // The device must be online before the player is built, since the checkbox is only shown
        // while a device is online.
        TestEnvironment.onlineDevice();
        Parent view = play();
        CheckBox box = (CheckBox) view.lookup("#playOnUDeviceCheckbox");
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(box::isVisible), 5), "shown while a device is online");
        // The command count before the click is the baseline passed to deviceRecorded.
        int before = UltimateDevice.at(TestEnvironment.DEVICE_IP).getRecorded().size();
        try {
            TestEnvironment.onFx(() -> {
                box.fire();
                return null;
            });
            assertTrue(TestEnvironment.waitFor(() -> deviceRecorded(before, "sidplay "), 10), "tune sent to the device");
        } finally {
            // Turns play-on-device off again and has the player re-read its Ultimate settings, so
            // later tests play locally.
            SettingsService.getInstance().addSetting("sidify_play_on_u64", false);
            SIDPlayerService.getInstance().___ultimateSidifySettings();
        }
    }

    @Test
    void sidAndPlaylistAreSentToTheUltimate() throws Exception {
        U64Device device = TestEnvironment.onlineDevice();
        // One baseline serves both the SID and the mount checks, so "mount " counts only if it was
        // recorded after this point.
        int before = UltimateDevice.at(TestEnvironment.DEVICE_IP).getRecorded().size();
        device.getU64Operations().downloadAndPlaySid(TINY);
        assertTrue(TestEnvironment.waitFor(() -> deviceRecorded(before, "sidplay "), 10), "Play SID on U64");
        PlaylistInfo list = playlists.createPlaylist("Sidify u64", false);
        try {
            playlists.addSongs(list, List.of(TINY, SUNSET));
            // The playlist's tunes are exported to local files first, and those files are what
            // gets mounted on the device.
            device.getU64Operations().mountSidsInU64(device, SidifyExportPlaylistController.getInstance(list).exportPlaylistToFiles());
        } finally {
            playlists.deletePlaylist(list);
        }
        assertTrue(TestEnvironment.waitFor(() -> deviceRecorded(before, "mount "), 10), "Export & Mount Playlist");
        // Send SIDs over FTP: the tune arrives under its own name.
        for (Pair<String, File> sid : DownloadArtifactsService.getInstance().downloadSid(TINY)) {
            // Each SID returned by the download is uploaded into /Usb0 on the device, and the
            // listing below finds it under its file name.
            FTPService.getInstance().uploadFile(TestEnvironment.DEVICE_IP, "/Usb0", sid.getRight().getAbsolutePath(), Support.JOB_TYPE.SIDIFY_FTP, true);
        }
        assertTrue(FTPService.getInstance().listFilesInDir(TestEnvironment.DEVICE_IP, "/Usb0").stream().anyMatch(f -> f.getName().equals("Tiny_Loop.sid")));
    }

    @Test
    void sidifyPreferencesAreSavedWhenThePreferencesWindowCloses() throws Exception {
        SettingsService settings = SettingsService.getInstance();
        // The current values are kept so the finally block can restore them. The same defaults are
        // used when reading back below.
        String model = settings.getSetting("sidmodel", "AUTO"), length = settings.getSetting("sid_length", "180");
        String title = "Sidify test preferences";
        if (GlobalRepoService.getPaneMode() == null) {
            // The settings view needs a pane mode, so one is set only if nothing has set it yet.
            GlobalRepoService.getInstance().put("panemode", "two"); // as the tab menu sets it at start
        }
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder("settings-view.fxml", title, null).build()));
        try {
            TestEnvironment.onFx(() -> {
                Stage stage = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().orElseThrow();
                TabPane tabs = (TabPane) stage.getScene().lookup(".tab-pane");
                tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> t.getText().equals("Sidify")).findFirst().orElseThrow());
                ((RadioButton) TestEnvironment.lookupNow(title, "sid6581")).fire();
                ((TextField) TestEnvironment.lookupNow(title, "defaultSidLength")).setText("240");
                // A close request is fired instead of closing the stage, because saving happens on
                // that event. The assertions follow at once, so the values must already be stored
                // when the event has been handled.
                stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                return null;
            });
            assertEquals("6581", settings.getSetting("sidmodel", "AUTO"));
            assertEquals("240", settings.getSetting("sid_length", "180"));
        } finally {
            settings.addSetting("sidmodel", model);
            settings.addSetting("sid_length", length);
        }
    }
}
