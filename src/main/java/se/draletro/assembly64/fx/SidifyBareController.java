/*
 * Loads the "sidify-bare" FXML and, after the shared initialisation, sets the release name size to
 * 30.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.Parent;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.util.GuiUtils2;

public class SidifyBareController extends SidifyGenericController {

    public static final int RELEASENAME_FONT_SIZE = 30;

    /**
     * Returns root and controller from one load; the cast fails if the FXML names another
     * controller class.
     */
    public static Pair<Parent, SidifyBareController> inflate() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(SidifyBareController.class, "sidify-bare");
        return Pair.of((Parent) nodeObjectPair.getLeft(), (SidifyBareController)nodeObjectPair.getRight());
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        setReleaseNameSize(RELEASENAME_FONT_SIZE);
    }


}
