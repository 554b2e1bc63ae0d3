/*
 * Loads the "sidify-3pane" FXML and sets the release name size to 30 once the inherited
 * initialisation has run.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.Parent;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.util.GuiUtils2;

public class Sidify3PaneController extends SidifyGenericController {

    private static final Logger logger = LoggerFactory.getLogger(Sidify3PaneController.class);
    public static final int RELEASENAME_FONT_SIZE = 30;

    /**
     * Pairs the loaded root with its controller; the cast assumes the FXML names this class as its
     * controller.
     */
    public static Pair<Parent, Sidify3PaneController> inflate() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(Sidify3PaneController.class, "sidify-3pane");
        return Pair.of((Parent) nodeObjectPair.getLeft(), (Sidify3PaneController)nodeObjectPair.getRight());
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        setReleaseNameSize(RELEASENAME_FONT_SIZE);
    }

}
