/*
 * Shows a paged list of search results for either the AQL search view or the latest releases view,
 * and renders each item through its own AqlResultItemController. Searches start from ___init and
 * from messages, run on the FX thread through executeSearch, and append pages to the shared data
 * list; reaching the bottom of the scroll bar fetches the next page. The cell factory creates each
 * item's node and controller on first use and caches them on the SearchResultItem. A static lock
 * serialises cell updates, list changes and resizes, and the navigation context and view must be
 * set before ___init and before cells are drawn.
 */
package se.draletro.assembly64.fx;

import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.tentacle.TentacleNavigationContext;
import se.draletro.assembly64.model.PartOfView;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class AqlResultListController implements TentacleComponentLifeCycle {

    public static final String VIEW = "latest-releases";

    public static final String VIEW_SIMPLE = "latest-releases-simple";

    private static final Logger logger = LoggerFactory.getLogger(AqlSearchController.class);

    /**
     * Static, so it is shared by every instance of this controller, in both views.
     */
    private static final Object lock = new Object();

    /**
     * Page sizes: the compact mode loads 40 items per page and the full mode 20.
     */
    private static final int MAX_ITEMS_COMPACT = 40;

    private static final int MAX_ITEMS = 20;

    private ObservableList<SearchResultItem> data = FXCollections.observableArrayList();

    @FXML
    private ListView<SearchResultItem> latestReleasesList;
    
    @FXML
    private ImageView skeleton;

    /**
     * Index of the next page to fetch; getNewOffset advances it and a clearing search resets it to
     * 0.
     */
    private int offset = 0;

    /**
     * Search text. "AQL command" is a placeholder that getNext turns into a null query and ___init
     * turns into the empty string.
     */
    private String searchCriteria;

    private TentacleNavigationContext tentacleNavigationContext;

    private PartOfView partOfView;

    private boolean fullMode;

    public static Pair<Parent, AqlResultListController> inflate() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(AqlResultListController.class, VIEW);
        return Pair.of((Parent) nodeObjectPair.getLeft(), (AqlResultListController) nodeObjectPair.getRight());
    }    

    public static Pair<Parent, AqlResultListController> inflateSimple() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(AqlResultListController.class, VIEW_SIMPLE);
        return Pair.of((Parent) nodeObjectPair.getLeft(), (AqlResultListController) nodeObjectPair.getRight());
    }    

    @Override
    public void activate(String id) {

    }

    @Override
    public void inactive(String id) {
        
    }    

    /**
     * Sets up the view once the owner has set the navigation context and view. Latest releases
     * runs a search at once, with the placeholder when no criteria are set; the AQL search view
     * starts with the skeleton shown. The "aql" group is enabled only for a valid AQL command, and
     * an invalid command in the AQL search view stops here.
     */
    public void ___init() {                
        boolean validAqlCommand = Support.isValidAqlCommand(searchCriteria);
        if (PartOfView.LATEST_RELEASES.equals(partOfView)) {
            ___consumeAqlSearchEvent(Pair.of(PartOfView.LATEST_RELEASES, searchCriteria == null ? "AQL command" : searchCriteria));
        } else if (PartOfView.AQL_SEARCH.equals(partOfView)) {
            enableSkeleton();
        }                
        TentacleBase.alterControllerGroupState("aql", validAqlCommand);
        if (PartOfView.AQL_SEARCH.equals(partOfView) && !Support.isValidAqlCommand(searchCriteria)) {
            enableSkeleton();
            return;
        } else {
            skeleton.setVisible(true);
        }
        // With no real criteria the list is reset and a first page loaded. Because executeSearch
        // only queues its work, the query uses whatever searchCriteria holds when the queued task
        // runs.
        if (!StringUtils.isEmpty(searchCriteria) && !"AQL command".equals(searchCriteria)) {
            TentacleBase.alterControllerGroupState("aql", Boolean.TRUE);
        } else {
            searchCriteria = "";
            synchronized (lock) {
                latestReleasesList.getItems().clear();
                executeSearch(true);
                latestReleasesList.setItems(data);
                latestReleasesList.refresh();
            }
            TentacleBase.alterControllerGroupState("aql", Boolean.FALSE);
        }                 
    }

    private void setMode() {
        // Full mode is the default when the setting is absent; any other value selects the compact
        // row layout and page size.
        fullMode = "full".equals(SettingsService.getInstance().getSetting("search_adv_view_mode", "full"));
    }

    @FXML
    public void initialize() {
        setMode();
        MessagingService.getInstance().register(this);        
        // The first update for an item inflates its row, which is compact only in the AQL search
        // view outside full mode. It wires the hover and click colouring and caches node and
        // controller on the item, but does not set the graphic; a later update, such as the
        // delayed refresh after each page, shows the cached node. A cached node keeps the layout
        // chosen when it was made.
        latestReleasesList.setCellFactory(callback -> {
            return new ListCell<SearchResultItem>() {
                @Override
                protected void updateItem(SearchResultItem latestReleasesItem, boolean empty) {
                    synchronized(lock) {
                        super.updateItem(latestReleasesItem, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else if (latestReleasesItem != null) {
                            setText(null);   
                            if (latestReleasesItem.getLatestItemsNodeAndController() == null) {                                
                                Pair<Parent, Object> itemInstance = (!fullMode && isAqlAdvSeachView()) ? AqlResultItemController.inflateCompact() : AqlResultItemController.inflate();
                                AqlResultItemController controller = (AqlResultItemController) itemInstance.getRight();
                                controller.setTentacleNavigationContext(tentacleNavigationContext);
                                controller.setPartOfView(partOfView);
                                latestReleasesItem.setLatestItemsNodeAndController(itemInstance);
                                controller.init(latestReleasesItem);
                                itemInstance.getLeft().setOnMouseEntered(evt -> controller.setHighlighted(true));
                                itemInstance.getLeft().setOnMouseExited(evt -> controller.setHighlighted(false));
                                itemInstance.getLeft().setOnMouseClicked(evt -> controller.setClicked());
                            } else {
                                setGraphic(latestReleasesItem.getLatestItemsNodeAndController().getLeft());
                            }
                        } else {
                            setText("");
                            setGraphic(null);
                        }
                    }
                }
            };
        });

        // Attaches the paging listener once the list's skin exists. Until then the scroll bar
        // lookup gives null or fails, the task throws, get reports it and the loop retries every
        // 200 ms. The lookup and attach run on the FX thread while this background thread waits on
        // get.
        ExecutorUtil.executeAsync(() -> {
            while (true) {
                try {
                    FutureTask<Void> attach = new FutureTask<>(() -> {
                    ScrollBar bar = (ScrollBar)latestReleasesList.lookup(".scroll-bar");
                    bar.valueProperty().addListener((src, ov, nv) -> {
                        synchronized(lock) {
                            // At the bottom (value 1.0) the next page is appended; back at the top
                            // (0) the list is only redrawn.
                            if (nv.doubleValue() == 1.0) {
                                executeSearch(false);                    
                            } else if (nv.doubleValue() == 0) {
                                latestReleasesList.refresh();
                            }
                        }
                    });   
                    }, null);
                    Platform.runLater(attach);
                    attach.get();
                    Platform.runLater(() -> latestReleasesList.refresh());
                    return;
                } catch (Exception e) {
                    // not ready yet
                    ExecutorUtil.sleep(200);
                }
            }
        });         
    }

    public void setTentacleNavigationContext(TentacleNavigationContext tentacleNavigationContext) {
        this.tentacleNavigationContext = tentacleNavigationContext;
    }

    public void setPartOfView(PartOfView partOfView) {
        this.partOfView = partOfView;        
    }

    /**
     * Returns the current offset and advances it by one page, so in full mode successive calls
     * yield 0, 20, 40.
     */
    private int getNewOffset() {
        int off = offset;
        offset += (fullMode ? MAX_ITEMS : MAX_ITEMS_COMPACT);
        return off;
    }

    private List<SearchResultItem> getNext(int limit) {
        return SearchService.getInstance().getNextLatestItems(getNewOffset(), limit, "AQL command".equals(searchCriteria) ? null : searchCriteria);
    }

    /**
     * The whole task, service call included, runs on the FX thread. With clear set, the offset
     * goes back to 0 and the old items are dropped before the new page is added. The skeleton
     * update and refresh are deferred by 200 ms, and an empty page still updates the skeleton but
     * skips the refresh.
     */
    private void executeSearch(boolean clear) {
        Platform.runLater(() -> {
            try {
                if (clear) {
                    offset = 0;
                }
                List<SearchResultItem> nextItems = getNext(fullMode ? MAX_ITEMS : MAX_ITEMS_COMPACT);
                synchronized(lock) {                    
                    if (clear) {
                        data.clear();
                        latestReleasesList.scrollTo(0);
                    }
                    data.addAll(nextItems);
                    latestReleasesList.setItems(data);
                    ExecutorUtil.executeAsyncFxThreadWithDelay(() -> {
                        enableSkeleton();
                        if (nextItems.size() > 0) {
                            latestReleasesList.refresh();
                        }
                    }, 200);
                }
            } catch(Assembly64Exception ae) {
                if (ErrorCode.AQL_INCOMPLETE_COMMAND_ERROR == ae.getErrorCode()) {
                    FlashNotificationSupport.flashNotificationTextError("Incomplete AQL Command");
                } else if (ErrorCode.AQL_UNKNOWN_COMMAND == ae.getErrorCode()) {
                    FlashNotificationSupport.flashNotificationTextError("Unknown AQL Command");
                } else if (ErrorCode.AQL_FORMAT_ERROR == ae.getErrorCode()) {
                    FlashNotificationSupport.flashNotificationTextError("AQL Format error");
                } else if (ErrorCode.AQL_ERROR == ae.getErrorCode()) {
                    FlashNotificationSupport.flashNotificationTextError("AQL Error");
                }   
                logger.warn("Invalid response code {}", ae.getErrorCode().getErrorCode());
            }
        });
    }    

    private boolean isAqlAdvSeachView() {
        return PartOfView.AQL_SEARCH.equals(partOfView);
    }    

    @Message(type="aql_search")
    public void ___consumeAqlSearchEvent(Pair<PartOfView, String> searchCriteria) {
        // Each view only reacts to searches addressed to it, compared by identity on the enum
        // value.
        if (searchCriteria.getLeft() == partOfView) {
            this.searchCriteria = searchCriteria.getRight();
            executeSearch(true);
        }
    } 

    @Message(type="search_adv_reload")
    public void ___consumeAqlReload() {
        // Rereads the mode so that new cells and the page size follow the current setting, then
        // reloads from the first page.
        if (isAqlAdvSeachView()) {
            setMode();
            executeSearch(true);
        }
    }     

    @Message(type="aql_search_clear")
    public void ___consumeAqlClear() {        
        if (isAqlAdvSeachView()) {
            // The clear, the group change and the switch to the file view layout are queued on the
            // FX thread; offset and criteria stay as they were until the next search.
            Platform.runLater(() -> {
                data.clear();
                TentacleBase.alterControllerGroupState("aql", false);
                TentacleLayoutManager.getInstance().activateLayout("main", "aql-content-file-view");
            });
        }        
    }

    /**
     * Shows the list when it holds items and the no-hits image otherwise, picking the image for
     * the current mode.
     */
    private void enableSkeleton() {
        latestReleasesList.setVisible(data.size() > 0);
        skeleton.setVisible(data.size() == 0);
        if (fullMode) {
            skeleton.setImage(ImageResolveService.getInstance().getImage("skeleton-no-hits-full.png"));
        } else {
            skeleton.setImage(ImageResolveService.getInstance().getImage("skeleton-no-hits-compact.png"));
        }
    } 
   
    @Override
    public void  resize(String activeViewId) {
        // Pins the list to the tab pane height minus a fixed margin, 165 in the AQL search view
        // and 67 elsewhere; an 800-pixel tab pane gives 635 or 733.
        synchronized(lock) {   
            double height = GlobalRepoService.getInstance().getParentTabPane().getHeight();
            if (partOfView == PartOfView.AQL_SEARCH) {             
                latestReleasesList.setMinHeight(height - 165);         
                latestReleasesList.setMaxHeight(height - 165);
            } else {
                latestReleasesList.setMinHeight(height - 67);
                latestReleasesList.setMaxHeight(height - 67);
            }
        }
    }
}
