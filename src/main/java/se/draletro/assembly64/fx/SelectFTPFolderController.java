/*
 * Lets the user browse a remote FTP server as a tree that fills in as folders are opened, and pick
 * one folder as a destination path; it can also delete selected files. init builds a root item for
 * the server address and lists the top directory. Each mouse press then reads the current
 * selection and does one of four things: offers a delete menu for files, records a folder on a
 * single click, offers an immediate "Ftp Here!" choice on right click or Ctrl, or lists a folder's
 * children on a double click. The chosen path is kept in selectedDestination, which cancel clears
 * and callers read through getSelectedDestination.
 */
package se.draletro.assembly64.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.apache.commons.net.ftp.FTPFile;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.FtpEntry;
import se.draletro.assembly64.service.FTPService;
import se.draletro.assembly64.util.GuiUtils2;

public class SelectFTPFolderController extends BaseGuiController {

    /**
     * Absolute FTP path of the chosen folder. It is null until a folder is clicked and is reset to
     * null by cancel.
     */
    private String selectedDestination;

    @FXML
    private TreeView<FtpEntry> ftpTree;

    @FXML
    private Button selectButton;

    private TreeItem<FtpEntry> ftpRoot;
    private String ip;
    private FTPService ftpService;

    /**
     * Overload that uses the application's primary stage as the dialog owner.
     */
    public static void launchSelectFtpFolderDialog(final String ip, final GenericControllerResponseCallback callback) {
        launchSelectFtpFolderDialog(ip, callback, Support.getPrimaryStage());
    }

    /**
     * Any exception from building or showing the dialog is caught and shown as a connection error
     * message instead of being thrown.
     */
    public static void launchSelectFtpFolderDialog(final String ip, final GenericControllerResponseCallback callback, Stage owner) {
        try {
            GuiUtils2.showDialog(DialogProperties.newBuilder("select-ftp-folder.fxml").title("Select folder").params(ip).owner(owner).skipCallbackOnWindowClose(true).onCloseCallback(callback).build());
        } catch (Exception e) {
            GenericMessageDialogController.withErrorProps("Oops", "Unable to connect to u64").showAndWait();
        }
    }

