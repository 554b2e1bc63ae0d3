/*
 * Drives the application's top bar, which holds the tab buttons, the quick-search field, the
 * two/three-pane toggle, the advanced-search view toggle, a mini SID player and the online-user
 * count. inflate loads the FXML and returns the root node with this controller. initialize wires
 * the handlers and registers the instance with MessagingService, so each @Message method receives
 * events of its type. The public double-underscore methods switch layouts through
 * TentacleLayoutManager and send player commands. The searchPrompted and twoPanesSelected flags
 * are shared across these paths and keep the search field and pane images in step.
 */
package se.draletro.assembly64.fx;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.SavedSearch;
import se.draletro.assembly64.model.TentacleInjectContext;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.model.event.SearchHistoryHoverEvent;
import se.draletro.assembly64.model.event.SidPlayerPlayingEvent;
import se.draletro.assembly64.model.event.SidifyMiniPlayerEvent;
import se.draletro.assembly64.model.sidify.SidifyPlayerEvent;
import se.draletro.assembly64.model.sidify.SidifyStateInfo;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.service.ContentCollectionService;
import se.draletro.assembly64.service.CopyStateNonPersistentDb;
import se.draletro.assembly64.service.EmulatorService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SIDPlayerService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.GuiUtils2;

/**
 * Although this class extends Node, the scene-graph node to add to a scene is the FXML root
 * returned by inflate, not this instance.
 */
public class TabMenuController extends Node {


	/**
	 * Loads the FXML tied to this class and casts the loaded controller to TabMenuController; if
	 * the FXML names a different controller type, the cast throws ClassCastException.
	 */
	public static Pair<Node, TabMenuController> inflate() {
		Pair<Parent, Object> menuAndMenuController = GuiUtils2.loadFXML(TabMenuController.class);
		return Pair.of(menuAndMenuController.getLeft(), (TabMenuController) menuAndMenuController.getRight());
	}

	/**
	 * Placeholder text for the search field. searchPrompted tells the placeholder apart from a
	 * query the user actually typed as "Search".
	 */
	public static final String SEARCH = "Search";
	
	@FXML private AnchorPane anchorPane;
	@FXML private Button mainButton;
	@FXML private Button sidifyButton;
	@FXML private Button chatButton;
	@FXML private Button chartsButton;
	@FXML private Button newsButton;

	@FXML private ImageView sidifyPlayingImage;

	@FXML private ImageView twoPanesImage;
	@FXML private ImageView threePanesImage;
	@FXML private ImageView advSearchFullImage;
	@FXML private ImageView advSearchCompactImage;
	@FXML private ImageView magnifierAndArrowDownImageView;
	@FXML private ImageView resetSearchImageView;
	@FXML private ImageView sidifyReattachState;

	@FXML private Label usersOnlineLabel;

	@FXML private TextField searchField;
	@FXML private TextField resetTextfield;
	@FXML private TextField magnifierAndArrowDownTextfield;
	@FXML private TextField usersOnlineTextField;
	@FXML private ImageView usersOnlineImage;

	@FXML private ImageView prevTrack;
	@FXML private ImageView prevSubTrack;
	@FXML private ImageView playPause;
	@FXML private ImageView stop;
	@FXML private ImageView nextSubTrack;
	@FXML private ImageView nextTrack;
	
	public final static String SIDIFY_PLAY_DARK_PNG = "sidify-mini-play";
	public static final String SIDIFY_STOP = "sidify-mini-stop";
	/**
	 * True in two-pane mode. Only switchView flips it, and the two pane-select methods test it so
	 * a switch happens only when the mode really changes.
	 */
	private boolean twoPanesSelected;

	/**
	 * True while the field shows the placeholder. Enter runs a search only when this is false, and
	 * any non-Enter key release on non-empty text sets it to false.
	 */
	private boolean searchPrompted = true;
	private UserService userService;

