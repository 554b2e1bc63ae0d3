/*
 * Builds and registers every view of the main window area. initComponents loads each view once as
 * a node and controller pair, registers the controllers under string keys and then registers named
 * layouts. Each layout pairs a builder, which arranges the stored nodes in a fresh BorderPane,
 * with a supplier of the controllers that layout uses. All builders reuse the same node fields, so
 * a shared tree or viewer node ends up in whichever layout was built last. The builders and the
 * controller suppliers each read two settings flags to choose between expanded and plain content
 * views. resizeActiveLayout stretches the two- and three-pane content layouts to the primary stage
 * size.
 */
package se.draletro.assembly64.fx.tentacle.registry;

import java.util.Arrays;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.AqlResultListController;
import se.draletro.assembly64.fx.AqlSearchController;
import se.draletro.assembly64.fx.ContentEntry2PaneController;
import se.draletro.assembly64.fx.ContentEntry3PaneController;
import se.draletro.assembly64.fx.ContentEntryTreeViewController;
import se.draletro.assembly64.fx.FileViewerController;
import se.draletro.assembly64.fx.LatestReleasesInformationController;
import se.draletro.assembly64.fx.MainTreeController;
import se.draletro.assembly64.fx.Sidify2PaneController;
import se.draletro.assembly64.fx.Sidify3PaneController;
import se.draletro.assembly64.fx.SidifyBareController;
import se.draletro.assembly64.fx.SidifySearchFileViewController;
import se.draletro.assembly64.fx.ViewFolderController;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleNavigationContext;
import se.draletro.assembly64.model.ContentView;
import se.draletro.assembly64.model.PartOfView;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.service.CopyStateNonPersistentDb;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PersistentMainTreeStateDB;
import se.draletro.assembly64.service.SettingsService;

/**
 * Extends TentacleBase with the main area's layouts; the constructor only hands the host pane to
 * the base class, so nothing is loaded until initComponents runs.
 */
public class TentacleBaseRegistryMain extends TentacleBase {

    private static final Logger logger = LoggerFactory.getLogger(TentacleBaseRegistryMain.class);

    /**
     * Node of the left tree. Every builder except the aql ones places it in the left region.
     */
    private Parent mainTree;

    /**
     * Node of the second tree, placed in the center region of the three-pane content, folder, file
     * view and sidify layouts.
     */
    private Parent mainTreeSecondary;

    /**
     * Controller of the left tree. It comes first in most layouts' controller lists, and most
     * builders call its focus() before returning.
     */
    private MainTreeController mainTreeController;

    /**
     * Controller of the second tree, listed only in the controller suppliers of layouts whose ids
     * start with three-.
     */
    private MainTreeController mainTreeControllerSecondary;

    // Latest releases
    private Parent latestReleasesPane;
    /**
     * One instance serves all three latest-releases layouts. Each of them resets its part-of-view
     * before building, since the controller keeps whatever the last layout set.
     */
    private AqlResultListController aqlResultListController;

    // View releases aql search
    private Parent viewReleasesAqlPane;
    /**
     * Result list of the two aql layouts; both reset its part-of-view and navigation context
     * before building.
     */
    private AqlResultListController viewReleasesAqlController;

    // Aql minisearch
    private AqlSearchController aqlMiniController;
    /**
     * Small search pane stacked above the latest-releases list in the latest layouts.
     */
    private Parent aqlMiniPane;

    // Main aql search pane
    private AqlSearchController aqlSearchController;
    /**
     * Full search pane placed in the top region of the aql layouts. Its controller is switched to
     * advanced mode right after it is loaded.
     */
    private Parent aqlSearchPane;

    // Latest releases information pane
    private Parent latestReleasesInstructionsPane;
    /**
     * Kept straight from the inflate pair without registerController; it appears only in the
     * controller list of the instructions layout.
     */
    private LatestReleasesInformationController latestReleasesInstructionsController;

    // Latest releases tree view
    private Parent contentEntryLatestView;
    /**
     * Tree view placed on the right in the latest-releases content and treeview layouts.
     */
    private ContentEntryTreeViewController contentEntryLatestController;

    // Aql tree view
    private Parent contentEntryAqlView;
    /**
     * Search variant of the tree view, placed in the center region of both aql layouts.
     */
    private ContentEntryTreeViewController contentEntryAqlController;

    /**
     * Plain two-pane content node, shown by the two-pane layout only when TWO_PANE_EXPANDED is
     * false.
     */
    private Parent contentEntry2Pane;
    private ContentEntry3PaneController contentEntry2PaneController;

