/*
 * Lazily creates one welcome pane and one Sidify 2-pane, each with its controller, and keeps them
 * in static fields. Every caller gets the same instances, so any tentacle that uses them shares
 * them with the others.
 */
package se.draletro.assembly64.fx.tentacle.registry;

import javafx.scene.Parent;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.Sidify2PaneController;
import se.draletro.assembly64.fx.WelcomePaneController;

public class CommonComponents {
	
	
	private static Parent welcome ;
	private static WelcomePaneController welcomePaneController ;
	
	
	private static Parent sidify2Pane;
	private static Sidify2PaneController sidify2PaneController;
	
	
	/**
	 * Either getter builds both pairs on first use. A pair is inflated again only if its node or
	 * controller is still null.
	 */
	private static void initCommonComponents() {
		if (welcome == null || welcomePaneController == null) {
			Pair<Parent, WelcomePaneController> welcomeNodeAndController = WelcomePaneController.inflate();
			welcome = welcomeNodeAndController.getLeft();
			welcomePaneController = welcomeNodeAndController.getRight();
		}
		
		if (sidify2Pane == null || sidify2PaneController == null) {
			Pair<Parent, Sidify2PaneController> sidify2PaneNodeAndController = Sidify2PaneController.inflate();
			sidify2Pane = sidify2PaneNodeAndController.getLeft();
			sidify2PaneController = sidify2PaneNodeAndController.getRight();
		}
		
		
	}
	
	
	/**
	 * Repeated calls return the same node, and a JavaFX node sits in one parent at a time. Showing
	 * it in one layout therefore removes it from another.
	 */
	public static Pair<Parent, WelcomePaneController> getWelcomeNodeAndController() {
		initCommonComponents();
		return Pair.of(welcome, welcomePaneController);
	}

	public static Pair<Parent, Sidify2PaneController> getSidify2PaneNodeAndController() {
		initCommonComponents();
		return Pair.of(sidify2Pane, sidify2PaneController);
	}
}
