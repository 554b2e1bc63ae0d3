/*
 * Drives the preservers' review window: a table of preservation items is loaded one page at a time
 * from PreservationService, then narrowed on the client by status checkboxes. init must run first;
 * it restores the saved filters and page size, wires the mouse and keyboard handlers, loads the
 * first page and keeps the layout matched to the window size. Each fetch replaces
 * originalSearchedItems, and repopulateList rebuilds the visible rows from it. openEntry shows at
 * most one item window at a time, and its close callback writes edits back into the cached list.
 * closeDialog saves the filter choices so that the next init can read them back.
 */
package se.draletro.assembly64.fx;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.preserve.PreservationItem;
import se.draletro.assembly64.service.PreservationService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class PreserversAreaMainController extends BaseGuiController {

    /**
     * One list instance is reused for the table; repopulateList clears and refills it rather than
     * replacing it.
     */
    private final ObservableList<PreservationItem> itemsListObservable = FXCollections.observableArrayList();

    @FXML private TableView<PreservationItem> preservationItems;
    @FXML private TableColumn<PreservationItem, Integer> id;
    @FXML private TableColumn<PreservationItem, String> submitter;
    @FXML private TableColumn<PreservationItem, String> name;
    @FXML private TableColumn<PreservationItem, String> handledBy;
    @FXML private TableColumn<PreservationItem, String> status;

    @FXML private CheckBox pendingCheckbox;
    @FXML private CheckBox processingCheckbox;
    @FXML private CheckBox preservedCheckbox;
    @FXML private CheckBox rejectedCheckbox;
    @FXML private CheckBox nonSceneCheckbox;
    @FXML private CheckBox onlyMineCheckbox;

    @FXML private TextField filterField;

    @FXML private Button buttonPrev;
    @FXML private Button buttonNext;
    @FXML private Label filterLabel;

    @FXML private ChoiceBox<Integer> itemsPerPageBox;

    private PreservationService preservationService;
    private SettingsService settingsService;

    /**
     * The item window that is open, or null; openEntry and its callback reset it so that only one
     * is open at a time.
     */
    private PreserversAreaItemController currentItemController;

    /**
     * The last page returned by the service, before the checkbox filter; kept so that edits can be
     * patched into it and the visible rows rebuilt without another fetch.
     */
    private List<PreservationItem> originalSearchedItems;

    public void init() {
        preservationItems.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        preservationService = PreservationService.getInstance();
        settingsService = SettingsService.getInstance();
        id.setCellValueFactory(new PropertyValueFactory<>("id"));
        submitter.setCellValueFactory(new PropertyValueFactory<>("submitter"));
        name.setCellValueFactory(new PropertyValueFactory<>("name"));
        handledBy.setCellValueFactory(new PropertyValueFactory<>("handledBy"));
        status.setCellValueFactory(new PropertyValueFactory<>("status"));

        setCheckboxes();

        // isCheckedInDb returns false when no value is stored, so on first use only pending items
        // are shown.
        if (!settingsService.hasLocalDBSetting("pendingCheckbox")) {
            pendingCheckbox.setSelected(true);
        }

        preservationItems.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> handleMouseClicked(event));

        filterField.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                update();
            }
        });

        preservationItems.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                ObservableList<PreservationItem> selectedItems = preservationItems.getSelectionModel().getSelectedItems();
                if (!selectedItems.isEmpty()) {
                    openEntry(selectedItems.get(0));
                }
            }
        });

        refresh(0);

        // Keeps the paging buttons and filter controls 40 pixels above the bottom of the scene and
        // the table 80 pixels shorter than the scene.
        getStage().getScene().heightProperty().addListener((value, oldHeight, newHeight) -> {
            buttonPrev.setLayoutY((Double) newHeight - 40);
            buttonNext.setLayoutY((Double) newHeight - 40);
            filterLabel.setLayoutY((Double) newHeight - 40);
            filterField.setLayoutY((Double) newHeight - 40);
            preservationItems.setPrefHeight((Double) newHeight - 80);
        });

        getStage().getScene().widthProperty().addListener((value, oldWidth, newWidth) -> {
            preservationItems.setPrefWidth((Double) newWidth - 30);
            // The id (80) and status (100) columns are fixed, which together make 180; the rest is
            // split in thirds. For example, a table 780 wide leaves 600, giving 198 per flexible
            // column.
            double width = preservationItems.getWidth() - 180;
            id.setPrefWidth(80);
            submitter.setPrefWidth(width * 0.33);
            name.setPrefWidth(width * 0.33);
            handledBy.setPrefWidth(width * 0.33);
            status.setPrefWidth(100);
        });

    }

    public void update() {
        refresh(0);
    }

    public void update(long from) {
        refresh(from);
    }

    /**
     * The server call gets every checkbox, the start position, the page size and the filter text;
     * the status filter is then applied again on the client, and the first visible row is
     * selected.
     */
    private void refresh(long from) {
        originalSearchedItems = preservationService.getPreservationItems(pendingCheckbox.isSelected(),
                processingCheckbox.isSelected(),
                preservedCheckbox.isSelected(),
                rejectedCheckbox.isSelected(),
                nonSceneCheckbox.isSelected(),
                onlyMineCheckbox.isSelected(),
                from,
                itemsPerPageBox.getValue(),
                filterField.getText());
        repopulateList(0);
    }

    private void handleMouseClicked(MouseEvent mouseEvent) {
        ObservableList<PreservationItem> selectedItems = preservationItems.getSelectionModel().getSelectedItems();
        // A new context menu is built on each right-click or control-click, so its entries follow
        // the current selection and user features.
        if (mouseEvent.getButton() == MouseButton.SECONDARY || mouseEvent.isControlDown()) {
            ContextMenu contextMenu = new ContextMenu();
            if (selectedItems.size() == 1) {
                MenuItem viewPreservationItem = new MenuItem("Open item");
                viewPreservationItem.setOnAction(event -> openEntry(selectedItems.get(0)));
                contextMenu.getItems().add(viewPreservationItem);
            }

            if (UserService.getInstance().hasFeature("preserver")) {
                MenuItem rejectItems = new MenuItem("Reject items");
                rejectItems.setOnAction(event -> {
                    for (PreservationItem item : selectedItems) {
                        // Each selected item is rebuilt with note "rejected", status "RJ" and the
                        // session email in lower case, then sent to the service one at a time.
                        PreservationItem updatedItem = PreservationItem.newBuilder(item).note("rejected").handledBy(Support.getSessionInfo().getEmail().toLowerCase()).status("RJ").build();
                        preservationService.updatePreservationItem(updatedItem);
                    }
                    GenericMessageDialogController.withInfoProps("Info", "Items were rejected", false).show();
                    if (!selectedItems.isEmpty()) {
                        // Reloads from the id of the last selected item, the same start value that
                        // next() uses for the last row.
                        update(selectedItems.get(selectedItems.size() - 1).getId());
                    }
                });
                contextMenu.getItems().add(rejectItems);
            }
            preservationItems.setContextMenu(contextMenu);
        } else if (mouseEvent.getClickCount() == 2 && !selectedItems.isEmpty()) {
            openEntry(selectedItems.get(0));
        }
    }

    private String getCheckboxString(CheckBox cb) {
        return cb.isSelected() ? "y" : "n";
    }

    private boolean isCheckedInDb(String cb) {
        // A stored value counts as checked only when it is exactly "y", which is the form
        // closeDialog writes.
        return settingsService.hasLocalDBSetting(cb) ? settingsService.getSetting(cb).equals("y") : false;
    }

    private void setCheckboxes() {
        pendingCheckbox.setSelected(isCheckedInDb("pendingCheckbox"));
        processingCheckbox.setSelected(isCheckedInDb("processingCheckbox"));
        preservedCheckbox.setSelected(isCheckedInDb("preservedCheckbox"));
        rejectedCheckbox.setSelected(isCheckedInDb("rejectedCheckbox"));
        nonSceneCheckbox.setSelected(isCheckedInDb("nonSceneCheckbox"));
        onlyMineCheckbox.setSelected(isCheckedInDb("onlyMineCheckbox"));
        // The page size defaults to 1000 when none is stored; the stored text must parse as an
        // integer.
        itemsPerPageBox.getSelectionModel().select(Integer.valueOf(settingsService.getSetting("itemsperpage", "1000")));
    }

    public void prev() {
        if (preservationItems.getItems().size() > 0) {
            // Moves back by one page from the first visible id. For example, first id 2000 with
            // 1000 per page gives a start of 999. Nothing happens when the table is empty.
            update(preservationItems.getItems().get(0).getId() - itemsPerPageBox.getValue() - 1);
        }
    }

    public void next() {
        if (preservationItems.getItems().size() > 0) {
            // Uses the last visible id as the next start; does nothing on an empty table.
            update(preservationItems.getItems().get(preservationItems.getItems().size() - 1).getId());
        }
    }

    @Override
    protected void closeDialog() {
        // The item window is closed before the settings are saved.
        if (currentItemController != null) {
            currentItemController.externalClose();
        }
        settingsService.addSetting("pendingCheckbox", getCheckboxString(pendingCheckbox));
        settingsService.addSetting("processingCheckbox", getCheckboxString(processingCheckbox));
        settingsService.addSetting("preservedCheckbox", getCheckboxString(preservedCheckbox));
        settingsService.addSetting("rejectedCheckbox", getCheckboxString(rejectedCheckbox));
        settingsService.addSetting("nonSceneCheckbox", getCheckboxString(nonSceneCheckbox));
        settingsService.addSetting("onlyMineCheckbox", getCheckboxString(onlyMineCheckbox));
        // Saved as text; setCheckboxes parses it back with Integer.valueOf on the next init.
        settingsService.addSetting("itemsperpage", String.valueOf(itemsPerPageBox.getSelectionModel().getSelectedItem()));
    }

    /**
     * Maps status codes to checkboxes: AC to processing, PE to pending, PR to preserved, RJ to
     * rejected and NS to non-scene. The handler check against the session email is joined only to
     * the NS branch, since && binds tighter than ||.
     */
    private boolean isItemToBeVisibleInList(PreservationItem itemStatus) {
        return itemStatus.getStatus().equals("AC") && processingCheckbox.isSelected()
                || itemStatus.getStatus().equals("PE") && pendingCheckbox.isSelected()
                || itemStatus.getStatus().equals("PR") && preservedCheckbox.isSelected()
                || itemStatus.getStatus().equals("RJ") && rejectedCheckbox.isSelected()
                || itemStatus.getStatus().equals("NS") && nonSceneCheckbox.isSelected() && (!onlyMineCheckbox.isSelected() || (onlyMineCheckbox.isSelected() && itemStatus.getHandledBy().equals(Support.getSessionInfo().getEmail().toLowerCase())));
    }

    /**
     * Selects by row index; used after a fresh load (index 0) and after an item window closes (the
     * previous index).
     */
    private void repopulateList(int currentIndex) {
        List<PreservationItem> items = originalSearchedItems.stream()
                .filter(item -> isItemToBeVisibleInList(item))
                .collect(Collectors.toList());
        itemsListObservable.clear();
        items.stream().forEach(item -> itemsListObservable.add(item));
        preservationItems.setItems(itemsListObservable);
        preservationItems.getSelectionModel().select(currentIndex);
    }

    /**
     * Same rebuild as the index version, but reselects a given item, so the selection follows that
     * item even if the filter moves it.
     */
    private void repopulateList(PreservationItem it) {
        List<PreservationItem> items = originalSearchedItems.stream()
                .filter(item -> isItemToBeVisibleInList(item))
                .collect(Collectors.toList());
        itemsListObservable.clear();
        items.stream().forEach(item -> itemsListObservable.add(item));
        preservationItems.setItems(itemsListObservable);
        preservationItems.getSelectionModel().select(it);
    }

    private Optional<PreservationItem> getCurrentItemByIdFromPreservationList(Long id) {
        return preservationItems.getItems().stream()
                .filter(item -> item.getId().equals(id))
                .findFirst();

    }

    /**
     * Any open item window is closed first, so a new open always replaces the old one.
     */
    private void openEntry(PreservationItem selectedItem) {
        if (currentItemController != null) {
            currentItemController.closeImageViewer();
            currentItemController.externalClose();
            currentItemController = null;
        }
        GenericControllerResponseCallback responseCallback = controller -> {
            PreserversAreaItemController preservationController = (PreserversAreaItemController)controller;
            preservationController.closeImageViewer();
            // Nothing changes when the item window was closed without saving; the list and
            // selection stay as they were.
            if (!((PreserversAreaItemController)controller).isClosedWithoutSave()) {
                if (preservationController.isUpdatedServerOk()) {
                    PreservationItem updatedItem = preservationController.getItem();
                    // The saved item replaces its cached copy by id, so later filtering sees its
                    // new status; get() throws if the id is no longer in the cached page.
                    PreservationItem originalItemInList = originalSearchedItems.stream()
                            .filter(item -> item.getId().equals(updatedItem.getId())).findFirst().get();
                    originalSearchedItems.set(originalSearchedItems.indexOf(originalItemInList), updatedItem);
                }
                if (preservationController.getOpenNextItemOnClose()) {
                    // Looks up the follow-on row by the id that the closing window reports as next
                    // and opens it in place of the current window, then reselects it.
                    Optional<PreservationItem> currentItem = getCurrentItemByIdFromPreservationList(currentItemController.getNext().getId());
                    currentItemController.externalClose();
                    currentItemController = null;
                    int idx = preservationItems.getItems().indexOf(currentItem.get());
                    openEntry(preservationItems.getItems().get(idx));
                    repopulateList(currentItem.get());
                } else {
                    currentItemController.externalClose();
                    currentItemController = null;
                }
                // Rebuilds the rows last so that a status change takes effect, keeping whichever
                // row is selected by index.
                repopulateList(preservationItems.getSelectionModel().getSelectedIndex());
            }
        };

        // The item is looked up again by id in the visible rows; get() throws
        // NoSuchElementException if it is not shown.
        PreservationItem refreshedSelectedItem = preservationItems.getItems().stream()
                .filter(item -> item.getId().equals(selectedItem.getId())).findFirst().get();
        int pos = preservationItems.getItems().indexOf(refreshedSelectedItem);

        PreservationItem next = null;
        // The row after the selected one is passed as next; for the last row next stays null.
        if (pos+1 < preservationItems.getItems().size()) {
            next = preservationItems.getItems().get(pos+1);
        }

        WindowOwnerRegistry.setOwner(getStage());
        // Waits 300 milliseconds before the dialog is shown.
        ExecutorUtil.executeSilently(() -> Thread.sleep(300));

        // The new window gets the selected item and its follower, and the callback runs on close,
        // including a window-close, since skipCallbackOnWindowClose is false.
        currentItemController = (PreserversAreaItemController) GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("preservers-item-view.fxml")
                .title("Preservers area")
                .onCloseCallback(responseCallback)
                .skipCallbackOnWindowClose(false)
                .params(selectedItem, next)
                .build());
        // Focus returns to this list window after the item window is shown.
        getStage().requestFocus();
    }

}
