/*
 * Builds the charts tab: a charts node is docked at the top of every layout, and one of three
 * panes, or none, fills the center. The constructor inflates four node-and-controller pairs,
 * registers three controllers by id, then registers four layouts. Each layout pairs a factory that
 * builds a fresh BorderPane with a supplier of the controllers that layout shows. The charts
 * controller is kept in a field and listed in every layout's supplier, but it is not itself passed
 * to registerController.
 */
package se.draletro.assembly64.fx.tentacle.registry;

import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.ChartsController;
import se.draletro.assembly64.fx.ContentEntrySearchController;
import se.draletro.assembly64.fx.FileViewerController;
import se.draletro.assembly64.fx.FileViewerSearchController;
import se.draletro.assembly64.fx.SidifySearchFileViewController;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleNavigationView;

public class ChartsUITentacleBase extends TentacleBase {
	
	
	
	private Parent chartsNode;
	private ChartsController chartController;

	
	private Parent contentEntryNode;
	private ContentEntrySearchController contentEntrySearchController;
	
	private Parent chartsFileView;
	private FileViewerSearchController chartsFileViewController;
	
	private Parent sidifySearchFileView;
	private SidifySearchFileViewController sidifySearchFileViewController;
	
	public ChartsUITentacleBase(Pane tabPane) {
		super(tabPane);


		Pair<Parent, ContentEntrySearchController> contentSearchEntryNodeAndController = ContentEntrySearchController.inflate();
		contentEntryNode = contentSearchEntryNodeAndController.getLeft();
		contentEntrySearchController = registerController(TentacleNavigationView.COMPONENT_CONTENT_ENTRY_SEARCH,contentSearchEntryNodeAndController.getRight());


		
		
		
		// inflate returns the controller typed as Object, so it is cast here; anything other than
		// a ChartsController fails with ClassCastException.
		Pair<Parent, Object> newsNodeAndController = ChartsController.inflate();
		chartsNode = newsNodeAndController.getLeft();
		chartController = (ChartsController) newsNodeAndController.getRight();
		
		Pair<Parent, FileViewerSearchController> fileViewSearchNodeAndController =  FileViewerSearchController.inflateSearch();
		chartsFileView  = fileViewSearchNodeAndController.getLeft();
		// Registered under the literal "searchfileview", which is the same value as
		// COMPONENT_SEARCH_FILEVIEW.
		chartsFileViewController = registerController("searchfileview", fileViewSearchNodeAndController.getRight());
		// Sets the two-pane file view type on the search controller before the layouts that show
		// it are registered.
		chartsFileViewController.setFileviewType(FileViewerController.FILEVIEWTYPE.TWO);
		
		Pair<Parent, SidifySearchFileViewController> sidifySearchFileViewNodeAndController =  SidifySearchFileViewController.inflate();
		sidifySearchFileView  = sidifySearchFileViewNodeAndController.getLeft();
		sidifySearchFileViewController = registerController(TentacleNavigationView.COMPONENT_SIDIFY_SEARCH, sidifySearchFileViewNodeAndController.getRight());

		// Layouts are registered last because toSupplier receives the controller values now.
		// Registering before the inflates above would pass nulls.
		registerLayout(TentacleNavigationView.CHARTS_MAIN,  () -> activateChartsTab(), toSupplier(chartController));
		registerLayout(TentacleNavigationView.CHARTS_CONTENT,  () -> activateChartsAndContentTab(), toSupplier(chartController, contentEntrySearchController));
		registerLayout(TentacleNavigationView.CHARTS_FILEVIEW,  () -> activateChartsAndFileViewTab(), toSupplier(chartController, chartsFileViewController));
		registerLayout(TentacleNavigationView.CHARTS_SIDPLAYER,  () -> activateChartsSidifyTab(), toSupplier(chartController, sidifySearchFileViewController));

	}

	/**
	 * Each activate method builds a new BorderPane but reuses the same chartsNode. A JavaFX node
	 * has at most one parent, so placing it here detaches it from any pane built earlier.
	 */
	private Pane activateChartsTab() {
		BorderPane viewContentLayout = new BorderPane();
		viewContentLayout.setTop(chartsNode);
		
		return viewContentLayout;
		
	}

	private Pane activateChartsAndContentTab() {
		BorderPane viewContentLayout = new BorderPane();
		viewContentLayout.setTop(chartsNode);
		viewContentLayout.setCenter(contentEntryNode);
		
		return viewContentLayout;
	}
	
	
	private Pane activateChartsAndFileViewTab() {
		BorderPane viewContentLayout = new BorderPane();
		viewContentLayout.setTop(chartsNode);
		viewContentLayout.setCenter(chartsFileView);
		return viewContentLayout;
	}

	private Pane activateChartsSidifyTab() {
		BorderPane viewContentLayout = new BorderPane();
		viewContentLayout.setTop(chartsNode);
		viewContentLayout.setCenter(sidifySearchFileView);
		return viewContentLayout;
	}
	
}