    /**
     * Expanded two-pane content node. It is chosen when the setting is unset, because the lookup
     * defaults to true.
     */
    private Parent contentEntry2PaneExpanded;
    private ContentEntry2PaneController contentEntry2PaneExpandedController;

    /**
     * Plain three-pane content node, shown only when THREE_PANE_EXPANDED is false.
     */
    private Parent contentEntry3Pane;
    private ContentEntry3PaneController contentEntry3PaneController;

    /**
     * Expanded three-pane content node, the default choice under the same true default.
     */
    private Parent contentEntry3PaneExpanded;
    private ContentEntry2PaneController contentEntry3PaneExpandedController;

    /**
     * Big file viewer, set to FILEVIEWTYPE.TWO and shown in the center of the two-pane file view
     * layout. It is also passed to registerHarwiredCompontents.
     */
    private Parent fileViewerBig;
    private FileViewerController fileViewerControllerBigView;

    /**
     * File viewer in the right column of the three-pane file view, also passed to
     * registerHarwiredCompontents.
     */
    private Parent fileViewer;
    private FileViewerController fileViewerController;

    /**
     * Bare file viewer used in both the two-pane layout's right column and the aql file layout. A
     * JavaFX node has only one parent, so building one of those layouts removes it from the other.
     */
    private Parent fileViewerBare;
    private FileViewerController fileViewerBareController;

    /**
     * Folder view: center of the two-pane folder layout, right region of the three-pane folder
     * layout.
     */
    private Parent viewFolder;
    private ViewFolderController viewFolderController;

    /**
     * Node shown in the right column of the three-pane sidify layout.
     */
    private Parent sidify3Pane;
    private Sidify3PaneController sidify3PaneController;

    // Aql view Sidify
    private Parent sidifyBarePane;
    /**
     * Node shown in the right column of the aql sidplay layout.
     */
    private SidifyBareController sidifyBareController;

    // Search view Sidify
    private Parent sidifySearchFileView;
    private SidifySearchFileViewController sidifySearchFileViewController;

    /**
     * Only forwards the host pane. Every view field stays null until initComponents assigns it,
     * and the layout builders read those fields.
     */
    public TentacleBaseRegistryMain(Pane parentPane) {
        super(parentPane);
    }

