/*
 * Starts the real Main once and walks through startup: an upgrade prompt that is cancelled, the
 * login dialog, the main window with its welcome toast and getting-started guide, then tab and
 * layout switching, the progress bar's cancel icon and the quit prompt. Tests run in @Order
 * sequence and share the static mainStage from the first test; later tests are skipped through
 * assumeTrue when it was never set. Before starting, stored login and guide settings are cleared
 * and the global repository entries and tab registrations that Main replaces are saved; the
 * after-all hook hides the windows and restores them.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.javafx.application.ParametersImpl;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.Main;
import se.draletro.assembly64.fx.ProgressBarService;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SettingsService;

/**
 * Jobs 1 and 5-9 on ONE Main.start per JVM (Main takes the single-instance lock once): upgrade prompt, login into
 * the main window, tabs and pane layouts, the progress bar, quit. Afterwards the shared state Main replaced is put back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupJobsTest {

    /**
     * The account both TestEnvironment.login and the login dialog use, so the dialog login
     * succeeds against the test backend.
     */
    private static final String EMAIL = "startup@example.org";

    /**
     * Global repository keys that Main overwrites on start. They are saved before and restored
     * after, and a null saved value means the key is removed again.
     */
    private static final String[] REPO_KEYS = { "applicationController", "mainApp", "primaryStage", "tabPane", "mainScene" };

    /**
     * Tab ids whose registrations are saved and put back after Main has registered its own.
     */
    private static final String[] TABS = { "main", "chat", "sidify2", "news", "charts" };

    /**
     * May hold null values, which HashMap allows. They mark keys that were absent before Main ran.
     */
    private static final Map<String, Object> savedRepo = new HashMap<>();

    /**
     * Holds only tabs that were registered before the run, because lookups of unregistered ids are
     * skipped.
     */
    private static final Map<String, TentacleBase> savedTabs = new HashMap<>();

    /**
     * The main window opened by the first test. It stays null if that test fails, which skips the
     * rest.
     */
    private static Stage mainStage;

    @BeforeAll
    static void servers() throws Exception {
        TestEnvironment.login(EMAIL);
        // Without a stored login or a visited-guide flag, Main shows the login dialog and then the
        // getting-started guide, which the first test expects.
        for (String key : new String[] { "keepmeloggedin", "logintoken", "guide_welcomeVisited" }) {
            SettingsService.getInstance().deleteSetting(key);
        }
        for (String key : REPO_KEYS) {
            savedRepo.put(key, GlobalRepoService.getInstance().get(key));
        }
        for (String tab : TABS) {
            try {
                // An unregistered tab id throws NullPointerException here. It is caught so that
                // tab is simply not saved.
                savedTabs.put(tab, TentacleLayoutManager.getInstance().getTabById(tab));
            }
            catch (NullPointerException notRegistered) {
            }
        }
    }

    @AfterAll
    static void putBackWhatMainReplaced() throws Exception {
        Object main = GlobalRepoService.getInstance().get("mainApp");
        // Main registered with the messaging service, and it is deregistered so later messages no
        // longer reach it.
        if (main != null) {
            MessagingService.getInstance().deRegister(main);
        }
        TestEnvironment.onFx(() -> {
            // Hides the main stage and the dialogs these tests may leave open. The titles are
            // matched with a regular expression after String.valueOf, so a window with no title
            // becomes "null" and does not match.
            Window.getWindows().stream().filter(w -> w == mainStage
                    || w instanceof Stage && String.valueOf(((Stage) w).getTitle()).matches("Getting started|Assembly64 Info|Login to Assembly.*"))
                    .toList().forEach(Window::hide);
            return null;
        });
        savedRepo.forEach((key, value) -> {
            if (value == null) {
                GlobalRepoService.getInstance().remove(key);
            }
            else {
                GlobalRepoService.getInstance().put(key, value);
            }
        });
        // Re-registers each saved tab under its own id, undoing Main's registrations.
        savedTabs.forEach((id, tab) -> TentacleLayoutManager.getInstance().registerTab(id, id, tab));
        // Deleting the setting takes away the expanded-bar preference the progress bar test
        // stored.
        SettingsService.getInstance().deleteSetting("pbar_default_expanded");
    }

    /**
     * Returns the first showing stage whose title starts with the prefix, or null. It must run on
     * the FX thread.
     */
    private static Stage window(String titleStart) {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && String.valueOf(((Stage) w).getTitle()).startsWith(titleStart))
                .findFirst().orElse(null);
    }

    /**
     * Fails with the prefix as the message if no such window shows within the time, and otherwise
     * returns it.
     */
    private static Stage waitForWindow(String titleStart, int seconds) throws Exception {
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> window(titleStart) != null), seconds), titleStart);
        return TestEnvironment.onFx(() -> window(titleStart));
    }

    private static void click(Node node) {
        // A synthesized single primary click with the primary button marked down, enough for
        // handlers that listen for clicks on image nodes.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** The node with the fx:id in the main window; call on the FX thread. */
    private static Node find(String fxId) {
        // Returns null when no node has that id, which the progress bar test relies on when the
        // bar is closed.
        return mainStage.getScene().lookup("#" + fxId);
    }

    /** Starts Main like the launcher with a newer platform version: Cancel in the upgrade dialog, then login. */
    @Test
    @Order(1)
    void upgradeCancelGoesOnToLoginAndLoginOpensTheMainWindowWithTreeToastAndGuide() throws Exception {
        Main main = new Main();
        // Registers empty launch parameters the way the JavaFX launcher would, so Main's
        // getParameters does not return null when Main is created directly.
        ParametersImpl.registerParameters(main, new ParametersImpl(new String[0]));
        main.init();
        // A platform version above the 6.85 this build reports makes Main show the upgrade prompt.
        // It is set back in finally whatever happens.
        TestEnvironment.backend().setPlatformVersion("6.90");
        try {
            // start must run on the FX thread. runLater returns at once, so the dialog is awaited
            // below.
            Platform.runLater(() -> main.start(new Stage()));
            waitForWindow("New version available", 10);
            TestEnvironment.onFx(() -> {
                assertNotNull(TestEnvironment.lookupNow("New version available", "upgradeButton"));
                ((Button) TestEnvironment.lookupNow("New version available", "cancelButton")).fire();
                return null;
            });
        }
        finally {
            TestEnvironment.backend().setPlatformVersion("6.85");
        }
        waitForWindow("Login to Assembly", 10);
        TestEnvironment.onFx(() -> {
            ((TextField) TestEnvironment.lookupNow("Login to Assembly", "email")).setText(EMAIL);
            PasswordField password = (PasswordField) TestEnvironment.lookupNow("Login to Assembly", "password");
            password.setText(TestEnvironment.PASSWORD);
            // Firing an action on the password field submits the login as pressing Enter would.
            password.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        mainStage = waitForWindow("Assembly64 v6.85", 30);
        assertEquals("Assembly64 v6.85 <Free Edition>  by Pixel & The Byte", TestEnvironment.onFx(mainStage::getTitle).trim());
        assertEquals("main", TentacleLayoutManager.getInstance().getActiveTabId());
        // The welcome toast is drawn as a Canvas added to the root StackPane, so its presence is
        // detected by a Canvas child.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> ((StackPane) mainStage.getScene().getRoot())
                .getChildren().stream().anyMatch(n -> n instanceof Canvas)), 10), "welcome toast");
        Stage guide = waitForWindow("Getting started", 10);
        TestEnvironment.onFx(() -> {
            guide.hide();
            return null;
        });
    }

    @Test
    @Order(2)
    void tabButtonsSwitchTabsAndPaneIconsSwitchLayouts() throws Exception {
        assumeTrue(mainStage != null, "main window started");
        String[][] tabs = { { "sidifyButton", "sidify2" }, { "chatButton", "chat" }, { "newsButton", "news" },
                { "chartsButton", "charts" }, { "mainButton", "main" } };
        for (String[] tab : tabs) {
            TestEnvironment.onFx(() -> {
                ((Button) mainStage.getScene().lookup("#" + tab[0])).fire();
                return null;
            });
            assertEquals(tab[1], TentacleLayoutManager.getInstance().getActiveTabId());
        }
        // Badges widen their buttons (as the badge handlers write them); the buttons after them and the playing icon
        // move right, clear of them.
        String[] row = { "chatButton", "chartsButton", "newsButton", "sidifyPlayingImage" };
        TestEnvironment.onFx(() -> {
            ((Button) mainStage.getScene().lookup("#chatButton")).setText("Chat (123)  ");
            ((Button) mainStage.getScene().lookup("#newsButton")).setText("News (45)  ");
            // CSS and layout are applied by hand so the widened labels take effect on the button
            // bounds before they are read.
            mainStage.getScene().getRoot().applyCss();
            mainStage.getScene().getRoot().layout();
            double right = 0;
            for (String id : row) {
                Node node = mainStage.getScene().lookup("#" + id);
                Bounds bounds = node.localToScene(node.getBoundsInLocal());
                // right carries the previous node's right edge in scene coordinates. Each node
                // must start at or after it, so a widened badge never overlaps its neighbour.
                assertTrue(bounds.getMinX() >= right, id + " clear of the button before it");
                right = bounds.getMaxX();
            }
            return null;
        });
        for (String[] pane : new String[][] { { "threePanesImage", "three-paneview" }, { "twoPanesImage", "two-paneview" } }) {
            TestEnvironment.onFx(() -> {
                click(find(pane[0]));
                return null;
            });
            assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(
                    () -> pane[1].equals(TentacleLayoutManager.getInstance().getActiveTab().getActiveLayoutId())), 5), pane[1]);
        }
    }

    /** As the FTP drop handler does: a cancelable transfer opens the bar; its detail slot's cancel icon stops it. */
    @Test
    @Order(3)
    void progressBarShowsATransferInItsDetailsAndItsCancelIconStopsIt() throws Exception {
        assumeTrue(mainStage != null, "main window started");
        // With this setting on, opening the bar shows its detail slots at once. The after-all hook
        // deletes it.
        SettingsService.getInstance().addSetting("pbar_default_expanded", true);
        AtomicBoolean cancelled = new AtomicBoolean();
        // The cancel callback records the cancel and marks the job finished, which is what clears
        // the slot and closes the bar later.
        CancelableTask.ofExternalCancelTask(Support.JOB_TYPE.U64_FTP, () -> {
            cancelled.set(true);
            ProgressBarService.getInstance().updateFinished(Support.JOB_TYPE.U64_FTP);
        });
        ProgressBarService.getInstance().open(Support.JOB_TYPE.U64_FTP);
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> find("expandArrow") != null && find("taskLabel1") != null), 5),
                "expanded bar");
        ExecutorService transfer = Executors.newSingleThreadExecutor();
        try {
            // The slot belongs to the worker thread; messages are dropped until the bar has expanded.
            assertTrue(TestEnvironment.waitFor(() -> {
                // Each poll resubmits the message from the same single worker thread and waits for
                // it, because a message sent before the bar has expanded is dropped.
                transfer.submit(() -> ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.U64_FTP, "Uploading game.prg")).get();
                return TestEnvironment.onFx(() -> "Uploading game.prg".equals(((Label) find("taskLabel1")).getText())
                        && find("cancelImage1").isVisible());
            }, 5), "transfer shown with its cancel icon");
        }
        finally {
            transfer.shutdown();
        }
        TestEnvironment.onFx(() -> {
            click(find("cancelImage1"));
            return null;
        });
        // Read right after the click, so the cancel callback must run synchronously from the
        // icon's click handler.
        assertTrue(cancelled.get());
        // The slot is cleared; with no other job left the bar and its details close.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(
                () -> find("taskLabel1") == null || ((Label) find("taskLabel1")).getText().isEmpty()), 5));
        assertTrue(!ProgressBarService.getInstance().isJobRunning(Support.JOB_TYPE.U64_FTP));
    }

    @Test
    @Order(4)
    void quitAsksFirstAndCancelKeepsRunning() throws Exception {
        assumeTrue(mainStage != null, "main window started");
        // Publishing EXIT on the logout topic triggers the quit confirmation instead of exiting.
        MessagingService.getInstance().publish("logout", "EXIT");
        waitForWindow("Assembly64 Info", 10);
        assertEquals("Exit Assembly64", TestEnvironment.onFx(() -> ((Label) TestEnvironment.lookupNow("Assembly64 Info", "headerLabel")).getText()));
        // Every registered Main (TestEnvironment registers one too) asks; Cancel on each keeps the program running.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> {
            Stage dialog = window("Assembly64 Info");
            if (dialog != null) {
                ((Button) dialog.getScene().lookup("#cancelImage")).fire();
            }
            return dialog == null;
        }), 5));
        assertTrue(TestEnvironment.onFx(mainStage::isShowing));
    }
}
