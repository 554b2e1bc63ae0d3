/*
 * Checks the disk viewer through the running JavaFX program that TestEnvironment sets up. Each
 * test writes a disk image into the shared temporary folder and hands it to MainTreeUtil the way a
 * single click does. It then waits for a visible #items list that shows the first entry and opens
 * that list's menu by selecting rows and firing a secondary-button press. All UI work goes through
 * TestEnvironment.onFx. Dialogs are found by their title, and each title a test records in titles
 * is closed after that test.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import droidext.ExtDroidUtils;
import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.MainTreeUtil;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.tree.ArtifactFile;

/**
 * Jobs 17 and 18: a disk image clicked in the main tree is listed in the viewer pane or, through "View Disk in
 * New Window", in a window of its own; the viewer's menu edits a modifiable (Created Disks) image and rips entries.
 */
class FileViewerJobsTest {

    /**
     * The folder is static and shared by both tests, so each test uses its own file names
     * (view.d64, created.d64, ripped.d64, prgs).
     */
    @TempDir
    static Path dir;

    /**
     * Titles of the windows the current test opens; closeWindows closes only stages whose title is
     * in this list.
     */
    private final List<String> titles = new ArrayList<>();

    @BeforeAll
    static void login() throws Exception {
        TestEnvironment.login("fileviewer@example.org");
    }

    @AfterEach
    void closeWindows() throws Exception {
        // The matching stages are collected with toList before any is closed, because closing a
        // stage removes it from Window.getWindows while that list is being streamed.
        TestEnvironment.onFx(() -> {
            Window.getWindows().stream().filter(w -> w instanceof Stage && titles.contains(((Stage) w).getTitle()))
                    .toList().forEach(w -> ((Stage) w).close());
            return null;
        });
    }

