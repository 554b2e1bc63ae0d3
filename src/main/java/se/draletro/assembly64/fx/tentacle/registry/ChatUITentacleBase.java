/*
 * Builds the chat tab: it inflates the chat node and controller and refreshes the messages once
 * with false. It then registers a single CHAT_MAIN layout that centers the chat node in a new
 * BorderPane.
 */
package se.draletro.assembly64.fx.tentacle.registry;

import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.ChatController;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleNavigationView;

public class ChatUITentacleBase extends TentacleBase {
	
	
	private Parent chatNode;
	private ChatController chatController;


	public ChatUITentacleBase(Pane tabPane) {
		super(tabPane);
		
		Pair<Parent, Object> chatNodeAndController = ChatController.inflate();
		chatNode = chatNodeAndController.getLeft();
		// The controller arrives typed as Object and is cast; any other type throws
		// ClassCastException.
		chatController = (ChatController) chatNodeAndController.getRight();
		chatController.refreshMessages(false);
		registerLayout(TentacleNavigationView.CHAT_MAIN, () -> activateChatTab(), toSupplier(chatController));
	}
	

	private Pane activateChatTab() {
		BorderPane viewContentLayout = new BorderPane();
		viewContentLayout.setCenter(chatNode);
		
		return viewContentLayout;
		
	}

	

	
	
}
