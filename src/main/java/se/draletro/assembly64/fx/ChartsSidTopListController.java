/*
 * Shows the SID top list fetched from PlaylistService as a numbered table of name, group and hits,
 * taking part in the same reset_bg ring as the chart lists. updateCharts() loads the data: it
 * fetches on a background task, then refills the table on the FX thread while keeping the
 * previously selected row. handle() does one of three things: builds a context menu that adds the
 * selected track to a playlist, passes focus to a neighbour list, or opens the selected item in
 * the charts-content layout. The reset_bg event identifies lists by Chart, so this list uses a
 * private Chart object as its token.
 */
package se.draletro.assembly64.fx;

import java.util.Arrays;
import java.util.List;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.Chart;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.SidifyChartItem;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.ResetBackgoundColorEvent;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class ChartsSidTopListController {

    private static final Logger logger = LoggerFactory.getLogger(ChartsSidTopListController.class);

    @FXML
    private Pane pane;

    @FXML
    private TableView<SidifyChartItem> items;

    public static Pair<Parent, ChartsSidTopListController> inflate() {
        Pair<Parent, Object> parentObjectPair = GuiUtils2.loadFXML(ChartsSidTopListController.class);
        return Pair.of(parentObjectPair.getLeft(), (ChartsSidTopListController) parentObjectPair.getRight());
    }

    @FXML
    public void initialize() {
    }

    protected ObservableList<SidifyChartItem> data = FXCollections.observableArrayList();

    @FXML private Label categoryLabel;
    @FXML private Label hitsLabel;
    @FXML private Label groupLabel;
    @FXML protected TableColumn<SidifyChartItem, String> name;
    @FXML protected TableColumn<SidifyChartItem, Integer> group;
    @FXML protected TableColumn<SidifyChartItem, Integer> hits;

    /**
     * Last fetched list, assigned on the background task in updateCharts().
     */
    private List<SidifyChartItem> chart;
    // Stands in for this list in reset_bg events, which identify lists by Chart
    private Chart fakeChart;
    private Object left;
    private Object right;

    private int lastSelectedItem = 0;

    /**
     * Set in init() and used by the context menu to read playlists and add songs to them.
     */
    private PlaylistService playlistService;

    public void direction(Object left, Object right) {
        this.left = left;
        this.right = right;
    }

    public void updateCharts() {
        // The selection is read before the fetch starts, since the table is cleared and refilled
        // later.
        SidifyChartItem selectedItem = items.getSelectionModel().getSelectedItem();

        // The fetch runs as an async task; only the table update is posted back to the FX thread
        // with runLater.
        ExecutorUtil.executeAsync(() -> {
            final List<SidifyChartItem> fetched = PlaylistService.getInstance().getCharts();
            chart = fetched;
            Platform.runLater(() -> {
                data.clear();
                int ctr = 1;

                SidifyChartItem itemToSelect = null;
                for (SidifyChartItem item : fetched) {
                    // Ranks are prefixed in fetch order, so the third item becomes "3. " followed
                    // by its name.
                    item.setName(ctr + ". " + item.getName());
                    ctr++;

                    // The old row is matched by item id and category id rather than by object
                    // identity, so it is found among the freshly fetched items. If it is no longer
                    // in the list, nothing is selected.
                    if (selectedItem != null
                            && selectedItem.getItemId().equals(item.getItemId())
                            && selectedItem.getCategoryId().equals(item.getCategoryId())) {
                        itemToSelect = item;
                    }
                }
                // Items are added only after they are renamed, and the whole list is replaced by
                // one clear and one add.
                data.addAll(fetched);

                if (itemToSelect != null) {
                    items.getSelectionModel().select(itemToSelect);
                }
            });
        });
    }

    /**
     * Sets up styling, columns and event handlers, then starts the first fetch; the table stays
     * empty until that fetch completes.
     */
    public void init() {
        MessagingService.getInstance().register(this);
        this.playlistService = PlaylistService.getInstance();
        // A fresh Chart used only as a token, compared by reference in ___resetBackground and
        // never displayed.
        this.fakeChart = new Chart();

        pane.setStyle("-fx-background-color: #7c70da;-fx-background-radius: 9 9 9 9;");
        categoryLabel.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 20));
        categoryLabel.toFront();
        groupLabel.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 20));
        groupLabel.toFront();
        hitsLabel.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 20));
        hitsLabel.toFront();

        name.setCellValueFactory(new PropertyValueFactory<>("name"));
        hits.setCellValueFactory(new PropertyValueFactory<>("hits"));
        group.setCellValueFactory(new PropertyValueFactory<>("group"));
        name.setSortable(false);
        group.setSortable(false);
        hits.setSortable(false);

        items.setItems(data);
        items.getSelectionModel().clearSelection();

        items.addEventHandler(KeyEvent.KEY_RELEASED, event -> handle(KeyOrEnterEvent.of(event)));
        items.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> handle(KeyOrEnterEvent.of(event)));
        // Secondary-button or meta presses reach handle() on press as well as on release.
        items.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() == MouseButton.SECONDARY || event.isMetaDown())
                handle(KeyOrEnterEvent.of(event));
        });

        updateCharts();
    }

    @Message(type = "reset_bg")
    public void ___resetBackground(ResetBackgoundColorEvent event) {
        Platform.runLater(() -> {
            // Clears the selection when another list has opened an item; events carrying fakeChart
            // come from this list and leave it alone.
            if (event.isChartReset() && event.getChart() != fakeChart) {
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

            // Captured when the menu is built, so the track added is the one selected at
            // right-click time, even if the selection changes before a menu item is chosen.
            final SidifyChartItem selectedItem = items.getSelectionModel().getSelectedItem();

            contextMenuBuilder.addMenu("/Add to Sidify Favourites");
            // The menu is rebuilt on every right click, so it shows the playlists returned at that
            // moment, one entry per playlist under the Add to Sidify Favourites submenu.
            for (final PlaylistInfo plist : playlistService.getPlaylistsInfo()){
                contextMenuBuilder.addMenuItem("/Add to Sidify Favourites/" + plist.getName(), (action) -> {
                    // Only playlists that Support.isPlaylistMine accepts receive the track,
                    // converted to a SidifyTrack; any other playlist shows an error dialog
                    // instead.
                    if (Support.isPlaylistMine(plist)) {
                        playlistService.addSongs(plist, Arrays.asList(new SidifyTrack[]{Support.transform(selectedItem)}));
                    } else {
                        GenericMessageDialogController.withErrorProps("Sidify", "You can not add song to public lists!").show();
                    }
                });
            }

            items.setContextMenu(contextMenuBuilder.build());
        } else if (event.isKeyLeftEvent()) {
            // Left and right keys save the row, clear the highlight and publish the neighbour set
            // by direction() as the focus target.
            lastSelectedItem = items.getSelectionModel().getSelectedIndex();
            items.getSelectionModel().clearSelection();
            MessagingService.getInstance().publish("reset_bg", new ResetBackgoundColorEvent(left));
        } else if (event.isKeyRightEvent()) {
            lastSelectedItem = items.getSelectionModel().getSelectedIndex();
            items.getSelectionModel().clearSelection();
            MessagingService.getInstance().publish("reset_bg", new ResetBackgoundColorEvent(right));
        } else if (event.isKeyEnterEvent() || event.isSingleClickEvent()) {
            SidifyChartItem selectedItem = items.getSelectionModel().getSelectedItem();
            if (selectedItem == null) {
                return;
            }

            // Published with fakeChart so that every chart list clears its selection while this
            // list keeps its own.
            MessagingService.getInstance().publish("reset_bg", new ResetBackgoundColorEvent(fakeChart));
            GlobalRepoService.getInstance().setAccessingSearchEntryFrom("charts");
            ContentKey contentKey = ContentKey.newBuilder().itemId(selectedItem.getItemId()).categoryId(selectedItem.getCategoryId()).build();
            // Besides contentKey, this injects findFirstFileOfType "sid" and selectedIndex 0. The
            // callback waits 200 ms, then returns keyboard focus to this table on the FX thread.
            TentacleLayoutManager.getInstance().activateLayout(
                    "charts",
                    "charts-content",
                    () -> ExecutorUtil.executeAsyncWithDelay(() -> Platform.runLater(() -> items.requestFocus()), 200),
                    LayoutInjectContextBuilder.newBuilder()
                            .addInject("contentKey", contentKey)
                            .addInject("findFirstFileOfType", "sid")
                            .addInject("selectedIndex", 0)
                            .build());
        }
    }
}