    /**
     * Must run before any registered layout is built, because each builder closure reads fields
     * assigned here. Each view follows the same steps: load a node and controller pair, store the
     * node, pass the controller through registerController and keep its typed return value, then
     * configure it.
     */
    public void initComponents() {

        // Main (left) tree
        Pair<Parent, Object> leftTreeNodeAndController =
                MainTreeController.inflate();
        // The pair's left side is the scene node and its right side the controller. This inflate
        // returns the controller as Object, hence the cast below.
        mainTree = leftTreeNodeAndController.getLeft();
        mainTreeController = registerController("maintree",
                (MainTreeController) leftTreeNodeAndController.getRight());
        // The left tree keeps node state in PersistentMainTreeStateDB and the second tree uses
        // CopyStateNonPersistentDb, so the two trees keep their state in separate objects.
        mainTreeController.setNodeStateDatabase(PersistentMainTreeStateDB.getInstance());
        // Tags this controller with the LEFT side; the refresh event published below names the
        // same LEFT value.
        mainTreeController.setTree(Support.TREES.LEFT);

        // Secondary (right) tree
        Pair<Parent, Object> leftTreeNodeAndControllerSecondary = MainTreeController.inflate();
        mainTreeSecondary = leftTreeNodeAndControllerSecondary.getLeft();
        mainTreeControllerSecondary =
                registerController("seconadrytree",
                        (MainTreeController) leftTreeNodeAndControllerSecondary.getRight());
        mainTreeControllerSecondary.setNodeStateDatabase(CopyStateNonPersistentDb.getInstance());
        mainTreeControllerSecondary.setTree(Support.TREES.RIGHT);

        // Published only after both trees have their state database and side set, so a listener
        // acting on it finds configured controllers. The event names only the LEFT tree; the
        // second tree gets no such event here.
        MessagingService.getInstance().publish("refresh_tree", new RefreshTreeEvent(true, Support.TREES.LEFT));


        // View contententry2pane
        Pair<Parent, ContentEntry3PaneController> contentEntry2PaneNodeAndController =
                ContentEntry3PaneController.inflate();
        contentEntry2Pane = contentEntry2PaneNodeAndController.getLeft();
        contentEntry2PaneController = registerController("contententry2pane",
                contentEntry2PaneNodeAndController.getRight());
        contentEntry2PaneController.setContentView(ContentView.TWO_PANE);
        // Both two-pane content controllers get the same context: the main target with the
        // template {{resolve}}-paneview. Its suffix matches the ids two-paneview and
        // three-paneview registered below.
        contentEntry2PaneController.setTentacleNavigationContext(TentacleNavigationContext.navigationContext("main",
                "{{resolve}}-paneview"));

        // View contententry2panexpanded
        Pair<Parent, ContentEntry2PaneController> contentEntry2PaneExpandedNodeAndController =
                ContentEntry2PaneController.inflate();
        contentEntry2PaneExpanded = contentEntry2PaneExpandedNodeAndController.getLeft();
        contentEntry2PaneExpandedController = registerController("contententry2paneexp",
                contentEntry2PaneExpandedNodeAndController.getRight());
        contentEntry2PaneExpandedController.setContentView(ContentView.TWO_PANE);
        contentEntry2PaneExpandedController.setTentacleNavigationContext(
                TentacleNavigationContext.navigationContext("main",
                        "{{resolve}}-paneview"));

        // View contententry3pane
        Pair<Parent, ContentEntry3PaneController> contentEntry3PaneNodeAndController =
                ContentEntry3PaneController.inflate();
        contentEntry3Pane = contentEntry3PaneNodeAndController.getLeft();
        contentEntry3PaneController = registerController("contententry3pane",
                contentEntry3PaneNodeAndController.getRight());
        // The three-pane content controllers only get a content view; unlike the two-pane ones,
        // they are given no navigation context here.
        contentEntry3PaneController.setContentView(ContentView.THREE_PANE);

        // View contententry3panexpanded
        Pair<Parent, ContentEntry2PaneController> contentEntry3PaneExpandedNodeAndController =
                ContentEntry2PaneController.inflate();
        contentEntry3PaneExpanded = contentEntry3PaneExpandedNodeAndController.getLeft();
        contentEntry3PaneExpandedController =
                registerController("contententry3pane", contentEntry3PaneExpandedNodeAndController.getRight());
        contentEntry3PaneExpandedController.setContentView(ContentView.THREE_PANE);

        // Three pane file view
        Pair<Parent, FileViewerController> fileViewerNodeAndController =
                FileViewerController.inflate();
        fileViewer = fileViewerNodeAndController.getLeft();
        fileViewerController = registerController("fileviewer",
                fileViewerNodeAndController.getRight());
        // THREE marks this viewer for the three-pane file view; the big viewer below gets TWO for
        // the two-pane file view.
        fileViewerController.setFileviewType(FileViewerController.FILEVIEWTYPE.THREE);


        Pair<Parent, FileViewerController> fileViewerNodeAndControllerBig =
                FileViewerController.inflateBigView();
        fileViewerBig = fileViewerNodeAndControllerBig.getLeft();
        fileViewerControllerBigView =
                registerController("fileviewerbig",
                        fileViewerNodeAndControllerBig.getRight());
        fileViewerControllerBigView.setFileviewType(FileViewerController.FILEVIEWTYPE.TWO);

        Pair<Parent, ViewFolderController> viewFolderNodeAndController =
                ViewFolderController.inflate();
        viewFolder = viewFolderNodeAndController.getLeft();
        viewFolderController = registerController("viewfolder",
                viewFolderNodeAndController.getRight());

        // The sidify two-pane view comes from CommonComponents instead of being loaded here. Only
        // its controller is registered now; activateSidify2PaneView fetches its node again on each
        // build.
        registerController("sidify2pane",
                (Sidify2PaneController) CommonComponents.getSidify2PaneNodeAndController().getRight());

        Pair<Parent, Sidify3PaneController> sidify3PaneNodeAndController = Sidify3PaneController.inflate();
        sidify3Pane = sidify3PaneNodeAndController.getLeft();
        sidify3PaneController = registerController("sidify3pane",
                sidify3PaneNodeAndController.getRight());

        Pair<Parent, SidifyBareController> sidifyBareNodeAndController = SidifyBareController.inflate();
        sidifyBarePane = sidifyBareNodeAndController.getLeft();
        sidifyBareController = registerController("sidifybare",
                sidifyBareNodeAndController.getRight());

        Pair<Parent, SidifySearchFileViewController> sidifySearchFileViewNodeAndController = SidifySearchFileViewController.inflate();
        sidifySearchFileView = sidifySearchFileViewNodeAndController.getLeft();
        sidifySearchFileViewController = registerController("sidifysearch",
                sidifySearchFileViewNodeAndController.getRight());

        // The same controller class backs two panes: inflate() gives the mini pane used by the
        // latest layouts, and inflateSearch() gives the pane used by the aql layouts.
        Pair<Parent, AqlSearchController> aqlMiniNodeAndController = AqlSearchController.inflate();
        aqlMiniPane = aqlMiniNodeAndController.getLeft();
        aqlMiniController = registerController("aqlmini",
                aqlMiniNodeAndController.getRight());

        Pair<Parent, AqlSearchController> aqlSearchControllerPair = AqlSearchController.inflateSearch();
        aqlSearchPane = aqlSearchControllerPair.getLeft();
        aqlSearchController = registerController("aqlsearch",
                aqlSearchControllerPair.getRight());
        // Only the full search pane is switched to advanced; the mini pane keeps the default.
        aqlSearchController.setAdvanced(true);

        Pair<Parent, LatestReleasesInformationController> latestReleasesInstructionsNodeAndController =
                LatestReleasesInformationController.inflate();
        latestReleasesInstructionsPane = latestReleasesInstructionsNodeAndController.getLeft();
        latestReleasesInstructionsController = latestReleasesInstructionsNodeAndController.getRight();

        // inflateSimple gives the list used by the latest layouts. The aql layouts use the list
        // from plain inflate() that follows.
        Pair<Parent, AqlResultListController> latestReleasesNodeAndController =
                AqlResultListController.inflateSimple();
        latestReleasesPane = latestReleasesNodeAndController.getLeft();
        aqlResultListController = registerController("latestreleases",
                latestReleasesNodeAndController.getRight());

        Pair<Parent, AqlResultListController> viewReleasesAqlPaneNodeAndController = AqlResultListController.inflate();
        viewReleasesAqlPane = viewReleasesAqlPaneNodeAndController.getLeft();
        viewReleasesAqlController = registerController("latestreleases_aql",
                viewReleasesAqlPaneNodeAndController.getRight());

        Pair<Parent, ContentEntryTreeViewController> contentEntryTreeViewControllerPair =
                ContentEntryTreeViewController.inflate();
        contentEntryLatestView = contentEntryTreeViewControllerPair.getLeft();
        contentEntryLatestController =
                registerController("latestreleases_item",
                        contentEntryTreeViewControllerPair.getRight());

        Pair<Parent, ContentEntryTreeViewController> contentEntryTreeSearchViewControllerPair =
                ContentEntryTreeViewController.inflateSearch();
        contentEntryAqlView = contentEntryTreeSearchViewControllerPair.getLeft();
        contentEntryAqlController =
                registerController("latestreleases_item",
                        contentEntryTreeSearchViewControllerPair.getRight());

        // Three pane file view bare
        Pair<Parent, FileViewerController> fileViewerBareNodeAndController =
                FileViewerController.inflateBare();
        fileViewerBare = fileViewerBareNodeAndController.getLeft();
        fileViewerBareController = registerController("fileviewerbare",
                fileViewerBareNodeAndController.getRight());
        fileViewerBareController.setFileviewType(FileViewerController.FILEVIEWTYPE.THREE);


        // The welcome view (tree only)
        registerLayout("welcome",
                () -> activateWelcomeLayoutPaneLayout(),
                toSupplier(mainTreeController, CommonComponents.getWelcomeNodeAndController().getRight()));

        // Arguments to toSupplier are evaluated once, at registration. This supplier instead reads
        // TWO_PANE_EXPANDED on every call, so its controller list tracks the setting in the same
        // way activateTwoPaneLayout picks its node. With the setting unset, the default true
        // selects the expanded controller; the bare file viewer is always listed third.
        Supplier<Object[]> supplier2Pane = () -> {
            if (SettingsService.getInstance().getSettingBoolean("TWO_PANE_EXPANDED", true)) {
                return new Object[]{mainTreeController, contentEntry2PaneExpandedController, fileViewerBareController};
            } else {
                return new Object[]{mainTreeController, contentEntry2PaneController, fileViewerBareController};
            }
        };


        // Same pattern for three panes: both tree controllers, then the expanded or plain
        // three-pane content controller according to THREE_PANE_EXPANDED, which defaults to true.
        Supplier<Object[]> supplier3Pane = () -> {
            if (SettingsService.getInstance().getSettingBoolean("THREE_PANE_EXPANDED", true)) {
                return new Object[]{mainTreeController, mainTreeControllerSecondary, contentEntry3PaneExpandedController};
            } else {
                return new Object[]{mainTreeController, mainTreeControllerSecondary, contentEntry3PaneController};
            }
        };

        // Two pane view
        registerLayout("two-paneview",
                () -> activateTwoPaneLayout(),
                supplier2Pane);

        // Three panes view releases
        registerLayout("three-paneview",
                () -> activateThreePaneLayout(),
                supplier3Pane);

        // Folder view two pane center
        registerLayout("two-view-folderimage",
                () -> activateTwoPaneFolder(),
                toSupplier(mainTreeController, viewFolderController));

        // Folder view three pane
        registerLayout("three-view-folderimage",
                () -> activateThreePaneFolder(),
                toSupplier(mainTreeController, mainTreeControllerSecondary, viewFolderController));

        // File view two pane
        registerLayout("two-fileview",
                () -> activateTwoPaneFileView(),
                toSupplier(mainTreeController, fileViewerControllerBigView));

        // File view three pane
        registerLayout("three-fileview",
                () -> activateThreePaneFileView(),
                toSupplier(mainTreeController, mainTreeControllerSecondary, fileViewerController));

        // Sidify 2 pane view
        registerLayout("two-view-sidifyplayer",
                () -> activateSidify2PaneView(),
                toSupplier(mainTreeController, CommonComponents.getSidify2PaneNodeAndController().getRight()));

        // Sidify 3 pane view
        registerLayout("three-view-sidifyplayer",
                () -> activateSidify3PaneView(),
                toSupplier(mainTreeController, mainTreeControllerSecondary, sidify3PaneController));

        // Latest releases left browse instruction view
        registerLayout("latest-images-view-instructions",
                () -> {
                    // These calls run on every build of this layout. The result list is shared
                    // with the other latest layouts, so its part-of-view and navigation target are
                    // reset here, with the target set to latest-images-and-treeview-view.
                    aqlResultListController.setPartOfView(PartOfView.LATEST_RELEASES);
                    aqlResultListController.setTentacleNavigationContext(TentacleNavigationContext.navigationContext("main",
                            "latest-images-and-treeview-view"));
                    return activateBrowseLatestInstructions();
                },
                toSupplier(mainTreeController, aqlMiniController, aqlResultListController, latestReleasesInstructionsController));

        // Latest releases left browse content view
        registerLayout("latest-images-view-content",
                () -> {
                    // Same reset as the instructions layout, so the list's navigation target is
                    // the treeview layout whichever of the two was built last.
                    aqlResultListController.setPartOfView(PartOfView.LATEST_RELEASES);
                    aqlResultListController.setTentacleNavigationContext(TentacleNavigationContext.navigationContext("main",
                            "latest-images-and-treeview-view"));
                    return activateBrowseLatestContent();
                },
                toSupplier(mainTreeController, aqlMiniController, aqlResultListController));

        // Group controllers
        registerControllerGroup("latest", Arrays.asList(new Object[]{aqlMiniController, aqlResultListController, contentEntryLatestController}));

        // Latest releases treeview
        registerLayout("latest-images-and-treeview-view",
                () -> {
                    // Only the list's part-of-view is reset here, so it keeps whatever navigation
                    // context a latest layout last set. The tree view controller gets a main
                    // context with no action.
                    aqlResultListController.setPartOfView(PartOfView.LATEST_RELEASES);
                    contentEntryLatestController.setTentacleNavigationContext(
                            TentacleNavigationContext.navigationContextNoAction("main"));
                    return activateBrowseLatestWithTreeviewView();
                },
                toSupplier(mainTreeController, aqlMiniController, aqlResultListController, contentEntryLatestController));


        // Aql content left browse content view
        registerLayout("aql-content-file-view",
                () -> {
                    // Both aql layouts set the same three values: part-of-view AQL_SEARCH, and a
                    // main navigation target of aql-content-file-view on both the list and the
                    // tree view. The same two controllers serve both layouts, so each build resets
                    // them.
                    viewReleasesAqlController.setPartOfView(PartOfView.AQL_SEARCH);
                    viewReleasesAqlController.setTentacleNavigationContext(TentacleNavigationContext.navigationContext("main",
                            "aql-content-file-view"));
                    contentEntryAqlController.setTentacleNavigationContext(TentacleNavigationContext.navigationContext("main",
                            "aql-content-file-view"));
                    return activateSearchAqlContentFileView();
                },
                toSupplier(aqlSearchController, viewReleasesAqlController, contentEntryAqlController, fileViewerBareController));

        // Group controllers
        registerControllerGroup("aql", Arrays.asList(new Object[]{viewReleasesAqlController, contentEntryAqlController, fileViewerBareController, sidifyBareController}));

        // Aql content sidplay view
        registerLayout("aql-content-sidplay-view",
                () -> {
                    // Repeats the file-view layout's setup, including the aql-content-file-view
                    // target, before building the sidplay arrangement.
                    viewReleasesAqlController.setPartOfView(PartOfView.AQL_SEARCH);
                    viewReleasesAqlController.setTentacleNavigationContext(TentacleNavigationContext.navigationContext("main",
                            "aql-content-file-view"));
                    contentEntryAqlController.setTentacleNavigationContext(TentacleNavigationContext.navigationContext("main",
                            "aql-content-file-view"));
                    return activateSearchAqlContentSidplayView();
                },
                toSupplier(viewReleasesAqlController, contentEntryAqlController, sidifyBareController));

        // Runs last, after all layouts are registered, and passes the big and three-pane file
        // viewers with their controllers to the base class.
        registerHarwiredCompontents(fileViewerBig, fileViewerControllerBigView, fileViewer, fileViewerController);
    }

