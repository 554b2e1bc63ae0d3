/*
 * Builds the news tab: it inflates the news node and controller and registers one NEWS_MAIN
 * layout. That layout's factory centers the node in a new BorderPane on each call.
 */
package se.draletro.assembly64.fx.tentacle.registry;

import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.NewsController;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleNavigationView;

public class NewsUITentacleBase extends TentacleBase {
	
	
	
	private Parent newsNode;
	private NewsController newsController;


	public NewsUITentacleBase(Pane tabPane) {
		super(tabPane);
		
		Pair<Parent, Object> newsNodeAndController = NewsController.inflate();
		newsNode = newsNodeAndController.getLeft();
		// Cast from Object, because inflate does not return the controller type; a mismatch throws
		// ClassCastException.
		newsController = (NewsController) newsNodeAndController.getRight();
		registerLayout(TentacleNavigationView.NEWS_MAIN, () -> activateNewsTab(), toSupplier(newsController));
	}
	

	
	private Pane activateNewsTab() {
		BorderPane viewContentLayout = new BorderPane();
		viewContentLayout.setCenter(newsNode);
		
		return viewContentLayout;
		
	}

	
}
