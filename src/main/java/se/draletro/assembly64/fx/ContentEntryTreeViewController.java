/*
 * Controls the tree-style release panel, loaded from either a plain or a search FXML layout; each
 * inflate method returns the root node paired with its controller. initialize registers for
 * messages and sets up the shared components. ___init runs the common setup with the search
 * components turned off, and resize fits the pane and tree to the parent tab pane's height.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.Parent;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.util.GuiUtils2;

public class ContentEntryTreeViewController extends AbstractContentEntryController {

	private static final String VIEW = "content-entry-tree";
	private static final String VIEW_SEARCH = "content-entry-tree-search";
	
	@SuppressWarnings("unchecked")
	public static Pair<Parent, ContentEntryTreeViewController> inflate() {
		Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(ContentEntryTreeViewController.class, VIEW);
		return Pair.of(nodeObjectPair.getLeft(), (ContentEntryTreeViewController)nodeObjectPair.getRight());
	}
	
	@SuppressWarnings("unchecked")
	public static Pair<Parent, ContentEntryTreeViewController> inflateSearch() {
		Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(ContentEntryTreeViewController.class, VIEW_SEARCH);
		return Pair.of(nodeObjectPair.getLeft(), (ContentEntryTreeViewController)nodeObjectPair.getRight());
	}
	
	@FXML
	public void initialize() {
		MessagingService.getInstance().register(this);
		super.setupCommonContentControllerComponents();
		imageResolveService = ImageResolveService.getInstance();
	}

	public void ___init() {
		super.commonInit();
		
		super.enableSearchViewComponents(false);
		
	}

	@Override
	public void resize(String activeLayoutId) {
		double height = GlobalRepoService.getInstance().getParentTabPane().getHeight();

		pane.setMinHeight(height - 10);
		pane.setMaxHeight(height - 10);

		// The tree height is the parent height minus the tree's top offset plus 25. For example, a
		// height of 700 with layoutY 100 gives 625, while the pane is pinned to 690.
		double h = height - treeView.getLayoutY() + 25;
		treeView.setMinHeight(h);
		treeView.setMaxHeight(h);
	}
}
