/*
 * Shows one Chart as a numbered table of SearchResultItem rows that cannot be sorted. Key and
 * mouse events on the table feed handle(), which does one of three things: builds a favourites
 * context menu, hands focus to the left or right neighbour list through a reset_bg message, or
 * opens the selected item in the charts-content layout. Every list listens for reset_bg. Opening
 * an item in one list therefore clears the selection in the others, and a focus transfer aimed at
 * this list restores its last selected row and opens it.
 */
package se.draletro.assembly64.fx;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.Chart;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.ResetBackgoundColorEvent;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.util.GuiUtils2;

public class ChartsItemListController {

    @FXML
    private Pane pane;

    @FXML
    private TableView<SearchResultItem> items;

    public static Pair<Parent, ChartsItemListController> inflate() {
        Pair<Parent, Object> parentObjectPair = GuiUtils2.loadFXML(ChartsItemListController.class);
        return Pair.of(parentObjectPair.getLeft(), (ChartsItemListController) parentObjectPair.getRight());
    }

    @FXML
    public void initialize() {
    }

    protected ObservableList<SearchResultItem> data = FXCollections.observableArrayList();

    @FXML private Label category;

    @FXML
    protected TableColumn<SearchResultItem, String> name;

    @FXML
    protected TableColumn<SearchResultItem, String> rating;

    private Chart chart;
    /**
     * Neighbour lists set by direction(); they become the focus target of the reset_bg message
     * published on left and right keys.
     */
    private Object left;
    private Object right;

    /**
     * Row index saved when focus leaves by the left or right key and reselected when focus
     * returns; it starts at the first row.
     */
    private int lastSelectedItem = 0;

    public void direction(Object left, Object right) {
        this.left = left;
        this.right = right;
    }

    public void init(Chart chart)
    {
        // Registering lets ___resetBackground receive the reset_bg messages published by any list.
        MessagingService.getInstance().register(this);
        this.chart = chart;
        pane.setStyle("-fx-background-color: #bb776d;-fx-background-radius: 9 9 9 9;");
        category.setText(chart.getName());
        category.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 20));
        category.toFront();

        name.setCellValueFactory(new PropertyValueFactory<>("name"));
        rating.setCellValueFactory(new PropertyValueFactory<>("siteRatingAsStr"));
        name.setSortable(false);
        rating.setSortable(false);

        // Prefixes each entry's name with its rank, changing the Chart's own items: entries A and
        // B become "1. A" and "2. B".
        int ctr=1;
        for (SearchResultItem item : chart.getEntries()) {
            item.setName(ctr+". "+item.getName());
            ctr++;
        }

        data.addAll(chart.getEntries());
        items.setItems(data);
        items.getSelectionModel().clearSelection();

        items.addEventHandler(KeyEvent.KEY_RELEASED, event -> handle(KeyOrEnterEvent.of(event)));
        items.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> handle(KeyOrEnterEvent.of(event)));
        // Secondary-button or meta presses go to handle() on press as well as on release.
        items.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.SECONDARY || event.isMetaDown())
                handle(KeyOrEnterEvent.of(event));
        });
    }

    @Message(type = "reset_bg")
    public void ___resetBackground(ResetBackgoundColorEvent event) {
        Platform.runLater(() -> {
            // A chart reset from another list clears this selection, so only the list whose item
            // was opened keeps a highlighted row. A reset carrying this list's own chart leaves it
            // alone.
            if (event.isChartReset() && event.getChart() != chart) {
                items.getSelectionModel().clearSelection();
            } else if (event.isFocusTransfer() && event.getTransferFocusTo() == this) {
                items.requestFocus();
                items.getSelectionModel().select(lastSelectedItem);
                handle(KeyOrEnterEvent.ofSingleMouseClick());
            }
        });
    }

    private void handle(KeyOrEnterEvent event) {
        if (event.isRightClickEvent()) {
            ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder();
            MainTreeUtil.addToFavouritesMenu(contextMenuBuilder, items.getSelectionModel().getSelectedItems());

            items.setContextMenu(contextMenuBuilder.build());
        } else if (event.isKeyLeftEvent()) {
            // Saves the row and clears the highlight, then publishes the left neighbour as focus
            // target; the neighbour reacts in its own reset_bg handler.
            lastSelectedItem = items.getSelectionModel().getSelectedIndex();
            items.getSelectionModel().clearSelection();
            MessagingService.getInstance().publish("reset_bg", new ResetBackgoundColorEvent(left));
        } else if (event.isKeyRightEvent()) {
            lastSelectedItem = items.getSelectionModel().getSelectedIndex();
            items.getSelectionModel().clearSelection();
            MessagingService.getInstance().publish("reset_bg", new ResetBackgoundColorEvent(right));
        } else {
            // Any other event, such as a click or another key release, opens the selected row;
            // with nothing selected it returns without doing anything.
            SearchResultItem searchResultItem = items.getSelectionModel().getSelectedItem();
            if (searchResultItem == null)
                return;
            // Published with this list's chart so that every other list clears its selection.
            MessagingService.getInstance().publish("reset_bg", new ResetBackgoundColorEvent(chart));
            GlobalRepoService.getInstance().setAccessingSearchEntryFrom("charts");
            // The item is identified by item id plus category id and injected as contentKey into
            // the charts-content layout.
            ContentKey contentKey = ContentKey.newBuilder().itemId(searchResultItem.getItemId()).categoryId(searchResultItem.getCategoryId()).build();
            TentacleLayoutManager.getInstance().activateLayout("charts", "charts-content",
                    LayoutInjectContextBuilder.newBuilder().addInject("contentKey", contentKey).build());
        }
    }
}