    /**
     * Resize panes.
     */
    @Override
    public void resizeActiveLayout() {

        // A switch on a null String throws NullPointerException, so this guard covers the time
        // before any layout is active.
        if (getActiveLayoutId() == null) {
            return;
        }

        // Only the two- and three-pane content layouts are resized; every other id falls into the
        // empty default and keeps its size. The cast relies on these ids' active layout being the
        // BorderPane that activateTwoPaneLayout or activateThreePaneLayout returned.
        switch (getActiveLayoutId()) {
            case "three-paneview":
            case "two-paneview":
                BorderPane borderPane2 = (BorderPane) getActiveLayout();
                // Uses the primary stage's width and height as read at the moment of the call.
                borderPane2.resize(GlobalRepoService.getInstance().getPrimaryStage().getWidth(), GlobalRepoService.getInstance().getPrimaryStage().getHeight());
                break;
            default:

        }
    }

    /**
     * Each builder creates a new BorderPane on every call but reuses the stored nodes. JavaFX
     * takes a node out of its old parent when it is added elsewhere, so the layout built before
     * loses mainTree and viewFolder.
     */
    private Pane activateTwoPaneFolder() {

        BorderPane twoPanesLayout = new BorderPane();
        twoPanesLayout.setLeft(mainTree);
        twoPanesLayout.setCenter(viewFolder);

        // After placing the tree, focus is moved to it; most builders end this way.
        mainTreeController.focus();

        return twoPanesLayout;
    }

