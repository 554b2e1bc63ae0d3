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
import javafx.scene.control.TreeView;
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

    private static final String EMAIL = "search@example.org";

    /** Collects the toasts the program flashes. */
    public static class Toasts {
        final List<String> texts = new CopyOnWriteArrayList<>();

        @Message(type = "flash_notification")
        public void ___flash(FlashNotification notification) throws Exception {
            texts.add(notification.getFlashNotificationInfoProducer().call().getText());
        }
    }

    private static final Toasts TOASTS = new Toasts();

    /** The tab bar's search field; its TabMenuController also takes the picks from the history popup. */
    private static TextField searchField;

    @BeforeAll
    static void login() throws Exception {
        TestEnvironment.login(EMAIL);
        MessagingService.getInstance().register(TOASTS);
        searchField = TestEnvironment.onFx(() -> (TextField) TabMenuController.inflate().getLeft().lookup("#searchField"));
    }

    @AfterEach
    void closeDialogsAndUnpay() throws Exception {
        TestEnvironment.backend().setPremium(EMAIL, false);
        TestEnvironment.login(EMAIL);
        TestEnvironment.onFx(() -> {
            Window.getWindows().stream().filter(w -> w instanceof Stage && "Error".equals(((Stage) w).getTitle()))
                    .toList().forEach(w -> ((Stage) w).close());
            return null;
        });
    }

    /** Types the text into the tab bar's search field and presses Enter, as the user does. */
    private static void typeSearch(TextField field, String text) {
        field.requestFocus();
        field.setText(text);
        field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
        field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    private static boolean heroOnlyShown() throws Exception {
        return TestEnvironment.onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && w.isShowing()
                && "Error".equals(((Stage) w).getTitle())
                && w.getScene().getRoot().lookupAll(".label").stream()
                        .anyMatch(l -> "This feature is for hero-version only!".equals(((Label) l).getText()))));
    }

    /** The names the visible AQL result list shows, and the AQL its criteria field holds. */
    private static List<String> shownResults(Pane area) throws Exception {
        return TestEnvironment.onFx(() -> area.lookupAll("#latestReleasesList").stream().filter(Node::isVisible)
                .flatMap(n -> ((ListView<?>) n).getItems().stream()).map(i -> ((SearchResultItem) i).getName()).toList());
    }

    private static String aqlField(Pane area) throws Exception {
        return TestEnvironment.onFx(() -> area.lookupAll("#searchCriteria").stream().filter(n -> n.getScene() != null)
                .map(n -> ((TextField) n).getText()).filter(t -> t.contains(":")).findFirst().orElse(""));
    }

    private static List<String> expected(String aql) throws Exception {
        return TestEnvironment.backend().catalogue.search(aql).stream().limit(20).map(r -> r.name).toList();
    }

    @Test
    void quickSearchIsHeroOnlyForUsersAndForPaidUsersListsTheAqlHitsAndKeepsHistory() throws Exception {
        Pane area = TestEnvironment.mainArea();
        TextField field = searchField;
        SearchService.getInstance().clearSearchHistory();

        TestEnvironment.onFx(() -> { typeSearch(field, "Lunar"); return null; });
        assertTrue(TestEnvironment.waitFor(SearchAndContentJobsTest::heroOnlyShown, 5), "hero-version only answer");
        assertTrue(SearchService.getInstance().getSearchHistory(SavedSearch.TYPE.SIMPLE).isEmpty());

        TestEnvironment.backend().setPremium(EMAIL, true);
        TestEnvironment.login(EMAIL);
        TestEnvironment.onFx(() -> { typeSearch(field, "Lunar"); return null; });
        assertTrue(TestEnvironment.waitFor(() -> aqlField(area).contains("Lunar") && !shownResults(area).isEmpty(), 10));
        String aql = aqlField(area);
        assertEquals(expected(aql), shownResults(area));
        assertEquals(List.of("Moon Digger", "Ocean Waves", "Summer Tunes"), shownResults(area), aql);
        assertEquals("lunar", SearchService.getInstance().getSearchHistory(SavedSearch.TYPE.SIMPLE).get(0).getTitle());
    }

    @Test
    void savedAqlSearchRunsAndBadAqlGivesTheAqlErrorToasts() throws Exception {
        Pane area = TestEnvironment.mainArea();
        TestEnvironment.backend().setPremium(EMAIL, true);
        TestEnvironment.login(EMAIL);
        String aql = "(category:music) & (sort:name)";
        MessagingService.getInstance().publish("saved_search_history_event", SavedSearch.ofAql("music", aql));
        TestEnvironment.waitFor(() -> aqlField(area).equals(aql) && shownResults(area).equals(expected(aql)), 10);
        assertEquals(aql, aqlField(area));
        assertEquals(expected(aql), shownResults(area));
        assertEquals(List.of("Chip Ballads", "Summer Tunes"), shownResults(area));

        for (Map.Entry<String, String> bad : Map.of("(colour:red)", "Unknown AQL Command", "(name:)", "Incomplete AQL Command",
                "(name:ocean", "AQL Format error", "(rating:high)", "AQL Error").entrySet()) {
            TOASTS.texts.clear();
            MessagingService.getInstance().publish("saved_search_history_event", SavedSearch.ofAql("bad", bad.getKey()));
            assertTrue(TestEnvironment.waitFor(() -> TOASTS.texts.contains(bad.getValue()), 10), bad.getKey() + " " + TOASTS.texts);
        }
    }

    @Test
    void savedSearchesKeepTheFiveNewestReplaceSameNameAndCanBeDeleted() throws Exception {
        SearchService search = SearchService.getInstance();
        for (int i = 1; i <= 6; i++) {
            search.addToSearchAql(SavedSearch.ofAql("s" + i, "(rating:" + i + ")"));
        }
        search.addToSearchAql(SavedSearch.ofAql("S3", "(year:1990)"));
        List<SavedSearch> saved = search.getSearchHistory(SavedSearch.TYPE.AQL);
        assertEquals(List.of("S3", "s6", "s5", "s4", "s2"), saved.stream().map(SavedSearch::getName).toList());
        assertTrue(search.searchExist("s3", SavedSearch.TYPE.AQL));
        search.deleteSavedSearch(SavedSearch.TYPE.AQL, "S3");
        assertFalse(search.searchExist("s3", SavedSearch.TYPE.AQL));
        search.addToSearchHistorySimple("Edge");
        search.clearSearchHistory();
        assertTrue(search.getSearchHistory(SavedSearch.TYPE.SIMPLE).isEmpty());
        assertEquals(4, search.getSearchHistory(SavedSearch.TYPE.AQL).size(), "clearing recent searches keeps saved ones");
    }

    @Test
    void latestReleasesAreTheLastSevenDaysSortedByName() throws Exception {
        List<String> expected = TestEnvironment.backend().catalogue.search("(latest:7days)").stream().limit(30)
                .map(r -> r.name).sorted(Comparator.comparing(String::toUpperCase)).toList();
        assertFalse(expected.isEmpty());
        assertEquals(expected, MainTreeUtil.getLatestReleases().stream().map(SearchResultItem::getName).toList());
    }

    @Test
    void openedZipIsUnpackedAndShownAsLocalFileWithItsFiles() throws Exception {
        Pane area = TestEnvironment.mainArea();
        File zip = Files.createTempFile("pack", ".zip").toFile();
        Files.write(zip.toPath(), Catalogue.zip(Map.of("disk.d64", Catalogue.d64("DISK", "AB", "HELLO", Catalogue.prg("HI")),
                "hello.prg", Catalogue.prg("HELLO"))));
        File unzipped = Files.createTempDirectory("unzipFileFolder").toFile();
        // As Assembly64 > Open File... does for a ZIP.
        UnzipUtil.unzip(zip.getAbsolutePath(), unzipped.getAbsolutePath());
        TestEnvironment.onFx(() -> { MainTreeUtil.transferToPreviewPageForFile(ArtifactFile.toArtifactFile(unzipped, true), this, zip.getName()); return null; });
        String title = "Local File: " + zip.getName().substring(0, 1).toUpperCase() + zip.getName().substring(1);
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> area.lookupAll("#releaseName").stream()
                .anyMatch(n -> n.isVisible() && title.equals(((Label) n).getText()))), 10));
        List<String> files = TestEnvironment.onFx(() -> area.lookupAll("#treeView").stream().filter(Node::isVisible)
                .flatMap(t -> ((TreeView<?>) t).getRoot().getChildren().stream()).map(i -> String.valueOf(i.getValue()))
                .collect(Collectors.toList()));
        assertTrue(files.stream().anyMatch(f -> f.contains("disk.d64")) && files.stream().anyMatch(f -> f.contains("hello.prg")), files.toString());
    }
}
