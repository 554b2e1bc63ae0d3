/*
 * Turns a JavaFX search form into AQL query text and publishes it as an "aql_search" message, and
 * in layouts that include a tree it lets items or files be dropped onto U64 devices. initialize
 * wires every input; each change ends in buildAql, which copies the current template in AQL into
 * builtAql, swaps each placeholder through the populate methods, tidies the result with formatAql,
 * shows it in searchCriteria and calls executeSearch. ___reset or ___setAqlSimple must set AQL
 * before buildAql runs, because the template is only assigned there. The selected sets hold
 * multi-selections across picks, and scaffoldMode decides whether the form controls are shown. The
 * drag-hover state is static, so every instance shares it.
 */
package se.draletro.assembly64.fx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;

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
import se.draletro.assembly64.fx.util.AqlUtil;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.fx.util.DoubleclickDetectionHandler;
import se.draletro.assembly64.model.ChoiceBoxModel;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.DragDropHolder;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.PartOfView;
import se.draletro.assembly64.model.Preset;
import se.draletro.assembly64.model.PresetEntry;
import se.draletro.assembly64.model.SavedSearch;
import se.draletro.assembly64.model.TentacleInjectContext;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.tree.ArtifactLeafTreeType;
import se.draletro.assembly64.model.tree.EmulatorTreeType;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.model.tree.TreeHelper;
import se.draletro.assembly64.model.tree.U64LeafTreeType;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.ExecuteFileService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.util.DuplicateEventConsumer;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class AqlSearchController implements TentacleComponentLifeCycle {

    /**
     * FXML view names passed to GuiUtils2.loadFXML by inflate and inflateSearch.
     */
    public static final String VIEW = "aql-mini";
    public static final String VIEW_SEARCH = "aql-search";
    /**
     * Placeholder tokens in the two templates; each one is swapped with StringUtils.replace for an
     * AQL term or for an empty string.
     */
    public static final String DATE_PLACEHOLDER = "_DATE_";
    public static final String LATEST_PLACEHOLDER = "_LATEST_";
    public static final String ORDER_PLACEHOLDER = "_ORDER_";
    public static final String SORT_BY_PLACEHOLDER = "_SORT_";
    public static final String SUBCATEGORIES_PLACEHOLDER = "_SUBCATEGORIES_";
    public static final String CATEGORIES_PLACEHOLDER = "_CATEGORIES_";
    public static final String REPOS_PLACEHOLDER = "_REPOS_";
    public static final String IMAGE_TYPES_PLACEHOLDER = "_IMAGE_TYPES_";
    public static final String RATING_PLACEHOLDER = "_RATING_";
    /**
     * populateSortOrder maps the "Ascending" choice to asc and every other choice to desc.
     */
    public static final String AQL_ASC = "asc";
    public static final String AQL_DESC = "desc";
    public static final String AQL_ASCENDING = "Ascending";
    public static final String AQL_NAME = "name";
    public static final String AQL_GROUP = "group";
    public static final String AQL_HANDLE = "handle";
    public static final String NAME_PLACEHOLDER = "_NAME_";
    public static final String GROUP_PLACEHOLDER = "_GROUP_";
    public static final String HANDLE_PLACEHOLDER = "_HANDLE_";
    public static final String EVENT_PLACEHOLDER = "_EVENT_";
    public static final String AQL_EVENT = "event";
    public static final String AQL_DESCENDING = "Descending";
    /**
     * Preset section keys used by populateSelection; "repo" and "category" also serve as the AQL
     * command names in populateRepos and populateCategories.
     */
    public static final String CATEGORY_PRESET_KEY = "category";
    public static final String REPO_PRESET_KEY = "repo";
    public static final String CATEGORY_LATEST_KEY = "latest";
    public static final String AQL_LATEST = "latest";
    public static final String CATEGORY_RATING_KEY = "rating";
    public static final String AQL_RATING = "rating";
    public static final String CATEGORY_TYPE_KEY = "type";
    public static final String AQL_TYPE = "type";
    public static final String CATEGORY_SUBCAT_KEY = "subcat";
    public static final String AQL_SUBCAT = "subcat";
    public static final String CATEGORY_DATE_KEY = "date";
    public static final String AQL_DATE = "date";
    public static final String CATEGORY_ORDER_KEY = "order";
    public static final String AQL_ORDER = "order";
    public static final String CATEGORY_SORT_KEY = "sort";
    public static final String AQL_SORT = "sort";

    private static final Logger logger = LoggerFactory.getLogger(AqlResultListController.class);

    /**
     * Full template: all terms are space separated and implicitly combined. Placeholders replaced
     * by empty strings leave runs of spaces, which formatAql collapses and trims.
     */
    private static final String AQL_TEMPLATE = "_NAME_ _GROUP_ _HANDLE_ _EVENT_ _DATE_ _IMAGE_TYPES_ _RATING_ _REPOS_ _CATEGORIES_ _SUBCATEGORIES_ _LATEST_ _SORT_ _ORDER_";
    /**
     * Simple template: the name, group and handle terms are ORed inside one parenthesised group,
     * and the other terms follow as in the full template.
     */
    private static final String SIMPLE_AQL_TEMPLATE = "( _NAME_ | _GROUP_ | _HANDLE_ ) _EVENT_ _DATE_ _IMAGE_TYPES_ _RATING_ _REPOS_ _CATEGORIES_ _SUBCATEGORIES_ _LATEST_ _SORT_ _ORDER_";

    /**
     * Static, so resetAql calls from every instance of this controller take turns on one monitor.
     */
    private static final Object lock = new Object();

    /**
     * The active and inactive styles differ only in text fill. They mark whether searchCriteria or
     * a text field is in use or showing its placeholder.
     */
    private static final String CRITERIA_ACTIVE = "-fx-background-color: #222222;\n" +
            "   -fx-text-fill: WHITE;\n" +
            "   -fx-border-color: #333333;\n" +
            "   -fx-border-width: 1px;\n" +
            "   -fx-border-radius: 5 5 5 5\n";
    private static final String CRITERIA_INACTIVE = "-fx-background-color: #222222;\n" +
            "   -fx-text-fill: #666666;\n" +
            "   -fx-border-color: #333333;\n" +
            "   -fx-border-width: 1px;\n" +
            "   -fx-border-radius: 5 5 5 5\n";

    // state of the previous drag-over cycle, used to detect hovering over the same device for a while
    private static Object fromPreviousCycle;
    /**
     * Target item of the previous drag-over cycle, compared by toString together with
     * fromPreviousCycle.
     */
    private static Object toPrevCycle;
    /**
     * Milliseconds timestamp when the current source/target pair was first seen;
     * viewPopupForMountOnly compares the elapsed time with 1500 ms.
     */
    private static long time;
    private static String mountOnlyDevice;
    private static int prevCaller = 0;

    /**
     * True while the structured form controls are shown. Typing directly into searchCriteria in
     * the advanced view clears it through disableScaffold.
     */
    boolean scaffoldMode;

    /**
     * Set when the user leaves scaffold mode so ___init keeps the controls hidden. resetAql and
     * __resetAql clear it again.
     */
    boolean manualScaffoldTurnOff;

    /**
     * Template currently in use, either AQL_TEMPLATE or SIMPLE_AQL_TEMPLATE; buildAql starts every
     * rebuild from it.
     */
    private String AQL;

    @FXML
    private AnchorPane anchorPane;

    @FXML
    private Label latestReleasesLabel;

    @FXML
    private ImageView resetSearchImageView;

    @FXML
    private TextField searchCriteria;

    @FXML
    private TextField name;

    @FXML
    private TextField group;

    @FXML
    private TextField handle;

    @FXML
    private TextField event;

    @FXML
    private Label nameLabel;

    @FXML
    private Label groupLabel;

    @FXML
    private Label handleLabel;

    @FXML
    private Label eventLabel;

    @FXML
    private Label ratingLabel;

    @FXML
    private Label imageTypeLabel;

    @FXML
    private Label reposLabel;

    @FXML
    private Label categoryLabel;

    @FXML
    private Label subCategoriesLabel;

    @FXML
    private Label yearLabel;

    @FXML
    private Label sortOrderLabel;

    @FXML
    private Label sortByLabel;

    @FXML
    private Label latestLabel;

    @FXML
    private ChoiceBox<ChoiceBoxModel> sortOrder;

    @FXML
    private ChoiceBox<ChoiceBoxModel> sortBy;

    @FXML
    private ChoiceBox<ChoiceBoxModel> imageTypes;

    @FXML
    private ChoiceBox<ChoiceBoxModel> repos;

    @FXML
    private ChoiceBox<ChoiceBoxModel> categories;

    @FXML
    private ChoiceBox<ChoiceBoxModel> subCategories;

    @FXML
    private ChoiceBox<ChoiceBoxModel> year;

    @FXML
    private ChoiceBox<ChoiceBoxModel> latest;

    @FXML
    private Button resetAqlButton;

    @FXML
    private Button saveSearchButton;

    @FXML
    private ChoiceBox<ChoiceBoxModel> rating;

    @FXML
    private TreeView<TreeBaseParent> treeView;

    /**
     * Invisible root of treeView; its only child is the Devices node built in initTree.
     */
    private TreeItem<TreeBaseParent> rootTree;

    /**
     * The Devices node whose children are rebuilt from U64Service.getDevices on each refresh.
     */
    private TreeItem<TreeBaseParent> u64Tree;

    /**
     * Form inputs and labels that setInputComponentState shows or hides together.
     */
    private Node[] controlNodes;

    /**
     * False while searchCriteria shows the "AQL command" placeholder, so the first click clears
     * it. It also gates the Overwrite and Save As menu entries.
     */
    private boolean criteriaActivatedFirstTime;

    /**
     * Receives registerEvent calls from key releases in searchCriteria and runs executeSearch; 700
     * is passed at construction.
     */
    private DuplicateEventConsumer dupeEventConsumer;

    /**
     * Shared by the name, group, handle and event fields; the field passed to registerEvent
     * reaches buildAql(TextField) as the payload.
     */
    private DuplicateEventConsumer<TextField> advancedDupeEventConsumer;

    private SearchService searchService;

    /**
     * True for the full search form, false for the mini view. executeSearch publishes under
     * PartOfView.AQL_SEARCH or PartOfView.LATEST_RELEASES accordingly.
     */
    private boolean advanced;

    /**
     * A ChoiceBox shows one value at a time, so these sets hold the options accumulated by
     * shift-picks, and the populate methods read them instead of the boxes.
     */
    private Set<ChoiceBoxModel> selectedImageTypes;

    private Set<ChoiceBoxModel> selectedRepos;

    private Set<ChoiceBoxModel> selectedCategories;

    private Set<ChoiceBoxModel> selectedSubCategories;

    /**
     * Working copy of the template while buildAql fills in placeholders.
     */
    private String builtAql;

    /**
     * Layout X of the save button read in initialize; enableSearchButton positions the button
     * relative to it.
     */
    private double saveButtonInitialXLocation;

    /**
     * AQL set from outside by ___setAqlSimple or ___setSavedAqlSearch. ___init writes it into
     * searchCriteria and runs it.
     */
    private String injectedAql;

    private ImageResolveService imageResolveService;

    private U64Service u64Service;

    /**
     * Cell currently drawn with the drop border; clearDropLocation removes the style from it.
     */
    private TreeCell<TreeBaseParent> dropZone;

    /**
     * Stored in GlobalRepoService under "keepsimplestate" by ___setAqlSimple; resets remove that
     * entry.
     */
    private boolean keepSimple;

    /**
     * Updated by the shift_pressed message. While true, picks in the multi-select boxes toggle
     * membership instead of replacing the selection.
     */
    private boolean shiftPressed;

    /**
     * Loads the mini view and casts its controller, so the FXML must name this class as controller
     * or the cast fails.
     */
    public static Pair<Parent, AqlSearchController> inflate() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(AqlSearchController.class, VIEW);
        return Pair.of((Parent) nodeObjectPair.getLeft(), (AqlSearchController) nodeObjectPair.getRight());
    }

    public static Pair<Parent, AqlSearchController> inflateSearch() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(AqlSearchController.class, VIEW_SEARCH);
        return Pair.of((Parent) nodeObjectPair.getLeft(), (AqlSearchController) nodeObjectPair.getRight());
    }

    /**
     * The clear option is added after sorting, so it always stays the last entry.
     */
    private static List<ChoiceBoxModel> createListWithClearOption(List<ChoiceBoxModel> items) {
        List<ChoiceBoxModel> objects = new ArrayList<>();
        objects.addAll(items);
        objects.add(ChoiceBoxModel.choiceBoxClear());
        return objects;
    }

    /**
     * Fetches the preset for the section even when the box is absent. It drops entries with a
     * repeated aqlKey, maps each one to a value holding aqlKey and the name as description, sorts
     * by description and replaces the box items.
     */
    private static void populateSelection(String section, ChoiceBox<ChoiceBoxModel> choices) {
        Preset categoryPreset = SearchService.getInstance().getPreset(section);
        Optional.ofNullable(choices).ifPresent(c -> {
            c.getItems().clear();
            List<ChoiceBoxModel> items = categoryPreset.values().stream()
                    .filter(Support.distinctByKey(PresetEntry::aqlKey))
                    .map(item -> ChoiceBoxModel.choiceBoxVal(item.aqlKey(), item.name()))
                    .collect(Collectors.toList());
            items.sort(Comparator.nullsLast(Comparator.comparing(ChoiceBoxModel::getDescription)));
            c.setItems(FXCollections.observableArrayList(createListWithClearOption(items)));
        });
    }

    /**
     * Called after the view is set up. Scaffold mode starts on unless the user already turned it
     * off, and the reset button starts hidden.
     */
    public void ___init() {
        scaffoldMode = true;
        Optional.ofNullable(resetAqlButton).ifPresent(button -> button.setVisible(false));
        if (manualScaffoldTurnOff) {
            scaffoldMode = false;
        }
        // In the advanced view this shows or hides controlNodes; in the mini view it only fixes
        // the height.
        setInputComponentState(scaffoldMode);

        // An injected query is displayed and searched at once. Otherwise the field shows the
        // inactive placeholder and the first click clears it.
        if (injectedAql != null) {
            searchCriteria.setText(injectedAql);
            executeSearch();
        } else {
            searchCriteria.setText("AQL command");
            searchCriteria.setStyle(CRITERIA_INACTIVE);
            criteriaActivatedFirstTime = false;
        }
    }

    /**
     * Restores the full template. This must run before buildAql, which starts from AQL.
     */
    public void ___reset() {
        AQL = AQL_TEMPLATE;
        if (advanced) {
            resetAqlButton.setVisible(false);
            saveSearchButton.setVisible(false);
            GlobalRepoService.getInstance().remove("keepsimplestate");
        }
    }

    /**
     * Clears all selection state under the shared lock and marks the "aql" controller group
     * inactive. In the advanced view it also empties every input and returns to scaffold mode.
     */
    private void resetAql() {
        synchronized (lock) {
            TentacleBase.alterControllerGroupState("aql", Boolean.FALSE);
            selectedImageTypes.clear();
            selectedRepos.clear();
            selectedCategories.clear();
            selectedSubCategories.clear();
            resetField();
            if (advanced) {
                injectedAql = null;
                resetAqlButton.setVisible(false);
                saveSearchButton.setVisible(false);
                name.setText("");
                group.setText("");
                handle.setText("");
                event.setText("");
                // Handlers are detached while clearing. Otherwise each cleared box would run its
                // onAction, which reads a now null selection and starts a rebuild and search.
                disableOnActionAndClear(latest);
                disableOnActionAndClear(repos);
                disableOnActionAndClear(imageTypes);
                disableOnActionAndClear(categories);
                disableOnActionAndClear(subCategories);
                disableOnActionAndClear(year);
                disableOnActionAndClear(sortBy);
                disableOnActionAndClear(sortOrder);
                disableOnActionAndClear(rating);
                scaffoldMode = true;
                manualScaffoldTurnOff = false;
                // Focus moves to the name field after a 200 ms delay through ExecutorUtil.
                ExecutorUtil.executeAsyncFxThreadWithDelay(() -> name.requestFocus(), 200);
            }
        }
    }

    /**
     * disable onAction, set value to null and clear selection, enable onAction again
     */
    private void disableOnActionAndClear(ChoiceBox cb) {
        // The handler is saved first and restored last, so later user picks still rebuild the
        // query while this programmatic clear triggers nothing.
        EventHandler<ActionEvent> onAction = cb.getOnAction();
        cb.setOnAction(null);
        cb.valueProperty().set(null);
        cb.getSelectionModel().clearSelection();
        cb.setOnAction(onAction);
    }

    /**
     * ___init, the reset methods, setInputComponentState and executeSearch read this flag, so it
     * affects only calls made after it is set.
     */
    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    /**
     * Puts searchCriteria back into placeholder state, so the next click clears it.
     */
    private void resetField() {
        criteriaActivatedFirstTime = false;
        searchCriteria.setText("AQL command");
        searchCriteria.setStyle(CRITERIA_INACTIVE);
    }

    /**
     * Message handler that only dims the criteria field; the call is wrapped in
     * ExecutorUtil.executeSuperSilently.
     */
    @Message(type = "inactivate_criteria_field")
    public void inactivateCriteriaField() {
        ExecutorUtil.executeSuperSilently(() -> {
            searchCriteria.setStyle(CRITERIA_INACTIVE);
        });
    }

    /**
     * The advanced view is fixed at 155 px and shows or hides the form controls; hiding also
     * clears scaffoldMode. The mini view is fixed at 90 px and ignores the argument.
     */
    private void setInputComponentState(boolean visible) {
        if (advanced) {
            anchorPane.setMaxHeight(155);
            anchorPane.setMinHeight(155);
            if (visible) {
                GuiUtils2.show(controlNodes);
            } else {
                scaffoldMode = false;
                GuiUtils2.hide(controlNodes);
            }
        } else {
            anchorPane.setMaxHeight(90);
            anchorPane.setMinHeight(90);
        }
    }

    /**
     * True when the raw text passes Support.isValidAqlCommand, any text field is non-empty, or any
     * box or set holds a selection. executeSearch only calls it when advanced is true, so the mini
     * view never reaches these field reads.
     */
    private boolean isSomethingSelected() {
        return Support.isValidAqlCommand(searchCriteria.getText()) ||
                name.getText().length() > 0 ||
                group.getText().length() > 0 ||
                handle.getText().length() > 0 ||
                event.getText().length() > 0 ||
                year.getSelectionModel().getSelectedItem() != null ||
                selectedCategories.size() > 0 ||
                selectedSubCategories.size() > 0 ||
                rating.getSelectionModel().getSelectedItem() != null ||
                selectedImageTypes.size() > 0 ||
                selectedRepos.size() > 0 ||
                sortOrder.getSelectionModel().getSelectedItem() != null ||
                sortBy.getSelectionModel().getSelectedItem() != null ||
                latest.getSelectionModel().getSelectedItem() != null;
    }

    /**
     * Leaves scaffold mode for good: sets the manual flag so ___init will not restore the
     * controls, shows reset only if something is selected, positions the save button, then hides
     * the controls.
     */
    private void disableScaffold() {
        manualScaffoldTurnOff = true;
        scaffoldMode = false;
        resetAqlButton.setVisible(isSomethingSelected());
        enableSearchButton();
        setInputComponentState(false);
    }

    @Message(type = "shift_pressed", partOfActiveView = true)
    public void ___consumeShiftPressedUnpressedEvent(Boolean shiftPressed) {
        this.shiftPressed = shiftPressed;
    }

    /**
     * Rebuilds the device children from the current device list. Layouts without a tree have no
     * u64Tree and return at once.
     */
    @Message(type = "ultimate_refresh_tree")
    public void ___refreshU64Tree() {
        if (u64Tree == null) {
            return;
        }
        u64Tree.getChildren().clear();
        for (U64Device device : u64Service.getDevices()) {
            TreeItem<TreeBaseParent> deviceItem = new TreeItem<>(U64LeafTreeType.newBuilder()
                    .type(TreeBaseParent.TYPE.ULTIMATE_DEVICE)
                    .imageView(device.getU64TreeImage(Support.TREES.LEFT))
                    .u64Device(device)
                    .name(device.getNameOrIp())
                    .build());
            u64Tree.getChildren().add(deviceItem);
        }
    }

    /**
     * Adds a Devices node under the root with one child per known device, and expands both the
     * root and the Devices node.
     */
    private void initTree() {
        u64Tree = new TreeItem<>(U64LeafTreeType.newBuilder()
                .type(TreeBaseParent.TYPE.ULTIMATE_ROOT)
                .imageView(imageResolveService.getThemedImageView("tree-devices.png"))
                .name("Devices")
                .build());
        rootTree.getChildren().add(u64Tree);
        rootTree.setExpanded(true);
        if (u64Tree == null) {
            return;
        }
        u64Tree.getChildren().clear();
        for (U64Device device : u64Service.getDevices()) {
            TreeItem<TreeBaseParent> deviceItem = new TreeItem<>(U64LeafTreeType.newBuilder()
                    .type(TreeBaseParent.TYPE.ULTIMATE_DEVICE)
                    .imageView(device.getU64TreeImage(Support.TREES.LEFT))
                    .u64Device(device)
                    .name(device.getNameOrIp())
                    .build());
            u64Tree.getChildren().add(deviceItem);
        }
        u64Tree.setExpanded(true);

    }

    /**
     * Leaving a cell calls updateUltimateImage() on every device and removes the drop border.
     */
    private void dragExit(DragEvent event, TreeCell<TreeBaseParent> draggedOverCell) {
        u64Service.getDevices().stream().forEach(item -> item.updateUltimateImage());
        clearDropLocation();
    }

    /**
     * Executes the drop on the target device. Tree payloads and external files take separate
     * branches, and the third argument is the hover timer result from viewPopupForMountOnly.
     */
    private void drop(DragEvent event, TreeCell<TreeBaseParent> droppedOnCell) {
        u64Service.getDevices().stream().forEach(item -> item.updateUltimateImage());
        TreeItem<TreeBaseParent> dragdropPayload = (TreeItem) DragDropHolder.getPayload(event, true);
        TreeItem<TreeBaseParent> droppedOverItem = droppedOnCell.getTreeItem();

        // When the dragboard carries files the source counts as EXTERNAL_FILE, and the tree
        // payload type is not read.
        TreeBaseParent.TYPE draggedFromItemType = (event.getDragboard() != null && event.getDragboard().hasFiles()) ? TreeBaseParent.TYPE.EXTERNAL_FILE : dragdropPayload.getValue().getType();
        TreeBaseParent.TYPE droppedOnItemType = droppedOverItem.getValue() != null ? droppedOverItem.getValue().getType() : TreeBaseParent.TYPE.NULL;

        // MainTreeUtil.equalsAny receives the target type, ULTIMATE_DEVICE, the source type and
        // the accepted source types for tree items.
        if (MainTreeUtil.equalsAny(droppedOnItemType, TreeBaseParent.TYPE.ULTIMATE_DEVICE, draggedFromItemType,
                TreeBaseParent.TYPE.SYSTEM_FILE, TreeBaseParent.TYPE.LATEST_ITEM_FILE,
                TreeBaseParent.TYPE.COLLECTION_ITEM_FILE, TreeBaseParent.TYPE.DRAGDROPITEM)) {
            ExecuteFileService.getInstance().executeOnUltimate(TreeHelper.getU64LeafValue(droppedOverItem).getU64Device(), dragdropPayload, viewPopupForMountOnly(dragdropPayload, droppedOverItem, event));
            u64Service.getDevices().stream().forEach(item -> item.updateUltimateImage());
        } else if (MainTreeUtil.equalsAny(droppedOnItemType, TreeBaseParent.TYPE.ULTIMATE_DEVICE, draggedFromItemType, TreeBaseParent.TYPE.EXTERNAL_FILE)) {
            // For external files only the first file on the dragboard is sent to the device.
            ExecuteFileService.getInstance().executeOnUltimate(TreeHelper.getU64LeafValue(droppedOverItem).getU64Device(), event.getDragboard().getFiles().get(0), viewPopupForMountOnly(dragdropPayload, droppedOverItem, event));
            u64Service.getDevices().stream().forEach(item -> item.updateUltimateImage());
        }
        clearDropLocation();
    }

    /**
     * Returns true only when the same source and target, compared by toString, have been seen on
     * consecutive calls for more than 1500 ms and the target holds a U64 device. Example: a call
     * at t=0 records the pair and returns false; the same pair at t=800 returns false; at t=1600
     * it returns true and marks the device image with updateUltimateImage(true).
     */
    private boolean viewPopupForMountOnly(Object fromT, TreeItem<? extends Object> to, DragEvent event) {
        // Files on the dragboard take precedence over the tree payload as the source.
        Object from = fromT;
        if (event.getDragboard() != null && event.getDragboard().getFiles() != null && event.getDragboard().getFiles().size() > 0) {
            from = event.getDragboard().getFiles().get(0);
        }

        boolean isToU64 = to.getValue() instanceof U64LeafTreeType;
        boolean isToEmulator = to.getValue() instanceof EmulatorTreeType;
        // Only U64 or emulator targets start or continue the hover timer.
        if (!isToU64 && !isToEmulator) {
            // it's not going to an U64 or an emulator, ignore
            return false;
        }

        // The first call, or any null side, records the pair and starts the timer.
        if (fromPreviousCycle == null || toPrevCycle == null || (from == null || to == null)) {
            time = System.currentTimeMillis();
            fromPreviousCycle = from;
            toPrevCycle = to;
            return false;
        }

        // A matching pair falls through and keeps its original start time; any other pair restarts
        // the timer and clears mountOnlyDevice.
        if (from.toString().equals(fromPreviousCycle.toString()) && to.toString().equals(toPrevCycle.toString())) {

        } else {
            time = System.currentTimeMillis();
            mountOnlyDevice = null;
            fromPreviousCycle = from;
            toPrevCycle = to;
            return false;
        }

        fromPreviousCycle = from;
        toPrevCycle = to;
        // Hovering on the same pair for 1500 ms or less returns false.
        if (System.currentTimeMillis() - time > 1500) {
        } else {
            return false;
        }

        try {
            // The generic cast is unchecked, so with an emulator target the ClassCastException is
            // thrown at getU64Device and caught, and emulators therefore always yield false.
            TreeItem<U64LeafTreeType> it = (TreeItem<U64LeafTreeType>) to;
            U64Device device = it.getValue().getU64Device();
            device.updateUltimateImage(true);
        } catch (ClassCastException e) {
            return false;
        }
        return true;
    }

    /**
     * Accepts MOVE over valid device targets, borders the cell and advances the hover timer; the
     * timer result is ignored here and read again on drop. Over any other target the hover state
     * is reset.
     */
    private void dragOver(DragEvent event, TreeCell<TreeBaseParent> draggedOverCell) {
        TreeItem<TreeBaseParent> draggedFromItem = (TreeItem) DragDropHolder.getPayload(event);
        TreeItem<TreeBaseParent> droppedOverItem = draggedOverCell.getTreeItem();

        // Empty cells have no tree item, so the event is ignored.
        if (droppedOverItem == null) {
            return;
        }

        TreeBaseParent.TYPE draggedFromItemType = (event.getDragboard() != null && event.getDragboard().hasFiles()) ? TreeBaseParent.TYPE.EXTERNAL_FILE : draggedFromItem.getValue().getType();
        TreeBaseParent.TYPE droppedOnItemType = droppedOverItem.getValue() != null ? droppedOverItem.getValue().getType() : TreeBaseParent.TYPE.NULL;

        if (MainTreeUtil.equalsAny(droppedOnItemType,
                TreeBaseParent.TYPE.ULTIMATE_DEVICE, draggedFromItemType, TreeBaseParent.TYPE.SYSTEM_FILE,
                TreeBaseParent.TYPE.LATEST_ITEM_FILE, TreeBaseParent.TYPE.COLLECTION_ITEM_FILE,
                TreeBaseParent.TYPE.EXTERNAL_FILE, TreeBaseParent.TYPE.DRAGDROPITEM) ||
                MainTreeUtil.equalsAny(droppedOnItemType,
                        TreeBaseParent.TYPE.ULTIMATE_DEVICE, draggedFromItemType, TreeBaseParent.TYPE.ULTIMATE_DEVICE)) {
            event.acceptTransferModes(TransferMode.MOVE);
            dropZone = draggedOverCell;
            dropZone.setStyle("-fx-border-color: #333333; -fx-border-width: 0 0 2 0; -fx-padding: 3 3 1 3");

            viewPopupForMountOnly(draggedFromItem, draggedOverCell.getTreeItem(), event);
        } else {
            clearTreeMountStatus();
        }
    }

    /**
     * Resets the shared hover state, so the next hover over a device starts its 1500 ms timer from
     * zero.
     */
    private void clearTreeMountStatus() {
        if (mountOnlyDevice != null) {
            mountOnlyDevice = null;
        }
        clearDropLocation();
        fromPreviousCycle = null;
        toPrevCycle = null;
        time = 0;
        prevCaller = 0;
    }

    /**
     * Refreshes treeView so cells re-render after style and image changes.
     */
    private void clearDropLocation() {
        if (dropZone != null) {
            dropZone.setStyle("");
        }
        treeView.refresh();
    }

    /**
     * On a right click over a device item, attaches a context menu built for that device. Other
     * node types and plain clicks do nothing.
     */
    private void handle(KeyOrEnterEvent event) {
        TreeItem<TreeBaseParent> selectedItem = (TreeItem<TreeBaseParent>) treeView.getSelectionModel().getSelectedItem();
        if (MainTreeUtil.getNodeType(selectedItem) == TreeBaseParent.TYPE.ULTIMATE_DEVICE) {
            U64LeafTreeType u64DeviceType = (U64LeafTreeType) selectedItem.getValue();
            if (event.isRightClickEvent()) {
                treeView.setContextMenu(MainTreeUtil.buildU64ContextMenu(u64DeviceType.getU64Device()).build());
            }
        }
    }

    /**
     * Called by FXMLLoader after injection. It resolves services, creates the selection sets,
     * registers for messages, builds the tree when present, wires every input handler and fills
     * the choice boxes.
     */
    @FXML
    public void initialize() {
        imageResolveService = ImageResolveService.getInstance();
        u64Service = U64Service.getInstance();
        // Inputs and labels toggled together by setInputComponentState; some entries may be null
        // in the mini view.
        controlNodes = new Node[]{name, group, handle, event, rating, imageTypes, repos, categories,
                subCategories, nameLabel, groupLabel, handleLabel, eventLabel, imageTypeLabel,
                ratingLabel, reposLabel, categories, subCategoriesLabel, categoryLabel, subCategories,
                year, yearLabel, sortOrder, sortOrderLabel, sortBy, sortByLabel, latestLabel, latest};

        selectedImageTypes = new HashSet<>();
        selectedRepos = new HashSet<>();
        selectedCategories = new HashSet<>();
        selectedSubCategories = new HashSet<>();

        resetSearchImageView.toFront();
        // The save button's starting X is recorded before any repositioning by enableSearchButton.
        Optional.ofNullable(saveSearchButton).ifPresent(button -> saveButtonInitialXLocation = saveSearchButton.getLayoutX());
        searchService = SearchService.getInstance();
        MessagingService.getInstance().register(this);

        // search while entering criteria
        dupeEventConsumer = new DuplicateEventConsumer<>(700, () -> executeSearch());

        // The advanced consumer exists only when the form has a name field, which is also the
        // condition for wiring the text field listeners.
        Optional.ofNullable(name).ifPresent(tf -> advancedDupeEventConsumer = new DuplicateEventConsumer<>(700, payload -> buildAql((TextField) payload)));

        MessagingService.getInstance().register(this);

        if (treeView != null) {  // not every layout contains the tree
            treeView.setMinHeight(100);
            treeView.setStyle("-fx-border-color: #202020;");

            // handle cell rendering
            treeView.setCellFactory(
                    treeView -> {
                        // Cells are reused as the tree scrolls, so empty cells must clear text,
                        // graphic and disclosure node or they keep stale content.
                        TreeCell<TreeBaseParent> cell = new TreeCell<TreeBaseParent>() {
                            @Override
                            protected void updateItem(TreeBaseParent treeBaseParent, boolean empty) {
                                super.updateItem(treeBaseParent, empty);
                                if (empty || treeBaseParent == null) {
                                    setText(null);
                                    setGraphic(null);
                                    setDisclosureNode(null);
                                } else {
                                    setGraphic(treeBaseParent.getImageView());
                                    setText(treeBaseParent.toString());
                                }
                            }
                        };

                        // drag and drop handling
                        cell.setOnDragOver(event -> dragOver(event, cell));
                        // Each cell forwards drag events to the shared handlers together with
                        // itself, so the handlers know which item is the target.
                        cell.setOnDragExited(event -> dragExit(event, cell));
                        cell.setOnDragDropped(event -> drop(event, cell));
                        cell.setOnDragDone(event -> clearDropLocation());

                        return cell;
                    });

            // setup tree
            rootTree = new TreeItem<>(ArtifactLeafTreeType.newBuilder().id(-1L).type(TreeBaseParent.TYPE.ROOT).name("").build());
            rootTree.setExpanded(true);
            treeView.setRoot(rootTree);
            initTree();

            // differentiate between doubleclick and singleclick
            DoubleclickDetectionHandler doubleClickDetection = new DoubleclickDetectionHandler(event -> handle(event));

            // listen to mouse presses
            treeView.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> doubleClickDetection.handleEvent(KeyOrEnterEvent.of((MouseEvent) event)));

        }

        Optional.ofNullable(latestReleasesLabel).ifPresent(label -> GuiUtils2.setFont(20, label));

        // Arrow keys are ignored. A search is queued only when the text is longer than 3
        // characters or empty: typing "abc" queues nothing, "abcd" does, and deleting back to
        // empty queues one so the results reset.
        searchCriteria.setOnKeyReleased(evt -> {
            if (evt.getCode() == KeyCode.LEFT || evt.getCode() == KeyCode.RIGHT || evt.getCode() == KeyCode.UP || evt.getCode() == KeyCode.DOWN) {
                return;
            }
            if (searchCriteria.getText().length() > 3 || searchCriteria.getText().length() == 0) {
                dupeEventConsumer.registerEvent();
            }

            // Typing raw AQL in the advanced view hides the form controls for good until a reset.
            if (advanced && scaffoldMode) {
                disableScaffold();
                FlashNotificationSupport.flashNotificationMediumInfo("Leaving scaffold mode! Best of luck ;-)");
            }
        });

        // Overwrite and Save As are enabled only when the field holds user-entered text rather
        // than the placeholder.
        Supplier<Boolean> showMenu = () -> (searchCriteria.getText().length() > 0 && criteriaActivatedFirstTime) ? Boolean.TRUE : Boolean.FALSE;

        // Right click rebuilds the context menu from the saved search history on every press; any
        // other press activates the field and clears the placeholder once.
        searchCriteria.setOnMousePressed(evt -> {
            if (evt.isSecondaryButtonDown()) {
                ContextMenuBuilder contextMenuBuilder =
                        ContextMenuBuilder.newBuilder()
                                .addMenu("/Save")
                                .addMenu("/Save/Overwrite", showMenu)
                                .addMenuItem("/Save/Save As...", showMenu, save -> openSearchDialog())
                                .addMenu("/Saved Searches");
                // Choosing a saved search loads its AQL, marks the field active, hides the save
                // button and runs the search.
                searchService.getSearchHistory(SavedSearch.TYPE.AQL).stream().forEach(item -> {
                    contextMenuBuilder.addMenuItem("/Saved Searches/" + item.getName(), ev -> {
                        searchCriteria.setText(item.getAql());
                        criteriaActivatedFirstTime = true;
                        searchCriteria.setStyle(CRITERIA_ACTIVE);
                        saveSearchButton.setVisible(false);
                        executeSearch();
                    });
                });
                // Each Overwrite entry saves the current field text under that existing name.
                searchService.getSearchHistory(SavedSearch.TYPE.AQL).stream().forEach(item -> {
                    contextMenuBuilder.addMenuItem("/Save/Overwrite/" + item.getName(), showMenu, ev -> {
                        searchService.addToSearchAql(SavedSearch.ofAql(item.getName(), searchCriteria.getText()));
                    });
                });
                contextMenuBuilder.addMenuItem("/Save/Manage Saved Searches", ev -> {
                    GuiUtils2.showDialog(DialogProperties.newBuilder()
                            .fxml("search-manage-saved-search.fxml")
                            .title("Manage Searches")
                            .params(SavedSearch.TYPE.AQL)
                            .owner(GlobalRepoService.getInstance().getPrimaryStage())
                            .build());
                });

                searchCriteria.setContextMenu(contextMenuBuilder.build());
            } else {
                searchCriteria.setStyle(CRITERIA_ACTIVE);
                if (!criteriaActivatedFirstTime) {
                    searchCriteria.setText(StringUtils.EMPTY);
                    criteriaActivatedFirstTime = true;
                }
            }
        });

        // Image types alone also call toggleChecked on the picked item. Selection rules: the clear
        // option empties the set and the box; with shift a pick toggles membership; otherwise the
        // set becomes that one item. Example: pick A, shift-pick B gives {A, B}; shift-pick A
        // again gives {B}; a plain pick of C gives {C}.
        Optional.ofNullable(imageTypes).ifPresent(types -> {
            types.setOnAction(selected -> {
                ChoiceBoxModel selectedItem = imageTypes.getSelectionModel().getSelectedItem();
                selectedItem.toggleChecked();
                if (selectedItem.isClearSelected()) {
                    selectedImageTypes.clear();
                    disableOnActionAndClear(imageTypes);
                } else if (shiftPressed) {
                    if (selectedImageTypes.contains(selectedItem)) {
                        selectedImageTypes.remove(selectedItem);
                    } else {
                        selectedImageTypes.add(selectedItem);
                    }
                } else {
                    selectedImageTypes.clear();
                    selectedImageTypes.add(selectedItem);
                }

                buildAql();
            });
        });

        // Same selection rules as image types, without toggleChecked.
        Optional.ofNullable(repos).ifPresent(repos -> {
            repos.setOnAction(selected -> {
                ChoiceBoxModel selectedItem = repos.getSelectionModel().getSelectedItem();
                if (selectedItem.isClearSelected()) {
                    disableOnActionAndClear(repos);
                    selectedRepos.clear();
                } else if (shiftPressed) {
                    if (selectedRepos.contains(selectedItem)) {
                        selectedRepos.remove(selectedItem);
                    } else {
                        selectedRepos.add(selectedItem);
                    }
                } else {
                    selectedRepos.clear();
                    selectedRepos.add(selectedItem);
                }
                buildAql();
            });
        });

        // Same selection rules for categories.
        Optional.ofNullable(categories).ifPresent(category -> {
            category.setOnAction(selected -> {
                ChoiceBoxModel selectedItem = category.getSelectionModel().getSelectedItem();
                if (selectedItem.isClearSelected()) {
                    disableOnActionAndClear(category);
                    selectedCategories.clear();
                } else if (shiftPressed) {
                    if (selectedCategories.contains(selectedItem)) {
                        selectedCategories.remove(selectedItem);
                    } else {
                        selectedCategories.add(selectedItem);
                    }
                } else {
                    selectedCategories.clear();
                    selectedCategories.add(selectedItem);
                }
                buildAql();
            });
        });

        // Same selection rules for subcategories.
        Optional.ofNullable(subCategories).ifPresent(subCategories -> {
            subCategories.setOnAction(selected -> {
                ChoiceBoxModel selectedItem = subCategories.getSelectionModel().getSelectedItem();
                if (selectedItem.isClearSelected()) {
                    disableOnActionAndClear(subCategories);
                    selectedSubCategories.clear();
                } else if (shiftPressed) {
                    if (selectedSubCategories.contains(selectedItem)) {
                        selectedSubCategories.remove(selectedItem);
                    } else {
                        selectedSubCategories.add(selectedItem);
                    }
                } else {
                    selectedSubCategories.clear();
                    selectedSubCategories.add(selectedItem);
                }
                buildAql();
            });
        });

        // Single-value box: the clear option resets it without firing the handler again, then the
        // query is rebuilt.
        Optional.ofNullable(latest).ifPresent(year -> {
            latest.setOnAction(selected -> {
                ChoiceBoxModel selectedItem = latest.getSelectionModel().getSelectedItem();
                if (selectedItem.isClearSelected()) {
                    disableOnActionAndClear(latest);
                }
                buildAql();
            });
        });

        // Single-value box for the date term, cleared the same way.
        Optional.ofNullable(year).ifPresent(year -> {
            year.setOnAction(selected -> {
                ChoiceBoxModel selectedItem = year.getSelectionModel().getSelectedItem();
                if (selectedItem.isClearSelected()) {
                    disableOnActionAndClear(year);
                }
                buildAql();
            });
        });

        // Single-value box for sort order.
        Optional.ofNullable(sortOrder).ifPresent(sortOrder -> {
            sortOrder.setOnAction(selected -> {
                ChoiceBoxModel selectedItem = sortOrder.getSelectionModel().getSelectedItem();
                if (selectedItem.isClearSelected()) {
                    disableOnActionAndClear(sortOrder);
                }
                buildAql();
            });
        });

        // Single-value box for the sort field.
        Optional.ofNullable(sortBy).ifPresent(sortBy -> {
            sortBy.setOnAction(selected -> {
                ChoiceBoxModel selectedItem = sortBy.getSelectionModel().getSelectedItem();
                if (selectedItem.isClearSelected()) {
                    disableOnActionAndClear(sortBy);
                }
                buildAql();
            });
        });

        // No clear handling here; populateRatings treats the clear option as no rating and nulls
        // the value.
        Optional.ofNullable(rating).ifPresent(rating -> {
            rating.setOnAction(selected -> {
                buildAql();
            });
        });

        // All four text fields share the one consumer created above.
        Optional.ofNullable(name).ifPresent(textField -> {
            setupTextfieldListener(textField, advancedDupeEventConsumer);
        });

        Optional.ofNullable(group).ifPresent(textField -> {
            setupTextfieldListener(textField, advancedDupeEventConsumer);
        });

        Optional.ofNullable(handle).ifPresent(textField -> {
            setupTextfieldListener(textField, advancedDupeEventConsumer);
        });

        Optional.ofNullable(event).ifPresent(textField -> {
            setupTextfieldListener(textField, advancedDupeEventConsumer);
        });

        // add data to the ChoiceBox
        populateSelection(CATEGORY_TYPE_KEY, imageTypes);
        populateSelection(CATEGORY_RATING_KEY, rating);
        populateSelection(REPO_PRESET_KEY, repos);
        populateSelection(CATEGORY_PRESET_KEY, categories);
        populateSelection(CATEGORY_LATEST_KEY, latest);
        populateSelection(CATEGORY_SUBCAT_KEY, subCategories);
        populateSelection(CATEGORY_DATE_KEY, year);
        populateSelection(CATEGORY_ORDER_KEY, sortOrder);
        populateSelection(CATEGORY_SORT_KEY, sortBy);
    }

    /**
     * Asks for a name, then saves the current field text under it. If a search of that name
     * already exists, a confirm dialog must approve the overwrite first; the text is read when the
     * dialog closes, not when it opens.
     */
    private void openSearchDialog() {
        GuiUtils2.showDialog(DialogProperties.newBuilder("choose-name.fxml")
                .title("Pick a Name for your search")
                .params("Name", null, Support.standardFoldernameWithLength32)
                .owner(Support.getPrimaryStage())
                .onCloseCallback(ctrl -> {
                    ChooseNameController chooseNameController = (ChooseNameController) ctrl;
                    if (searchService.searchExist(chooseNameController.getFolderName(), SavedSearch.TYPE.AQL)) {
                        GenericControllerResponseCallback<GenericMessageDialogController> closeCallback = ctrlOverwrite -> {
                            if (ctrlOverwrite.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM) {
                                searchService.addToSearchAql(SavedSearch.ofAql(chooseNameController.getFolderName(), searchCriteria.getText()));
                                FlashNotificationSupport.flashNotificationTextOk("The search was saved");
                            }
                        };
                        GenericMessageDialogController.withConfirmProps("Overwrite " + chooseNameController.getFolderName() + " ?", "Are you sure?", Support.getPrimaryStage())
                                .withCallback(closeCallback).show();
                    } else {
                        searchService.addToSearchAql(SavedSearch.ofAql(chooseNameController.getFolderName(), searchCriteria.getText()));
                        FlashNotificationSupport.flashNotificationTextOk("The search was saved");
                    }
                }).build());
    }

    /**
     * A rebuild is queued only at more than 2 characters or when empty: "ab" queues nothing, "abc"
     * does. Losing focus dims all four fields, not just this one.
     */
    private void setupTextfieldListener(TextField tf, DuplicateEventConsumer advancedDupeEventConsumer) {
        tf.setOnKeyReleased(evt -> {
            tf.setStyle(CRITERIA_ACTIVE);
            if (tf.getText().length() > 2 || tf.getText().length() == 0) {
                advancedDupeEventConsumer.registerEvent(tf);
            }
        });
        tf.setOnMousePressed(evt -> tf.setStyle(CRITERIA_ACTIVE));
        tf.focusedProperty().addListener((dontCare, dontCare2, val) -> {
            if (val) {
                tf.setStyle(CRITERIA_ACTIVE);
            } else {
                inactiveStyle();
            }
        });
    }

    /**
     * Dims all four text fields at once; the calls are wrapped in
     * ExecutorUtil.executeSuperSilently.
     */
    private void inactiveStyle() {
        ExecutorUtil.executeSuperSilently(() -> {
            name.setStyle(CRITERIA_INACTIVE);
            group.setStyle(CRITERIA_INACTIVE);
            handle.setStyle(CRITERIA_INACTIVE);
            event.setStyle(CRITERIA_INACTIVE);
        });
    }

    /**
     * Reached through the advanced consumer. It rebuilds and searches, then dims the four fields
     * again.
     */
    private void buildAql(TextField tf) {
        buildAql();
        inactiveStyle();
    }

    /**
     * Each populate method replaces only its own placeholder, so their order does not change the
     * result. Example with the full template and only name "Foo" set: populateGeneral inserts the
     * AqlUtil term for "foo", every other placeholder becomes empty, and formatAql trims the
     * leftover spaces down to that single term.
     */
    private void buildAql() {
        builtAql = AQL;
        populateGeneral(name, NAME_PLACEHOLDER, AQL_NAME);
        populateGeneral(group, GROUP_PLACEHOLDER, AQL_GROUP);
        populateGeneral(handle, HANDLE_PLACEHOLDER, AQL_HANDLE);
        populateGeneral(event, EVENT_PLACEHOLDER, AQL_EVENT);
        populateImageTypes();
        populateRatings();
        populateRepos();
        populateLatest();
        populateCategories();
        populateSubCategories();
        populateYear();
        populateSortOrder();
        populateSortBy();
        // Marking the field activated stops the next click from wiping the generated query as if
        // it were the placeholder.
        criteriaActivatedFirstTime = true;
        String aqlCommand = formatAql(builtAql);
        // An empty result shows the placeholder text, so enableSearchButton still sees a non-empty
        // field.
        if (aqlCommand.length() == 0) {
            searchCriteria.setText("AQL command");
        } else {
            searchCriteria.setText(aqlCommand);
        }

        enableSearchButton();
        executeSearch();
    }

    /**
     * Collapses every whitespace run to one space and trims both ends, then joins adjacent
     * parenthesised groups with "&". Example: "(a)   (b) " becomes "(a) (b)" and then "(a) & (b)".
     */
    private String formatAql(String aql) {
        String tmp = aql.replaceAll("\\s+", " ").stripLeading().stripTrailing();
        return tmp.replaceAll("\\) \\(", ") & (");
    }

    /**
     * Switches to the simple template and resets, then builds an injected query that ORs the name,
     * group and handle terms for the same text. It also fills all three fields with that text so a
     * later buildAql reproduces the query. The search runs when ___init picks up injectedAql.
     */
    public void ___setAqlSimple(String aql) {
        AQL = SIMPLE_AQL_TEMPLATE;
        keepSimple = true;
        resetAql();
        injectedAql = " (" + formatAql(
                AqlUtil.aqlCommand(AQL_NAME, aql, AqlUtil.aqlDirectiveParanthesisAndDoubleQuotes()) +
                        " | " +
                        AqlUtil.aqlCommand(AQL_GROUP, aql, AqlUtil.aqlDirectiveParanthesisAndDoubleQuotes()) +
                        " | " +
                        AqlUtil.aqlCommand(AQL_HANDLE, aql, AqlUtil.aqlDirectiveParanthesisAndDoubleQuotes())) + ") ";
        criteriaActivatedFirstTime = true;
        name.setText(aql);
        group.setText(aql);
        handle.setText(aql);
        inactiveStyle();
        // Stores the keepSimple flag so it is kept in GlobalRepoService; the reset methods remove
        // it.
        GlobalRepoService.getInstance().setBoolean("keepsimplestate", keepSimple);
    }

    /**
     * Keeps the saved AQL for ___init to display and run, and leaves scaffold mode so the form
     * controls are hidden.
     */
    public void ___setSavedAqlSearch(SavedSearch savedSearch) {
        injectedAql = savedSearch.getAql();
        criteriaActivatedFirstTime = true;
        disableScaffold();
    }

    /**
     * Non-empty text is lowercased and wrapped by AqlUtil with the parenthesis and double quote
     * directive; empty text removes the placeholder.
     */
    private void populateGeneral(TextField tf, String tag, String aqlCommand) {
        if (StringUtils.isNotEmpty(tf.getText())) {
            builtAql = StringUtils
                    .replace(builtAql, tag, AqlUtil.aqlCommand(aqlCommand, tf.getText().toLowerCase(), AqlUtil.aqlDirectiveParanthesisAndDoubleQuotes()));
        } else {
            builtAql = StringUtils.replace(builtAql, tag, "");
        }
    }

    /**
     * The save button appears whenever the field has text. It sits at its original X when reset is
     * visible, otherwise 70 px further left. Example: a start X of 500 becomes 430 while reset is
     * hidden.
     */
    private void enableSearchButton() {
        if (searchCriteria.getText().length() > 0) {
            saveSearchButton.setVisible(true);
            if (resetAqlButton.isVisible()) {
                saveSearchButton.setLayoutX(saveButtonInitialXLocation);
            } else {
                saveSearchButton.setLayoutX(saveButtonInitialXLocation - 70);
            }
        } else {
            saveSearchButton.setVisible(false);
        }
    }

    /**
     * A missing or clear selection removes the term and also nulls the box value, so the clear
     * option does not stay displayed.
     */
    private void populateRatings() {
        ChoiceBoxModel currentRating = rating.getSelectionModel().getSelectedItem();
        if (currentRating == null || currentRating.isClearSelected()) {
            builtAql = StringUtils.replace(builtAql, RATING_PLACEHOLDER, "");
            rating.valueProperty().setValue(null);
        } else {
            builtAql = StringUtils.replace(builtAql, RATING_PLACEHOLDER, AqlUtil.aqlCommand(AQL_RATING, currentRating.getVal(), AqlUtil.aqlDirectiveParanthesis()));
        }
    }

    /**
     * Same pattern for the date term from the year box.
     */
    private void populateYear() {
        ChoiceBoxModel currentYear = year.getSelectionModel().getSelectedItem();
        if (currentYear == null || currentYear.isClearSelected()) {
            builtAql = StringUtils.replace(builtAql, DATE_PLACEHOLDER, "");
            year.valueProperty().setValue(null);
        } else {
            builtAql = StringUtils.replace(builtAql, DATE_PLACEHOLDER, AqlUtil.aqlCommand(AQL_DATE, currentYear.getVal(), AqlUtil.aqlDirectiveParanthesis()));
        }
    }

    /**
     * Same pattern for the latest term.
     */
    private void populateLatest() {
        ChoiceBoxModel latestValue = latest.getSelectionModel().getSelectedItem();
        if (latestValue == null || latestValue.isClearSelected()) {
            builtAql = StringUtils.replace(builtAql, LATEST_PLACEHOLDER, "");
            latest.valueProperty().setValue(null);
        } else {
            builtAql = StringUtils.replace(builtAql, LATEST_PLACEHOLDER, AqlUtil.aqlCommand(AQL_LATEST, latestValue.getVal(), AqlUtil.aqlDirectiveParanthesis()));
        }
    }

    /**
     * Same pattern for sort order; only the exact value "Ascending" maps to asc.
     */
    private void populateSortOrder() {
        ChoiceBoxModel order = sortOrder.getSelectionModel().getSelectedItem();
        if (order == null || order.isClearSelected()) {
            builtAql = StringUtils.replace(builtAql, ORDER_PLACEHOLDER, "");
            sortOrder.valueProperty().setValue(null);
        } else {
            builtAql = StringUtils.replace(builtAql, ORDER_PLACEHOLDER, AqlUtil.aqlCommand(AQL_ORDER, order.getVal().equals(AQL_ASCENDING) ? AQL_ASC : AQL_DESC, AqlUtil.aqlDirectiveParanthesis()));
        }
    }

    /**
     * Same pattern for the sort field, using the choice's value as is.
     */
    private void populateSortBy() {
        ChoiceBoxModel by = sortBy.getSelectionModel().getSelectedItem();
        if (by == null || by.isClearSelected()) {
            builtAql = StringUtils.replace(builtAql, SORT_BY_PLACEHOLDER, "");
            sortBy.valueProperty().setValue(null);
        } else {
            builtAql = StringUtils.replace(builtAql, SORT_BY_PLACEHOLDER, AqlUtil.aqlCommand(AQL_SORT, by.getVal(), AqlUtil.aqlDirectiveParanthesis()));
        }
    }

    /**
     * Joins the getAql value of each selected type with commas, lowercased. HashSet order is not
     * fixed, so the listed order may vary between runs.
     */
    private void populateImageTypes() {
        if (selectedImageTypes.size() == 0) {
            builtAql = StringUtils.replace(builtAql, IMAGE_TYPES_PLACEHOLDER, "");
        } else {
            builtAql = StringUtils.replace(builtAql, IMAGE_TYPES_PLACEHOLDER, AqlUtil.aqlCommand(AQL_TYPE, (selectedImageTypes.stream().map(item -> item.getAql().toLowerCase()).collect(Collectors.joining(",")).toLowerCase()), AqlUtil.aqlDirectiveParanthesis()));
        }
    }

    /**
     * Joins the selected repo values with commas and lowercases them under the "repo" command.
     */
    private void populateRepos() {
        if (selectedRepos.size() == 0) {
            builtAql = StringUtils.replace(builtAql, REPOS_PLACEHOLDER, "");
        } else {
            builtAql = StringUtils.replace(builtAql, REPOS_PLACEHOLDER, AqlUtil.aqlCommand(REPO_PRESET_KEY, (selectedRepos.stream().map(item -> item.getVal()).collect(Collectors.joining(",")).toLowerCase()), AqlUtil.aqlDirectiveParanthesis()));
        }
    }


    /**
     * Joins the selected category values with commas and lowercases them under the "category"
     * command.
     */
    private void populateCategories() {
        if (selectedCategories.size() == 0) {
            builtAql = StringUtils.replace(builtAql, CATEGORIES_PLACEHOLDER, "");
        } else {
            builtAql = StringUtils.replace(builtAql, CATEGORIES_PLACEHOLDER, AqlUtil.aqlCommand(CATEGORY_PRESET_KEY, (selectedCategories.stream().map(item -> item.getVal()).collect(Collectors.joining(",")).toLowerCase()), AqlUtil.aqlDirectiveParanthesis()));
        }
    }

    /**
     * Joins the selected subcategory values with commas and lowercases them under the subcat
     * command.
     */
    private void populateSubCategories() {
        if (selectedSubCategories.size() == 0) {
            builtAql = StringUtils.replace(builtAql, SUBCATEGORIES_PLACEHOLDER, "");
        } else {
            builtAql = StringUtils.replace(builtAql, SUBCATEGORIES_PLACEHOLDER, AqlUtil.aqlCommand(AQL_SUBCAT, (selectedSubCategories.stream().map(item -> item.getVal()).collect(Collectors.joining(",")).toLowerCase()), AqlUtil.aqlDirectiveParanthesis()));
        }
    }

    /**
     * Clears Support's AQL consumers first. In the advanced view with nothing selected it only
     * signals "aql_search_clear". Otherwise it queues a switch to the result layout on the FX
     * thread for the advanced view and publishes the field text right away; on the FX thread the
     * publish runs before that queued switch.
     */
    private void executeSearch() {
        Support.clearAqlConsumers();
        if (advanced && !isSomethingSelected()) {
            MessagingService.getInstance().sendSignal("aql_search_clear");
            return;
        }
        Platform.runLater(() -> {
            if (advanced) {
                TentacleBase.alterControllerGroupState("aql", false);
                List<TentacleInjectContext> injectContexts = LayoutInjectContextBuilder
                        .newBuilder().keepStateForComponents("aqlsearch").build();
                TentacleLayoutManager.getInstance().activateLayout("main", "aql-content-file-view", injectContexts);
            }
        });
        MessagingService.getInstance().publish("aql_search", Pair.of(advanced ? PartOfView.AQL_SEARCH : PartOfView.LATEST_RELEASES, searchCriteria.getText()));
    }

    /**
     * Lifecycle callbacks required by TentacleComponentLifeCycle; this controller takes no action
     * on them.
     */
    @Override
    public void activate(String activeViewId) {
    }

    @Override
    public void inactive(String activeViewId) {
    }

    @Override
    public void resize(String activeViewId) {
    }

    /**
     * The mini view resets the latest-item flag and returns to the instructions layout, enabling
     * the "latest" group through the callback. The advanced view drops "keepsimplestate". Both
     * then clear, show the controls and search later on the FX thread.
     */
    @Message(type = "reset_search")
    public void __resetSearch() {
        if (!advanced) {
            GlobalRepoService.getInstance().setBoolean("LATEST_ITEM_SELECTED", Boolean.FALSE);
            TentacleLayoutManager.getInstance().activateLayout("main", "latest-images-view-instructions", () -> TentacleBase.alterControllerGroupState("latest", Boolean.TRUE));
        } else {
            GlobalRepoService.getInstance().remove("keepsimplestate");
        }
        Platform.runLater(() -> {
            resetAql();
            setInputComponentState(true);
            executeSearch();
        });
    }

    /**
     * Restores scaffold mode and hides both buttons, then rebuilds the query from whatever the
     * form still holds and searches. The template in AQL must already be set.
     */
    public void __resetAql() {
        setInputComponentState(true);
        if (advanced) {
            scaffoldMode = true;
            manualScaffoldTurnOff = false;
            resetAqlButton.setVisible(false);
            saveSearchButton.setVisible(false);
            buildAql();
            executeSearch();
        }
    }

    /**
     * Same name dialog as the Save As context menu entry.
     */
    public void __saveSearch() {
        openSearchDialog();
    }
}