    /**
     * Content variant of latest releases: mini search stacked above the result list in the center,
     * tree view on the right.
     */
    private Pane activateBrowseLatestContent() {

        BorderPane latestReleasesLayout = new BorderPane();
        latestReleasesLayout.setLeft(mainTree);

        VBox vBox = new VBox();
        vBox.getChildren().add(aqlMiniPane);
        vBox.getChildren().add(latestReleasesPane);

        // TOP_LEFT keeps the stacked panes pinned to the upper left when the center area is larger
        // than they are.
        vBox.setAlignment(Pos.TOP_LEFT);

        latestReleasesLayout.setCenter(vBox);
        latestReleasesLayout.setRight(contentEntryLatestView);

        mainTreeController.focus();

        return latestReleasesLayout;
    }

    /**
     * Same center column as the content variant, but the right region holds the instructions pane
     * instead of the tree view.
     */
    private Pane activateBrowseLatestInstructions() {

        BorderPane latestReleasesLayout = new BorderPane();
        latestReleasesLayout.setLeft(mainTree);

        VBox vBox = new VBox();
        vBox.getChildren().add(aqlMiniPane);
        vBox.getChildren().add(latestReleasesPane);

        vBox.setAlignment(Pos.TOP_LEFT);

        latestReleasesLayout.setCenter(vBox);
        latestReleasesLayout.setRight(latestReleasesInstructionsPane);

        mainTreeController.focus();

        return latestReleasesLayout;
    }