    /**
     * Must run after FXML injection, since it uses ftpTree and selectButton. The select button
     * stays hidden until a folder gets a single click.
     */
    public void init(final String ip) {
        this.ip = ip;
        selectButton.setVisible(false);
        ftpService = FTPService.getInstance();
        // The root shows "/" plus the address but has an empty path, so its children get paths
        // such as "/games"; loadFtpDir turns the empty path into "/" when listing.
        ftpRoot = new TreeItem<>(FtpEntry.newBuilder().name("/" + ip).absoluteFtpPath("").ftpFileType(FtpEntry.FTP_FILE_TYPE.FOLDER).build(), ImageResolveService.getInstance().getThemedImageView("tree-folder-filled.png"));
        ftpRoot.setExpanded(true);
        ftpTree.setRoot(ftpRoot);
        // Multiple selection lets one Delete action remove several files.
        ftpTree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        loadFtpDir(ftpRoot);
        ftpTree.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> handleMouseClickedFileBrowser(event));
    }

    private void handleMouseClickedFileBrowser(final MouseEvent event) {
        // The menu is cleared on every press and rebuilt only in the branches below, so a menu
        // built for an earlier selection is not reused.
        ftpTree.setContextMenu(null);
        ObservableList<TreeItem<FtpEntry>> selectedItems = ftpTree.getSelectionModel().getSelectedItems();
        if (selectedItems.isEmpty()) {
            return;
        }
        // Only the first selected item picks the branch. If a file leads a mixed selection, the
        // delete menu appears and the loop skips the folders.
        if (selectedItems.get(0).getValue().getFtpFileType() == FtpEntry.FTP_FILE_TYPE.FILE) {
            ContextMenu contextMenu = new ContextMenu();
            MenuItem deleteFileMenu = new MenuItem("Delete");
            deleteFileMenu.setOnAction(event2 -> {
                System.out.println(selectedItems.size());
                // copy, since removing items from the tree changes the selection
                for (TreeItem<FtpEntry> selectedItem : new ArrayList<>(selectedItems)) {
                    if (selectedItem.getValue().getFtpFileType() != FtpEntry.FTP_FILE_TYPE.FILE) {
                        continue;
                    }
                    // The file is deleted on the server first, and then its node is removed from
                    // its parent's children.
                    ftpService.deleteFile(ip, selectedItem.getValue().getAbsoluteFtpPath());
                    selectedItem.getParent().getChildren().remove(selectedItem);
                }
                ftpTree.refresh();
            });
            contextMenu.getItems().add(deleteFileMenu);
            ftpTree.setContextMenu(contextMenu);
        } else {
            // For a folder, a right click or Ctrl press builds a menu that records the folder and
            // closes at once; otherwise the click count decides.
            TreeItem<FtpEntry> selectedItem = selectedItems.get(0);
            if (event.getButton() == MouseButton.SECONDARY || event.isControlDown()) {
                ContextMenu contextMenu = new ContextMenu();
                MenuItem selectDestinationMenu = new MenuItem("Ftp Here!");
                selectDestinationMenu.setOnAction(event2 -> {
                    selectedDestination=selectedItem.getValue().getAbsoluteFtpPath();
                    super.close();
                });
                contextMenu.getItems().add(selectDestinationMenu);
                ftpTree.setContextMenu(contextMenu);
            } else if (event.getClickCount() == 1) {
                selectButton.setVisible(true);
                selectedDestination=selectedItem.getValue().getAbsoluteFtpPath();
            } else if (event.getClickCount() == 2) {
                // A double click lists the folder again. loadFtpDir skips entries already present,
                // so repeated double clicks add only new entries.
                loadFtpDir(selectedItem);
            }
        }
    }

    public String getSelectedDestination() {
        return selectedDestination;
    }

    /**
     * Folders get the folder icon; files get an icon that Support picks from the file name.
     */
    private ImageView getImage(FTPFile f) {
        ImageView fileImage = new ImageView();
        if (f.isDirectory()) {
            fileImage.setImage(ImageResolveService.getInstance().getThemedImage("tree-folder-filled.png"));
        } else {
            fileImage.setImage(ImageResolveService.getInstance().getThemedImage(Support.resolveImageFromFiletype(f.getName())));
        }

        return fileImage;
    }

    /**
     * Lists the parent's remote directory and adds one child per entry, with the path built as
     * parentPath + "/" + name. For example, root "" with "games" gives "/games", and then
     * "/games/a.prg". An entry whose path matches an existing child is skipped. Any failure is
     * rethrown unchecked to init or the mouse handler.
     */
    private void loadFtpDir(TreeItem<FtpEntry> parent) {
        try {
            String parentPath = parent.getValue().getAbsoluteFtpPath();
            List<FTPFile> ftpFiles = ftpService.listFilesInDir(ip, parentPath.length() == 0 ? "/" : parentPath);

            for (FTPFile f : ftpFiles) {
                TreeItem<FtpEntry> leaf = new TreeItem<>(FtpEntry.newBuilder().parent(parent).name(f.getName()).absoluteFtpPath(parentPath + "/" + f.getName()).ftpFileType(f.isDirectory() ? FtpEntry.FTP_FILE_TYPE.FOLDER : FtpEntry.FTP_FILE_TYPE.FILE).build(), getImage(f));
                Optional<TreeItem<FtpEntry>> alreadyExisting = parent.getChildren().stream().filter(item -> item.getValue().getAbsoluteFtpPath().equals(leaf.getValue().getAbsoluteFtpPath())).findFirst();
                if (!alreadyExisting.isPresent()) {
                    // The item is expanded now, so its children appear as soon as a later double
                    // click loads them.
                    leaf.setExpanded(true);
                    parent.getChildren().add(leaf);
                }
            }
            ftpTree.refresh();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    public void select() {
        // Keeps whatever path the last single click recorded.
        getStage().close();
    }

    @FXML
    public void cancel() {
        // Cleared so that a caller reading getSelectedDestination gets null after a cancel.
        selectedDestination=null;
        getStage().close();
    }

}
