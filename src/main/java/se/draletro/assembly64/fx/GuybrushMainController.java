/*
 * Lists Guybrush entries in a table, filtered by the text in `criteriaField`, which is re-sent to
 * `GuybrushService` on each keystroke. Double-clicking a row opens the entry dialog with that row,
 * and the list is refreshed afterwards only if the dialog's controller reports changed values.
 * `create` opens the same dialog with no entry and always refreshes when it closes. The
 * "preserver" feature controls the create button and a context-menu delete.
 */
package se.draletro.assembly64.fx;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.guybrush.GuybrushEntry;
import se.draletro.assembly64.service.GuybrushService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.GuiUtils2;

public class GuybrushMainController extends BaseGuiController {

    /**
     * One list, cleared and refilled by `updateItems`, backs the table.
     */
    private final ObservableList<GuybrushEntry> entries = FXCollections.observableArrayList();
    private final GuybrushService guybrushService = GuybrushService.getInstance();
    
    @FXML
    private TableColumn<GuybrushEntry, Long> id;
    @FXML
    private TableColumn<GuybrushEntry, String> name;
    @FXML
    private TableColumn<GuybrushEntry, String> group;
    @FXML
    private TableColumn<GuybrushEntry, String> handle;
    @FXML
    private TableColumn<GuybrushEntry, String> released;
    @FXML
    private TableColumn<GuybrushEntry, String> category;
    @FXML
    private TableView<GuybrushEntry> entryList;
    @FXML
    private Button createImage;
    @FXML
    private TextField criteriaField;

    /**
     * Must run after FXML injection, since it configures the injected columns and table.
     */
    public void init() {
        id.setCellValueFactory(new PropertyValueFactory<>("id"));
        name.setCellValueFactory(new PropertyValueFactory<>("name"));
        group.setCellValueFactory(new PropertyValueFactory<>("group"));
        handle.setCellValueFactory(new PropertyValueFactory<>("handle"));
        released.setCellValueFactory(new PropertyValueFactory<>("released"));
        // The category column shows `categoryAsString`, not the numeric category.
        category.setCellValueFactory(new PropertyValueFactory<>("categoryAsString"));
        
        // The first load uses the current criteria text, which is sent as null when empty.
        updateItems();
        
        if (UserService.getInstance().hasNotFeature("preserver")) {
            createImage.setVisible(false);
        }
        
        entryList.setOnMousePressed(event -> {
            if(event.getClickCount() == 2) {
                // The selected entry, or null if no row is selected, is passed to the dialog as
                // its parameter.
                GuiUtils2.showDialog(DialogProperties.newBuilder()
                        .fxml("guybrush-entry-view.fxml")
                        .title("Guybrush database")
                        .owner(getStage())
                        .onCloseCallback((controller) -> {
                            // Refreshes only when the dialog's controller reports that its field
                            // values differ from the baseline it recorded.
                            if (controller.wasValuesChanged()) {
                                updateItems();
                            }
                        })
                        .params(entryList.getSelectionModel().getSelectedItem())
                        .build());
            } else if (event.getButton() == MouseButton.SECONDARY || event.isControlDown()) {
                // Without the feature, no context menu is set, so a right-click shows nothing.
                if (UserService.getInstance().hasFeature("preserver")) {
                    ContextMenu contextMenu = new ContextMenu();

                    // Captured when the menu is built; the action checks it for null only when
                    // clicked.
                    GuybrushEntry entry = entryList.getSelectionModel().getSelectedItem();

                    MenuItem mItem = new MenuItem("Delete entry");
                    
                    mItem.setOnAction(event2 -> {
                        if (entry == null) {
                            return;
                        }
                        // Deletes on the server, then re-queries so the row disappears.
                        guybrushService.deleteEntry(entry);
                        updateItems();
                    });
                    contextMenu.getItems().add(mItem);
                    entryList.setContextMenu(contextMenu);
                }
            }
        });
        
        criteriaField.setOnKeyTyped(event -> updateItems());
    }

    private void updateItems() {
        // An empty criteria string is sent as null rather than as "".
        List<GuybrushEntry> entriesFromServer = guybrushService.getEntries(criteriaField.getText().length() == 0 ? null : criteriaField.getText());
        
        entries.clear();
        
        entries.addAll(entriesFromServer);
        // Re-setting the same list and scrolling to the first row keeps the view at the top after
        // each refresh.
        entryList.setItems(entries);
        entryList.scrollTo(0);
    }

    public void create() {
        // Unlike the double-click path, the close callback refreshes without checking for changes.
        GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("guybrush-entry-view.fxml")
                .title("Guybrush database")
                .owner(getStage())
                .onCloseCallback((controller) -> updateItems())
                .params(null)
                .build());
    }

}