    /**
     * Same left and center as the other latest layouts; the tree view sits in its own top-left
     * VBox on the right.
     */
    private Pane activateBrowseLatestWithTreeviewView() {

        BorderPane latestReleasesTreeviewLayout = new BorderPane();
        latestReleasesTreeviewLayout.setLeft(mainTree);

        VBox vBox = new VBox();
        vBox.getChildren().add(aqlMiniPane);
        vBox.getChildren().add(latestReleasesPane);

        vBox.setAlignment(Pos.TOP_LEFT);

        latestReleasesTreeviewLayout.setCenter(vBox);

        VBox vBoxFileView = new VBox();
        vBoxFileView.getChildren().add(contentEntryLatestView);

        vBoxFileView.setAlignment(Pos.TOP_LEFT);

        latestReleasesTreeviewLayout.setRight(vBoxFileView);

        mainTreeController.focus();

        return latestReleasesTreeviewLayout;
    }

    /**
     * Three columns: left tree, second tree in the center and the folder view on the right.
     */
    private Pane activateThreePaneFolder() {

        BorderPane twoPanesLayout = new BorderPane();
        twoPanesLayout.setLeft(mainTree);
        twoPanesLayout.setCenter(mainTreeSecondary);
        twoPanesLayout.setRight(viewFolder);

        mainTreeController.focus();

        return twoPanesLayout;
    }

