/*
 * Builds the Sidify player tab, whose three layouts each put the same tree node on the left and
 * differ in what fills the rest. The tree, playlist and player parts are inflated here. The
 * welcome pane and Sidify 2-pane come from CommonComponents and are shared with any other user of
 * them. Controllers are registered by id first; layouts are then registered with a factory and a
 * supplier of the controllers they show.
 */
package se.draletro.assembly64.fx.tentacle.registry;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.SidifyPlayerPlayerController;
import se.draletro.assembly64.fx.SidifyPlayerPlaylistController;
import se.draletro.assembly64.fx.SidifyPlayerTreeController;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleNavigationView;

public class TentacleBaseRegistrySidify extends TentacleBase {

	private Parent sidifyTree;
	private SidifyPlayerTreeController sidifyTreeController;

	private Parent sidifyPlaylistView;
	private SidifyPlayerPlaylistController sidifyPlayerPlaylistController;
	
	private Parent sidifyPlayerPlayerView;
	private SidifyPlayerPlayerController sidifyPlayerPlayerController;

	public TentacleBaseRegistrySidify(Pane tabPane) {
		super(tabPane);
		
		initComponents();
	}
	

	/**
	 * Order matters: toSupplier receives the controller values at call time, so the controller
	 * fields must be set before the registerLayout calls at the end.
	 */
	private void initComponents() {

		/*
		 * SIDIFY NODES
		 */
		Pair<Parent, SidifyPlayerTreeController> sidifyNodeAndController = SidifyPlayerTreeController.inflate();
		sidifyTree = sidifyNodeAndController.getLeft();
		sidifyTreeController = registerController(TentacleNavigationView.COMPONENT_SIDIFY_TREE, sidifyNodeAndController.getRight());
		
		
		// Only the shared controller is registered here. Its node is fetched again from
		// CommonComponents when the player layout is built.
		registerController(TentacleNavigationView.COMPONENT_SIDIFY_2PANE, CommonComponents.getSidify2PaneNodeAndController().getRight());
		
		
		Pair<Parent, SidifyPlayerPlaylistController> sidifyPlaylistNodeAndController = SidifyPlayerPlaylistController.inflate();
		sidifyPlaylistView = sidifyPlaylistNodeAndController.getLeft();
		// SIDIFY_PLAYER_PLAYLIST and SIDIFY_PLAYER_PLAYER are used as controller ids here and as
		// layout ids below.
		sidifyPlayerPlaylistController = registerController(TentacleNavigationView.SIDIFY_PLAYER_PLAYLIST, sidifyPlaylistNodeAndController.getRight());

		Pair<Parent, SidifyPlayerPlayerController> sidifyPlayerPlayerNodeAndController = SidifyPlayerPlayerController.inflate();
		sidifyPlayerPlayerView = sidifyPlayerPlayerNodeAndController.getLeft();
		sidifyPlayerPlayerController = registerController(TentacleNavigationView.SIDIFY_PLAYER_PLAYER, sidifyPlayerPlayerNodeAndController.getRight());

		registerLayout(TentacleNavigationView.SIDIFY_PLAYER_MAIN,  ()->activatSidifyMainLayout(), toSupplier(sidifyTreeController,CommonComponents.getWelcomeNodeAndController().getRight()));
		registerLayout(TentacleNavigationView.SIDIFY_PLAYER_PLAYER,  ()->activateSidifyPlayerView(), toSupplier(sidifyTreeController, CommonComponents.getSidify2PaneNodeAndController().getRight()));
		registerLayout(TentacleNavigationView.SIDIFY_PLAYER_PLAYLIST,  ()->activatePlaylistLayout(), toSupplier(sidifyTreeController, sidifyPlayerPlaylistController, sidifyPlayerPlayerController));
	}

	@Override
	public void resizeActiveLayout() {
		// Guards the switch, since switching on a null String throws NullPointerException.
		if (getActiveLayoutId() == null) {
			return;
		}
		switch(getActiveLayoutId()) {
		case TentacleNavigationView.SIDIFY_PLAYER_PLAYLIST:
			break;
		default:
			return;
		}
	}
	
	/**
	 * Wraps the shared 2-pane in a VBox aligned top-left, so it sits at the top-left of the center
	 * region beside the tree.
	 */
	private Pane activateSidifyPlayerView() {
		BorderPane sidifyPlayerLayout = new BorderPane();
		sidifyPlayerLayout.setLeft(sidifyTree);
		VBox vBox = new VBox();
		vBox.getChildren().add(CommonComponents.getSidify2PaneNodeAndController().getLeft());
		vBox.setAlignment(Pos.TOP_LEFT);
		sidifyPlayerLayout.setCenter(vBox);
		return sidifyPlayerLayout;
	}

	private Pane activatSidifyMainLayout() {
		BorderPane sidifyMainLayout = new BorderPane();
		sidifyMainLayout.setLeft(sidifyTree);
		sidifyMainLayout.setCenter(CommonComponents.getWelcomeNodeAndController().getLeft());
		return sidifyMainLayout;
	}
	
	/**
	 * Stacks the playlist above the player in the right region and leaves the center empty.
	 */
	private Pane activatePlaylistLayout() {
		BorderPane sidifyPlayerLayout = new BorderPane();
		sidifyPlayerLayout.setLeft(sidifyTree);

		VBox box = new VBox();
		
		box.getChildren().add(sidifyPlaylistView);
		box.getChildren().add(sidifyPlayerPlayerView);

		sidifyPlayerLayout.setRight(box);
		return sidifyPlayerLayout;
	}
	
	
}
