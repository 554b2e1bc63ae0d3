/*
 * Shows a large themed icon for the kind of folder being viewed, inside a pane loaded from FXML
 * through inflate. ___setFolderType stores the folder kind and swaps the icon to match it.
 * ___reset clears the icon. The lifecycle resize call centres the icon in an area derived from the
 * parent tab pane's size. activate and inactive do nothing.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.util.GuiUtils2;

public class ViewFolderController implements TentacleComponentLifeCycle {

    /**
     * Public minimum size constants; resize here does not clamp to them.
     */
    public static final int MIN_HEIGHT = 590;

    public static final int MIN_WIDTH = 950;

    private static final int LEFT_POS_X = 130;

    private static final int RIGHT_POS_X = 200;

    /**
     * Null until ___setFolderType is called, so getCurrentState returns null before then.
     */
    private FOLDER_TYPES type;

    @FXML
    private ImageView folderImageView;

    /**
     * Every constant has a branch in ___setFolderType that picks its icon.
     */
    public enum FOLDER_TYPES {

        FOLDER, LATEST, FAVOURITES, ARCHIVES, DEVICES, FOLDER_NEEDS_UPDATE, FOLDER_UPDATED, PUBLIC_COLLECTIONS,
        PRIVATE_FOLDERS, USER_COLLECTION, EMULATORS
    }

    /**
     * loadFXML returns the root node and its controller; the controller is cast to this class.
     */
    public static Pair<Parent, ViewFolderController> inflate() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(ViewFolderController.class);
        return Pair.of((Parent) nodeObjectPair.getLeft(), (ViewFolderController) nodeObjectPair.getRight());
    }

    @FXML
    public void initialize() {
        // Shows the plain folder icon at load time, while type is still null.
        folderImageView.setImage(ImageResolveService.getInstance().getThemedImage("folder-folder-icon-big.png"));
    }

    public FOLDER_TYPES getCurrentState() {
        return type;
    }

    @Override
    public void activate(String activeViewId) {
    }

    @Override
    public void inactive(String activeViewId) {
    }

    /**
     * Needs an image to be set, so it cannot follow ___reset directly. For a 1200x800 tab pane and
     * a 128x128 icon: y = (800-400)/2 - 64 = 136 and x = (1200*0.7-300)/2 - 64 = 206.
     */
    @Override
    public void resize(String activeViewId) {

        double height = GlobalRepoService.getInstance().getParentTabPane().getHeight() - 400;
        folderImageView.setY((height / 2) - (folderImageView.getImage().getHeight() / 2));

        double widthRight = GlobalRepoService.getInstance().getParentTabPane().getWidth() * 0.7 - 300;
        folderImageView.setX((widthRight / 2) - (folderImageView.getImage().getWidth() / 2));
    }

    public void ___reset() {
        // Only the image is cleared; type keeps its last value.
        folderImageView.setImage(null);
    }

    public void ___setFolderType(FOLDER_TYPES type) {
        // Delegates with no text.
        ___setFolderType(null, type);
    }

    public void ___setFolderType(String text, FOLDER_TYPES type) {
        // Stored before the icon is chosen; a null type throws at the first equals call.
        this.type = type;

        // ARCHIVES uses the installations image, and both update states reuse the plain folder
        // icon.
        if (type.equals(FOLDER_TYPES.FOLDER))
            folderImageView.setImage(ImageResolveService.getInstance().getThemedImage("folder-folder-icon-big.png"));
        else if (type.equals(FOLDER_TYPES.EMULATORS))
            folderImageView.setImage(ImageResolveService.getInstance().getThemedImage("folder-emulators-big.png"));
        else if (type.equals(FOLDER_TYPES.PUBLIC_COLLECTIONS))
            folderImageView
                    .setImage(ImageResolveService.getInstance().getThemedImage("folder-public-collections-big.png"));
        else if (type.equals(FOLDER_TYPES.FAVOURITES))
            folderImageView.setImage(ImageResolveService.getInstance().getThemedImage("folder-favourites-big.png"));
        else if (type.equals(FOLDER_TYPES.ARCHIVES))
            folderImageView.setImage(ImageResolveService.getInstance().getThemedImage("folder-installations-big.png"));
        else if (type.equals(FOLDER_TYPES.LATEST))
            folderImageView.setImage(ImageResolveService.getInstance().getThemedImage("folder-latest-releases-big.png"));
        else if (type.equals(FOLDER_TYPES.DEVICES))
            folderImageView.setImage(ImageResolveService.getInstance().getThemedImage("folder-devices-big.png"));
        else if (type.equals(FOLDER_TYPES.FOLDER_NEEDS_UPDATE) || type.equals(FOLDER_TYPES.FOLDER_UPDATED)
                || type.equals(FOLDER_TYPES.FOLDER_UPDATED)) {
            folderImageView.setImage(ImageResolveService.getInstance().getThemedImage("folder-folder-icon-big.png"));
        } else if (type.equals(FOLDER_TYPES.PRIVATE_FOLDERS)) {
            // Private folders get their own variant of the folder icon.
            folderImageView.setImage(
                    ImageResolveService.getInstance().getThemedImage("folder-folder-icon-big-private.png"));
        } else if (type.equals(FOLDER_TYPES.USER_COLLECTION)) {
            folderImageView.setImage(ImageResolveService.getInstance().getThemedImage("folder-box-icon-big.png"));
        }
    }

}
