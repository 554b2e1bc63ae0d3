/*
 * End-to-end scenarios for user collections (favourites), public collections and archive folders,
 * run against the local stub servers with a fresh temporary directory per test. Each test logs in
 * first. It then works either through the service singletons directly or by opening FXML dialogs
 * and firing their controls on the FX thread through TestEnvironment.onFx. The archive field holds
 * the most recently added archive so the after-each hook can remove it and close leftover windows.
 * Effects that finish later, such as downloads, deletions and refreshes, are polled with
 * TestEnvironment.waitFor. Helpers pick catalogue releases, count PRG files per release folder,
 * and confirm dialogs by their header text.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.GenericMessageDialogController;
import se.draletro.assembly64.fx.MainTreeUtil;
import se.draletro.assembly64.fx.util.ContentUtil;
import se.draletro.assembly64.fx.ProgressBarController;
import se.draletro.assembly64.fx.ProgressBarDetailController;
import se.draletro.assembly64.fx.ProgressBarService;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.ArtifactType;
import se.draletro.assembly64.model.ContentCollection;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.ContentCollectionItem;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.model.tree.ArtifactLeafTreeType;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.service.ArtifactsService;
import se.draletro.assembly64.service.ContentCollectionService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.InstallationService;
import se.draletro.assembly64.service.PrivateFoldersService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.service.WorklocationService;
import se.draletro.assembly64.util.GuiUtils2;
import stubs.servers.backend.Catalogue;

/** Jobs 19-30: favourites, public collections and archives, against the local servers. */
class CollectionsAndArchivesJobsTest {

    /**
     * Account logged in before every test; the limit and ownership cases switch to other accounts
     * for a while, and the tests that do so log back in as this one where later steps need it.
     */
    private static final String USER = "collections@example.org";

    /**
     * JUnit makes a new directory for each test, so archive folders and conversion input always
     * start empty and never collide between tests.
     */
    @TempDir
    Path temp;

    /**
     * Singleton whose answers depend on the logged-in user, which is why login always runs before
     * any test touches it.
     */
    private final ContentCollectionService collections = ContentCollectionService.getInstance();

    /**
     * Set by addArchive to the location it registered and removed again by detach; a test that
     * removes its archives itself sets it to null first so detach does not act on an id that is
     * gone.
     */
    private WorkLocation archive;

    @BeforeEach
    void login() throws Exception {
        // Login comes first because the artifact database fetched next belongs to the logged-in
        // user.
        TestEnvironment.login(USER);
        // Fetches the artifact database with the flag set, the same call the helpers repeat after
        // creating collections, so name lookups such as Favourites/<collection> see this user's
        // state.
        ArtifactsService.getInstance().getArtifactsDb(true);
    }

    @AfterEach
    void detach() throws Exception {
        // Null when the test added no archive or cleared the field after removing its own.
        if (archive != null) {
            WorklocationService.getInstance().removeWorkLocation(archive.getId());
        }
        // Runs on the FX thread because stages may only be closed there.
        TestEnvironment.onFx(() -> {
            // The window list is copied because closing a stage removes it from
            // Window.getWindows() while the stream would still be iterating it; stages without a
            // scene and the one titled Progress are left open.
            List.copyOf(Window.getWindows()).stream().filter(w -> w instanceof Stage && w.getScene() != null
                    && !"Progress".equals(((Stage) w).getTitle())).forEach(w -> ((Stage) w).close());
            return null;
        });
    }

