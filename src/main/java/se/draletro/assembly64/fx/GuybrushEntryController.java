/*
 * Edits one Guybrush entry in a dialog, either an existing one or a blank new one. `init` wires
 * the table and loads data through `populate`, which fetches the entry from `GuybrushService` and
 * fills the text fields, category choice, file table and screenshot. It then records those values
 * as the baseline for `wasValuesChanged`. Saving, adding a file or uploading a screenshot goes
 * through `createOrUpdateEntry`/`bootstrapIfNull`, so an unsaved entry gets a server id first, and
 * each change re-runs `populate` so `entry` matches the server. The "preserver" feature gates the
 * editing controls and the delete menu.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.KeyVal;
import se.draletro.assembly64.model.guybrush.GuybrushEntry;
import se.draletro.assembly64.model.guybrush.GuybrushItem;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.GuybrushService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.PlatformInfoService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.GuiUtils2;

public class GuybrushEntryController extends BaseGuiController {
    private Logger LOGGER = LoggerFactory.getLogger(GuybrushEntryController.class);
    @FXML
    private TableColumn<GuybrushItem, Long> id;
    @FXML
    private TableColumn<GuybrushItem, String> file;
    @FXML
    private TableView<GuybrushItem> fileList;
    @FXML
    private TextField name;
    @FXML
    private TextField group;
    @FXML
    private TextField handle;
    @FXML
    private TextField released;
    @FXML
    private ChoiceBox<KeyVal<Long, String>> category;
    @FXML
    private ImageView screenshotImage;
    @FXML
    private Button screenshotImageButton;
    @FXML
    private Button addManually;
    @FXML
    private Button saveImage;

    /**
     * Single list reused across `populate` calls; it is cleared and refilled rather than replaced,
     * so the table stays bound to the same instance.
     */
    private final ObservableList<GuybrushItem> files = FXCollections.observableArrayList();

    private GuybrushService guybrushService;

    /**
     * Current entry as last built or fetched by `populate`; most other methods read its id, so it
     * must be set by `init` before they run.
     */
    private GuybrushEntry entry;
    private Image img;

    /**
     * A null `tmp` opens the dialog for a new entry; otherwise only the id of `tmp` is used and
     * the entry is fetched again from the server.
     */
    public void init(GuybrushEntry tmp) {
        // Assigned here rather than at construction, so `populate` and every action method depend
        // on `init` having run first.
        this.guybrushService = GuybrushService.getInstance();
        
        id.setCellValueFactory(new PropertyValueFactory<>("id"));
        file.setCellValueFactory(new PropertyValueFactory<>("file"));
        
        // Populate data for first view
        if (Objects.nonNull(tmp)) {
            populate(tmp.getId());
        } else {
            populate(null);
        }
        
        fileList.setOnMousePressed(event -> {
            // A double-click downloads the selected file of the current `entry` and opens it in
            // the file viewer; a double-click with no selection does nothing.
            if(event.getClickCount() == 2) {
                GuybrushItem fileEntry = fileList.getSelectionModel().getSelectedItem();
                if (fileEntry == null) {
                    return;
                }
                File downloadedFileEntry = DownloadArtifactsService.getInstance().downloadGuybrushEntry(entry, fileEntry.getFile());
                
                FileViewerController.viewImage(FileViewerProps.of(ArtifactFile.toArtifactFile(downloadedFileEntry)));
            } else if (event.getButton() == MouseButton.SECONDARY || event.isControlDown()) {
                ContextMenu contextMenu = new ContextMenu();
                
                if (UserService.getInstance().hasFeature("preserver")) {
                    // The selection is captured when the menu is built, not when the item is
                    // clicked, so the null check at action time tests that earlier selection.
                    GuybrushItem fileEntry = fileList.getSelectionModel().getSelectedItem();
                    MenuItem mItem = new MenuItem("Delete entry");
                    
                    mItem.setOnAction(event2 -> {
                        if (fileEntry == null) {
                            return;
                        }
                        guybrushService.deleteFileInEntry(entry, fileEntry);
                        // Reloads the entry so the deleted file drops out of the table.
                        populate();
                    });
                    contextMenu.getItems().add(mItem);
                    fileList.setContextMenu(contextMenu);
                }
            }
        });
        
        // For users without the feature, the category is locked and the screenshot, add and save
        // buttons are hidden, so only the text fields remain editable.
        if (UserService.getInstance().hasNotFeature("preserver")) {
            category.setDisable(true);
            screenshotImageButton.setVisible(false);
            addManually.setVisible(false);
            saveImage.setVisible(false);
        }
    }
    
    /**
     * Reloads the current entry by its id; while that id is still null, this rebuilds a blank
     * entry instead.
     */
    private void populate() {
        populate(entry.getId());
    }

    /**
     * A null id builds a local blank entry with no id and category 0; any other id is fetched from
     * the server.
     */
    private void populate(Long id) {
        files.clear();
        
        // Fetch data from server
        if (id == null) {
            // Category 0 must be among the keys returned by `getCategories`, because the selection
            // step below calls `get()` on the match and throws when none is found.
            entry = GuybrushEntry.newBuilder().id(null).category(0L).build();
        } else {
            entry = guybrushService.getEntry(id);
        }
        
        // Add list of items for this entry
        if (Objects.nonNull(entry.getFiles())) {
            files.addAll(entry.getFiles());
            fileList.setItems(files);
            fileList.scrollTo(0);
        }
        
        // Fill entry in Gui
        name.setText(entry.getName());
        group.setText(entry.getGroup());
        handle.setText(entry.getHandle());
        released.setText(entry.getReleased());
        
        // The category choices are rebuilt on every call, then the one whose key equals the
        // entry's category is selected.
        category.getItems().clear();
        guybrushService.getCategories().stream().forEach(item -> category.getItems().add(item));
        category.getSelectionModel().select(category.getItems().stream().filter(item -> item.getKey().equals(entry.getCategory())).findFirst().get());
        
        // Fetch screenshot for this entry
        if (entry != null && entry.getId() != null) {
            File file = guybrushService.downloadScreenshot(new File(PathService.getInstance().getTmpFolder() + "/guybrushscreenshot.png"), this.entry.getId());
            if (file != null) {
                try (InputStream in = FileUtils.openInputStream(file)) {
                    this.img = new Image(in);
    
                    screenshotImage.setImage(this.img);
                } catch (Exception e) {
                    LOGGER.error("Unable to load image {}", this.entry.getId(), e);
                }
            }
        }
        
        // The baseline is stored last, so values set by `populate` itself never count as user
        // changes. The category is tracked by index, not by key.
        this.registerValuesToChangeHelper(name.getText(), group.getText(), handle.getText(), released.getText(), category.getSelectionModel().getSelectedIndex());
    }
    
    /**
     * Persists the form, which also reloads it, then closes the dialog.
     */
    public void save() {
        createOrUpdateEntry();
        
        close();
    }

    @Override
    public boolean wasValuesChanged() {
        return super.wasValuesChanged(name.getText(), group.getText(), handle.getText(), released.getText(), category.getSelectionModel().getSelectedIndex());
    }
    
    /**
     * Makes sure the entry exists on the server before files or images are attached to its id.
     * `createOrUpdateEntry` already reloads with the new id, and `populate()` then reloads that
     * same id again.
     */
    private void bootstrapIfNull() {
        if (this.entry.getId() == null) {
            createOrUpdateEntry();
            populate();
        }
    }

    public void uploadScreenshot() {
        // Runs before the file chooser, so a new entry is created on the server even when the user
        // cancels the chooser.
        bootstrapIfNull();
        
        try {
            File f = GuiUtils2.fileChooser(Support.getPrimaryStage(), "Add file", "screenshotdir", null);
            
            if (f != null) {
                // The bytes are read for the upload, and the file is opened a second time to
                // decode the preview image.
                byte[] bytes = FileUtils.readFileToByteArray(f);
                try (InputStream in = FileUtils.openInputStream(f)) {
                    this.img = new Image(in);
                }
                screenshotImage.setImage(this.img);
                
                // The file name is sent in lower case.
                guybrushService.addImage(this.entry.getId(), f.getName().toLowerCase(), bytes);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to upload screenshot for id {}", this.entry.getId(), e);
        }
    }

    /**
     * Sends the form to `updateEntry`, with a null id when the entry is new, then reloads using
     * the id of the returned entity. A category must be selected, or `getSelectedItem()` is null
     * and `getKey()` throws.
     */
    public void createOrUpdateEntry() {
        GuybrushEntry createdEntity = guybrushService.updateEntry(GuybrushEntry.newBuilder()
                                                        .category(category.getSelectionModel().getSelectedItem().getKey())
                                                        .name(name.getText())
                                                        .group(group.getText())
                                                        .handle(handle.getText())
                                                        .id(entry != null ? entry.getId() : null)
                                                        .released(released.getText())
                                                        .build());
        
        populate(createdEntity.getId());
    }
    
    public void addFile() {
        // Unlike `uploadScreenshot`, the entry is created on the server only after a file has been
        // chosen.
        File f = GuiUtils2.fileChooser(Support.getPrimaryStage(), "Add file", "guybrushuploadfiledir", null);
        
        if (f != null) {
            try {
                bootstrapIfNull();

                guybrushService.addFile(this.entry.getId(), f.getName(), FileUtils.readFileToByteArray(f));
                populate();
            } catch(Exception e) {
                LOGGER.error("Unable to upload screenshot for id {}", this.entry.getId(), e);
                // Failures are logged and rethrown unchecked, so they reach the caller.
                throw new RuntimeException(e);
            }
        }
    }
    
    public void openDownloadFolder() {
        // Downloads the whole entry and opens the folder that the download returns.
        PlatformInfoService.getInstance().openFolder(DownloadArtifactsService.getInstance().downloadGuybrushEntry(entry));
    }

}
