/*
 * End-to-end tests that drive the JavaFX client against a stub backend for quick and AQL search,
 * saved and recent searches, latest releases and locally opened ZIPs. Premium status is switched
 * on the backend with setPremium, always followed by a fresh login. Saved searches are started by
 * publishing "saved_search_history_event", and the resulting toasts are captured by a collector
 * registered once. Scene reads and fired events are wrapped in TestEnvironment.onFx, and each
 * check of asynchronous results is polled with waitFor. After each test the user is made free
 * again and leftover Error stages are closed, so tests do not depend on each other's order.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Button;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.UnzipUtil;
import se.draletro.assembly64.fx.MainTreeUtil;
import se.draletro.assembly64.fx.TabMenuController;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.FlashNotification;
import se.draletro.assembly64.model.SavedSearch;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SearchService;
import stubs.servers.backend.Catalogue;

/** Search and content jobs 10-16: quick and AQL search (paid only), saved searches, latest releases, local files. */
class SearchAndContentJobsTest {

    /**
     * Shared by every test, both for logging in and for switching premium status on the stub
     * backend.
     */
    private static final String EMAIL = "search@example.org";

    /** Collects the toasts the program flashes. */
    public static class Toasts {
        /**
         * The handler adds texts while the test thread calls contains and toString inside waitFor;
         * a copy-on-write list allows that concurrent reading without
         * ConcurrentModificationException.
         */
        final List<String> texts = new CopyOnWriteArrayList<>();

        /**
         * Once TOASTS is registered in login(), each published "flash_notification" message is
         * routed to this method.
         */
        @Message(type = "flash_notification")
        public void ___flash(FlashNotification notification) throws Exception {
            // The notification carries a producer, not the text itself, so the callable is invoked
            // to build the info; any exception it throws propagates out of the handler.
            texts.add(notification.getFlashNotificationInfoProducer().call().getText());
        }
    }

    /**
     * A single instance lives for the whole class, so texts accumulate across tests; each waiting
     * test clears it first so that an older toast cannot satisfy the check.
     */
    private static final Toasts TOASTS = new Toasts();

    /** The tab bar's search field; its TabMenuController also takes the picks from the history popup. */
    private static TextField searchField;

    /**
     * Runs once per class: logs in as a free user, starts toast capture and locates the search
     * field inside the inflated tab bar.
     */
    @BeforeAll
    static void login() throws Exception {
        TestEnvironment.login(EMAIL);
        MessagingService.getInstance().register(TOASTS);
        searchField = TestEnvironment.onFx(() -> (TextField) TabMenuController.inflate().getLeft().lookup("#searchField"));
    }

    @AfterEach
    void closeDialogsAndUnpay() throws Exception {
        // Resets the premium flag and logs in again, so every test starts as a free user
        // regardless of what the previous test switched on.
        TestEnvironment.backend().setPremium(EMAIL, false);
        TestEnvironment.login(EMAIL);
        TestEnvironment.onFx(() -> {
            // The matching stages are collected with toList() before closing, because closing a
            // stage removes it from Window.getWindows() while the stream would still be walking
            // that list.
            Window.getWindows().stream().filter(w -> w instanceof Stage && "Error".equals(((Stage) w).getTitle()))
                    .toList().forEach(w -> ((Stage) w).close());
            return null;
        });
    }