    /** Adds an archive through archive-view.fxml the way Archives > Add Archive does. */
    private WorkLocation addArchive(String name) throws Exception {
        // createDirectories succeeds when the folder already exists, which job25 relies on when it
        // adds the same folder twice.
        File folder = Files.createDirectories(temp.resolve(name)).toFile();
        // The title carries the archive name so lookupNow finds the fields of this dialog and not
        // of another one still open.
        String title = "Add archive " + name;
        // The dialog is shown in one FX call and filled in a second, so it is fully built before
        // its fields are looked up.
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder("archive-view.fxml").title(title).build()));
        TestEnvironment.onFx(() -> {
            ((TextField) TestEnvironment.lookupNow(title, "path")).setText(folder.getAbsolutePath());
            TextField displayName = (TextField) TestEnvironment.lookupNow(title, "displayName");
            displayName.setText(name);
            // setText raises no key events, so a KEY_TYPED event is fired on the name field to
            // imitate typing before Save is pressed.
            Event.fireEvent(displayName, new KeyEvent(KeyEvent.KEY_TYPED, "s", "", KeyCode.UNDEFINED, false, false, false, false));
            ((Button) TestEnvironment.lookupNow(title, "saveButton")).fire();
            return null;
        });
        // The new location is found by comparing absolute folders, not names; if the folder is
        // already an archive the existing entry is returned, and orElseThrow fails the test when
        // Save registered nothing.
        archive = UserService.getInstance().getLocations().stream()
                .filter(l -> l.asFile().getAbsoluteFile().equals(folder.getAbsoluteFile())).findFirst().orElseThrow();
        return archive;
    }

    private ContentCollection createCollection(String name) throws Exception {
        // Any user collection of the same name is deleted first, so the returned collection is
        // always empty even if an earlier run left one behind.
        collections.getCollections(ContentCollectionEnum.USER_COLLECTION, true).stream().filter(c -> c.getName().equals(name))
                .forEach(c -> collections.deleteCollection(c.getId()));
        // The boolean is the flag job24 sets to true for a public list; here it stays false.
        collections.createCollection(name, false, ContentCollectionEnum.USER_COLLECTION);
        // Reloading the artifacts makes Favourites/<name> resolvable by getArtifact in the tests
        // that install it.
        ArtifactsService.getInstance().getArtifactsDb(true);
        // The list is read again to get the collection with its server id, since the result of
        // createCollection is not used.
        return collections.getCollections(ContentCollectionEnum.USER_COLLECTION, true).stream()
                .filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    private static Catalogue.Release release(int index) throws Exception {
        // Only releases with at least one .prg file count, and index picks among them in catalogue
        // order; index 1 is the second such release, and an index past the end throws
        // IndexOutOfBoundsException.
        return TestEnvironment.backend().catalogue.releases.stream().filter(r -> r.files.keySet().stream()
                .anyMatch(f -> f.endsWith(".prg"))).toList().get(index);
    }

    private static boolean windowShows(String text) throws Exception {
        // Runs on the FX thread and checks every window with a scene for a node of style class
        // label whose text equals the argument exactly; a partial match does not count.
        return TestEnvironment.onFx(() -> Window.getWindows().stream().filter(w -> w.getScene() != null)
                .anyMatch(w -> w.getScene().getRoot().lookupAll(".label").stream()
                        .anyMatch(n -> n instanceof Labeled && text.equals(((Labeled) n).getText()))));
    }

    /** The PRGs that a collection's folder holds in the folder of the release of that name. */
    private static long prgsIn(File folder, String release) {
        // Files.walk is closed by the try block, which releases the directory handles it opens.
        try (var files = Files.walk(folder.toPath())) {
            // A file counts when it ends in .prg and its parent path contains the separator
            // followed by the release name; for example .../Favourites/Added/Foo/a.prg counts for
            // release Foo.
            return files.filter(p -> p.toString().endsWith(".prg") && p.getParent().toString().contains(File.separator + release)).count();
        }
        catch (java.io.IOException notYet) {
            // Walking a folder that does not exist yet throws, and counting that as zero lets
            // waitFor keep polling until the install has created it.
            return 0;
        }
    }

    private static File[] filesIn(File folder) {
        // Names starting with a dot are skipped, such as the .db folder that job25 shows every
        // archive gets.
        File[] files = folder.listFiles(f -> !f.getName().startsWith("."));
        // listFiles returns null when the path is not a directory or cannot be read; an empty
        // array keeps the callers' length checks working.
        return files == null ? new File[0] : files;
    }

    @Test
    void job19CreateCollectionInTheDialogAndPublicNeedsAnAlias() throws Exception {
        String title = "Create new collection test";
        // nanoTime modulo 100000 gives at most five digits, for example 12345678912 becomes
        // "Dialog 78912", so repeated runs rarely reuse a name.
        String name = "Dialog " + System.nanoTime() % 100000;
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder("content-create-collection.fxml")
                .title(title).params(ContentCollectionEnum.USER_COLLECTION).build()));
        // The list is made public with a blank alias, which the dialog must refuse.
        TestEnvironment.onFx(() -> {
            ((TextField) TestEnvironment.lookupNow(title, "name")).setText(name);
            ((CheckBox) TestEnvironment.lookupNow(title, "publicList")).setSelected(true);
            ((TextField) TestEnvironment.lookupNow(title, "publicAlias")).setText("");
            ((Button) TestEnvironment.lookupNow(title, "okButton")).fire();
            return null;
        });
        // The refusal shows the alias message and creates nothing on the server, as the next
        // assertion checks.
        assertTrue(windowShows("Please enter your public alias"));
        assertTrue(collections.getCollections(ContentCollectionEnum.USER_COLLECTION, true).stream().noneMatch(c -> c.getName().equals(name)));

        // The same dialog is still open, so entering an alias and pressing OK again completes the
        // creation.
        TestEnvironment.onFx(() -> {
            ((TextField) TestEnvironment.lookupNow(title, "publicAlias")).setText("collector");
            ((Button) TestEnvironment.lookupNow(title, "okButton")).fire();
            return null;
        });
        ContentCollection created = collections.getCollections(ContentCollectionEnum.USER_COLLECTION, true).stream()
                .filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
        assertTrue(created.getPublicList());
        // The alias typed in the dialog becomes the user's public name.
        assertEquals("collector", UserService.getInstance().getPublicName());
        // The new collection shows up as a user-collection artifact whose folder is the collection
        // name once the artifacts catch up.
        assertTrue(TestEnvironment.waitFor(() -> ArtifactsService.getInstance().getUserCollections().stream()
                .anyMatch(a -> name.equals(a.getFolder())), 10));
        collections.deleteCollection(created.getId());
    }

    @Test
    void job19TheMaximumOfCollectionsIsNamed() throws Exception {
        // A separate account keeps the collections of the other tests out of the count.
        TestEnvironment.login("collections-max@example.org");
        // The loop stops at the first failure; if all 100 creations succeed, assertThrows fails
        // the test.
        Assembly64Exception limit = assertThrows(Assembly64Exception.class, () -> {
            for (int i = 0; i < 100; i++) {
                collections.createCollection("Max " + i, false, ContentCollectionEnum.USER_COLLECTION);
            }
        });
        // The limit is reported through a specific error code, not a generic failure.
        assertEquals(ErrorCode.MAXUSERCOLLECTIONS, limit.getErrorCode());
    }

    @Test
    void job20AddToFavouritesDownloadsIntoEveryArchive() throws Exception {
        File folder = addArchive("favs").asFile();
        ContentCollection collection = createCollection("Added");
        for (Catalogue.Release r : List.of(release(0), release(1))) {
            // Builds the same context menu the tree offers for selected search results.
            ContextMenuBuilder menu = ContextMenuBuilder.newBuilder();
            MainTreeUtil.addToFavouritesMenu(menu, List.of(SearchResultItem.of(r.id, r.category)));
            TestEnvironment.onFx(() -> {
                // Submenus are flattened one level, so the item is found whether "Add to
                // <collection>" sits at the top or inside a submenu.
                menu.build().getItems().stream().flatMap(i -> i instanceof javafx.scene.control.Menu m ? m.getItems().stream() : java.util.stream.Stream.of(i))
                        .filter(i -> "Add to Added".equals(i.getText())).findFirst().orElseThrow().fire();
                return null;
            });
        }
        // Adding happens after the click returns, so the size is polled until both releases are
        // in.
        assertTrue(TestEnvironment.waitFor(() -> collections.getCollection(collection.getId()).size() == 2, 10));
        // Favourites downloaded into an archive go under Favourites/<collection name> in its
        // folder.
        File target = new File(folder, "Favourites/Added");
        // Each release gets a folder of its own name.
        List<String> names = List.of(release(0).name, release(1).name);
        // Names are passed as the failure message so a timeout shows which releases were expected.
        assertTrue(TestEnvironment.waitFor(() -> names.stream().allMatch(name -> prgsIn(target, name) > 0), 15), names.toString());
    }

    @Test
    void job21And22BrowseThenRemoveItemsAndTheirFiles() throws Exception {
        File folder = addArchive("remove").asFile();
        ContentCollection collection = createCollection("Trimmed");
        Catalogue.Release r = release(1), kept = release(2);
        // Both releases are added through the service directly; only the removal below goes
        // through the dialog.
        collections.addToCollection(collection.getId(), List.of(new ContentCollectionItem(r.id, r.category), new ContentCollectionItem(kept.id, kept.category)));
        // Resolves because createCollection reloaded the artifacts after creating the collection.
        Artifact artifact = ArtifactsService.getInstance().getArtifact("Favourites/Trimmed");
        File target = new File(folder, "Favourites/Trimmed");
        InstallationService.getInstance().install(archive.toLocationAndInstallation(), artifact);
        // Checked right after install returns, without waiting, so both release folders must exist
        // by then.
        assertTrue(prgsIn(target, r.name) > 0 && prgsIn(target, kept.name) > 0);
        // Both sides are sorted so the order the server returns does not matter.
        assertEquals(Stream.of(r.name, kept.name).sorted().toList(), collections.getCollection(collection.getId()).stream().map(ContentCollectionItem::getName).sorted().toList());

        String title = "Modify Collection test";
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder("editUserCollection.fxml")
                .title(title).params(artifact).build()));
        TestEnvironment.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<ContentCollectionItem> table = (TableView<ContentCollectionItem>) TestEnvironment.lookupNow(title, "collectionList");
            assertEquals(2, table.getItems().size());
            // Ticking the mark-for-deletion property of the row is what the dialog's checkbox
            // would do; only the release r is marked.
            table.getItems().stream().filter(i -> r.id.equals(i.getItemId())).findFirst().orElseThrow().getMarkForDeletetion().set(true);
            Node trash = TestEnvironment.lookupNow(title, "trashCanImageView");
            // A single primary-button click with the primary button down; the trash icon deletes
            // every marked row.
            Event.fireEvent(trash, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        // Only the kept release remains on the server, checked as soon as the click has been
        // handled.
        assertEquals(List.of(kept.id), collections.getCollection(collection.getId()).stream().map(ContentCollectionItem::getItemId).toList());
        // The removed release's files are deleted later, so this is polled while the kept
        // release's files are checked once.
        assertTrue(TestEnvironment.waitFor(() -> prgsIn(target, r.name) == 0, 10), "the removed release's files go");
        assertTrue(prgsIn(target, kept.name) > 0, "the other release's files stay");
    }

    @Test
    void job23DeleteCollectionRemovesItFromFavourites() throws Exception {
        ContentCollection collection = createCollection("Gone");
        collections.deleteCollection(collection.getId());
        // The overload without the flag also no longer lists the deleted collection.
        assertTrue(collections.getCollections(ContentCollectionEnum.USER_COLLECTION).stream().noneMatch(c -> c.getName().equals("Gone")));
        // The matching artifact disappears from the user collections once the artifacts update.
        assertTrue(TestEnvironment.waitFor(() -> ArtifactsService.getInstance().getUserCollections().stream()
                .noneMatch(a -> "Gone".equals(a.getFolder())), 10));
    }

    @Test
    void job24FollowCopyAndUnfollowAPublicCollection() throws Exception {
        // A second account owns the public list so the main account can follow it.
        TestEnvironment.login("collections-owner@example.org");
        String name = "Shared " + System.nanoTime() % 100000;
        // The playlist id of the created list serves as its collection id for every later call.
        Long shared = collections.createCollection(name, true, ContentCollectionEnum.USER_COLLECTION).getPlaylistId();
        Catalogue.Release r = release(0);
        collections.addToCollection(shared, List.of(new ContentCollectionItem(r.id, r.category)));
        assertTrue(collections.getPublicNonSubscribedContentCollections(ContentCollectionEnum.USER_COLLECTION).stream()
                .noneMatch(c -> c.getId().equals(shared)), "own lists are not offered");

        // Back as the main account, the other user's public list is offered.
        TestEnvironment.login(USER);
        assertTrue(collections.getPublicNonSubscribedContentCollections(ContentCollectionEnum.USER_COLLECTION).stream()
                .anyMatch(c -> c.getId().equals(shared)));
        collections.subscribeToCollection(shared);
        // A followed list appears among the user collections fetched with the flag off.
        assertTrue(collections.getCollections(ContentCollectionEnum.USER_COLLECTION, false).stream().anyMatch(c -> c.getId().equals(shared)));
        assertTrue(collections.getPublicNonSubscribedContentCollections(ContentCollectionEnum.USER_COLLECTION).stream()
                .noneMatch(c -> c.getId().equals(shared)));
        // A followed list belongs to its owner, so adding to it throws.
        assertThrows(RuntimeException.class, () -> collections.addToCollection(shared, List.of(new ContentCollectionItem(r.id, r.category))));

        ContentCollection copy = createCollection("Copied");
        // Copying puts the followed list's items into a collection the user owns; its first item
        // is the release the owner added.
        collections.copyCollection(shared, copy.getId());
        assertEquals(r.id, collections.getCollection(copy.getId()).get(0).getItemId());

        // Unfollowing removes the list from the user collections again.
        collections.unsubscribeToCollection(shared);
        assertTrue(collections.getCollections(ContentCollectionEnum.USER_COLLECTION, false).stream().noneMatch(c -> c.getId().equals(shared)));
    }

    @Test
    void job25AddMoveAndDetachArchivesWithoutDuplicates() throws Exception {
        WorkLocation first = addArchive("first");
        // Adding an archive creates a .db folder inside it.
        assertTrue(new File(first.asFile(), ".db").isDirectory());
        // Archives > Modify Archive opens the dialog filled in, ready to save.
        String modify = "Modify archive first";
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder("archive-view.fxml").title(modify).params(first.getId()).build()));
        // Opened with an existing id, the dialog is filled in and Save is enabled without edits.
        assertFalse(TestEnvironment.onFx(() -> TestEnvironment.lookupNow(modify, "saveButton").isDisabled()), "Save is enabled");
        int before = UserService.getInstance().getLocations().size();
        // Same folder again: addArchive returns the existing entry and the count of locations does
        // not change.
        addArchive("first");
        assertEquals(before, UserService.getInstance().getLocations().size(), "the same folder is not added twice");

        WorkLocation second = addArchive("second");
        WorklocationService locations = WorklocationService.getInstance();
        // The id of first doubles as its index in the list of work locations, which the get calls
        // below rely on.
        long at = first.getId();
        // Moving second to first's position pushes first one place down; with first at 3 and
        // second at 4, afterwards 3 holds second and 4 holds first.
        locations.move(second.getId(), at);
        assertEquals(second.getPath(), locations.getWorkLocations().get((int) at).getPath());
        assertEquals(first.getPath(), locations.getWorkLocations().get((int) at + 1).getPath());
        // Cleared so detach does not remove a location by the id of second after these removals.
        archive = null;
        // The higher index is removed first; removing at first would shift the other archive down
        // to at, and at + 1 would then point past it.
        locations.removeWorkLocation(at + 1);
        locations.removeWorkLocation(at);
        assertTrue(locations.getWorkLocations().stream().noneMatch(l -> l.getPath().equals(first.getPath()) || l.getPath().equals(second.getPath())));
    }

    @Test
    void job26And29InstallDownloadsArtifactsThroughFtp() throws Exception {
        File folder = addArchive("install").asFile();
        // The update reports through ProgressBarService, so the bar is wired first as the main
        // window does.
        joinProgressBar();
        MainTreeUtil.executeUpdateOfArtifacts(archive.getId(), true);
        ArtifactsService artifacts = ArtifactsService.getInstance();
        // Hero artifacts are left out, a null hero counts as not a hero, and the type is compared
        // as text.
        List<Artifact> remote = artifacts.getArtifactsDb().stream().filter(a -> !Boolean.TRUE.equals(a.getHero()) && "REMOTE".equals(String.valueOf(a.getType()))).toList();
        assertFalse(remote.isEmpty());
        // Installation runs in the background, so every remote artifact is polled until it is
        // installed in the folder.
        assertTrue(TestEnvironment.waitFor(() -> remote.stream().allMatch(a -> artifacts.isInstalled(folder, a)), 30));
        assertTrue(remote.stream().noneMatch(a -> {
            try {
                // needsUpdate throws checked exceptions, which a Predicate cannot, so they are
                // rethrown unchecked.
                return artifacts.needsUpdate(folder, a);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // At least one disk image ends up somewhere below the archive.
        assertTrue(Files.walk(folder.toPath()).anyMatch(p -> p.toString().endsWith(".d64")));
        // Left is the artifact name and right its info text, used as the dialog's label and text
        // area.
        Pair<String, String> info = artifacts.getArtifactInfo(remote.get(0));
        assertTrue(info.getRight().contains("Total amount of files:"));
        // The tree's Info item: the artifact's name above its info, neither covering the other.
        TestEnvironment.onFx(() -> {
            GenericMessageDialogController.withInfoProps("Artifactinfo for", info.getLeft()).withTextArea(info.getRight()).show();
            return null;
        });
        // Waits until a stage with this title is showing and returns it.
        Stage dialog = TestEnvironment.showing("Assembly64 Info");
        TestEnvironment.onFx(() -> {
            Node name = dialog.getScene().lookup("#textLabel"), text = dialog.getScene().lookup("#infoTextArea");
            assertEquals(info.getLeft(), ((Label) name).getText());
            // Compared in scene coordinates: the bottom of the name label may not lie below the
            // top of the text area.
            assertTrue(name.localToScene(name.getLayoutBounds()).getMaxY() <= text.localToScene(text.getLayoutBounds()).getMinY());
            dialog.close();
            return null;
        });
    }

    @Test
    void job26FavouritesChangedElsewhereAreUpdatedInTheArchiveAtTheNextStart() throws Exception {
        File folder = addArchive("update").asFile();
        joinProgressBar();
        ContentCollection collection = createCollection("Updated");
        Catalogue.Release first = release(0), later = release(1);
        // Only the first release is in the collection when it is installed.
        collections.addToCollection(collection.getId(), List.of(new ContentCollectionItem(first.id, first.category)));
        InstallationService.getInstance().install(archive.toLocationAndInstallation(), ArtifactsService.getInstance().getArtifact("Favourites/Updated"));
        File target = new File(folder, "Favourites/Updated");
        assertTrue(prgsIn(target, first.name) > 0);
        // Another program of the user adds a release; at the next start this one offers the update, which Favourites
        // artifacts (hero artifacts) get for a paid user.
        collections.addToCollection(collection.getId(), List.of(new ContentCollectionItem(later.id, later.category)));
        // The backend marks the user as paid; login and the artifact reload below pick the flag
        // up.
        TestEnvironment.backend().setPremium(USER, true);
        try {
            TestEnvironment.login(USER);
            ArtifactsService.getInstance().getArtifactsDb(true);
            // Scanning the content finds the Favourites artifact changed since its install and
            // shows the update dialog confirmed next.
            ContentUtil.examineContent();
            confirm("New content is available!");
            // Both checks must hold: the added release is downloaded and the first one is not
            // removed.
            assertTrue(TestEnvironment.waitFor(() -> prgsIn(target, later.name) > 0 && prgsIn(target, first.name) > 0, 15),
                    "the added release is installed and the first one stays");
        } finally {
            // The flag is reset and the user logged in again even when an assertion fails, so
            // later tests see an unpaid user.
            TestEnvironment.backend().setPremium(USER, false);
            TestEnvironment.login(USER);
        }
    }

    /** The main window joins the progress bar to ProgressBarService the same way. */
    private static void joinProgressBar() throws Exception {
        TestEnvironment.onFx(() -> {
            // The progress controllers look for a parent tab pane; a plain Pane under tabPane
            // stands in when none is registered.
            if (GlobalRepoService.getInstance().getParentTabPane() == null) {
                GlobalRepoService.getInstance().put("tabPane", new javafx.scene.layout.Pane());
            }
            var detail = ProgressBarDetailController.inflate();
            var bar = ProgressBarController.inflate();
            // The two runnables do nothing; only the detail controller link matters here.
            bar.getRight().setProgressDetailControls(() -> {}, () -> {}, detail.getRight());
            // Bar and detail controller are registered so that progress from installs and updates
            // has somewhere to go.
            ProgressBarService.getInstance().setProgressBarController(bar.getRight());
            ProgressBarService.getInstance().setProgressBarDetailController(detail.getRight());
            return null;
        });
    }

    /** Confirms the open dialog that shows the header, as the user presses OK. */
    private static void confirm(String header) throws Exception {
        // Each poll runs on the FX thread and returns true once a dialog with this header was
        // found and confirmed, which ends the waiting; the header is the failure message.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> {
            // The first window whose #headerLabel is a Label with exactly this text is taken.
            Window dialog = Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().lookup("#headerLabel") instanceof Label l
                    && header.equals(l.getText())).findFirst().orElse(null);
            if (dialog != null) {
                ((Button) dialog.getScene().lookup("#confirmImage")).fire();
            }
            return dialog != null;
        }), 10), header);
    }

    @Test
    void job27UninstallThenHideAndResetAllViewsUnhides() throws Exception {
        File folder = addArchive("hide").asFile();
        joinProgressBar();
        ArtifactsService artifacts = ArtifactsService.getInstance();
        Artifact games = artifacts.getArtifact("CSDB/Games");
        InstallationService.getInstance().install(archive.toLocationAndInstallation(), games);
        assertTrue(artifacts.isInstalled(folder, games));
        // The artifact node of the archive, as MainTreeController builds it.
        ArtifactLeafTreeType item = ArtifactLeafTreeType.newBuilder().id(archive.getId())
                .type(TreeBaseParent.TYPE.INSTALLATION_ARTIFACT).artifact(games).build();
        // Key of the setting that hides an artifact in an archive, for example exclude_2_Games for
        // archive 2 and artifact Games.
        String hidden = "exclude_" + archive.getId() + "_" + games.getName();
        try {
            TestEnvironment.onFx(() -> {
                // With true, uninstall deletes the installed folder after the confirmation below.
                MainTreeUtil.uninstall(item, true);
                return null;
            });
            confirm("Delete installed folder Games");
            assertTrue(TestEnvironment.waitFor(() -> !artifacts.isInstalled(folder, games), 10));
            assertFalse(new File(folder, "CSDB/Games").exists());
            // Deleting the folder leaves the artifact visible, so no hide setting exists.
            assertFalse(SettingsService.getInstance().hasLocalDBSetting(hidden), "Uninstall does not hide");

            TestEnvironment.onFx(() -> {
                // With false, uninstall hides the artifact instead and asks with a different
                // header.
                MainTreeUtil.uninstall(item, false);
                return null;
            });
            confirm("Hide folder Games");
            assertTrue(TestEnvironment.waitFor(() -> SettingsService.getInstance().hasLocalDBSetting(hidden), 10));
        } finally {
            // Archives > Reset All Views
            UserService.getInstance().deleteExcludesFromLocalDb();
        }
        assertFalse(SettingsService.getInstance().hasLocalDBSetting(hidden));
    }

    @Test
    void job28RefreshViewsMarksAChangedLocalFolderForUpdate() throws Exception {
        // The return value is not needed; the archive field set by addArchive is used below.
        addArchive("refresh");
        File source = Files.createDirectories(temp.resolve("local")).toFile();
        // Writes a small file named .prg as the private folder's only content.
        Files.write(new File(source, "one.prg").toPath(), new byte[] {1, 8, 0});
        PrivateFoldersService folders = PrivateFoldersService.getInstance();
        folders.addFolder(source.getAbsolutePath());
        // Position of the new folder among the private folders, compared by absolute path; that
        // position is the private dir id of its artifact.
        int slot = folders.getFolders().stream().map(f -> f.getPath().getAbsoluteFile()).toList().indexOf(source.getAbsoluteFile());
        try {
            ArtifactsService artifacts = ArtifactsService.getInstance();
            // The artifact for this private folder is the private one whose dir id equals the
            // slot; orElseThrow fails if the reload did not produce it.
            Artifact local = artifacts.getArtifactsDb(true).stream()
                    .filter(a -> a.getType() == ArtifactType.PRIVATE && a.getPrivateDirId() == slot).findFirst().orElseThrow();
            InstallationService.getInstance().install(archive.toLocationAndInstallation(), local);
            // A second file is added after the install, so the folder now differs from what was
            // installed.
            Files.write(new File(source, "two.prg").toPath(), new byte[] {1, 8, 0, 0});
            // The change is not seen until views are refreshed.
            assertFalse(artifacts.needsUpdate(archive.toLocationAndInstallation(), local), "changes count only after a refresh");
            // After the refresh the artifact is polled until it needs an update.
            MainTreeUtil.refreshView();
            assertTrue(TestEnvironment.waitFor(() -> artifacts.needsUpdate(archive.toLocationAndInstallation(), local), 10));
        } finally {
            // Removes the private folder even when an assertion fails.
            folders.deleteFolderAtPosition(slot);
        }
    }

    @Test
    void job30ConvertPrgToD64() throws Exception {
        // The file is placed one level down, so conversion of the parent folder has to descend
        // into subfolders.
        File folder = Files.createDirectories(temp.resolve("convert/sub")).toFile();
        Catalogue.Release r = release(0);
        // The first .prg in the release's file map gives real content for the conversion.
        String prg = r.files.keySet().stream().filter(f -> f.endsWith(".prg")).findFirst().orElseThrow();
        Files.write(new File(folder, "game.prg").toPath(), r.files.get(prg));
        TestEnvironment.onFx(() -> {
            // Conversion is started on the FX thread with the parent folder.
            InstallationService.getInstance().convertToD64s(temp.resolve("convert").toFile());
            return null;
        });
        // More than one visible file and a name ending in .d64 in any case show the disk image was
        // written beside the PRG.
        assertTrue(TestEnvironment.waitFor(() -> filesIn(folder).length > 1
                && List.of(filesIn(folder)).stream().anyMatch(f -> f.getName().toLowerCase().endsWith(".d64")), 10));
        assertTrue(TestEnvironment.waitFor(() -> windowShows("Finished conversion"), 10));
        TestEnvironment.onFx(() -> {
            // Every window is closed here, including the finish message, before detach runs.
            List.copyOf(Window.getWindows()).forEach(w -> ((Stage) w).close());
            return null;
        });
    }
}