	private final static String TWO_PANE_SELECTED = "button-two-frames-selected.png";
	private final static String TWO_PANE_UNSELECTED = "button-two-frames-unselected.png";
	private final static String THREE_PANE_SELECTED = "button-three-frames-selected.png";
	private final static String THREE_PANE_UNSELECTED = "button-three-frames-unselected.png";

	private final static String SIDIFY_SKIP_FORW = "sidify-mini-forw";
	private final static String SIDIFY_SKIP_PREV = "sidify-mini-prev";
	private final static String SIDIFY_SKIP_SUB_FORW = "sidify-mini-sub-forw";
	private final static String SIDIFY_SKIP_SUB_LEFT = "sidify-mini-sub-prev";
	private final static String SIDIFY_PAUSE = "sidify-mini-pause";

	private final static String ADV_SEARCH_BIG_SELECTED = "advsearch-big-selected.png";
	private final static String ADV_SEARCH_BIG = "advsearch-big.png";
	private final static String ADV_SEARCH_COMPACT_SELECTED = "advsearch-compact-selected.png";
	private final static String ADV_SEARCH_COMPACT = "advsearch-compact.png";
	/**
	 * Set by the content_fileview_selected_filetype message. When it is null or "DISK",
	 * __goToAqlSearch opens the file view; any other value opens the sidplay view.
	 */
	private String lastClickedFileTypeFromContentView;

	/**
	 * Reads the player state from SIDPlayerService rather than from an event. All six controls are
	 * shown together while the player is playing or paused, and all are hidden otherwise.
	 */
	private void togglePlayerControls() {
		final boolean playOrPaused = SIDPlayerService.getInstance().isPlaying() || SIDPlayerService.getInstance().isPaused();
	    prevTrack.setVisible(playOrPaused);
	    prevSubTrack.setVisible(playOrPaused);
	    playPause.setVisible(playOrPaused);
	    stop.setVisible(playOrPaused);
	    nextSubTrack.setVisible(playOrPaused);
	    nextTrack.setVisible(playOrPaused);
	}
	
	/**
	 * The "aql" controller group is disabled before the premium check, so this happens for every
	 * user. Non-premium users then only see the dialog.
	 */
	private void execSearch(SavedSearch search) {
		TentacleBase.alterControllerGroupState("aql", false);
		if (userService.isPremium()) {
			if (search.isSimpleSearch()) {
				SearchService.getInstance().addToSearchHistorySimple(search.getTitle());
			} else { // aql search, reset text field
				searchField.setText(SEARCH);
				searchPrompted = true;
			}

			// Clears every tab highlight, since search results are not one of the tabs. It also
			// swaps the pane images for the advanced-search images, which occupy the same
			// positions in resizeWidth.
			deselectAll();
			sidifyLastActivatedTab("main");
			togglePaneImages(false);
			toggleSearchAdancedImages(true);
			// An AQL search hands the SavedSearch object to the layout as "savedAqlSearch";
			// otherwise only the title is passed, as "aqlSimple".
			if (search.isAqlSearch()) {
				TentacleLayoutManager.getInstance().activateLayout("main", "aql-content-file-view", "savedAqlSearch", search);			
			} else {
				TentacleLayoutManager.getInstance().activateLayout("main", "aql-content-file-view", "aqlSimple", search.getTitle());			
			}
		} else {
			GenericMessageDialogController.heroesOnlyFeatureDialog();
		}
	}

