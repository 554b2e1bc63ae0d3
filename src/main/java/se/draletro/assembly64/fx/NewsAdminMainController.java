/*
 * Lists all news items in an editable table for administration, where rows can be reordered by
 * drag and drop, opened in an edit dialog by double-click, or deleted from a right-click menu.
 * initialize binds the three columns, fills the table and wires the mouse and row drag handlers.
 * Edits go to the news service followed by a service reload, and the table is refilled through
 * populateNewsList, both at start and whenever a "reload_news" message reaches this controller
 * after it registers with the messaging service.
 */
package se.draletro.assembly64.fx;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.NewsItem;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.NewsService;
import se.draletro.assembly64.util.GuiUtils2;

public class NewsAdminMainController extends BaseGuiController {

    @FXML
    public TableView<NewsItem> newsTableView;
    @FXML
    private TableColumn<NewsItem, Long> id;
    @FXML
    private TableColumn<NewsItem, String> header;
    @FXML
    private TableColumn<NewsItem, Long> sortOrder;

    /**
     * A single list instance reused for every refill: it is cleared and refilled in place, then
     * set on the table again.
     */
    private ObservableList<NewsItem> data = FXCollections.observableArrayList();

    @FXML
    public void initialize() {
        // Registering first lets the "reload_news" handler below receive messages addressed to
        // this controller.
        MessagingService.getInstance().register(this);

        // Each column reads the NewsItem bean property with the given name, so these strings must
        // match the NewsItem getter names.
        id.setCellValueFactory(new PropertyValueFactory<>("id"));
        header.setCellValueFactory(new PropertyValueFactory<>("header"));
        sortOrder.setCellValueFactory(new PropertyValueFactory<>("sortOrder"));
        populateNewsList();

        // Mouse presses are wrapped as KeyOrEnterEvent and passed to handle, which decides between
        // the double-click and right-click actions.
        newsTableView.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> handle(KeyOrEnterEvent.of(event)));

        //Set row factory.
        newsTableView.setRowFactory(new Callback<TableView<NewsItem>, TableRow<NewsItem>>() {
            @Override
            public TableRow<NewsItem> call(TableView<NewsItem> tv) {
                // Every row gets its own drag handlers; what travels on the dragboard is the row
                // index, not the item itself.
                final TableRow<NewsItem> row = new TableRow<>();

                row.setOnDragDetected(event -> {
                    if (!row.isEmpty()) {
                        // The dragged row's index is put on the dragboard under the serialized
                        // MIME type, and the drop target reads it back to find the dragged item.
                        Integer index = row.getIndex();
                        Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                        // A snapshot of the row is used as the image that follows the pointer
                        // while dragging.
                        db.setDragView(row.snapshot(null, null));
                        ClipboardContent cc = new ClipboardContent();
                        cc.put(Support.SERIALIZED_MIME_TYPE, index);
                        db.setContent(cc);
                        event.consume();
                    }
                });

                row.setOnDragOver(event -> {
                    Dragboard db = event.getDragboard();
                    if (db.hasContent(Support.SERIALIZED_MIME_TYPE)) {
                        // A drop is offered only on a non-empty row other than the one being
                        // dragged, so dropping a row on itself or on a filler row is ignored.
                        if (!row.isEmpty() && row.getIndex() != (Integer) db.getContent(Support.SERIALIZED_MIME_TYPE)) {
                            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                            event.consume();
                        }
                    }
                });

                row.setOnDragDropped(event -> {
                    Dragboard db = event.getDragboard();
                    if (db.hasContent(Support.SERIALIZED_MIME_TYPE)) {
                        Integer dragIndex = (Integer) db.getContent(Support.SERIALIZED_MIME_TYPE);
                        Integer dropIndex;

                        // Both indexes look up newsTableView.getItems(); the last argument is true
                        // when the item moves up, so dragging row 4 onto row 1 passes true and row
                        // 1 onto row 4 passes false.
                        dropIndex = row.getIndex();
                        NewsItem draggedItem = newsTableView.getItems().get(dragIndex);
                        NewsItem dropOnItem = newsTableView.getItems().get(dropIndex);
                        NewsService.getInstance().moveNewsItem(draggedItem, dropOnItem, dragIndex > dropIndex);
                        // The rows are not reordered locally; only the service calls here change
                        // the order.
                        NewsService.getInstance().reload();

                        event.consume();
                    }
                });

                return row;
            }
        });

    }

    @Message(type = "reload_news")
    public void ___reloadNewsEvent(Boolean admin) {
        populateNewsList();
    }

    /**
     * The refill runs on the JavaFX thread via runLater: the list is cleared, filled from
     * getAllNewsItems and attached to the table again.
     */
    private void populateNewsList() {
        Platform.runLater(() -> {
            data.clear();
            data.addAll(NewsService.getInstance().getAllNewsItems());
            newsTableView.setItems(data);
        });

    }

    private void handle(KeyOrEnterEvent event) {
        // A double-click opens the item dialog with the selected NewsItem as its parameter; with
        // no row selected nothing opens.
        if (event.isDoubleClickEvent() && newsTableView.getSelectionModel().getSelectedItem() != null) {
            GuiUtils2.showDialog(DialogProperties.newBuilder()
                    .fxml("news-admin-item-view.fxml")
                    .title("Admin news item")
                    .params(newsTableView.getSelectionModel().getSelectedItem())
                    .build());
        } else if (event.isRightClickEvent()) {
            // Each right-click builds a fresh context menu; the Delete action reads the selection
            // only when chosen and does nothing if no row is selected, otherwise it deletes by id
            // and reloads.
            newsTableView.setContextMenu(ContextMenuBuilder.newBuilder()
                    .addMenuItem("Delete item", eventl -> {
                        NewsItem selectedItem = newsTableView.getSelectionModel().getSelectedItem();
                        if (selectedItem != null) {
                            NewsService.getInstance().deleteNewsItem(selectedItem.getId());
                            NewsService.getInstance().reload();
                        }
                    }).build());
        }
    }

    /**
     * Opens the same dialog used for editing, but with a new empty NewsItem as its parameter.
     */
    public void __new() {
        NewsItem newsItem = new NewsItem();
        GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("news-admin-item-view.fxml")
                .title("Add news item")
                .params(new NewsItem())
                .build());
    }

}