    /**
     * The big file viewer sits alone in a top-left VBox in the center region.
     */
    private Pane activateTwoPaneFileView() {

        BorderPane twoPanesLayout = new BorderPane();
        twoPanesLayout.setLeft(mainTree);

        VBox vBox = new VBox();
        vBox.getChildren().add(fileViewerBig);

        vBox.setAlignment(Pos.TOP_LEFT);

        twoPanesLayout.setCenter(vBox);

        mainTreeController.focus();

        return twoPanesLayout;
    }

    /**
     * Left tree, second tree in the center, and the three-pane file viewer in a top-left VBox on
     * the right.
     */
    private Pane activateThreePaneFileView() {

        BorderPane threePanesLayout = new BorderPane();
        threePanesLayout.setLeft(mainTree);
        threePanesLayout.setCenter(mainTreeSecondary);

        VBox vBox = new VBox();
        vBox.getChildren().add(fileViewer);

        vBox.setAlignment(Pos.TOP_LEFT);

        threePanesLayout.setRight(vBox);

        mainTreeController.focus();

        return threePanesLayout;
    }

    /**
     * Fetches the sidify node from CommonComponents on every build; the pair's left side needs a
     * cast to Node before it can be added.
     */
    private Pane activateSidify2PaneView() {

        BorderPane twoPanesLayout = new BorderPane();
        twoPanesLayout.setLeft(mainTree);

        VBox vBox = new VBox();
        vBox.getChildren().add((Node) CommonComponents.getSidify2PaneNodeAndController().getLeft());

        vBox.setAlignment(Pos.TOP_LEFT);

        twoPanesLayout.setCenter(vBox);

        mainTreeController.focus();

        return twoPanesLayout;
    }

    /**
     * Arranged like the three-pane file view, with the sidify three-pane node in the right column.
     */
    private Pane activateSidify3PaneView() {

        BorderPane twoPanesLayout = new BorderPane();
        twoPanesLayout.setLeft(mainTree);
        twoPanesLayout.setCenter(mainTreeSecondary);

        VBox vBox = new VBox();
        vBox.getChildren().add(sidify3Pane);

        vBox.setAlignment(Pos.TOP_LEFT);

        twoPanesLayout.setRight(vBox);

        mainTreeController.focus();

        return twoPanesLayout;
    }

    /**
     * The welcome node also comes from CommonComponents, cast to Node, and is placed beside the
     * left tree.
     */
    private Pane activateWelcomeLayoutPaneLayout() {
        BorderPane twoPanesLayout = new BorderPane();
        twoPanesLayout.setLeft(mainTree);

        twoPanesLayout.setCenter((Node) CommonComponents.getWelcomeNodeAndController().getLeft());
        mainTreeController.focus();

        return twoPanesLayout;
    }

    /**
     * Reads TWO_PANE_EXPANDED with default true, as supplier2Pane does. The node shown and the
     * controller listed therefore come from the same pair, provided the setting does not change
     * between the two reads.
     */
    private Pane activateTwoPaneLayout() {

        Parent contentEntryParent = SettingsService.getInstance().getSettingBoolean("TWO_PANE_EXPANDED", true) ? contentEntry2PaneExpanded : contentEntry2Pane;

        BorderPane twoPanesLayout = new BorderPane();
        twoPanesLayout.setLeft(mainTree);
        twoPanesLayout.setCenter(contentEntryParent);

        // Spacer
        Label vSpacer = new Label("");
        // Pref and min height are both 59, so the VBox cannot shrink the spacer, and the bare file
        // viewer starts 59 pixels below the top of the right column.
        vSpacer.setPrefHeight(59);
        vSpacer.setMinHeight(59);

        VBox vBox = new VBox();
        vBox.getChildren().addAll(vSpacer, fileViewerBare);

        twoPanesLayout.setRight(vBox);
        mainTreeController.focus();

        return twoPanesLayout;
    }