    /** A single click on a file in the main tree, as MainTreeController hands it on. */
    @SuppressWarnings("unchecked")
    private static ListView<String> clickInMainTree(ArtifactFile file, String firstEntry) throws Exception {
        Pane area = TestEnvironment.mainArea();
        // The click runs on the FX thread; the viewer may fill its list later, which is why the
        // lookup below polls.
        TestEnvironment.onFx(() -> { MainTreeUtil.transitionToContentView(file, KeyOrEnterEvent.ofSingleMouseClick()); return null; });
        // A one-element array lets the lambda store the list it finds, since a lambda can only
        // capture effectively final locals.
        ListView<String>[] list = new ListView[1];
        // The result of waitFor is ignored here; if nothing matches within the limit of 10, the
        // assertNotNull below reports the failure instead.
        TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> {
            // The area can hold several #items lists, so only a visible one with a row containing
            // the quoted first name counts, e.g. "ALPHA" with its quotes.
            list[0] = (ListView<String>) area.lookupAll("#items").stream().filter(Node::isVisible)
                    .filter(n -> ((ListView<?>) n).getItems().stream().anyMatch(r -> r.toString().contains("\"" + firstEntry + "\"")))
                    .findFirst().orElse(null);
            return list[0] != null;
        }), 10);
        assertNotNull(list[0], "viewer pane lists " + firstEntry);
        return list[0];
    }

    /** Right-clicks the selected rows, as the user opens the viewer's menu. */
    private static ContextMenu rightClick(ListView<String> items, int... rows) throws Exception {
        return TestEnvironment.onFx(() -> {
            // Clearing first keeps rows selected by an earlier call from carrying over into this
            // selection.
            items.getSelectionModel().clearSelection();
            for (int row : rows) {
                items.getSelectionModel().select(row);
            }
            // The press uses the secondary button with click count 1 and secondaryButtonDown true,
            // and is fired straight at the list so the handler that builds the viewer's menu runs
            // without a real mouse.
            items.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null));
            // The menu is read from the list after the press has been handled, so callers see the
            // items that the handler set.
            return items.getContextMenu();
        });
    }

    @Test
    void clickedImageIsListedInThePaneAndViewDiskInNewWindowOpensItAsADialog() throws Exception {
        File d64 = TestEnvironment.diskWith(dir, "view.d64", "ALPHA", "BETA");
        ArtifactFile file = ArtifactFile.toArtifactFile(d64);
        ListView<String> pane = clickInMainTree(file, "ALPHA");
        List<String> rows = TestEnvironment.onFx(() -> List.copyOf(pane.getItems()));
        // Both rows must match in full and in disk order: 1, the quoted name and PRG, with any run
        // of spaces between them.
        assertEquals(2, rows.size(), rows.toString());
        assertTrue(rows.get(0).matches("1 +\"ALPHA\" +PRG") && rows.get(1).matches("1 +\"BETA\" +PRG"), rows.toString());
        String diskName = TestEnvironment.onFx(() -> ((Label) pane.getParent().lookup("#diskName")).getText());
        // The disk name from the image's BAM is trimmed, so padding in the BAM does not break the
        // prefix check against the label that starts with 0.
        assertTrue(diskName.startsWith("0 \"" + ExtDroidUtils.openDiskImage(d64).getBam().getDiskName().trim()), diskName);
        // Read only outside Created Disks: the viewer offers no edits.
        ContextMenu menu = rightClick(pane, 0);
        // Getting the item's sub-items with the cast to Menu only runs for an item whose text is
        // Edit, because && stops at the first check.
        assertTrue(menu.getItems().stream().noneMatch(i -> "Edit".equals(i.getText())
                && ((Menu) i).getItems().stream().anyMatch(e -> "Entry Name...".equals(e.getText()))));
        // Ripping stays enabled even though the image cannot be edited.
        assertFalse(TestEnvironment.menuItem(menu.getItems(), "Rip", "To New D64...").isDisable());

        // The tree's right-click menu (MainTreeController), View Disk in New Window.
        titles.add(d64.getName());
        // The tree's menu is built fresh for the file, and its item is fired on the FX thread.
        TestEnvironment.onFx(() -> {
            ContextMenuBuilder builder = ContextMenuBuilder.newBuilder();
            MainTreeUtil.attachUltimateMenuForFile(builder, file);
            TestEnvironment.menuItem(builder.build().getItems(), "View Disk in New Window").fire();
            return null;
        });
        // The new window is titled with the image's file name, which was added to titles first so
        // closeWindows closes it afterwards.
        Stage stage = TestEnvironment.showing(d64.getName());
        assertEquals(rows, TestEnvironment.onFx(() -> List.copyOf(((ListView<?>) stage.getScene().lookup("#items")).getItems())));
    }

    @Test
    void createdDiskEntryIsRenamedInTheImageAndRippedEntriesMakeANewD64() throws Exception {
        File d64 = TestEnvironment.diskWith(dir, "created.d64", "ONE", "TWO");
        // Unlike the first test, the file is built with the extra true flag, and here the Edit
        // menu is expected to be present.
        ListView<String> pane = clickInMainTree(ArtifactFile.toArtifactFile(d64, true), "ONE");

        titles.add("Entry name");
        // Row 1 is TWO, the entry that gets renamed.
        ContextMenu menu = rightClick(pane, 1);
        TestEnvironment.onFx(() -> { TestEnvironment.menuItem(menu.getItems(), "Edit", "Entry Name...").fire(); return null; });
        Stage name = TestEnvironment.showing("Entry name");
        TestEnvironment.onFx(() -> {
            // The dialog opens with the selected entry's name in its field.
            assertEquals("TWO", ((TextField) name.getScene().lookup("#nameField")).getText().trim());
            ((TextField) name.getScene().lookup("#nameField")).setText("three");
            ((Button) name.getScene().lookup("#okButton")).fire();
            return null;
        });
        // "three" is typed in lowercase but expected back as THREE in the image. waitFor polls
        // because the write may finish after OK returns, and the failure message shows the entries
        // read at that moment.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.diskEntries(d64).equals(List.of("ONE", "THREE")), 5), TestEnvironment.diskEntries(d64).toString());
        // The pane is expected to list the new name too, without another click.
        assertTrue(TestEnvironment.onFx(() -> pane.getItems().get(1).contains("\"THREE\"")));

        titles.add("Rip to new D64");
        ContextMenu both = rightClick(pane, 0, 1);
        TestEnvironment.onFx(() -> { TestEnvironment.menuItem(both.getItems(), "Rip", "To New D64...").fire(); return null; });
        Stage rip = TestEnvironment.showing("Rip to new D64");
        TestEnvironment.onFx(() -> {
            ((TextField) rip.getScene().lookup("#destination")).setText(dir.toString());
            ((TextField) rip.getScene().lookup("#filename")).setText("ripped");
            // The Create D64 button is found by its text among the .button nodes rather than by an
            // id.
            rip.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button) b)
                    .filter(b -> "Create D64".equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        // The file name was entered as "ripped" without an extension, so the rip is expected to
        // add .d64.
        File ripped = dir.resolve("ripped.d64").toFile();
        assertTrue(TestEnvironment.waitFor(ripped::isFile, 5));
        assertEquals(List.of("ONE", "THREE"), TestEnvironment.diskEntries(ripped));
        // The new image's disk name is expected to equal the first ripped entry, ONE.
        assertEquals("ONE", ExtDroidUtils.openDiskImage(ripped).getBam().getDiskName().trim());

        titles.add("Rip to PRG");
        // The test does not create this folder; the rip is expected to create it.
        File prgs = dir.resolve("prgs").toFile();
        ContextMenu again = rightClick(pane, 0, 1);
        TestEnvironment.onFx(() -> { TestEnvironment.menuItem(again.getItems(), "Rip", "To PRG...").fire(); return null; });
        Stage toPrg = TestEnvironment.showing("Rip to PRG");
        TestEnvironment.onFx(() -> {
            ((TextField) toPrg.getScene().lookup("#destination")).setText(prgs.toString());
            toPrg.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button) b)
                    .filter(b -> "Create PRG".equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        // File.list gives no fixed order, so the names are sorted before the comparison.
        assertEquals(List.of("ONE.prg", "THREE.prg"), List.of(prgs.list()).stream().sorted().toList());
    }
}