	@FXML
	public void initialize() {
		setSearchAdvancedImages();
		userService = UserService.getInstance();

		GlobalRepoService.getInstance().put("panemode", "two");

		MessagingService.getInstance().register(this);

		twoPanesSelected = true;
		selectButton(mainButton);
		toggleSearchAdancedImages(false);

		anchorPane.getStyleClass().add("pane");

		sidifyPlayingImage.toFront();
		sidifyPlayingImage.setVisible(false);
		
		// The playing indicator and the stop control publish the same stopped event. This
		// controller is subscribed to that topic itself, so its own player controls are refreshed
		// as well.
		sidifyPlayingImage.setOnMouseReleased(event -> {
			MessagingService.getInstance().publish("sidify_player_playing_event", new SidPlayerPlayingEvent(false, true));
		});
		
		stop.setOnMouseReleased(event -> {
			MessagingService.getInstance().publish("sidify_player_playing_event", new SidPlayerPlayingEvent(false, true));
		});

		searchField.setOnMouseReleased(event -> {
			MessagingService.getInstance().publish("search_history_view", Boolean.FALSE);			
		});
		
		// Key releases on empty text are ignored. For example, typing "elite" sets searchPrompted
		// to false on each key, and Enter then runs a simple search for "elite". Enter while still
		// prompted only closes the history hover.
		searchField.setOnKeyReleased(event -> {
			String text = searchField.getText();
			if (text.length() > 0) {
				if (event.getCode() == KeyCode.ENTER) {
					if (!searchPrompted) {
						execSearch(SavedSearch.ofSimpleSearch(text));
					}
					MessagingService.getInstance().publish("search_history_hover", SearchHistoryHoverEvent.ofCloseImmediately());
				} else {
					searchPrompted = false;
				}
			}
		});

		usersOnlineTextField.setDisable(true);
		usersOnlineTextField.getStyleClass().add("text-field-users");

		usersOnlineLabel.setFont(Font.font("Arial", FontWeight.BOLD, 12));

		searchField.setText(SEARCH);
		searchField.setPrefWidth(180);
		searchField.setPrefHeight(27);

		// Both fields are disabled and moved behind their siblings, so they take no input and sit
		// beneath the image views placed at nearly the same x positions.
		resetTextfield.setDisable(true);
		resetTextfield.toBack();

		magnifierAndArrowDownTextfield.setDisable(true);
		magnifierAndArrowDownTextfield.toBack();

		sidifyReattachState.setVisible(false);
		sidifyReattachState.setDisable(true);

		magnifierAndArrowDownImageView.setImage(ImageResolveService.getInstance().getThemedImage("search-adv.png"));

		resetSearchImageView.setImage(ImageResolveService.getInstance().getThemedImage("search-reset.png"));

		searchField.setOnMouseClicked(handler -> {
			ContentCollectionService.getInstance().prefetchAllCollectionItems();
		});

		searchField.setOnMouseEntered(handler -> {
			MessagingService.getInstance().publish("search_history_hover", SearchHistoryHoverEvent.ofInWithDelay());		
		});

		searchField.setOnMouseExited(handler -> {
			MessagingService.getInstance().publish("search_history_hover", SearchHistoryHoverEvent.ofOutWithDelay());			
		});

		// Gaining focus clears the field when it is empty or still shows the placeholder. A typed
		// "Search" is kept because searchPrompted is false then. Losing focus with empty text
		// restores the placeholder.
		searchField.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean focused) {
				if (focused) {
					if (searchField.getText().length() == 0 || 
						(SEARCH.equals(searchField.getText()) && searchPrompted)) {
						searchField.setText("");
					}
				} else {
					if (searchField.getText().length() == 0) {
						resetSearchField();
					} 
				}
			}
		});

		// Runs in addition to the setOnKeyReleased handler above. A key-down press opens the
		// search history view (TRUE), while a mouse release on the field publishes FALSE.
		searchField.addEventHandler(KeyEvent.KEY_RELEASED, e -> {
			KeyOrEnterEvent event = KeyOrEnterEvent.of(e);
			if (event.isKeyDownEvent()) {
				MessagingService.getInstance().publish("search_history_view", Boolean.TRUE);
			}
		});
		
		userService.initiateUsersOnlineFetch();
		
		EmulatorService.getInstance().addDigitZeroToFiveKeyListener(
				mainButton,
				sidifyButton,
				chatButton,
				newsButton,
				chartsButton,
				twoPanesImage,
				threePanesImage);
	}

	private void resetSearchField() {
		resetSearchField(false);
	}
	
	/**
	 * The condition reduces to resetWhenNotEmpty or an empty field. With false, only an empty
	 * field is reset; with true, it is always reset. Focus moves to the pane first, so the
	 * placeholder lands in an unfocused field.
	 */
	private void resetSearchField(boolean resetWhenNotEmpty) {
		if (resetWhenNotEmpty || 
				(searchField.getText().length() == 0 && !resetWhenNotEmpty)) {
			anchorPane.requestFocus();
			searchField.setText(SEARCH);
			searchPrompted = true;
		}
	}
	
	/**
	 * Records which bar entry was last activated. Searches also record "main", even though no tab
	 * button is highlighted.
	 */
	private void sidifyLastActivatedTab(String id) {
		GlobalRepoService.getInstance().put("LAST_ACTIVE_TAB_FROM_BAR", id);
	}

	private void togglePaneImages(boolean visible) {
		twoPanesImage.setVisible(visible);
		threePanesImage.setVisible(visible);
	}

	private void toggleSearchAdancedImages(boolean visible) {
		advSearchFullImage.setVisible(visible);
		advSearchCompactImage.setVisible(visible);
	}


	/**
	 * The setting defaults to "full", and any other stored value selects the compact pair of
	 * images. The search_adv_reload signal then lets listeners rebuild the advanced-search view
	 * for the new mode.
	 */
	private void setSearchAdvancedImages() {
		String mode = SettingsService.getInstance().getSetting("search_adv_view_mode", "full");
		if ("full".equals(mode)) {
			advSearchFullImage.setImage(ImageResolveService.getInstance().getImage(ADV_SEARCH_BIG_SELECTED));
			advSearchCompactImage.setImage(ImageResolveService.getInstance().getImage(ADV_SEARCH_COMPACT));
		} else {
			advSearchFullImage.setImage(ImageResolveService.getInstance().getImage(ADV_SEARCH_BIG));
			advSearchCompactImage.setImage(ImageResolveService.getInstance().getImage(ADV_SEARCH_COMPACT_SELECTED));			
		}
		MessagingService.getInstance().sendSignal("search_adv_reload");
	}

	/**
	 * deselectAll first resets all five tab buttons, so after this call only the given button is
	 * highlighted.
	 */
	private void selectButton(Button button) {
		deselectAll();
		button.setStyle("-fx-background-color: #777777;");
	}
	
	/**
	 * This handler lacks fxThread=true, so the focus request is deferred with Platform.runLater
	 * onto the JavaFX application thread.
	 */
	@Message(type="search_history_hover_search_field")
	public void ___searchHistoryHoverSearch() {
		Platform.runLater(() -> searchField.requestFocus());
	}
	
	@Message(type="sidify_player_playing_event")
	public void ___sidifyPlayerPlayingEvent(SidPlayerPlayingEvent e) {
		togglePlayerControls();
		sidifyPlayingImage.setVisible(e.isPlaying());
		sidifyReattachState.setVisible(e.isPlaying());
	}

	/**
	 * Sub-track indices are compared against songs - 1, so they count from zero. For example, with
	 * 3 songs, sub-track 2 disables next-sub and sub-track 0 disables prev-sub. A null tune
	 * disables next-sub. States other than PLAY and PAUSE leave the button images unchanged.
	 */
	@Message(type="sidify_player_event")
	public void ___sidifyPlayerEvent(SidifyPlayerEvent event) {
		SidifyStateInfo sidifyStateInfo = event.getStateInfo();
		final boolean nextTrackState = sidifyStateInfo.hasMoreTracks();
		final boolean prevTrackState = sidifyStateInfo.getCurrentTrack() > 0;
		final boolean prevSubTrackState = sidifyStateInfo.getCurrentSubTrack() > 0;
		final boolean nextSubTrackState = event.getSidTune() == null ?
				false : sidifyStateInfo.getCurrentSubTrack() < (event.getSidTune().getInfo().getSongs() - 1);
		if (event.getPlayState() == SidifyPlayerEvent.PlayState.PLAY ||
			event.getPlayState() == SidifyPlayerEvent.PlayState.PAUSE) {

			GuiUtils2.toggleButton(nextTrack, SIDIFY_SKIP_FORW , () ->nextTrackState);
			GuiUtils2.toggleButton(prevTrack, SIDIFY_SKIP_PREV, () -> prevTrackState);

			// The toggle shows the pause image while playing and the play image while paused.
			if (event.getPlayState() == SidifyPlayerEvent.PlayState.PLAY) {
				GuiUtils2.enableButton(playPause, SIDIFY_PAUSE);
			} else {
				GuiUtils2.enableButton(playPause, SIDIFY_PLAY_DARK_PNG);
			}
			GuiUtils2.enableButton(stop, SIDIFY_STOP);

			GuiUtils2.toggleButton(prevSubTrack, SIDIFY_SKIP_SUB_LEFT, () -> prevSubTrackState);
			GuiUtils2.toggleButton(nextSubTrack, SIDIFY_SKIP_SUB_FORW, () -> nextSubTrackState);
		}
	}
	
	/**
	 * Restores both the placeholder text and the prompted flag, so a later Enter does not search
	 * for "Search".
	 */
	@Message(type="reset_search", fxThread=true)
	public void ___consumeResetSearch() {
		searchField.setText(SEARCH);
		searchPrompted = true;
	}
	
	/**
	 * Only the text is restored here; searchPrompted keeps whatever value it had.
	 */
	@Message(type="reset_search_from_aql", fxThread=true)
	public void ___consumeResetFromAql() {
		searchField.setText(SEARCH);
	}

	@Message(type="users_online", fxThread=true)
	public void ___usersOnlineEvent(Integer nofUsers) {
		usersOnlineLabel.setText(String.valueOf(nofUsers));
	}

	/**
	 * Simple searches show their title in the field. searchPrompted is cleared because the field
	 * now holds a real query; execSearch puts the placeholder back for AQL searches.
	 */
	@Message(type="saved_search_history_event", fxThread=true)
	public void ___savedSearch(SavedSearch savedSearch) {
		if (savedSearch.isSimpleSearch()) {
			searchField.setText(savedSearch.getTitle());
		}
		searchPrompted = false;
		execSearch(savedSearch);
	}

	/**
	 * A count of 0 shows "Chat  ", and 3 shows "Chat (3)  ". The trailing spaces are part of the
	 * label text.
	 */
	@Message(type="unread_chat_badges")
	public void ___unreadChatBadgesEvent(Integer unreadBadges) {
		Platform.runLater(() -> chatButton.setText(unreadBadges == 0 ? "Chat  " : "Chat (" + unreadBadges + ")  "));			
	}
	
	
	@Message(type="unread_news_badges")
	public void ___unreadNewBadgesEvent(Integer unreadNews) {
		Platform.runLater(() -> newsButton.setText(unreadNews == 0 ? "News  " : "News (" + unreadNews + ")  "));			
	}

	private void deselectAll() {
		mainButton.setStyle("-fx-background-color: #333333;");
		sidifyButton.setStyle("-fx-background-color: #333333;");
		chatButton.setStyle("-fx-background-color: #333333;");
		newsButton.setStyle("-fx-background-color: #333333;");
		chartsButton.setStyle("-fx-background-color: #333333;");
	}

	/**
	 * Pins the bar to the given width. At 1030 or less nothing is repositioned, so controls keep
	 * their last positions.
	 */
	public void resizeWidth(double width) {
		anchorPane.setMaxWidth(width);
		anchorPane.setMinWidth(width);

		// Right-side controls are offset from the width. For example, at width 1200 with off 55,
		// searchField sits at 925, twoPanesImage at 785 and threePanesImage at 825.
		if (width > 1030) {
			int off1 = 0;
			int off = 55;
			usersOnlineTextField.setLayoutX(width - 70 - off1);
			usersOnlineImage.setLayoutX(width - 65 - off1);
			usersOnlineLabel.setLayoutX(width - 44 - off1);
			magnifierAndArrowDownImageView.setLayoutX(width - 251 - off - off1);
			magnifierAndArrowDownTextfield.setLayoutX(width - 258 - off - off1);

			resetTextfield.setLayoutX(width - 64 - off - off1);
			resetSearchImageView.setLayoutX(width - 60 - off - off1);

			searchField.setLayoutX(width - 220 - off - off1);

			twoPanesImage.setLayoutX(width - 360 - off - off1);
			threePanesImage.setLayoutX(width - 320 - off - off1);

			advSearchCompactImage.setLayoutX(width - 320 - off - off1);
			advSearchFullImage.setLayoutX(width - 360 - off - off1);

			// The player is centred in the gap between the right edge of the charts button and the
			// pane images, shifted by 30. If charts ends at 400 and twoPanesImage is at 785, the
			// centre is 622.5 and the controls span 571.5 to 673.5.
			double xLeft = chartsButton.getLayoutX() + chartsButton.getWidth();
			double xRight = twoPanesImage.getLayoutX();
			double center = ((xRight - xLeft) / 2) + xLeft + 30; // 30 margin

			prevTrack.setLayoutX(center - 51);
			prevSubTrack.setLayoutX(center - 29);

			playPause.setLayoutX(center - 11);
			stop.setLayoutX(center + 11);

			nextSubTrack.setLayoutX(center + 33);
			nextTrack.setLayoutX(center + 51);
		}
	}

	/**
	 * The five player methods publish the same message type and differ only in the builder step.
	 * The player listening on sidify_mini_player acts on the command.
	 */
	public void __prevTrack() {
		MessagingService.getInstance().publish("sidify_mini_player", SidifyMiniPlayerEvent.newBuilder().prevTrack().build());	
	}
	
	public void __prevSubTrack() {
		MessagingService.getInstance().publish("sidify_mini_player", SidifyMiniPlayerEvent.newBuilder().prevSubTrack().build());
	}

	public void __playToggle() {
		MessagingService.getInstance().publish("sidify_mini_player", SidifyMiniPlayerEvent.newBuilder().playing().build());
	}

	public void __nextSubTrack() {
		MessagingService.getInstance().publish("sidify_mini_player", SidifyMiniPlayerEvent.newBuilder().nextSubTrack().build());
	}

	public void __nextTrack() {
		MessagingService.getInstance().publish("sidify_mini_player", SidifyMiniPlayerEvent.newBuilder().nextTrack().build());
	}
	
	/**
	 * Every tab-select method follows the same steps: record the tab, highlight its button,
	 * activate its layout, hide both image pairs and refresh the player controls. Only
	 * __selectMain shows the pane images.
	 */
	public void __selectNews() {
		sidifyLastActivatedTab("news-main");
		selectButton(newsButton);
		TentacleLayoutManager.getInstance().activateLayout("news", "news-main");
		togglePaneImages(false);
		toggleSearchAdancedImages(false);
		togglePlayerControls();
	}

	/**
	 * Guarded by the current mode, so repeated clicks or 2pane_switch messages in two-pane mode do
	 * nothing.
	 */
	public void __selectTwoPanes() {
		if (!twoPanesSelected) {
			switchView();
		}
	}

	/**
	 * Reattaching just selects the Sidify tab, whose layout is activated with
	 * "reactivateIfPossible".
	 */
	public void __sidifyReattachState() {
		__selectSidify();
	}

	public void __selectThreePanes() {
		if (twoPanesSelected) {
			switchView();
		}
	}

	/**
	 * The choice is persisted before the images are refreshed, because setSearchAdvancedImages
	 * reads the setting back.
	 */
	public void __selectAdvSearchFull() {
		SettingsService.getInstance().addSetting("search_adv_view_mode", "full");

		setSearchAdvancedImages();
	}

	public void __selectAdvSearchCompact() {
		SettingsService.getInstance().addSetting("search_adv_view_mode", "compact");

		setSearchAdvancedImages();
	}

	@Message(type="3pane_switch")
	public void ___switchToThreePane() {
		Platform.runLater(() -> __selectThreePanes());
	}
	
	@Message(type="2pane_switch")
	public void ___switchToTwoPane() {
		Platform.runLater(() -> __selectTwoPanes());
	}
	
	@Message(type="content_fileview_selected_filetype")
	public void ___setLastClieckedFileType(String lastClickedFileTypeFromContentView) {
		this.lastClickedFileTypeFromContentView = lastClickedFileTypeFromContentView;
	}
	
	/**
	 * Non-premium users only see the dialog. For the file view, the inject context resets state
	 * for "fileviewerbare", and it keeps "aqlsearch" state when the keepsimplestate flag is set.
	 * The sidplay view is activated without any inject context.
	 */
	public void __goToAqlSearch() {
		if (userService.isPremium()) {
			deselectAll();
			togglePaneImages(false);
			toggleSearchAdancedImages(true);
			sidifyLastActivatedTab("main");
			if (lastClickedFileTypeFromContentView == null || "DISK".equals(lastClickedFileTypeFromContentView)) {
				TentacleInjectContext.Builder builder = TentacleInjectContext.newBuilder();
				builder.resetStateFor("fileviewerbare");
				if (GlobalRepoService.getInstance().getBoolean("keepsimplestate")) {
					builder.keepStateFor("aqlsearch");
				}
				List<TentacleInjectContext> injectContext = LayoutInjectContextBuilder.newBuilder()
						.addInject(builder.build())
						.build();
				TentacleLayoutManager.getInstance().activateLayout("main", "aql-content-file-view", injectContext);			
			} else {
				TentacleLayoutManager.getInstance().activateLayout("main", "aql-content-sidplay-view");			
			}
		} else {
			GenericMessageDialogController.heroesOnlyFeatureDialog();
		}
	}

	/**
	 * Only premium users can send the reset_search signal; everyone else gets the dialog instead.
	 */
	public void __resetSearch() {
		if (userService.isPremium()) {
			MessagingService.getInstance().sendSignal("reset_search");			
		} else {
			GenericMessageDialogController.heroesOnlyFeatureDialog();
		}
	}

	public void __selectChat() {
		sidifyLastActivatedTab("chat-main");
		selectButton(chatButton);
		TentacleLayoutManager.getInstance().activateLayout("chat", "chat-main");
		togglePaneImages(false);
		toggleSearchAdancedImages(false);
		togglePlayerControls();
	}
	
	public void __selectCharts() {
		sidifyLastActivatedTab("charts-main");
		selectButton(chartsButton);
		TentacleLayoutManager.getInstance().activateLayout("charts", "charts-main");
		togglePlayerControls();
		togglePaneImages(false);
		toggleSearchAdancedImages(false);
	}
	
	public void __selectSidify() {
		sidifyLastActivatedTab("sidify2");
		selectButton(sidifyButton);
		TentacleLayoutManager.getInstance().activateLayout("sidify2", "sidify-main", "reactivateIfPossible");			
		togglePaneImages(false);
		toggleSearchAdancedImages(false);
		togglePlayerControls();
	}
	
	public void __selectMain() {
		sidifyLastActivatedTab("main");
		selectButton(mainButton);
		TentacleLayoutManager.getInstance().activateLayout("main", "welcome");
		togglePaneImages(true);
		toggleSearchAdancedImages(false);
		togglePlayerControls();
	}
	
	
	/**
	 * While pinned mode ("sticky_image") is on, the method flashes an error and returns before any
	 * state changes.
	 */
	private void switchView() {
		if (GlobalRepoService.getInstance().getBoolean("sticky_image")) {
			FlashNotificationSupport.flashNotificationTextError("Please unlock Pinned Mode in order to switch view");
			return;
		}
		// Restores the placeholder only if the field is empty, then flips the mode.
		resetSearchField();
		twoPanesSelected = !twoPanesSelected;

		// Looked up before any layout below is activated, so this captures the first matching
		// controller of the layout being left.
		Optional<TentacleComponentLifeCycle> contentEntryOrFolderControllerOptional = TentacleLayoutManager.getInstance().getActiveTab().getControllersForActiveLayout()
				.stream()
				.filter(item -> item instanceof AbstractContentEntryController ||
						        item instanceof ViewFolderController ||
						        item instanceof FileViewerController ||
							    item instanceof SidifyGenericController)
				.findFirst();


		if (twoPanesSelected) {
			GlobalRepoService.getInstance().put("panemode", "two");

			twoPanesImage.setImage(ImageResolveService.getInstance().getThemedImage(TWO_PANE_SELECTED));
			threePanesImage.setImage(ImageResolveService.getInstance().getThemedImage(THREE_PANE_UNSELECTED));

			twoPanesImage.requestFocus();

			TentacleBase.transferFileViewerIsActivated("two");
		} else {
			// The in-memory database is copied only once, on the first switch to three panes.
			// After that copy, the right tree is told to refresh all its areas.
			CopyStateNonPersistentDb inmemNodeDb = CopyStateNonPersistentDb.getInstance();
			if (!inmemNodeDb.isDbCopied()) {
				CopyStateNonPersistentDb.getInstance().copyDb();
				// force a tree refresh of the right tree after copying the in-memory db
	        	MessagingService.getInstance().publish("refresh_tree", new RefreshTreeEvent(true, 
	        			Support.TREES.RIGHT, 
	        			Support.TREE_AREAS.ALL));
			}

			GlobalRepoService.getInstance().put("panemode", "three");

			twoPanesImage.setImage(ImageResolveService.getInstance().getThemedImage(TWO_PANE_UNSELECTED));

			threePanesImage.requestFocus();

			threePanesImage.setImage(ImageResolveService.getInstance().getThemedImage(THREE_PANE_SELECTED));

			TentacleBase.transferFileViewerIsActivated("three");
		}

		// Reopens what was on screen in the new pane layout. Content entries pass their content
		// key, folders go through MainTreeUtil, file viewers pass the file and key pair, and
		// Sidify passes its state. With no matching controller, the bare pane view is activated.
		if (contentEntryOrFolderControllerOptional.isPresent()) {
			TentacleComponentLifeCycle contentEntryOrFolderController = contentEntryOrFolderControllerOptional.get();
			if (contentEntryOrFolderController instanceof AbstractContentEntryController) {
				AbstractContentEntryController contentEntryController = (AbstractContentEntryController) contentEntryOrFolderController;
				ContentKey currentContentKey = contentEntryController.getCurrentContentKey();
				TentacleLayoutManager.getInstance().activateLayout("main", "{{" + "resolve" + "}}-paneview", "contentKey", currentContentKey);
			} else if (contentEntryOrFolderController instanceof ViewFolderController) {
				ViewFolderController viewFolderController = (ViewFolderController) contentEntryOrFolderController;
				MainTreeUtil.transferToFolderPage(viewFolderController.getCurrentState(), this);
			} else if (contentEntryOrFolderController instanceof FileViewerController) {
				FileViewerController fileViewerController = (FileViewerController) contentEntryOrFolderController;
				Pair<ArtifactFile, ContentKey> currentState = fileViewerController.getCurrentState();
				TentacleLayoutManager.getInstance().activateLayout("main", "{{" + "resolve" + "}}-fileview", "fileAndContentKey", currentState.getLeft(), currentState.getRight());
			} else if (contentEntryOrFolderController instanceof SidifyGenericController) {
				SidifyGenericController sidifyController = (SidifyGenericController) contentEntryOrFolderController;
				TentacleLayoutManager.getInstance().activateLayout("main", "{{" + "resolve" + "}}-view-sidifyplayer", "currentState", sidifyController.getCurrentState());
			}
		} else {
			TentacleLayoutManager.getInstance().activateLayout("main", "{{" + "resolve" + "}}-paneview");
		}
	}
}
