/*
 * Controller for a static latest-releases instructions view. Its only work is enlarging the header
 * font; the activate, inactive and resize callbacks do nothing.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.util.GuiUtils2;

public class LatestReleasesInformationController implements TentacleComponentLifeCycle {
	private static final String VIEW = "latest-releases-instructions";

	@FXML
	private Label aqlInstructionsHeader;

	/**
	 * Static constructor. Loads the view and its controller.
	 * 
	 * @return base container created and pre-configured and ready to
	 *         use(.controller)
	 */
	public static Pair<Parent, LatestReleasesInformationController> inflate() {
		// Loads the view named by VIEW using AqlResultListController.class for the lookup. The
		// cast on the right side assumes the FXML declares this class as its controller.
		Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(AqlResultListController.class, VIEW);
		return Pair.of((Parent) nodeObjectPair.getLeft(),
				(LatestReleasesInformationController) nodeObjectPair.getRight());
	}

	@FXML
	public void initialize() {
		// Runs after FXML injection, so the header label is already set here.
		GuiUtils2.setFont(20, aqlInstructionsHeader);
	}

	public void activate(String activeViewId) {
		
	}

	public void inactive(String activeViewId) {

	}

	@Override
	public void resize(String activeViewId) {
		
	}


}
