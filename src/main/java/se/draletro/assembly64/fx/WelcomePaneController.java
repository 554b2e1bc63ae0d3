/*
 * Shows the welcome image and, on each lifecycle resize, centres it in an area based on the parent
 * tab pane's size, clamped to minimum dimensions. activate and inactive do nothing.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.util.GuiUtils2;

public class WelcomePaneController implements TentacleComponentLifeCycle {

    public static final int MIN_HEIGHT = 590;

    public static final int MIN_WIDTH = 950;

    @FXML
    private ImageView welcomeImage;

    public static Pair<Parent, WelcomePaneController> inflate() {
        // The "welcome" FXML is resolved against SidifyPlayerPlaylistController's class; the
        // controller it creates is cast to this type.
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(SidifyPlayerPlaylistController.class, "welcome");
        return Pair.of((Parent) nodeObjectPair.getLeft(), (WelcomePaneController) nodeObjectPair.getRight());
    }

    @Override
    public void activate(String activeViewId) {

    }

    @Override
    public void inactive(String activeViewId) {

    }

    /**
     * Height is at least 590, and width is 70% of the tab pane, at least 950. For a 1000x500 pane
     * and a 200x100 image, 590 and 950 give y = 245 and x = 375.
     */
    @Override
    public void resize(String activeViewId) {

        double height = GlobalRepoService.getInstance().getParentTabPane().getHeight();
        if (height < MIN_HEIGHT) {
            height = MIN_HEIGHT;
        }
        welcomeImage.setY((height / 2) - (welcomeImage.getImage().getHeight() / 2));

        double widthRight = GlobalRepoService.getInstance().getParentTabPane().getWidth() * 0.7;
        if (widthRight < MIN_WIDTH) {
            widthRight = MIN_WIDTH;
        }
        welcomeImage.setX((widthRight / 2) - (welcomeImage.getImage().getWidth() / 2));
    }

}
