/*
 * Boots the JavaFX desktop client and owns its main window. The launcher calls init to create the
 * singleton services and register this instance with the messaging service. Then start checks for
 * a newer build and opens a login dialog; its close callback enforces a single running instance,
 * shows a splash and loads the artifact database in the background. Once that succeeds it fades
 * the splash and calls viewPrimary to build the menus, tabs, progress bars and resize handling.
 * After that the class reacts to published messages for search history hover and view, flash
 * notifications, progress bar toggling and exit requests, sharing UI state through static fields
 * that viewPrimary fills in.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.internal.util.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Autoupgrade;
import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.UnzipUtil;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.tentacle.registry.ChartsUITentacleBase;
import se.draletro.assembly64.fx.tentacle.registry.ChatUITentacleBase;
import se.draletro.assembly64.fx.tentacle.registry.NewsUITentacleBase;
import se.draletro.assembly64.fx.tentacle.registry.TentacleBaseRegistryMain;
import se.draletro.assembly64.fx.tentacle.registry.TentacleBaseRegistrySidify;
import se.draletro.assembly64.fx.util.ContentUtil;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.FlashNotification;
import se.draletro.assembly64.model.FlashNotificationInfo;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.KeyVal;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.PlatformInfo;
import se.draletro.assembly64.model.ReturningTask;
import se.draletro.assembly64.model.SavedSearch;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.SearchHistoryHoverEvent;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.ArtifactsService;
import se.draletro.assembly64.service.ComponentSettingService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.GuideService;
import se.draletro.assembly64.service.InstallationService;
import se.draletro.assembly64.service.JsonPersistService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.NewsService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.PlatformInfoService;
import se.draletro.assembly64.service.PreservationService;
import se.draletro.assembly64.service.ScreenLocationService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.SidCreationService;
import se.draletro.assembly64.service.SoundService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.Ultimate64FileDeployService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.LocalStorageUtil;

public class Main extends Application {

    /**
     * Compared against the server's platform info to decide whether a newer build exists, and
     * shown in the window title with one trailing zero trimmed.
     */
    private static final String version = "6.85";

    /**
     * Splash image size in pixels, used only to centre the splash stage on the primary screen.
     */
    private static final int SPLASH_WIDTH = 682;
    private static final int SPLASH_HEIGHT = 838;
    /**
     * Recomputed in start's login callback as the primary screen height minus 150, capped at 700.
     */
    private static double maxHeight = 700;

    /**
     * Assigned in the static initializer only after the logging system properties are set, so the
     * logger picks up the configured file and location.
     */
    private static Logger LOGGER;

    private static MenuBar menuBar;

    private static Stage primaryStage;

    private static StackPane sPane;

    private static PathService pathService;

    private static PlatformInfoService platformInfoService;

    private static UserService userService;

    private static SettingsService settingsService;

    private static SoundService soundService;

    private static ArtifactsService artifactsService;

    private static SidCreationService sidCreationService;

    private static Scene scene;

    /**
     * Subtracted from the scene height to size the main content area; reset to 100 in viewPrimary.
     */
    private static int PROGRESSBAR_OFFSET = 100;

    /**
     * Left is the inflated node and right its controller; ___progressBarEvent adds the node to
     * parentPane and removes it again.
     */
    private static Pair<Node, ProgressBarController> progressBar;

    private static Pair<Node, ProgressBarDetailController> progressDetailBar;

    private static VBox parentPane;

    /**
     * Most recent hover event; volatile because the delayed hide task reads it on another thread
     * and compares it by identity.
     */
    private static volatile SearchHistoryHoverEvent lastHoverEvent;

    /**
     * Built once by setupHistoryBox and added to or removed from sPane as the history popup opens
     * and closes.
     */
    private static AnchorPane box;

    /**
     * Recent simple searches; listViewAdvanced below holds the advanced ones.
     */
    private static ListView<SavedSearch> listView;

    private static ListView<SavedSearch> listViewAdvanced;

    private static ImageView avatarImageView = new ImageView();

    static {
        // Runs before the logger exists. user.home is redirected to a hidden subfolder of the real
        // home, and loghome is derived from the new value, so the log file lands in a log folder
        // inside that subfolder. The System Log menu reads loghome back.
        System.setProperty("user.home", System
                .getProperty("user.home") + System.getProperty("file.separator") + ".assembly64");
        System.setProperty("file.encoding", "UTF-8");
        System.setProperty("log4j.configuration", "se/draletro/assembly64/fx/log4j.xml");
        System.setProperty("loghome", System.getProperty("user.home") + System.getProperty("file.separator") + "log"
                + System.getProperty("file.separator") + "assembly64.txt");
        LOGGER = LoggerFactory.getLogger(Main.class);
        LOGGER.info("Userhome {}", System.getProperty("user.home"));
    }

    /**
     * Shorthand for a label with the dark style class.
     */
    private static Label createLabel(String text) {
        return createLabel(text, "label-dark");
    }

    /**
     * Creates a text label carrying the given CSS style class; used for the headings and clickable
     * links of the history popup.
     */
    private static Label createLabel(String text, String cssClass) {
        Label label = new Label();
        label.toFront();
        label.setText(text);
        label.getStyleClass().add(cssClass);
        return label;
    }

    /**
     * Lazily builds the search history popup. The null check on box makes later calls return at
     * once, so every handler is attached only on the first call. Recent simple searches go in
     * listView and advanced ones in listViewAdvanced. Mouse enter and exit on either list or on
     * the clear link publish hover events, which ___searchHistoryHover turns into delayed hiding.
     */
    private static void setupHistoryBox() {
        if (box == null) {
            box = new AnchorPane();
            listView = new ListView<>();
            listViewAdvanced = new ListView<>();

            // A styling failure is printed and ignored, so the popup is still built without the
            // theme.
            try {
                listView.setStyle(GuiUtils2.DARK_THEME);
                listViewAdvanced.setStyle(GuiUtils2.DARK_THEME);
                box.setStyle(GuiUtils2.DARK_THEME);

                box.getStyleClass().add("search-box");
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }

            // Fixed popup size. Each list is 2 pixels narrower than the box (183 of 185), and list
            // heights of 150 and 140 with the anchors below fit inside the 290-pixel box.
            int w = 185;
            int h = 290;

            box.setPrefHeight(h);
            box.setMinHeight(h);
            box.setMaxHeight(h);
            box.setPrefWidth(w);
            box.setMaxWidth(w);
            box.setMinWidth(w);

            listView.setPrefWidth(w - 2);
            listView.setMaxWidth(w - 2);
            listView.setMinWidth(w - 2);
            listView.setPrefHeight(150);
            listView.setMinHeight(150);
            listView.setMaxHeight(150);

            listViewAdvanced.setPrefWidth(w - 2);
            listViewAdvanced.setMaxWidth(w - 2);
            listViewAdvanced.setMinWidth(w - 2);
            listViewAdvanced.setPrefHeight(140);
            listViewAdvanced.setMinHeight(140);
            listViewAdvanced.setMaxHeight(140);

            final Label clearLatestSearchesLabel = createLabel("Clear Recent Searches", "label-darker");
            final Label manageSavedSearchesLabel = createLabel("Manage Saved Searches", "label-darker");
            final Label recentSearches = createLabel("Recent Searches");
            final Label savedSearchesLabel = createLabel("Saved Searches");

            // listView spans 20 to 170, so listViewAdvanced, anchored at 171, starts one pixel
            // below it.
            AnchorPane.setTopAnchor(listView, 20.0);
            AnchorPane.setTopAnchor(listViewAdvanced, 171.0);

            AnchorPane.setTopAnchor(recentSearches, 5.0);
            AnchorPane.setLeftAnchor(recentSearches, 5.0);

            AnchorPane.setTopAnchor(savedSearchesLabel, 155.0);
            AnchorPane.setLeftAnchor(savedSearchesLabel, 5.0);

            // The clear link sits at 133, over the lower part of the first list, and the manage
            // link at 289, on the box's bottom edge; both are right-aligned.
            AnchorPane.setTopAnchor(clearLatestSearchesLabel, 133.0);
            AnchorPane.setRightAnchor(clearLatestSearchesLabel, 5.0);

            AnchorPane.setTopAnchor(manageSavedSearchesLabel, 289.0);
            AnchorPane.setRightAnchor(manageSavedSearchesLabel, 5.0);

            box.getChildren().addAll(listView, listViewAdvanced, clearLatestSearchesLabel, savedSearchesLabel,
                    recentSearches, manageSavedSearchesLabel);

            // Leaving a list publishes a delayed out event; ___searchHistoryHover hides the popup
            // 2000 ms later unless another hover event arrives first.
            listView.setOnMouseExited(handler -> {
                MessagingService.getInstance().publish("search_history_hover", SearchHistoryHoverEvent.ofOutWithDelay());
            });
            listViewAdvanced.setOnMouseExited(handler -> {
                MessagingService.getInstance().publish("search_history_hover", SearchHistoryHoverEvent.ofOutWithDelay());
            });
            clearLatestSearchesLabel.setOnMouseExited(handler -> {
                MessagingService.getInstance().publish("search_history_hover", SearchHistoryHoverEvent.ofOutWithDelay());
            });

            // Entering replaces the last hover event, which defeats any pending delayed hide from
            // an earlier exit.
            listView.setOnMouseEntered(handler -> {
                MessagingService.getInstance().publish("search_history_hover", SearchHistoryHoverEvent.ofInWithDelay());
            });
            listViewAdvanced.setOnMouseEntered(handler -> {
                MessagingService.getInstance().publish("search_history_hover", SearchHistoryHoverEvent.ofInWithDelay());
            });
            clearLatestSearchesLabel.setOnMouseEntered(handler -> {
                MessagingService.getInstance().publish("search_history_hover", SearchHistoryHoverEvent.ofInWithDelay());
            });

            // Picking on bounds lets clicks anywhere in the label's box count, not only clicks on
            // the text glyphs.
            clearLatestSearchesLabel.setPickOnBounds(true);
            // Clears the stored history, refreshes the now empty lists on the FX thread and closes
            // the popup.
            clearLatestSearchesLabel.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_RELEASED, event -> {
                SearchService.getInstance().clearSearchHistory();
                Platform.runLater(() -> {
                    refreshSearchHistory();
                });
                hideHistory();
            });

            clearLatestSearchesLabel.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
                SearchService.getInstance().clearSearchHistory();
                Platform.runLater(() -> {
                    refreshSearchHistory();
                });
                hideHistory();
            });

            // Arrow up on the first row hands focus back to the search field through a signal and
            // clears the selection, so that viewHistory can select row 0 again on the next key
            // down.
            listView.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
                KeyOrEnterEvent keyEvent = KeyOrEnterEvent.of(event);
                if (keyEvent.isKeyUpEvent()) {
                    if (listView.getSelectionModel().getSelectedIndex() == 0) {
                        MessagingService.getInstance().sendSignal("search_history_hover_search_field");
                        listView.getSelectionModel().clearSelection();
                    }
                }
            });

            // Enter publishes the selected entry for the search to run and closes the popup; with
            // nothing selected, the published item is null.
            listView.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
                KeyOrEnterEvent keyEvent = KeyOrEnterEvent.of(event);
                if (keyEvent.isKeyEnterEvent()) {
                    MessagingService.getInstance().publish("saved_search_history_event", listView.getSelectionModel().getSelectedItem());
                    hideHistory();
                }
            });

            // Any mouse press on the list publishes the current selection and closes the popup.
            listView.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
                MessagingService.getInstance().publish("saved_search_history_event", listView.getSelectionModel().getSelectedItem());
                hideHistory();
            });

            // Same arrow up handling as for listView, returning focus to the search field from the
            // first advanced row.
            listViewAdvanced.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
                KeyOrEnterEvent keyEvent = KeyOrEnterEvent.of(event);
                if (keyEvent.isKeyUpEvent()) {
                    if (listViewAdvanced.getSelectionModel().getSelectedIndex() == 0) {
                        MessagingService.getInstance().sendSignal("search_history_hover_search_field");
                        listViewAdvanced.getSelectionModel().clearSelection();
                    }
                }
            });

            // Opens the saved search manager for advanced (AQL) searches, owned by the primary
            // stage.
            manageSavedSearchesLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> GuiUtils2.showDialog(
                    DialogProperties.newBuilder()
                            .fxml("search-manage-saved-search.fxml")
                            .title("Manage Searches")
                            .params(SavedSearch.TYPE.AQL)
                            .owner(primaryStage)
                            .build()));

            // A mouse press on the advanced list publishes its selection on the same topic as the
            // recent list and closes the popup.
            listViewAdvanced.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
                MessagingService.getInstance().publish("saved_search_history_event", listViewAdvanced.getSelectionModel().getSelectedItem());
                hideHistory();
            });

        }
    }

    /**
     * Reloads both lists from SearchService. Each request is typed, and the stream filter also
     * keeps only entries whose own type check agrees. Does nothing until setupHistoryBox has built
     * the lists.
     */
    private static void refreshSearchHistory() {
        if (listView != null) {
            listView.getItems().clear();
            listViewAdvanced.getItems().clear();
            listView.getItems().addAll(SearchService.getInstance()
                    .getSearchHistory(SavedSearch.TYPE.SIMPLE)
                    .stream()
                    .filter(SavedSearch::isSimpleSearch)
                    .collect(Collectors.toList()));
            listViewAdvanced.getItems().addAll(SearchService.getInstance()
                    .getSearchHistory(SavedSearch.TYPE.AQL)
                    .stream()
                    .filter(SavedSearch::isAqlSearch)
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Shows the popup on the FX thread. The box is added to sPane only if it is absent and at
     * least one list has entries after a refresh, so an empty history never opens. A popup that is
     * already open is not refreshed. When opened by the down key, focus moves into listView with
     * its first row selected.
     */
    private static void viewHistory(boolean isKeyDown) {
        javafx.application.Platform.runLater(() -> {
            final Optional<Node> first = sPane.getChildren().stream().filter(item -> item == box).findFirst();
            if (!first.isPresent()) {
                refreshSearchHistory();
                if (listView.getItems().isEmpty() && listViewAdvanced.getItems().isEmpty()) {
                    return;
                }
                // Pinned top right with a 58-pixel top margin and an 87-pixel right margin,
                // stacked above the main content.
                StackPane.setAlignment(box, Pos.TOP_RIGHT);
                StackPane.setMargin(box, new Insets(58, 87, 200, 0));
                sPane.getChildren().add(box);
            }
            if ((!listView.getItems().isEmpty() || !listViewAdvanced.getItems().isEmpty()) && isKeyDown) {
                box.requestFocus();
                listView.requestFocus();
                listView.getSelectionModel().select(0);
            }
        });
    }

    /**
     * Does nothing until the box exists. Otherwise it clears listView's selection and detaches the
     * box on the FX thread; removing an absent box leaves the children unchanged, so repeated
     * hides are harmless.
     */
    private static void hideHistory() {
        if (listView != null) {
            javafx.application.Platform.runLater(() -> {
                listView.getSelectionModel().clearSelection();
                sPane.getChildren().remove(box);
            });
        }
    }

    /**
     * Hands control to the JavaFX launcher, which calls init and then start.
     */
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void init() throws Exception {
        Main.pathService = PathService.getInstance();
        JsonPersistService.getInstance();
        InstallationService.getInstance();
        Main.settingsService = SettingsService.getInstance();
        GlobalRepoService.getInstance();
        Main.soundService = SoundService.getInstance();
        Main.platformInfoService = PlatformInfoService.getInstance();
        Main.userService = UserService.getInstance();
        Main.settingsService = SettingsService.getInstance();
        Main.artifactsService = ArtifactsService.getInstance();
        MessagingService.getInstance().register(this);
    }

    /**
     * Set by the background artifact load in start and polled by the task that decides whether to
     * leave the splash.
     */
    private AtomicBoolean refreshedArtifacts = new AtomicBoolean(false);

    /**
     * Kept for the life of the process so the lock file stays locked; released together with
     * channel in the shutdown hook.
     */
    private FileLock lock;

    private FileChannel channel;

    /* single-instance check through a file lock; on shutdown the window bounds are saved and the lock is released */
    public boolean isAppActive() throws Exception {
        // tryLock returns null when another process already holds the lock, and that is reported
        // as an active instance. An IOException from opening the file propagates to the caller.
        // The shutdown hook is registered only when this call acquires the lock.
        final File file = new File(pathService.getTmpFolder() + "lock.lck");
        final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        channel = randomAccessFile.getChannel();
        lock = channel.tryLock();
        if (lock == null) {
            return true;
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    try {
                        ScreenLocationService.getInstance().setComponentLocation("assembly64MainWindowLocation.fxml",
                                primaryStage.getX(), primaryStage.getY(), true);
                        ScreenLocationService.getInstance().setComponentLocation("assembly64MainWindowSize.fxml",
                                primaryStage.getWidth(), primaryStage.getHeight(), true);
                    }
                    catch (Exception ignored) {
                    }

                    try {
                        lock.release();
                        channel.close();
                        FileUtils.deleteQuietly(file);
                        // The session is ended on the way out unless the local setting to stay
                        // logged in exists.
                        if (!settingsService.hasLocalDBSetting("keepmeloggedin")) {
                            userService.logout();
                        }
                    }
                    catch (Exception ignored) {

                    }

                }
                catch (Exception e) {
                }
            }
        });
        return false;
    }

    /**
     * True between a press with Shift or Ctrl held and the next key release, so only one release
     * message follows each such press sequence.
     */
    private boolean shiftDown;

    @Override
    public void start(final Stage splashStage) {
        GlobalRepoService.getInstance().put("applicationController", this);

        try {
            PlatformInfo platformInfo = platformInfoService
                    .getPlatformInfo(platformInfoService.getPlaformPrefix());

            // On DOWNLOAD the download page opens and a background task exits the process 500 ms
            // later. On UPGRADE the auto upgrader runs and start returns without showing the login
            // dialog. Any other choice continues normal startup.
            if (platformInfo.isNewerAvailable(version)) {

                try {
                    UpgradeController upgradeDialog = (UpgradeController) GuiUtils2.showDialog(DialogProperties.newBuilder("upgrade.fxml")
                            .showAndWait()
                            .modal()
                            .bare()
                            .title("New version available")
                            .owner(splashStage)
                            .params(platformInfo)
                            .build());
                    Support.UpgradeOptions upgradeChoice = upgradeDialog.getUpgradeChoice();
                    if (upgradeChoice == Support.UpgradeOptions.DOWNLOAD) {
                        getHostServices().showDocument("https://assembly-downloads.example/assembly/download.html");
                        NonReturningTask exitWithDelay = () -> {
                            try {
                                Thread.sleep(500);
                                System.exit(1);
                            }
                            catch (Exception ignored) {
                            }
                        };
                        ExecutorUtil.executeAsync(exitWithDelay);
                    }
                    else if (upgradeChoice == Support.UpgradeOptions.UPGRADE) {
                        Autoupgrade.getInstance().doUpgrade();
                        return;
                    }
                }
                catch (Exception e) {
                    LOGGER.info("Unable to startup", e);
                }
            }
        }
        catch (Exception e) {
            GenericMessageDialogController.withErrorProps("Network error",
                    "Assembly64 was not able to connect to the server").withExitAfterOk().showAndWait();
        }

        GenericControllerResponseCallback r = controller -> {

            final List<String> inputParams = getParameters().getRaw();

            // On Windows, a single launch argument naming an existing file ends this process with
            // status 1 before any window opens.
            if (platformInfoService.isWin() && inputParams.size() == 1) {
                final File f = new File(
                        inputParams.get(0));
                if (f.exists()) {
                    System.exit(1);
                }
            }
            final Rectangle2D bounds = Screen.getPrimary().getBounds();

            // Example: a 1080-pixel screen gives 930, which is capped to 700; a 768-pixel screen
            // gives 618.
            maxHeight = bounds.getHeight() - 150;
            if (maxHeight > 700) {
                maxHeight = 700;
            }

            try {

                // Outside dev mode, a second instance gets an error dialog set to exit after OK.
                if (isAppActive() && !Support.isDevMode()) {
                    GenericMessageDialogController.withErrorProps("Another instance of",
                            "Assembly64 is already active!").withExitAfterOk().showAndWait();
                }
                final ImageView splash = new ImageView(new Image(
                        getClass().getResourceAsStream("images/assembly64-splash-crow.png")));
                splashLayout = new VBox();
                splashLayout.setBackground(Background.EMPTY);
                splashLayout.getChildren().addAll(splash);

                final Scene splashScene = new Scene(splashLayout, Color.TRANSPARENT);
                splashScene.setFill(Color.TRANSPARENT);
                splashStage.setScene(splashScene);
                // Centres the splash on the primary screen. On a 1920 by 1080 screen at origin, x
                // is 960 - 341 = 619 and y is 540 - 419 = 121.
                splashStage.setX(bounds.getMinX() + bounds.getWidth() / 2 - (SPLASH_WIDTH / 2));
                splashStage.setY(bounds.getMinY() + bounds.getHeight() / 2 - (SPLASH_HEIGHT / 2));
                splashStage.initStyle(StageStyle.TRANSPARENT);

                splashStage.setAlwaysOnTop(true);
                splashStage.show();

                ArtifactsService.getInstance().updateChecksumInPrivateFolder();

                final Pane mainAreaContent = new Pane();
                final TentacleBaseRegistryMain mainContentTabNewUI = new TentacleBaseRegistryMain(mainAreaContent);

                // Initializes the main tab and loads the artifact database off the FX thread. On
                // failure it logs, waits a second and rethrows so that executeAsyncWithRetry sees
                // the error. refreshedArtifacts becomes true only after both steps succeed.
                ExecutorUtil.executeAsyncWithRetry(() -> {
                    try {
                        mainContentTabNewUI.initComponents();
                        artifactsService.getArtifactsDb();
                        refreshedArtifacts.set(true);
                    }
                    catch (Exception e) {
                        LOGGER.error("Unable to get artifacts", e);
                        Thread.sleep(1000);
                        throw e;
                    }
                    return null;
                }, 5);

                // Polls refreshedArtifacts up to five times, 4000 ms apart (1000 ms in dev mode),
                // so the splash waits at most about 20 seconds, or 5 in dev mode, before giving
                // up.
                final ReturningTask<Void> continueTask = () -> {

                    for (int retries = 0; retries < 5; retries++) {
                        Thread.sleep(Support.isDevMode() ? 1000 : 4000);
                        if (refreshedArtifacts.get()) {
                            LOGGER.info("Got artifacts from server, ok to start");
                            break;
                        }
                    }

                    // Without artifacts, the splash closes and a network error dialog set to exit
                    // after OK is shown on the FX thread.
                    if (!refreshedArtifacts.get()) {
                        Platform.runLater(splashStage::close);
                        Platform.runLater(() -> {
                            GenericMessageDialogController.withErrorProps("Network error",
                                    "Assembly64 was not able to connect to the server").withExitAfterOk().showAndWait();
                            try {
                                Thread.sleep(10000);
                            }
                            catch (Exception ignored) {
                            }
                        });
                    }
                    else {
                        // With artifacts, the splash fades out over 0.7 seconds. The finish
                        // handler runs on the FX thread, hides the splash and builds the main
                        // window.
                        final FadeTransition fadeSplash = new FadeTransition(Duration.seconds(0.7), splashLayout);
                        fadeSplash.setFromValue(1);
                        fadeSplash.setToValue(0);
                        fadeSplash.setOnFinished(actionEvent -> {
                            splashStage.hide();
                            try {
                                viewPrimary(mainAreaContent, mainContentTabNewUI);
                            }
                            catch (Exception e) {
                                throw e;
                            }
                        });
                        Platform.runLater(fadeSplash::play);
                    }
                    return null;
                };
                ExecutorUtil.executeAsyncWithRetry(continueTask);

                // Creates the U64 service singleton in the background, away from the FX thread.
                ExecutorUtil.executeAsync(() -> {
                    U64Service.getInstance();
                });
            }
            catch (Exception e1) {
                GenericMessageDialogController.withErrorProps("Error", "Error when starting Assembly").withExitAfterOk().showAndWait();
            }
        };

        // The login dialog's close callback is the only path into r, so nothing after the upgrade
        // check runs until this dialog closes.
        GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("auth-login.fxml")
                .title("Login to Assembly")
                .onCloseCallback(r)
                .build());
    }

    /**
     * Maps a two-letter preservation state code from the statistics feed to a heading. An
     * unrecognized code gives Unknown status, and a null code throws NullPointerException from
     * equals.
     */
    private String resolvePreservationString(String state) {
        if (state.equals("PE")) {
            return "Not analyzed";
        }
        else if (state.equals("NS")) {
            return "Non scene entries";
        }
        else if (state.equals("RJ")) {
            return "Rejected disks";
        }
        else if (state.equals("PR")) {
            return "Preserved disks";
        }
        return "Unknown status";
    }

    @Message(type = "search_history_hover")
    public void ___searchHistoryHover(SearchHistoryHoverEvent event) {
        lastHoverEvent = event;
        if (!event.isIn()) {
            if (event.isDelay()) {
                ExecutorUtil.executeAsyncWithDelay(() -> {
                    if (lastHoverEvent == event) {
                        hideHistory();
                    }
                }, 2000);
            }
            else {
                hideHistory();
            }
        }
    }

    @Message(type = "logout")
    public void ___consumeLogout(String event) {
        // StringUtils.containsAny checks for substrings, and "LOGOUTANDEXIT" also contains "EXIT",
        // so both tokens lead to the exit prompt. Only the longer token, a substring check, adds
        // logout. A null event matches neither token and is ignored.
        if (StringUtils.containsAny(event, "LOGOUTANDEXIT", "EXIT")) {
            showConfirmExit(StringUtils.contains(event, "LOGOUTANDEXIT"));
        }
    }

    @Message(type = "search_history_view")
    public void ___consumeLogout(Boolean isKeyDown) {
        setupHistoryBox();
        viewHistory(isKeyDown);
    }

    @Message(type = "refresh_avatar")
    public void ___refreshAvatar() {
        setAvatar();
    }

    private void setAvatar() {

    }

    /**
     * Clips the view to its image size with 10-pixel corner arcs and snapshots it with a
     * transparent fill, so the returned image has transparent rounded corners. The clip stays set
     * on the passed view. Must run on the FX thread, as snapshot requires.
     */
    private WritableImage drawRoundedImage(final ImageView imageView) {
        final Rectangle clip = new Rectangle(imageView.getImage().getWidth(), imageView.getImage().getHeight());
        clip.setArcWidth(10);
        clip.setArcHeight(10);
        imageView.setClip(clip);

        final SnapshotParameters parameters = new SnapshotParameters();
        parameters.setFill(Color.TRANSPARENT);

        return imageView.snapshot(parameters, null);
    }

    @Message(type = "flash_notification")
    public void ___flashNotification(FlashNotification notification) {
        if (sPane == null) {
            return;
        }

        final FlashNotificationInfo flashNotificationInfo = notification.getFlashNotificationInfoProducer().call();

        // Text not marked as formatted is word wrapped at 30 columns with long words split;
        // formatted text is drawn as given.
        final String msgDecoded = flashNotificationInfo.isAlreadyFormatted() ? flashNotificationInfo.getText()
                : WordUtils.wrap(flashNotificationInfo.getText(), 30, "\n", true);

        // rows counts line breaks, not lines, with a floor of 1. The height stays 120 until rows
        // exceeds 5 and is then rows times 20: 3 breaks give 120, 6 give 120 and 8 give 160.
        int rows = StringUtils.countMatches(msgDecoded, "\n");

        if (rows == 0) {
            rows = 1;
        }
        final AtomicInteger boxHeight = new AtomicInteger(120);
        if (rows > 5) {
            boxHeight.set(rows * 20);
        }

        final Canvas canvas = new Canvas(330, boxHeight.get());
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // On the first press anywhere in sPane it removes the canvas and itself, and it marks the
        // toast cancelled so the timed fade and removal are skipped.
        final EventHandler<MouseEvent> pressHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                cancelled.set(true);
                sPane.getChildren().remove(canvas);
                sPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, this);
            }
        };

        javafx.application.Platform.runLater(() -> {
            StackPane.setAlignment(canvas, Pos.TOP_RIGHT);
            sPane.getChildren().add(canvas);
            final GraphicsContext gc = canvas.getGraphicsContext2D();

            // Picks the background colour by notification type; a type not listed keeps the
            // context's default fill.
            switch (flashNotificationInfo.getNotificationType()) {
                case INFO:
                    gc.setFill(Color.valueOf("#402d8f"));
                    break;
                case OK:
                    gc.setFill(Color.valueOf("#68a941"));
                    break;
                case ERROR:
                    gc.setFill(Color.valueOf("#894036"));
                    break;
                case STANBOT:
                    gc.setFill(Color.valueOf("#0000cc"));
                    break;
                case ULTIMATE:
                    gc.setFill(Color.valueOf("#3e31a2"));
                    break;
            }

            // Layout inside the 330-pixel canvas: the text starts 20 pixels right of the image
            // width at y 23, and the main image is drawn at 10,10 at its stated size. An optional
            // second image is a 30-pixel square at x 290 and y equal to the height minus 37, which
            // is 83 for the usual 120 height.
            gc.fillRoundRect(0, 0, 330, boxHeight.get(), 10, 10);
            gc.setFill(Color.valueOf("#ffffff"));
            gc.fillText(msgDecoded, flashNotificationInfo.getImageWidth() + 20, 23);

            gc.drawImage(drawRoundedImage(flashNotificationInfo.getImageView()), 10, 10, flashNotificationInfo.getImageWidth(),
                    flashNotificationInfo.getImageHeight());
            if (flashNotificationInfo.getImageView2() != null) {
                gc.drawImage(drawRoundedImage(flashNotificationInfo.getImageView2()), 325 - 35, boxHeight.get() - 37, 30, 30);
            }
            StackPane.setMargin(canvas, new Insets(70, 20, 20, 20));

            // The press handler is attached in the same FX task that adds the canvas, so a press
            // cannot reach the handler before the canvas is shown.
            sPane.addEventHandler(MouseEvent.MOUSE_PRESSED, pressHandler);
            final FadeTransition fadeInTransition = new FadeTransition(Duration.millis(200), canvas);
            fadeInTransition.setFromValue(0);
            fadeInTransition.setToValue(1);
            fadeInTransition.play();
        });

        // Holds the toast on screen for its configured duration by sleeping on the calling thread.
        if (!cancelled.get()) {
            ExecutorUtil.executeSilently(() -> Thread.sleep(flashNotificationInfo.getDuration().getDuration()));
        }

        if (!cancelled.get()) {
            javafx.application.Platform.runLater(() -> {
                final FadeTransition fadeOutTransition = new FadeTransition(Duration.millis(200), canvas);
                fadeOutTransition.setFromValue(1);
                fadeOutTransition.setToValue(0);
                fadeOutTransition.play();
            });
        }

        // The extra 300 ms lets the 200 ms fade-out finish before the canvas and its handler are
        // removed.
        if (!cancelled.get()) {
            ExecutorUtil.executeSilently(() -> Thread.sleep(300));

            javafx.application.Platform.runLater(() -> {
                sPane.getChildren().remove(canvas);
                sPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, pressHandler);
            });
        }
    }

    /**
     * Outside dev mode, a confirmation dialog is shown in a separate thread. Confirming optionally
     * logs out and exits with status 1, and cancelling shows a flash message. In dev mode the
     * process exits at once with the same logout choice.
     */
    private void showConfirmExit(boolean logout) {
        if (!Support.isDevMode()) {
            GenericMessageDialogController.withConfirmPropsInSeparateThread("Exit Assembly64", "Are you sure?",
                    Support.getPrimaryStage().getOwner()).withCallback(controller -> {
                final GenericMessageDialogController ctrl = (GenericMessageDialogController) controller;
                if (ctrl.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM) {
                    if (logout) {
                        UserService.getInstance().logout();
                    }
                    System.exit(1);
                }
                else {
                    FlashNotificationSupport.flashNotificationTextOk("That's the spirit ;-)");
                }
            }).show();
        }
        else {
            if (logout) {
                UserService.getInstance().logout();
            }
            System.exit(1);/* same as ok (for testing) */
        }
    }

    /**
     * Builds and shows the main window. It is called from the splash fade's finish handler, so it
     * runs on the FX thread. It creates the stage once, builds four menus, restores the saved
     * bounds, stacks the menu bar over a VBox of tab menu and content in sPane, registers the
     * tabs, wires the resize listeners and then starts background housekeeping.
     */
    public void viewPrimary(final Pane mainAreaContent, final TentacleBaseRegistryMain mainContentTabNewUI) {
        GlobalRepoService.getInstance().put("mainApp", this);

        LOGGER.info("Assembly64 v." + StringUtils.removeEnd(version, "0") + " is starting up...");

        // Created once. The close request is consumed and turned into an EXIT logout message, so
        // closing the window goes through the same confirmation as Quit.
        if (primaryStage == null) {
            primaryStage = new Stage();
            GlobalRepoService.getInstance().put("primaryStage", primaryStage);
            primaryStage.setOnCloseRequest(handler -> {
                handler.consume(); /// we'll shutdown ourselves, ionks!
                MessagingService.getInstance().publish("logout", "EXIT");
            });
        }

        // Deferred with runLater because scene is assigned further down this method; when the
        // deferred task runs, the field already holds the new scene. Each key press with Shift or
        // Ctrl held publishes true, and the next release publishes false once.
        Platform.runLater(() -> {
            scene.setOnKeyPressed(event -> {
                if (event.isShiftDown() || event.isControlDown()) {
                    MessagingService.getInstance().publish("shift_pressed", Boolean.TRUE);
                    shiftDown = true;
                }
            });

            scene.setOnKeyReleased(event -> {
                if (shiftDown) {
                    MessagingService.getInstance().publish("shift_pressed", Boolean.FALSE);
                    shiftDown = false;
                }
            });

        });

        ExecutorUtil.executeAsyncWithDelay(() -> MessagingService.getInstance().publish("play_sound", "stay"), 1000);

        // The trailing zero is removed only when present, so 6.85 appears unchanged. The edition
        // label depends on the freemium flag.
        primaryStage.setTitle("Assembly64 v" + StringUtils.removeEnd(version, "0") + " <"
                + (userService.isFreemium() ? "Free Edition" : "H3ro Edition") + ">  by Pixel & The Byte ");

        GlobalRepoService.getInstance().put("primaryStage", primaryStage);

        Ultimate64FileDeployService.bootstrapService();
        // Non-premium users have their local excludes removed at startup.
        if (!userService.isPremium()) {
            userService.deleteExcludesFromLocalDbQuiet();
        }

        final Menu menuFile = ContextMenuBuilder.newBuilder()
                .addMenuItem("/Create Disk...",
                        event -> MessagingService.getInstance().sendSignal("create_disk_event"))
                .addMenuItem("/Open File...", event -> {
                    FileChooser.ExtensionFilter[] filters = new FileChooser.ExtensionFilter[]{
                            new FileChooser.ExtensionFilter("All", "*.*"),
                            new FileChooser.ExtensionFilter("PRG", "*.prg"),
                            new FileChooser.ExtensionFilter("ZIP", "*.zip"),
                            new FileChooser.ExtensionFilter("D64", "*.d64"),
                            new FileChooser.ExtensionFilter("D71", "*.d71"),
                            new FileChooser.ExtensionFilter("T64", "*.t64"),
                            new FileChooser.ExtensionFilter("TAP", "*.tap"),
                            new FileChooser.ExtensionFilter("G64", "*.g64"),
                            new FileChooser.ExtensionFilter("D71", "*.d71"),
                            new FileChooser.ExtensionFilter("D81", "*.d81"),
                            new FileChooser.ExtensionFilter("BIN", "*.bin"),
                            new FileChooser.ExtensionFilter("CRT", "*.crt")
                    };

                    final File target = GuiUtils2.fileChooser(primaryStage, "Open file", "openfilelocation",
                            filters);
                    if (target == null) {
                        return;
                    }
                    // A zip file is extracted into a fresh temp folder, which is deleted and
                    // recreated with errors ignored so that leftovers from an earlier open do not
                    // mix in. The folder is then previewed under the zip's name. Any other file is
                    // executed directly with an empty content key.
                    if (target.getAbsolutePath().toLowerCase().endsWith(".zip")) {
                        final File pathToUnzip = new File(
                                PathService.getInstance().getTmpFolderAsString() + "/unzipFileFolder");

                        ExecutorUtil.executeSuperSilently(() -> FileUtils.forceDelete(pathToUnzip));
                        ExecutorUtil.executeSuperSilently(() -> FileUtils.forceMkdir(pathToUnzip));
                        UnzipUtil.unzip(target.getAbsolutePath(), pathToUnzip.getAbsolutePath());
                        MainTreeUtil.transferToPreviewPageForFile(ArtifactFile.toArtifactFile(pathToUnzip, true), this, target.getName());
                    }
                    else {
                        MainTreeUtil.executeFile(ArtifactFile.toArtifactFile(target), ContentKey.createNoContentFound(),
                                KeyOrEnterEvent.ofSingleMouseClick());
                    }
                })
                .addMenuItem("/Open Folder...", event -> {
                    // A chosen folder opens in the preview page under its own name; cancelling the
                    // chooser does nothing.
                    File dir = GuiUtils2.dirChooser(primaryStage, "Open directory");
                    if (dir == null) {
                        return;
                    }
                    MainTreeUtil.transferToPreviewPageForFile(ArtifactFile.toArtifactFile(dir, true), this, dir.getName());
                })
                .addMenuItem("/Mount File to Device...", () ->
                        userService.hasFeature("u64"), action -> {
                    // A single device is used directly. Any other count, including none, opens the
                    // device picker, and the mount runs only if the picker was not cancelled.
                    // Request failures are shown in a dialog.
                    FileChooser.ExtensionFilter[] filters = new FileChooser.ExtensionFilter[]{
                            new FileChooser.ExtensionFilter("All", "*.*"),
                            new FileChooser.ExtensionFilter("PRG", "*.prg"),
                            new FileChooser.ExtensionFilter("D64", "*.d64"),
                            new FileChooser.ExtensionFilter("SID", "*.sid")};
                    File file = GuiUtils2.fileChooser(primaryStage, "Open file", "openfilelocation", filters);
                    if (file != null) {
                        List<U64Device> devices = U64Service.getInstance().getDevices();
                        if (devices.size() == 1) {
                            Support.executeRequestAndHandleExceptionInDialog(
                                    () -> devices.get(0).getU64Operations().mountInU64(file, false));
                        }
                        else {
                            GenericControllerResponseCallback callback = (controller) -> {
                                ChooseUltimateController chooseController = (ChooseUltimateController) controller;

                                if (!chooseController.isCancelled()) {
                                    Support.executeRequestAndHandleExceptionInDialog(
                                            () -> chooseController.getDevice().getU64Operations().mountInU64(file, false));
                                }
                            };
                            GuiUtils2.showDialog(DialogProperties.newBuilder()
                                    .fxml("uSelect-ultimate-view.fxml")
                                    .title("Select device")
                                    .params(devices)
                                    .owner(primaryStage)
                                    .onCloseCallback(callback)
                                    .build());
                        }
                    }

                }).addMenuItem("Convert...", action -> {
                    // The chosen folder is passed to the installation service for batch conversion
                    // to D64 images.
                    File file = GuiUtils2.dirChooser(primaryStage, "Select folder", "batchconversion");
                    if (file != null) {
                        InstallationService.getInstance().convertToD64s(file);
                    }
                })
                .addSeparator()
                .addMenuItem("3L41N3 Bulkcheck Tool", action -> GuiUtils2.showDialog(
                        DialogProperties.newBuilder()
                                .fxml("preservers-bulktool-main-view.fxml")
                                .title("3 L 4 1 N 3")
                                .build()))
                .addMenuItem("3L41N3 Staging Area ", action -> {
                    // The staging area controller is closed from the dialog's close callback.
                    GenericControllerResponseCallback r = (controller) -> {
                        final PreserversAreaMainController preservationsController = (PreserversAreaMainController) controller;
                        preservationsController.close();
                    };
                    GuiUtils2.showDialog(DialogProperties.newBuilder()
                            .fxml("preservers-main-view.fxml")
                            .title("3L41N3 stagingarea")
                            .resizeable(true)
                            .onCloseCallback(r)
                            .build());
                })
                .addMenuItem("3L41N3 Statistics", action -> {
                    // Fetches the combined list once and splits it by entry type. Individual rows
                    // are labelled through resolvePreservationString, while submitter and
                    // preserver rows are numbered from 1 in the order the service returned them.
                    List<String> rows = new ArrayList<>();

                    List<KeyVal<String, Integer>> uploadersAndPreservers =
                            PreservationService.getInstance().getTopUploadersAndPreservers();
                    rows.add(">>> >>  > Personal stats <  << <<<");
                    uploadersAndPreservers
                            .stream()
                            .filter(e -> e.getType().equals("individual"))
                            .collect(Collectors.toList())
                            .forEach(item -> rows.add(resolvePreservationString(item.getKey()) + " : " + item.getVal()));
                    rows.add("");

                    rows.add(">>> >>  > 3L41N3 top uploaders <  << <<<");
                    int i = 1;
                    for (KeyVal entry : uploadersAndPreservers
                            .stream()
                            .filter(e -> e.getType().equals("submitter"))
                            .collect(Collectors.toList())) {
                        rows.add("Pos " + i + ". " + entry.getKey() + ", " + entry.getVal() + " uploads");
                        i++;
                    }
                    rows.add("");
                    rows.add(">>> >>  > 3L41N3 top preservers <  << <<<");
                    i = 1;
                    for (KeyVal entry : uploadersAndPreservers
                            .stream()
                            .filter(e -> e.getType().equals("preserver"))
                            .collect(Collectors.toList())) {
                        rows.add("Pos " + i + ". " + entry.getKey() + ", " + entry.getVal() + " hits");
                        i++;
                    }

                    GuiUtils2.showDialog(DialogProperties.newBuilder()
                            .fxml("view-file-from-disk.fxml")
                            .title("Hall of fame")
                            .owner(primaryStage)
                            .constructorArgs(rows, "Hall of fame")
                            .build());
                })
                .addMenuItem("Guybrush", action -> GuiUtils2
                        .showDialog(
                                DialogProperties
                                        .newBuilder()
                                        .fxml("guybrush-main-view.fxml")
                                        .title("Guybrush database").owner(Support.getPrimaryStage()).build()))
                .addSeparator()
                .addMenuItem("Quit", action -> MessagingService.getInstance().publish("logout", "EXIT"))
                .buildMenu("Assembly64");

        final Menu menuEdit = ContextMenuBuilder.newBuilder()
                .addMenuItem("Preferences", action -> openPrefs())
                .buildMenu("Edit");

        // Both log entries reuse the file viewer dialog, one with the loghome file set in the
        // static initializer and the other with a bundled resource stream.
        final Menu menuLogs = ContextMenuBuilder.newBuilder()
                .addMenuItem("System Log",
                        action -> GuiUtils2.showDialog(DialogProperties.newBuilder()
                                .fxml("view-file-from-disk.fxml")
                                .constructorArgs(new File(System.getProperty("loghome")), "System Log")
                                .title("View log")
                                .owner(primaryStage)
                                .build()))
                .addMenuItem("Changelog", action -> GuiUtils2
                        .showDialog(
                                DialogProperties.newBuilder("view-file-from-disk.fxml")
                                        .title("Haxxing haxxing haxxing")
                                        .owner(primaryStage)
                                        .constructorArgs(getClass().getResourceAsStream("changelog.txt"), "Changelog")
                                        .build()))
                .buildMenu("Logs");

        // Each guide entry passes true to its open call, unlike the startup call of the welcome
        // guide, which passes false.
        final Menu menuMisc = ContextMenuBuilder.newBuilder()
                .addMenuItem("/Instructions/Getting Started", action -> GuideService.getInstance().openWelcomeGuide(true))
                .addMenuItem("/Instructions/Folders", action -> GuideService.getInstance().openFoldersGuide(true))
                .addMenuItem("/Instructions/Emulators", action -> GuideService.getInstance().openEmulatorsGuide(true))
                .addMenuItem("/Instructions/Latest Releases", action -> GuideService.getInstance().openLatestReleasesGuide(true))
                .addMenuItem("/Instructions/Devices", action -> GuideService.getInstance().openDevicesGuide(true))
                .addMenuItem("/Instructions/Favourites", action -> GuideService.getInstance().openFavouritesGuide(true))
                .addMenuItem("/Instructions/Public Collections", action -> GuideService.getInstance().openPublicCollectionsGuide(true))
                .addMenuItem("/Instructions/AQL Guide", action -> GuideService.getInstance().openAqlGuide(true))
                .addSeparator()
                .addMenuItem("Backers", action -> {

                    // Lists the backers starting at a random offset and wrapping around. With 5
                    // entries the modulus is 4, so a start of 2 gives indices 2, 3, 0, 1. The
                    // upper bound of ThreadLocalRandom.nextInt is exclusive, so the start ranges
                    // from 0 to the length minus 2.
                    String bck[] = userService.getBackers();
                    int start = ThreadLocalRandom.current().nextInt(0, bck.length - 1);
                    StringBuffer names = new StringBuffer();

                    for (int i = 0; i < bck.length - 1; i++) {
                        int pos = (start + i) % (bck.length - 1);
                        names.append(bck[pos] + "\n"
                        );
                    }
                    GuiUtils2
                            .showDialog(DialogProperties.newBuilder()
                                    .fxml("view-file-from-disk.fxml")
                                    .title("Backing heroes of Assembly64")
                                    .owner(primaryStage)
                                    .constructorArgs(names.toString(), "List of backers")
                                    .build());
                })
                .addMenuItem("Donations", action -> {
                    String linebreak = System.getProperty("line.separator");
                    // Each donation is shown as its formatted date and the name on two lines, with
                    // entries separated by a blank line.
                    String donStr = userService.getDonations().stream()
                            .map(item -> item.dateFormatted() + linebreak + item.getName())
                            .collect(Collectors.joining(linebreak + linebreak));
                    GuiUtils2.showDialog(DialogProperties.newBuilder()
                            .fxml("view-file-from-disk.fxml")
                            .title("Donations by heroes")
                            .owner(primaryStage)
                            .constructorArgs(donStr, "Donationshistory")
                            .build());
                })
                .addMenuItem("Feedback and Feature Requests", action -> {
                    GuiUtils2
                            .showDialog(
                                    DialogProperties.newBuilder()
                                            .fxml("feedback.fxml")
                                            .title("Submit feedback")
                                            .build());
                })
                .addSeparator()
                .addMenuItem("Clear Cache", action -> {
                    // On confirm, clears the cache and deletes every setting whose key starts with
                    // guide_.
                    GenericControllerResponseCallback<GenericMessageDialogController> closeCallback = ctrl -> {

                        if (ctrl.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM) {
                            Support.clearCache();
                            SettingsService.getInstance().deleteSettingsWithPrefix("guide_");
                        }
                    };
                    GenericMessageDialogController.withConfirmProps("Clear the cache", "Are you sure?")
                            .withCallback(closeCallback).show();
                })
                .addSeparator()
                .addMenuItem("About", action -> {
                    GuiUtils2
                            .showDialog(
                                    DialogProperties.newBuilder("about-assembly64.fxml")
                                            .owner(primaryStage)
                                            .title("Assembly64 6.85").params(this).build());
                })
                .addMenuItem("Credits and Thanx",
                        action -> GuiUtils2
                                .showDialog(DialogProperties.newBuilder()
                                        .fxml("view-file-from-disk.fxml")
                                        .title("Credits and thanx").owner(primaryStage)
                                        .constructorArgs(getClass().getResourceAsStream("credits.txt"),
                                                "Credits for Assembly64")
                                        .build()))
                .addSeparator(() -> UserService.getInstance().hasFeature("admin"))
                .addMenuItem("NewsAdmin", () -> UserService.getInstance().hasFeature("admin"), action -> GuiUtils2
                        .showDialog(
                                DialogProperties.newBuilder()
                                        .fxml("news-admin-main-view.fxml")
                                        .skipCallbackOnWindowClose(false)
                                        .onCloseCallback((newsController) -> {
                                            // skipCallbackOnWindowClose(false) keeps this callback
                                            // for window closes too, so the news service reloads
                                            // whenever the admin dialog closes.
                                            NewsService.getInstance().reload();
                                        })
                                        .title("Admin news").owner(primaryStage)
                                        .build()))
                .buildMenu("Miscellaneous");

        menuBar = new MenuBar();

        menuBar.getMenus().addAll(menuFile, menuEdit, menuLogs, menuMisc);

        mainAreaContent.setStyle("-fx-background-color: #202020");

        // Published in the global repository under tabPane, next to mainScene and primaryStage
        // below.
        GlobalRepoService.getInstance().put("tabPane", mainAreaContent);

        // Saved bounds use -1 for a missing value. If either coordinate is missing the window
        // defaults to 50,50, and if either size is missing it defaults to 1068 by 800.
        final Pair<Double, Double> componentLocation = ScreenLocationService.getInstance()
                .getComponentLocation("assembly64MainWindowLocation.fxml");

        final Pair<Double, Double> componentSize = ScreenLocationService.getInstance()
                .getComponentLocation("assembly64MainWindowSize.fxml", true);

        if (componentLocation.getRight() != -1d && componentLocation.getLeft() != -1d) {
            primaryStage.setX(componentLocation.getLeft());
            primaryStage.setY(componentLocation.getRight());
        }
        else {
            primaryStage.setX(50);
            primaryStage.setY(50);
        }

        if (componentSize.getRight() != -1d && componentSize.getLeft() != -1d) {
            primaryStage.setWidth(componentSize.getLeft());
            primaryStage.setHeight(componentSize.getRight());
        }
        else {
            primaryStage.setWidth(1068);
            primaryStage.setHeight(800);

        }

        // sPane stacks parentPane, the menu bar and later overlays such as the history popup,
        // flash notifications and progress details; TOP_CENTER keeps the menu bar at the top.
        sPane = new StackPane();

        sPane.setMinHeight(200);


        parentPane = new VBox();

        sPane.getChildren().addAll(parentPane);
        sPane.setAlignment(Pos.TOP_CENTER);
        sPane.getChildren().add(menuBar);

        scene = new Scene(sPane);

        // Mutable holders for the latest scene size, captured by the listeners below; they start
        // from the scene's size before the stage is shown.
        final AtomicInteger height = new AtomicInteger(Double.valueOf(scene.getHeight()).intValue());
        final AtomicInteger width = new AtomicInteger(Double.valueOf(scene.getWidth()).intValue());

        GlobalRepoService.getInstance().put("mainScene", scene);
        primaryStage.setScene(scene);

        // The detail panel is pinned bottom centre with 36-pixel margins. With picking on bounds
        // off, clicks on its transparent areas reach the nodes beneath.
        progressDetailBar = ProgressBarDetailController.inflate();
        progressDetailBar.getLeft().getStyleClass().add("progress-details-dialog");
        StackPane.setAlignment(progressDetailBar.getLeft(), Pos.BOTTOM_CENTER);
        StackPane.setMargin(progressDetailBar.getLeft(),
                new Insets(36, 36, 36, 36));
        progressDetailBar.getLeft().setPickOnBounds(false);

        // Adds the detail panel to sPane on the FX thread. The inner contains check stops the same
        // node being added twice when several requests queue up before one runs.
        final Runnable showProgressBarDetailsGui = () -> {
            if (parentPane.getChildren().stream().filter(item -> item == progressDetailBar.getLeft())
                    .count() == 0L) {
                javafx.application.Platform.runLater(() -> {
                    if (!sPane.getChildren().contains(progressDetailBar.getLeft())) {
                        try {
                            sPane.getChildren().add(progressDetailBar.getLeft());
                        }
                        catch (Exception e1) {
                            LOGGER.info("Err " + e1.getMessage());
                        }
                    }
                });
            }
        };

        // Detaching on the FX thread; removing a panel that is not shown leaves sPane unchanged.
        final Runnable hideProgressBarDetailsGui = () -> javafx.application.Platform
                .runLater(() -> sPane.getChildren().remove(progressDetailBar.getLeft()));

        final Pair<Node, TabMenuController> inflatedMenu = TabMenuController.inflate();

        progressBar = ProgressBarController.inflate();
        // The progress bar controller receives the show and hide actions for its detail panel, and
        // ProgressBarService gets both controllers so that other code drives the bars through it.
        progressBar.getRight().setProgressDetailControls(showProgressBarDetailsGui,
                hideProgressBarDetailsGui, progressDetailBar.getRight());
        progressBar.getLeft().setPickOnBounds(false);

        ProgressBarService.getInstance().setProgressBarController(progressBar.getRight());
        ProgressBarService.getInstance().setProgressBarDetailController(progressDetailBar.getRight());

        PROGRESSBAR_OFFSET = 100;

        // The top padding of 28 keeps the tab menu clear of the menu bar, which is overlaid on the
        // same stack pane.
        parentPane.getChildren().addAll(inflatedMenu.getLeft(), mainAreaContent);
        parentPane.setPadding(new Insets(28, 0, 0, 0));

        // Each tab is registered with a key and a title. Any failure is logged and rethrown, which
        // aborts the rest of the window setup.
        try {
            TentacleLayoutManager.getInstance().registerTab("main", "Main", mainContentTabNewUI);
            TentacleLayoutManager.getInstance().registerTab("chat", "Chat", new ChatUITentacleBase(mainAreaContent));
            final TentacleBaseRegistrySidify tentacleRegistrySidify = new TentacleBaseRegistrySidify(mainAreaContent);
            TentacleLayoutManager.getInstance().registerTab("sidify2", "Sidify", tentacleRegistrySidify);

            TentacleLayoutManager.getInstance().registerTab("news", "News", new NewsUITentacleBase(mainAreaContent));
            TentacleLayoutManager.getInstance().registerTab("charts", "Charts", new ChartsUITentacleBase(mainAreaContent));

        }
        catch (Exception e) {
            LOGGER.error("err", e);
            throw e;
        }

        // Selects the main tab before the first sizing pass.
        inflatedMenu.getRight().__selectMain();

        mainAreaContent.setMinHeight(mainAreaContent.getHeight());
        mainAreaContent.setPrefHeight(mainAreaContent.getHeight());
        mainAreaContent.setMaxHeight(mainAreaContent.getHeight());
        mainAreaContent.setMinWidth(width.intValue());
        mainAreaContent.setPrefWidth(width.intValue());
        mainAreaContent.setMaxWidth(width.intValue());

        mainAreaContent.resize(width.intValue(), mainAreaContent.getHeight());
        progressBar.getRight().resizeWidth(width.intValue(), height.intValue());

        // On each height change the content area is fixed to the new height minus
        // PROGRESSBAR_OFFSET and the current width (a height of 800 gives 700). The progress bar
        // and the active tab are then resized, and a failing tab resize is ignored.
        scene.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneHeight,
                    Number newSceneHeight) {
                height.set(newSceneHeight.intValue());
                final int h = height.get() - PROGRESSBAR_OFFSET;
                mainAreaContent.setMinHeight(h);
                mainAreaContent.setPrefHeight(h);
                mainAreaContent.setMaxHeight(h);
                mainAreaContent.setMinWidth(width.intValue());
                mainAreaContent.setPrefWidth(width.intValue());
                mainAreaContent.setMaxWidth(width.intValue());

                mainAreaContent.resize(width.intValue(), h);
                progressBar.getRight().resizeWidth(width.intValue(), height.intValue());
                try {
                    TentacleLayoutManager.getInstance().getActiveTab().resize();
                }
                catch (Exception e) {
                }
            }
        });

        // Applies the same sizing on width changes and also resizes the tab menu; the active tab's
        // resize runs through executeSuperSilently.
        scene.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth,
                    Number newSceneWidth) {
                width.set(newSceneWidth.intValue());
                final int h = height.get() - PROGRESSBAR_OFFSET;
                mainAreaContent.setMinHeight(h);
                mainAreaContent.setMaxHeight(h);
                mainAreaContent.setPrefHeight(h);

                mainAreaContent.setMinWidth(width.intValue());
                mainAreaContent.setMaxWidth(width.intValue());
                mainAreaContent.setPrefWidth(width.intValue());

                mainAreaContent.resize(width.intValue(), h);

                inflatedMenu.getLeft().maxWidth(width.intValue());
                inflatedMenu.getLeft().minWidth(width.intValue());
                inflatedMenu.getRight().resizeWidth(width.intValue());

                progressBar.getRight().resizeWidth(width.intValue(), height.intValue());

                ExecutorUtil.executeSuperSilently(() -> TentacleLayoutManager.getInstance()
                        .getActiveTab()
                        .resize());
            }
        });

        // Styles the scene and sets the window icon before the first show.
        GuiUtils2.styleScene2(scene);
        GuiUtils2.attachIconToStage(primaryStage);

        primaryStage.show();

        setAvatar();

        // Outside dev mode, half a second after showing, flashes a welcome notification with a
        // randomly chosen badge and examines the content. It then prunes old files in the temp,
        // download, images, metadata and SID folders, each with its own numeric limit.
        if (!Support.isDevMode()) {
            ExecutorUtil.executeAsync(() -> {
                Thread.sleep(500);

                Producer<FlashNotificationInfo> producer = () -> {
                    ImageView imageView = new ImageView();
                    imageView.setImage(
                            ImageResolveService.getInstance().getImage("assembly64-badge-" + Support.getNextRand(2, 3) + ".png")
                    );
                    imageView.setSmooth(true);
                    return FlashNotificationInfo.newBuilder()
                            .imageView(imageView)
                            .text(ComponentSettingService.getInstance().getPlayWelcomeSound() ?
                                    "Another Visitor! Stay a while...." : "Welcome! Have a pleasant stay ;-)")
                            .imageWidth(100)
                            .imageHeight(100)
                            .duration(FlashNotificationInfo.NOTIFICATIONTEXT_DURATION.LONG)
                            .alreadyFormatted(true)
                            .notificationType(FlashNotificationInfo.NOTIFICATION_TYPE.INFO)
                            .build();
                };
                FlashNotificationSupport.flashNotificationProducer(producer);
                ContentUtil.examineContent();

                LocalStorageUtil.deleteOldFiles(PathService.getInstance().getTmpFolderAsString(), 3, ".ctrl");
                LocalStorageUtil.deleteOldFiles(PathService.getInstance().getDownloadTmpFolderAsString(), 30);
                LocalStorageUtil.deleteOldFiles(PathService.getInstance().getImagesFolderAsString(), 60);
                LocalStorageUtil.deleteOldFiles(PathService.getInstance().getMetaDataFolderAsString(), 30);
                LocalStorageUtil.deleteOldFiles(PathService.getInstance().getSidFolderAsString(), 300);
            });
        }

        // Calls the static getInstance of every class in the services package by reflection, so
        // each singleton is created in the background; classes that lack the method throw and are
        // skipped.
        ExecutorUtil.executeAsync(() -> {
            final Class<?>[] classes = Support.getClasses("se.draletro.assembly64.service");
            for (final Class<?> c : classes) {
                try {
                    final Method getInstanceMethod = c.getMethod("getInstance");
                    getInstanceMethod.invoke(null);
                    if (Support.isDevMode()) {
                        LOGGER.info("Bootstrapped " + c.getName());
                    }
                }
                catch (Exception ignored) {
                }
            }
        });

        // Opens the welcome guide with false, unlike the menu entries, which pass true.
        GuideService.getInstance().openWelcomeGuide(false);
    }

    @Message(type = "progress_bar")
    public void ___progressBarEvent(Boolean enable) {
        javafx.application.Platform.runLater(() -> {
            if (enable) {
                if (parentPane.getChildren().stream().filter(item -> item == progressBar.getLeft())
                        .count() == 0) {
                    parentPane.getChildren().add(progressBar.getLeft());
                }
            }
            else {
                parentPane.getChildren().remove(progressBar.getLeft());
                sPane.getChildren().remove(progressDetailBar.getLeft());
            }
        });
    }

    /**
     * Opens the preferences dialog centred and owned by the primary stage; the Edit menu uses it.
     */
    private void openPrefs() {
        GuiUtils2.showDialog(
                DialogProperties.newBuilder("settings-view.fxml", "Preferences", primaryStage).center().build());
    }

    private void onAvatarClick(MouseEvent click) {
        openPrefs();
    }

    /**
     * Splash container; its fade-out in start triggers viewPrimary.
     */
    private Pane splashLayout;

}
