/*
 * Full-size Sidify player view. inflate loads the FXML view and returns the root node paired with
 * its controller. initialize runs the superclass setup first and then enlarges the release name.
 * The shuffle handler flips the player service's shuffle state and swaps the button image to
 * match. resize places three nodes relative to the parent tab pane's width.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.util.GuiUtils2;

public class SidifyPlayerPlayerController extends SidifyGenericController {
    public static final String SIDIFY_PLAYER_PLAYER_VIEW = "sidify-player-player";
    public static final int RELEASENAME_FONT_SIZE = 30;
    public static final String SIDIFY_SHUFFLE_ACTIVE_BUTTON = "sidify-shuffle-active";
    public static final String SIDIFY_SHUFFLE_BUTTON = "sidify-shuffle";

    @FXML
    protected ImageView shuffle;

    public static Pair<Parent, SidifyPlayerPlayerController> inflate() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(SidifyPlayerPlayerController.class, SIDIFY_PLAYER_PLAYER_VIEW);
        return Pair.of((Parent) nodeObjectPair.getLeft(), (SidifyPlayerPlayerController) nodeObjectPair.getRight());
    }

    @FXML
    @Override
    public void initialize() {
        super.initialize();
        setReleaseNameSize(RELEASENAME_FONT_SIZE);
    }

    public void _shuffle() {
        sidPlayService.toggleShuffle();
        // The image is picked from the state read back after toggling, so the button always
        // reflects the new shuffle state rather than the old one.
        if (sidPlayService.isShuffle()) {
            GuiUtils2.enableButton(shuffle, SIDIFY_SHUFFLE_ACTIVE_BUTTON);
        } else {
            GuiUtils2.enableButton(shuffle, SIDIFY_SHUFFLE_BUTTON);
        }
    }

    @Override
    public void resize(final String activeViewId) {
        // The right edge is 70% of the tab pane width, floored at 880. For example, a width of
        // 1000 gives 700, which is raised to 880. That places contentImage at 600, the source
        // image at 460 and the button at 495.
        double rightSide = (GlobalRepoService.getInstance().getParentTabPane().getWidth() * 0.7);
        if (rightSide < 880) {
            rightSide = 880;
        }
        contentImage.setLayoutX(rightSide - 280);
        contentSourceImageView.setLayoutX(rightSide - 420);
        toContentSourceButton.setLayoutX(rightSide - 385);
    }
}