    /** Types the text into the tab bar's search field and presses Enter, as the user does. */
    private static void typeSearch(TextField field, String text) {
        field.requestFocus();
        field.setText(text);
        // setText fires no key events, so the release of an ordinary key comes first, followed by
        // the Enter release, just as when a user finishes typing and confirms.
        field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
        field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    /**
     * True when any showing "Error" stage contains a label with the exact hero-only message; this
     * is polled to detect the free-user refusal.
     */
    private static boolean heroOnlyShown() throws Exception {
        return TestEnvironment.onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && w.isShowing()
                && "Error".equals(((Stage) w).getTitle())
                && w.getScene().getRoot().lookupAll(".label").stream()
                        .anyMatch(l -> "This feature is for hero-version only!".equals(((Label) l).getText()))));
    }

    /** The names the visible AQL result list shows, and the AQL its criteria field holds. */
    private static List<String> shownResults(Pane area) throws Exception {
        // Several pages can hold a list with this id, so only visible ones are read; their items
        // are cast to SearchResultItem and mapped to names.
        return TestEnvironment.onFx(() -> area.lookupAll("#latestReleasesList").stream().filter(Node::isVisible)
                .flatMap(n -> ((ListView<?>) n).getItems().stream()).map(i -> ((SearchResultItem) i).getName()).toList());
    }

    private static String aqlField(Pane area) throws Exception {
        // Only fields attached to a scene and containing ':' count, so plain quick-search text
        // such as "Lunar" is skipped; returns "" when nothing matches.
        return TestEnvironment.onFx(() -> area.lookupAll("#searchCriteria").stream().filter(n -> n.getScene() != null)
                .map(n -> ((TextField) n).getText()).filter(t -> t.contains(":")).findFirst().orElse(""));
    }

    private static List<String> expected(String aql) throws Exception {
        // The expected page is the first 20 stub catalogue hits for the same AQL, in catalogue
        // order.
        return TestEnvironment.backend().catalogue.search(aql).stream().limit(20).map(r -> r.name).toList();
    }

    @Test
    void quickSearchIsHeroOnlyForUsersAndForPaidUsersListsTheAqlHitsAndKeepsHistory() throws Exception {
        Pane area = TestEnvironment.mainArea();
        TextField field = searchField;
        // Clears recent searches so the isEmpty check below reflects only this test's attempt.
        SearchService.getInstance().clearSearchHistory();

        TestEnvironment.onFx(() -> { typeSearch(field, "Lunar"); return null; });
        assertTrue(TestEnvironment.waitFor(SearchAndContentJobsTest::heroOnlyShown, 5), "hero-version only answer");
        // The refused free-user search must not be recorded as a recent search.
        assertTrue(SearchService.getInstance().getSearchHistory(SavedSearch.TYPE.SIMPLE).isEmpty());

        TestEnvironment.backend().setPremium(EMAIL, true);
        TestEnvironment.login(EMAIL);
        TestEnvironment.onFx(() -> { typeSearch(field, "Lunar"); return null; });
        // The list shows the hits once the search has answered; until then it may still show an earlier search's.
        assertTrue(TestEnvironment.waitFor(() -> aqlField(area).contains("Lunar") && shownResults(area).equals(expected(aqlField(area))), 10));
        // The quick term has been turned into an AQL query containing "Lunar"; it is passed as the
        // failure message so the generated query is visible.
        String aql = aqlField(area);
        assertEquals(List.of("Moon Digger", "Ocean Waves", "Summer Tunes"), shownResults(area), aql);
        // History titles are stored in lower case: "Lunar" typed is listed as "lunar".
        assertEquals("lunar", SearchService.getInstance().getSearchHistory(SavedSearch.TYPE.SIMPLE).get(0).getTitle());
    }

    @Test
    void savedAqlSearchRunsAndBadAqlGivesTheAqlErrorToasts() throws Exception {
        Pane area = TestEnvironment.mainArea();
        TestEnvironment.backend().setPremium(EMAIL, true);
        TestEnvironment.login(EMAIL);
        String aql = "(category:music) & (sort:name)";
        // Publishing this event runs the search just as picking it from the history does.
        MessagingService.getInstance().publish("saved_search_history_event", SavedSearch.ofAql("music", aql));
        // The wait result is not asserted here; the assertions that follow report any mismatch
        // with actual values.
        TestEnvironment.waitFor(() -> aqlField(area).equals(aql) && shownResults(area).equals(expected(aql)), 10);
        assertEquals(aql, aqlField(area));
        assertEquals(expected(aql), shownResults(area));
        assertEquals(List.of("Chip Ballads", "Summer Tunes"), shownResults(area));

        // Each malformed query is paired with the toast text it must produce; Map.of gives no
        // iteration order, but each case clears and waits on its own.
        for (Map.Entry<String, String> bad : Map.of("(colour:red)", "Unknown AQL Command", "(name:)", "Incomplete AQL Command",
                "(name:ocean", "AQL Format error", "(rating:high)", "AQL Error").entrySet()) {
            // Clearing before each case keeps the previous query's toast from matching this one.
            TOASTS.texts.clear();
            MessagingService.getInstance().publish("saved_search_history_event", SavedSearch.ofAql("bad", bad.getKey()));
            assertTrue(TestEnvironment.waitFor(() -> TOASTS.texts.contains(bad.getValue()), 10), bad.getKey() + " " + TOASTS.texts);
        }
    }

    @Test
    void savedSearchesKeepTheFiveNewestReplaceSameNameAndCanBeDeleted() throws Exception {
        SearchService search = SearchService.getInstance();
        // Six saves against a limit of five: after the loop the list is s6, s5, s4, s3, s2, newest
        // first, and s1 has been dropped.
        for (int i = 1; i <= 6; i++) {
            search.addToSearchAql(SavedSearch.ofAql("s" + i, "(rating:" + i + ")"));
        }
        // "S3" replaces "s3" despite the different case and moves to the front, giving S3, s6, s5,
        // s4, s2.
        search.addToSearchAql(SavedSearch.ofAql("S3", "(year:1990)"));
        List<SavedSearch> saved = search.getSearchHistory(SavedSearch.TYPE.AQL);
        assertEquals(List.of("S3", "s6", "s5", "s4", "s2"), saved.stream().map(SavedSearch::getName).toList());
        // The lookup ignores case: "s3" finds the entry stored as "S3".
        assertTrue(search.searchExist("s3", SavedSearch.TYPE.AQL));
        search.deleteSavedSearch(SavedSearch.TYPE.AQL, "S3");
        assertFalse(search.searchExist("s3", SavedSearch.TYPE.AQL));
        search.addToSearchHistorySimple("Edge");
        search.addToSearchHistorySimple("Edge");
        // Adding "Edge" twice leaves a single entry, titled "edge".
        assertEquals(1, search.getSearchHistory(SavedSearch.TYPE.SIMPLE).stream().filter(s -> "edge".equals(s.getTitle())).count());
        search.clearSearchHistory();
        assertTrue(search.getSearchHistory(SavedSearch.TYPE.SIMPLE).isEmpty());
        // Four remain, the five saved searches minus the deleted "S3", because clearing affects
        // only the SIMPLE list.
        assertEquals(4, search.getSearchHistory(SavedSearch.TYPE.AQL).size(), "clearing recent searches keeps saved ones");
    }

    /**
     * Builds a press at 0,0 with the given click count; the primary-down or secondary-down flag is
     * set to match the button, and no pick result is supplied.
     */
    private static MouseEvent press(MouseButton button, int clicks) {
        return new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, button, clicks, false, false, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, false, null);
    }

    private static String visibleText(Pane area, String fxId) throws Exception {
        // Returns the first non-empty text among visible, scene-attached labels with this id, or
        // "" when none has one; callers use it both to wait for values and to assert that values
        // are absent.
        return TestEnvironment.onFx(() -> area.lookupAll("#" + fxId).stream().filter(n -> n.isVisible() && n.getScene() != null)
                .map(n -> ((Label) n).getText()).filter(t -> t != null && !t.isEmpty()).findFirst().orElse(""));
    }

    @Test
    void clickedResultShowsItsEntryTreeAndDetailsAndADoubleClickPicksItsFirstFile() throws Exception {
        Pane area = TestEnvironment.mainArea();
        TestEnvironment.backend().setPremium(EMAIL, true);
        TestEnvironment.login(EMAIL);
        MessagingService.getInstance().publish("saved_search_history_event", SavedSearch.ofAql("ocean", "(name:ocean)"));
        assertTrue(TestEnvironment.waitFor(() -> shownResults(area).equals(List.of("Ocean Waves")), 10));
        // Finds the visible result row whose #name label starts with "Ocean"; orElseThrow fails
        // the test if the row was not rendered.
        Node row = TestEnvironment.onFx(() -> area.lookupAll("#myPane").stream().filter(n -> n.getScene() != null && n.isVisible()
                && n.lookup("#name") != null && ((Label) n.lookup("#name")).getText().startsWith("Ocean")).findFirst().orElseThrow());
        TestEnvironment.onFx(() -> { row.fireEvent(press(MouseButton.PRIMARY, 1)); return null; });
        assertTrue(TestEnvironment.waitFor(() -> visibleText(area, "releaseName").equals("Ocean Waves")
                && visibleText(area, "group").equals("Lunar Crew"), 10), visibleText(area, "releaseName"));
        TreeView<?> tree = TestEnvironment.onFx(() -> (TreeView<?>) area.lookupAll("#treeView").stream()
                .filter(t -> t.isVisible() && t.getScene() != null).findFirst().orElseThrow());
        List<String> files = TestEnvironment.onFx(() -> tree.getRoot().getChildren().stream().map(i -> String.valueOf(i.getValue())).toList());
        // The tree's top-level entries must number exactly as many as the stub release's files.
        assertEquals(TestEnvironment.backend().catalogue.search("(name:ocean)").get(0).files.size(), files.size(), files.toString());

        // Double-click: the entry opens and its first file is picked and run (simulate_double_click).
        TestEnvironment.onFx(() -> { tree.getSelectionModel().clearSelection(); row.fireEvent(press(MouseButton.PRIMARY, 1)); return null; });
        // Leaves a short gap between the single press and the two-click press that follows.
        Thread.sleep(50);
        TestEnvironment.onFx(() -> { row.fireEvent(press(MouseButton.PRIMARY, 2)); return null; });
        // Passes when the selection, cleared just before, becomes the first file listed in the
        // tree.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> tree.getSelectionModel().getSelectedItem() != null
                && String.valueOf(tree.getSelectionModel().getSelectedItem().getValue()).equals(files.get(0))), 10));
    }

    @Test
    void saveAsStoresTheSearchAndManageSavedSearchesDeletesIt() throws Exception {
        Pane area = TestEnvironment.mainArea();
        TestEnvironment.backend().setPremium(EMAIL, true);
        TestEnvironment.login(EMAIL);
        SearchService search = SearchService.getInstance();
        // Removes any earlier "mine" first, so the check below can only be satisfied by this
        // test's save.
        search.deleteSavedSearch(SavedSearch.TYPE.AQL, "mine");
        String aql = "(category:game) & (sort:name)";
        MessagingService.getInstance().publish("saved_search_history_event", SavedSearch.ofAql("game", aql));
        assertTrue(TestEnvironment.waitFor(() -> aqlField(area).equals(aql), 10));
        TextField criteria = TestEnvironment.onFx(() -> (TextField) area.lookupAll("#searchCriteria").stream()
                .filter(n -> n.getScene() != null && aql.equals(((TextField) n).getText())).findFirst().orElseThrow());

        TOASTS.texts.clear();
        // The secondary press shows the field's context menu; menuItem then walks "Save" to the
        // named entry.
        TestEnvironment.onFx(() -> { criteria.fireEvent(press(MouseButton.SECONDARY, 1)); return null; });
        TestEnvironment.onFx(() -> { TestEnvironment.menuItem(criteria.getContextMenu().getItems(), "Save", "Save As...").fire(); return null; });
        // Waits for the naming dialog to be shown and returns its stage.
        Stage name = TestEnvironment.showing("Pick a Name for your search");
        TestEnvironment.onFx(() -> {
            ((TextField) name.getScene().lookup("#nameField")).setText("mine");
            ((Button) name.getScene().lookup("#okButton")).fire();
            return null;
        });
        // The save is confirmed by its toast, and the stored AQL must equal the query that was
        // run.
        assertTrue(TestEnvironment.waitFor(() -> TOASTS.texts.contains("The search was saved"), 5), TOASTS.texts.toString());
        assertEquals(aql, search.getSearchHistory(SavedSearch.TYPE.AQL).stream().filter(s -> "mine".equals(s.getName())).findFirst().orElseThrow().getAql());

        TestEnvironment.onFx(() -> { criteria.fireEvent(press(MouseButton.SECONDARY, 1)); return null; });
        TestEnvironment.onFx(() -> { TestEnvironment.menuItem(criteria.getContextMenu().getItems(), "Save", "Manage Saved Searches").fire(); return null; });
        Stage manage = TestEnvironment.showing("Manage Searches");
        TestEnvironment.onFx(() -> {
            // The dialog lays out rows search0 to search4, matching the five-entry cap; only the
            // trash icon of the row labelled "mine" is clicked.
            for (int i = 0; i < 5; i++) {
                if ("mine".equals(((Label) manage.getScene().lookup("#search" + i)).getText())) {
                    ImageView trash = (ImageView) manage.getScene().lookup("#trash" + i);
                    trash.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, false, false, false, null));
                }
            }
            manage.close();
            return null;
        });
        // Checked right after the click, with no polling, so the deletion is expected to be
        // immediate.
        assertFalse(search.searchExist("mine", SavedSearch.TYPE.AQL));
    }

    @Test
    void latestReleasesAreTheLastSevenDaysSortedByName() throws Exception {
        // Takes the first 30 stub hits in catalogue order and then sorts those by upper-cased
        // name, so the comparison ignores case.
        List<String> expected = TestEnvironment.backend().catalogue.search("(latest:7days)").stream().limit(30)
                .map(r -> r.name).sorted(Comparator.comparing(String::toUpperCase)).toList();
        // Guards against the test passing vacuously if the stub had no recent releases.
        assertFalse(expected.isEmpty());
        assertEquals(expected, MainTreeUtil.getLatestReleases().stream().map(SearchResultItem::getName).toList());
    }

    @Test
    void openedZipIsUnpackedAndShownAsLocalFileWithItsFiles() throws Exception {
        Pane area = TestEnvironment.mainArea();
        File zip = Files.createTempFile("pack", ".zip").toFile();
        // The archive holds a D64 disk image and a loose PRG, both built by the stub catalogue.
        Files.write(zip.toPath(), Catalogue.zip(Map.of("disk.d64", Catalogue.d64("DISK", "AB", "HELLO", Catalogue.prg("HI")),
                "hello.prg", Catalogue.prg("HELLO"))));
        File unzipped = Files.createTempDirectory("unzipFileFolder").toFile();
        // A release opened before (a tree click, #15) leaves none of its values on the local page.
        Catalogue.Release ocean = TestEnvironment.backend().catalogue.search("(name:ocean)").get(0);
        // Opens a real release first, so that its group value is on screen before the local file
        // replaces it.
        TestEnvironment.onFx(() -> { MainTreeUtil.transferToPreviewPage(ocean.id, ocean.category, this); return null; });
        assertTrue(TestEnvironment.waitFor(() -> visibleText(area, "group").equals("Lunar Crew"), 10));
        // As Assembly64 > Open File... does for a ZIP.
        UnzipUtil.unzip(zip.getAbsolutePath(), unzipped.getAbsolutePath());
        // The unpacked folder is wrapped as an artifact file, and the zip's own name is passed for
        // the page title.
        TestEnvironment.onFx(() -> { MainTreeUtil.transferToPreviewPageForFile(ArtifactFile.toArtifactFile(unzipped, true), this, zip.getName()); return null; });
        // The title capitalises the first letter of the temp file name, so "pack123.zip" becomes
        // "Local File: Pack123.zip".
        String title = "Local File: " + zip.getName().substring(0, 1).toUpperCase() + zip.getName().substring(1);
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> area.lookupAll("#releaseName").stream()
                .anyMatch(n -> n.isVisible() && title.equals(((Label) n).getText()))), 10));
        List<String> files = TestEnvironment.onFx(() -> area.lookupAll("#treeView").stream().filter(Node::isVisible)
                .flatMap(t -> ((TreeView<?>) t).getRoot().getChildren().stream()).map(i -> String.valueOf(i.getValue()))
                .collect(Collectors.toList()));
        // Entry labels are matched by substring, because they may carry more than the bare file
        // name.
        assertTrue(files.stream().anyMatch(f -> f.contains("disk.d64")) && files.stream().anyMatch(f -> f.contains("hello.prg")), files.toString());
        // Concatenation is empty only if group, event name and date are all blank on the visible
        // page.
        assertEquals("", visibleText(area, "group") + visibleText(area, "eventName") + visibleText(area, "date"));
    }
}