    private Pane activateThreePaneLayout() {

        // Chooses the expanded or plain three-pane node from THREE_PANE_EXPANDED, default true,
        // matching supplier3Pane; the two trees fill the left and center regions.
        Parent contentEntryParent = SettingsService.getInstance().getSettingBoolean("THREE_PANE_EXPANDED", true) ? contentEntry3PaneExpanded : contentEntry3Pane;

        BorderPane twoPanesLayout = new BorderPane();
        twoPanesLayout.setLeft(mainTree);
        twoPanesLayout.setCenter(mainTreeSecondary);

        twoPanesLayout.setRight(contentEntryParent);

        return twoPanesLayout;
    }

    // View Methods below
    private Pane activateSearchAqlMain() {

        BorderPane searchAqlMain = new BorderPane();

        VBox vBoxAqlTop = new VBox();
        vBoxAqlTop.getChildren().add(aqlSearchPane);
        searchAqlMain.setTop(vBoxAqlTop);

        VBox vBoxAqlPanel = new VBox();
        vBoxAqlPanel.getChildren().add(viewReleasesAqlPane);

        vBoxAqlPanel.setAlignment(Pos.TOP_LEFT);

        searchAqlMain.setLeft(vBoxAqlPanel);

        return searchAqlMain;
    }

    private Pane activateSearchAqlContentView() {

        BorderPane latestReleasesTreeviewLayout = new BorderPane();

        VBox vBoxAqlTop = new VBox();
        vBoxAqlTop.getChildren().add(aqlSearchPane);
        latestReleasesTreeviewLayout.setTop(vBoxAqlTop);

        VBox vBox = new VBox();
        vBox.getChildren().add(viewReleasesAqlPane);

        vBox.setAlignment(Pos.TOP_LEFT);

        latestReleasesTreeviewLayout.setLeft(vBox);

        VBox vBoxFileView = new VBox();
        vBoxFileView.getChildren().add(contentEntryAqlView);

        vBoxFileView.setAlignment(Pos.TOP_LEFT);

        latestReleasesTreeviewLayout.setCenter(vBoxFileView);

        return latestReleasesTreeviewLayout;
    }

    /**
     * Four regions: full search pane on top, result list on the left, search tree view in the
     * center and the bare file viewer on the right. The bare viewer is the same node the two-pane
     * layout uses.
     */
    private Pane activateSearchAqlContentFileView() {

        BorderPane aqlContentAndFileviewLayout = new BorderPane();

        VBox vBoxAqlTop = new VBox();
        vBoxAqlTop.getChildren().add(aqlSearchPane);
        aqlContentAndFileviewLayout.setTop(vBoxAqlTop);

        VBox vBox = new VBox();
        vBox.getChildren().add(viewReleasesAqlPane);

        vBox.setAlignment(Pos.TOP_LEFT);

        aqlContentAndFileviewLayout.setLeft(vBox);

        VBox vBoxContentEntryView = new VBox();
        vBoxContentEntryView.getChildren().add(contentEntryAqlView);

        vBoxContentEntryView.setAlignment(Pos.TOP_LEFT);

        aqlContentAndFileviewLayout.setCenter(vBoxContentEntryView);

        VBox vBoxFileView = new VBox();
        vBoxFileView.getChildren().add(fileViewerBare);

        vBoxFileView.setAlignment(Pos.TOP_LEFT);

        aqlContentAndFileviewLayout.setRight(vBoxFileView);

        return aqlContentAndFileviewLayout;
    }


    /**
     * Same arrangement as the aql file view, except that the right column holds the bare sidify
     * pane instead of the file viewer.
     */
    private Pane activateSearchAqlContentSidplayView() {

        BorderPane aqlContentAndFileviewLayout = new BorderPane();

        VBox vBoxAqlTop = new VBox();
        vBoxAqlTop.getChildren().add(aqlSearchPane);
        aqlContentAndFileviewLayout.setTop(vBoxAqlTop);

        VBox vBox = new VBox();
        vBox.getChildren().add(viewReleasesAqlPane);

        vBox.setAlignment(Pos.TOP_LEFT);

        aqlContentAndFileviewLayout.setLeft(vBox);

        VBox vBoxContentEntryView = new VBox();
        vBoxContentEntryView.getChildren().add(contentEntryAqlView);

        vBoxContentEntryView.setAlignment(Pos.TOP_LEFT);

        aqlContentAndFileviewLayout.setCenter(vBoxContentEntryView);

        VBox vBoxFileView = new VBox();
        vBoxFileView.getChildren().add(sidifyBarePane);

        vBoxFileView.setAlignment(Pos.TOP_LEFT);

        aqlContentAndFileviewLayout.setRight(vBoxFileView);

        return aqlContentAndFileviewLayout;
    }
}
