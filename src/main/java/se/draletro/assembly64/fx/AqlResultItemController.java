/*
 * Drives one row of an AQL search or latest-releases result list: it fills the row's labels and
 * images from a SearchResultItem, colours the row for hover and selection, and turns clicks into
 * layout switches. The owning list sets the navigation context and view before calling init, and
 * init must run after FXML injection because it writes to the injected labels and pane. Every item
 * controller registers with the MessagingService, so a click on one row publishes an event that
 * resets the selection colour of the other rows.
 */
package se.draletro.assembly64.fx;

import java.util.Arrays;

import javafx.application.Application;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.tentacle.TentacleNavigationContext;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.fx.util.DoubleclickDetectionHandler;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.ObjectContainer;
import se.draletro.assembly64.model.PartOfView;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.CategoryMappingService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.MetadataGuiUpdaterService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class AqlResultItemController implements TentacleComponentLifeCycle {

    public static final String VIEW_ITEM = "latest-releases-item";

    public static final String VIEW_ITEM_COMPACT = "latest-releases-item-compact";

    /**
     * Background colours are six-digit hex without the leading '#'; the String.format calls add it
     * when building the -fx-background-color style.
     */
    public static final String DARK = "333333";

    public static final String HOVER = "5E5E5E";

    public static final String CLICKED = "8C8C8C";

    public static final String CLICKED_HOVER = "9C9C9C";

    /**
     * Display limits in characters: a longer text is cut to this length and given a trailing
     * "...", so a 50-character name shows as 42 characters plus the ellipsis.
     */
    private static final int MAX_NAME_LEN = 42;

    private static final int MAX_GROUP_LEN = 50;

    @FXML
    private Label name;

    @FXML
    private Label group;

    @FXML
    private Label category;    

    @FXML
    private Label date;

    @FXML
    private Label partOfCollection;   

    @FXML
    private ImageView contentSourceImage;

    @FXML
    private ImageView image;    

    @FXML
    private Pane myPane;

    @FXML
    private AnchorPane parentPane;    

    @FXML
    private ListView<ContentEntry> files;

    private PartOfView partOfView;

    private TentacleNavigationContext tentacleNavigationContext;

    private SearchResultItem content;

    /**
     * Wraps handleClick. init feeds it each mouse press on the row, and handleClick then asks the
     * event whether it was a right, single or double click.
     */
    DoubleclickDetectionHandler doubleClickDetection = new DoubleclickDetectionHandler(event -> handleClick(event));

    /**
     * Filled by the metadata resolver in init and read by __toContentSource as the document to
     * open.
     */
    private ObjectContainer<String> toSiteContainer;

    /**
     * True while this row is the clicked one; it makes setHighlighted use the clicked colours
     * instead of the plain ones.
     */
    private boolean disableHighlight = false;

    /**
     * Loads the full row layout and returns its root node with the controller the loader created,
     * which the list casts to AqlResultItemController.
     */
    public static Pair<Parent, Object> inflate() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(ContentEntry2PaneController.class, VIEW_ITEM);
        return Pair.of((Parent) nodeObjectPair.getLeft(), (Object) nodeObjectPair.getRight());
    }  

    public static Pair<Parent, Object> inflateCompact() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(ContentEntry2PaneController.class, VIEW_ITEM_COMPACT);
        return Pair.of((Parent) nodeObjectPair.getLeft(), (Object) nodeObjectPair.getRight());
    }

    @Override
    public void activate(String id) {

    }

    @Override
    public void inactive(String id) {
        
    }

    @Override
    public void resize(String activeViewId) {

    }    

    @FXML
    public void initialize() {
        // Registration lets the @Message handler below receive highlight events published by any
        // row, this one included.
        MessagingService.getInstance().register(this);
    }

    public void setTentacleNavigationContext(TentacleNavigationContext tentacleNavigationContext) {
        this.tentacleNavigationContext = tentacleNavigationContext;
    }

    public void setPartOfView(PartOfView partOfView) {
        this.partOfView = partOfView;
    }

    /**
     * A right click opens a favourites menu for this row's item at the pointer. A single or double
     * click first disables the controller group, which is "aql" for the AQL search view and
     * "latest" for any other view. It then activates the navigation context's layout with the
     * content key and the item injected, keeping the state of the three named list components. The
     * hook re-enables the group for a single click; for a double click it leaves the group
     * disabled and sends simulate_double_click 300 ms later.
     */
    private void handleClick(KeyOrEnterEvent event) {        
        if (event.isRightClickEvent()) {
            ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder();
            MainTreeUtil.addToFavouritesMenu(contextMenuBuilder, Arrays.asList(content));
            contextMenuBuilder.build().show(myPane, event.getMouseEvent().getScreenX(), event.getMouseEvent().getScreenY());
        }  else if (event.isDoubleClickEvent() || event.isSingleClickEvent()){
            String controllerGroup = PartOfView.AQL_SEARCH.equals(partOfView) ? "aql" : "latest";
            if (PartOfView.LATEST_RELEASES.equals(partOfView)) {
                // Only the latest releases view records in the global repository that one of its
                // items is selected.
                GlobalRepoService.getInstance().setBoolean("LATEST_ITEM_SELECTED", Boolean.TRUE);
            }            
            

            Runnable postHook = event.isSingleClickEvent() ? () -> TentacleBase.alterControllerGroupState(controllerGroup, Boolean.TRUE) :   
                    () -> {
                        ExecutorUtil.executeAsyncWithDelay(() -> MessagingService.getInstance().sendSignal("simulate_double_click"), 300);
                        TentacleBase.alterControllerGroupState(controllerGroup, Boolean.FALSE);
                    };
            TentacleBase.alterControllerGroupState(controllerGroup, Boolean.FALSE);
            TentacleLayoutManager.getInstance().activateLayout(
                    tentacleNavigationContext.getTabId(), 
                    tentacleNavigationContext.getLayoutId(), 
                    postHook, 
                    LayoutInjectContextBuilder.newBuilder().keepStateForComponents("latestreleases", "latestreleases_aql", "aqlsearch").
                        addInject("contentKey", content.getContentKey()).
                        addInject("searchResultItem", content).build());
        } 
    }

    /**
     * Marks this row as selected and announces it. The other registered rows answer by clearing
     * their selected state and going back to the dark colour, so they lose the clicked colour.
     */
    public void setClicked() {
        myPane.setStyle(String.format("-fx-background-color: #%s;", CLICKED));
        disableHighlight = true;
        MessagingService.getInstance().publish("hightlight_event", this);
    }

    @Message(type="hightlight_event")
    public void ___consumeEnableHighlightEvent(AqlResultItemController from) {
        // The event reaches every registered row, and this check keeps the sender's clicked
        // colour.
        if (from != this) {
            disableHighlight = false;
            myPane.setStyle(String.format("-fx-background-color: #%s;", DARK));
        }
    }

    /**
     * Picks one of four colours: hover or dark for an unselected row, clicked hover or clicked for
     * the selected one.
     */
    public void setHighlighted(boolean highlight) {
        if (!disableHighlight) {
            if (highlight) {            
                myPane.setStyle(String.format("-fx-background-color: #%s;", HOVER));
            } else {
                myPane.setStyle(String.format("-fx-background-color: #%s;", DARK));
            }
        } else {
            if (highlight) {            
                myPane.setStyle(String.format("-fx-background-color: #%s;", CLICKED_HOVER));
            } else {
                myPane.setStyle(String.format("-fx-background-color: #%s;", CLICKED));
            }
        }
    }

    /**
     * Binds the row to one item. The mouse handler is added here rather than in initialize, so
     * each call adds another handler; the list calls this once per item, when it first builds the
     * row.
     */
    public void init(SearchResultItem content) {
        this.content = content;
        name.setText("");

        myPane.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event)));

        toSiteContainer = new ObjectContainer<>();

        name.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 14));        


        // A failed category lookup, for example an unknown id, only prints the id and leaves the
        // category label as loaded.
        try {
            category.setText(CategoryMappingService.getInstance().getCategoryMappingByKey(content.getCategoryId()).getDescription());
        } catch (Exception e) {
            System.out.println(content.getCategoryId());
        }                

        // The resolver is given the name, date, group, collection, source icon, link container and
        // image for the content key, and null for the slots this row leaves unfilled. The callback
        // trims any label text that is over its limit.
        MetadataGuiUpdaterService.getInstance(false).resolveAndPopulateMetadataFields(
            content.getContentKey(), 
            name,
            null, 
            date, group, null, null, partOfCollection, null, contentSourceImage, toSiteContainer, null, image, null, () -> {                
                if (name.getText() != null && name.getText().length() > MAX_NAME_LEN) {
                    name.setText(StringUtils.substring(name.getText(), 0, MAX_NAME_LEN) + "...");
                }
                if (group.getText() != null && group.getText().length() > MAX_GROUP_LEN) {
                    group.setText(StringUtils.substring(group.getText(), 0, MAX_GROUP_LEN) + "...");
                }  
                // The collection label is null-checked and uses a fixed limit of 40, so a
                // 45-character collection name becomes 40 characters plus "...".
                if (partOfCollection != null && partOfCollection.getText() != null && partOfCollection.getText().length() > 40) {
                    partOfCollection.setText(StringUtils.substring(partOfCollection.getText(), 0, 40) + "...");
                }
            }                
        );       
    }

    /**
     * Opens the address held in toSiteContainer through the host services of the Application
     * stored under mainApp in the global repository; it relies on init having created the
     * container.
     */
    public void __toContentSource() {
        ((Application)GlobalRepoService.getInstance().get("mainApp")).getHostServices().showDocument(toSiteContainer.getPayload());
    }

}
