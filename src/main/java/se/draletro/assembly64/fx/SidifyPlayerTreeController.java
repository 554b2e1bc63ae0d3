/*
 * Builds and drives a JavaFX tree of SID music sources: provider folders with nested category
 * levels, the user's own playlists ("Favourites") and followed public playlists. Nodes are filled
 * lazily: category folders fetch their entries from the Sidify service when opened, and playlist
 * nodes fetch their tracks from the playlist service. Mouse and key events pass through a
 * double-click detector into one dispatcher, which branches on node type to build a context menu,
 * expand or collapse a node, play a track or switch the layout to a playlist view. Message
 * handlers rebuild the tree, refresh the playlist groups and re-select the playing track; tree
 * changes are posted to the JavaFX thread, while refresh bookkeeping runs on executor threads.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.Support.JOB_TYPE;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.fx.util.DoubleclickDetectionHandler;
import se.draletro.assembly64.model.CategoryMapping;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.TentacleInjectContext;
import se.draletro.assembly64.model.event.ContentCollectionEvent;
import se.draletro.assembly64.model.event.GenericEvent;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.sidify.SidifyCategoryProvider;
import se.draletro.assembly64.model.sidify.SidifyEntryInfo;
import se.draletro.assembly64.model.sidify.SidifyStateInfo;
import se.draletro.assembly64.model.tree.ArtifactLeafTreeType;
import se.draletro.assembly64.model.tree.PlaylistTreeType;
import se.draletro.assembly64.model.tree.SidifyProviderCategoryTreeType;
import se.draletro.assembly64.model.tree.SidifyProviderTreeType;
import se.draletro.assembly64.model.tree.SidifyTrackTreeType;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.model.tree.TreeBaseParent.TYPE;
import se.draletro.assembly64.model.tree.UserCollectionTreeType;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.CategoryMappingService;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.FTPService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.service.SIDPlayerService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.SidCreationService;
import se.draletro.assembly64.service.SidifyService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class SidifyPlayerTreeController implements TentacleComponentLifeCycle {

	/**
	 * FXML view name that inflate() passes to the loader; the loaded layout creates this
	 * controller.
	 */
	public final static String SIDIFY_PLAYER_TREE_VIEW = "sidify-player-tree";

	/**
	 * Setting keys for the initial expanded state of tree groups; initTree reads the Favourites
	 * and public-collections keys with a default of false.
	 */
	private final static String KEY_EXPAND_FAVOURITES = "exp_fav_sidify";
	private final static String KEY_EXPAND_PUBLIC_COLLECTIONS = "exp_pubcol";
	private final static String KEY_EXPAND_HVSC = "exp_hvsc";
	private final static String KEY_EXPAND_CSDB = "exp_csdb";

	private static Logger LOGGER = LoggerFactory.getLogger(SidifyPlayerTreeController.class);

	/**
	 * Injected by the FXML loader; initialize() installs its cell factory and input handlers.
	 */
	@FXML
	private TreeView<TreeBaseParent> treeView;

	/**
	 * Root node that each initTree call recreates; its children are the public group, then
	 * Favourites, then one folder per provider appended by refreshProviders.
	 */
	private TreeItem<TreeBaseParent> rootTree;
	/**
	 * Group nodes whose children are replaced as a whole by refreshPlaylistsType, the first with
	 * owned playlists and the second with public playlists the user does not own.
	 */
	private TreeItem<TreeBaseParent> playlistsTree;
	private TreeItem<TreeBaseParent> publicPlaylistsTree;
	/**
	 * Provider folder nodes from the latest refreshProviders run, each holding one level-0
	 * category child per category of that provider.
	 */
	private List<TreeItem<TreeBaseParent>> categoryProviders;

	/**
	 * Guards against overlapping refreshes of providers, own playlists and public playlists. A run
	 * that finds its flag already set skips the rebuild, so the request is dropped, not queued.
	 * The flag is held only from getAndSet until the UI update is posted, not until that update
	 * has run.
	 */
	private AtomicBoolean updatingProviders = new AtomicBoolean(false);
	private AtomicBoolean updatingPlayLists = new AtomicBoolean(false);
	private AtomicBoolean updatingPublicPlayLists = new AtomicBoolean(false);

	// services
	private ImageResolveService imageResolveService;
	private SettingsService settingsService;
	private SidifyService sidifyService;
	private SIDPlayerService sidplayService;
	private PlaylistService playlistService;
	private U64Service u64Service;
	private DownloadArtifactsService downloadService;
	/**
	 * Set by ___setReactivateIfPossible when the player holds a state and cleared by ___reset;
	 * ___init restores the player layout only while it is true.
	 */
	private boolean reactivateIfPossible;
	/**
	 * Source of synthetic ids for lazily created provider nodes; getSeqNo increments it before
	 * returning, so ids start just above this negative value.
	 */
	private Long nodeIdSeq = -100000L;

	/**
	 * Loads the FXML view and returns its root paired with the controller the loader created; the
	 * casts assume the FXML names this class as its controller.
	 */
	public static Pair<Parent, SidifyPlayerTreeController> inflate() {
		final Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(SidifyPlayerTreeController.class,
				SIDIFY_PLAYER_TREE_VIEW);
		return Pair.of((Parent) nodeObjectPair.getLeft(), (SidifyPlayerTreeController) nodeObjectPair.getRight());
	}

	/**
	 * Wraps one track in a list so single-track and playlist exports share the same path.
	 */
	private static void exportToPrgsDialog(final SidifyTrack selectedItem) {
		final List<SidifyTrack> tmp = new ArrayList<>();
		tmp.add(selectedItem);
		exportToPrgsDialog(tmp);
	}

	/**
	 * Asks for a target directory, remembered under a settings key, and writes PRG files for the
	 * tracks there. A cancelled chooser returns null and nothing is written; any creation failure
	 * is rethrown unchecked.
	 */
	private static void exportToPrgsDialog(final List<SidifyTrack> selectedItems) {
		final File dir = GuiUtils2.dirChooser(Support.getPrimaryStage(), "Choose dir", "storesiddir");
		if (dir != null) {
			try {
				SidCreationService.getInstance().createPrgsOfPlaylist(selectedItems, dir.getAbsolutePath());
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Remembers whether there is a player state that ___init() can rebuild
	 */
	public void ___setReactivateIfPossible() {
		reactivateIfPossible = sidplayService.getStateInfo() != null;
	}
	
	/**
	 * Restores the player layout from the saved player state. The tree first re-selects the
	 * playing node. Then either the single-file player or the playlist player is activated, each
	 * with "continuePlaying" injected so playback resumes instead of restarting. Does nothing
	 * unless ___setReactivateIfPossible found a state.
	 */
	public void ___init() {
		if(reactivateIfPossible){
			final SidifyStateInfo stateInfo = sidplayService.getStateInfo();
			// reattachNode only posts its work with runLater, so the tree selection happens after
			// the layout activation below has been requested.
			reattachNode();
			// single file view or playlist view
			if (stateInfo.getSingleFileView()) {
				final List<TentacleInjectContext> injectContext = LayoutInjectContextBuilder.newBuilder()
						.keepStateFor(this).addInject("file", stateInfo.getSidifyTrackData().get(0).getSidFile(),
								stateInfo.getSidifyTrackData().get(0).getContentKey(), stateInfo.getNameIfUnresolved(),
								stateInfo.getGroupIfUnresolved(), null)
						.addInject("continuePlaying").build();
				TentacleLayoutManager.getInstance().activateLayout("sidify2", "sidify-player", injectContext);
			} else {
				// The playlist view gets a new state built from the saved one, plus the playlist
				// name as its title.
				final List<TentacleInjectContext> injectContext = LayoutInjectContextBuilder.newBuilder()
						.keepStateFor(this)
						.addInject("sidifyStateInfo", SidifyStateInfo.newBuilder(stateInfo).build())
						.addInject("playlistTitle", stateInfo.getPlaylistInfo().getName()).addInject("continuePlaying")
						.build();
				TentacleLayoutManager.getInstance().activateLayout("sidify2", "sidify-playlist", injectContext);
			}
		}
	}
	
	/**
	 * The no-argument form always forces expansion, as used when the player layout is restored.
	 */
	private void reattachNode() {
		reattachNode(true);
	}

	/**
	 * Will try to locate the currently playing folder and playlist and attach the
	 * entries to the tree
	 */
	private void reattachNode(boolean forceExapnd) {
		// Runs on the FX thread because it reads and changes tree items. It searches all
		// descendants of the root for a user playlist node with the playing playlist's id. If none
		// matches, it falls back to a level-2 provider folder with that id, because handle
		// registers provider folders as playlists under the folder's own id.
		Platform.runLater(() -> {
			final SidifyStateInfo stateInfo = sidplayService.getStateInfo();

			if (stateInfo != null && stateInfo.getPlaylistInfo() != null) {
				List<TreeItem<TreeBaseParent>> collection = new ArrayList<>();
				getAllNodes(rootTree.getChildren(), collection);
				boolean isProvider = false;
				Optional<TreeItem<TreeBaseParent>> playlistNode = collection.stream()
						.filter(item -> item.getValue().getType() == TYPE.SIDIFY_PLAYLIST)
						.filter(item -> ((PlaylistTreeType) item.getValue()).getPlaylistInfo().getId()
								.equals(stateInfo.getPlaylistInfo().getId()))
						.findFirst();
				if (!playlistNode.isPresent()) {
					playlistNode = collection.stream()
							.filter(item -> item.getValue()
									.getType() == TYPE.SIDIFY_PROVIDER_CATEGORY_FOLDER)
							.filter(item -> ((SidifyProviderCategoryTreeType) item.getValue())
									.getLevel() == 2
									&& stateInfo.getPlaylistInfo().getId().equals(item.getValue().getId()))
							.findFirst();
					if (playlistNode.isPresent()) {
						isProvider = true;
					}
				}

				if (playlistNode.isPresent()) {
					TreeItem<TreeBaseParent> node = playlistNode.get();
					// With forceExapnd false (the track-change message), a collapsed node means
					// the user is not looking at that list, so the tree is left alone.
					if (!forceExapnd) {
						// this will be tracked by all others, we need to check if we are in focus of this
						// if not. just return
						if (!node.isExpanded()) {
							return;
						}
					}
					// Children are rebuilt only when the node was collapsed. An expanded node
					// already shows its children, and rebuilding would clear and recreate them.
					final boolean nodeAlreadyExpanded = node.isExpanded();
					expandToTop(node);
					if (!nodeAlreadyExpanded) {
						if (isProvider) {
							attachLevelToInstallation(node);
						} else {
							attachSongsToPlaylist(node);
						}
					}
					// The current track index is used directly as child position, so children must
					// be in playlist order and the index must be below the child count; for
					// example, track index 3 selects the fourth child.
					final TreeItem<TreeBaseParent> playingItem = node.getChildren().get(stateInfo.getCurrentTrack());
					treeView.getSelectionModel().select(playingItem);
				}
			}
		});
	}

	/**
	 * Cleared so a later ___init call does not restore the player layout.
	 */
	public void ___reset() {
		reactivateIfPossible = false;
	}

	@FXML
	public void initialize() {
		// Registers this instance so its @Message methods receive messages, then caches the
		// service singletons used everywhere below.
		MessagingService.getInstance().register(this);

		sidplayService = SIDPlayerService.getInstance();
		playlistService = PlaylistService.getInstance();
		imageResolveService = ImageResolveService.getInstance();
		settingsService = SettingsService.getInstance();
		sidifyService = SidifyService.getInstance();
		u64Service = U64Service.getInstance();
		downloadService = DownloadArtifactsService.getInstance();

		treeView.setMinHeight(100);
		treeView.setStyle("-fx-border-color: #202020;");
		treeView.setCellFactory(treeView -> {
			// Each cell shows the node's own image view and its toString text. Empty or null cells
			// clear text, graphic and disclosure arrow so reused cells keep no stale content.
			TreeCell<TreeBaseParent> cell = new TreeCell<TreeBaseParent>() {
				@Override
				protected void updateItem(TreeBaseParent treeBaseParent, boolean empty) {
					super.updateItem(treeBaseParent, empty);
					if (empty) {
						setText(null);
						setGraphic(null);
						setDisclosureNode(null);
					} else {
						if (treeBaseParent == null) {
							setText(null);
							setGraphic(null);
							setDisclosureNode(null);
						} else {
							setGraphic(treeBaseParent.getImageView());
							setText(treeBaseParent.toString());
						}
					}
				}
			};
			return cell;
		});

		// Mouse presses and key releases are both wrapped as KeyOrEnterEvent; the detector
		// classifies the click or key before handle runs.
		DoubleclickDetectionHandler doubleClickDetection = new DoubleclickDetectionHandler(event -> handle(event));
		treeView.addEventHandler(MouseEvent.MOUSE_PRESSED,
				event -> doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event)));
		treeView.addEventHandler(KeyEvent.KEY_RELEASED,
				event -> doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event)));

		// The tree is built through the message path: this signal reaches
		// ___consumeSidifyTreeSignal, which calls initTree.
		MessagingService.getInstance().sendSignal("refresh_sidify");
	}

	/**
	 * Replaces the whole tree on the FX thread: a new root, then the public group and Favourites
	 * in that order, with their expanded state restored from settings. Provider folders are added
	 * later by refreshProviders and therefore come after both groups.
	 */
	private void initTree() {
		Platform.runLater(() -> {
			rootTree = new TreeItem<>(ArtifactLeafTreeType.newBuilder().id(-1L).type(TreeBaseParent.TYPE.ROOT).name("")
					.imageView(imageResolveService.getThemedImageView("sidify-tree-logo.png")).build());
			rootTree.setExpanded(true);
			treeView.setRoot(rootTree);
			playlistsTree = new TreeItem<>(UserCollectionTreeType.newBuilder().type(TreeBaseParent.TYPE.USER_COLLECTION)
					.id(-1L).name("Favourites").imageView(imageResolveService.getThemedImageView("tree-sidify-favourites.png")).build());
			publicPlaylistsTree = new TreeItem<>(UserCollectionTreeType.newBuilder()
					.type(TreeBaseParent.TYPE.PUBLIC_COLLECTION).id(-1L).name("Public Playlists")
					.imageView(imageResolveService.getThemedImageView("tree-public-playlist-icon.png")).build());
			playlistsTree.setExpanded(
					settingsService.getSettingBoolean(KEY_EXPAND_FAVOURITES, false));
			publicPlaylistsTree
					.setExpanded(settingsService.getSettingBoolean(KEY_EXPAND_PUBLIC_COLLECTIONS, false));
			rootTree.getChildren().add(publicPlaylistsTree);
			rootTree.getChildren().add(playlistsTree);
			treeView.refresh();
		
			// fill in providers and playlists
			refreshProviders();
			refreshPlaylists();
			refreshPublicPlaylists();
		});
	}

	/**
	 * Any "refresh_sidify" message, including the one sent from initialize, discards and rebuilds
	 * the full tree.
	 */
	@Message(type = "refresh_sidify")
	public void ___consumeSidifyTreeSignal() {
		initTree();
	}

	@Message(type = "stop_sidify")
	public void ___consumeSidifyStopEvent(Boolean playOnU64) {
		LOGGER.info("Got event to stop sidify");
	}

	@Override
	public void activate(final String activeViewId) {
	}

	@Override
	public void inactive(final String activeViewId) {
	}

	@Override
	public void resize(String activeViewId) {
		// Sizes the tree to 30% of the parent tab pane's width, with a 350-pixel minimum, and to
		// the pane's preferred height; a 1400-pixel-wide pane gives a preferred width of 420.
		Platform.runLater(() -> {
			treeView.setPrefWidth(GlobalRepoService.getInstance().getParentTabPane().getWidth() * 0.3);
			treeView.setMinWidth(350);
			treeView.setPrefHeight(GlobalRepoService.getInstance().getParentTabPane().getPrefHeight());
		});
	}

	/**
	 * Central dispatcher for clicks and keys. It clears the old context menu, treats space as
	 * pause/continue whatever is selected, ignores events without a typed selection, then branches
	 * on node type. Right clicks build a context menu; other events expand, collapse, play or open
	 * a view.
	 */
	private void handle(KeyOrEnterEvent event) {
		ContextMenuBuilder contextMenuBuilder;

		treeView.setContextMenu(null);

		TreeItem<TreeBaseParent> selectedItem = treeView.getSelectionModel().getSelectedItem();

		if (event.isSpace()) {
			sidplayService.pauseContinue();
			return;
		} else if (MainTreeUtil.getNodeType(selectedItem) == null) {
			return;
		}

		// A double click on an already expanded node clears the selection; selectedItem still
		// holds the reference, so the branches below act on it.
		if (selectedItem.isExpanded() && event.isDoubleClickEvent()) {
			treeView.getSelectionModel().clearSelection();
		}

		final TYPE nodeType = MainTreeUtil.getNodeType(selectedItem);

		LOGGER.info("Clicked nodetype {}", nodeType.name());

		// The root only offers a right-click dialog for exporting all playlists.
		if (nodeType == TreeBaseParent.TYPE.ROOT) {
			if (event.isRightClickEvent()) {
				treeView.setContextMenu(ContextMenuBuilder.newBuilder().addMenuItem("/Export all playlists",
						action -> GuiUtils2.showDialog(DialogProperties.newBuilder("sidify-export-playlist-view.fxml")
								.title("Playlistinfo")
								.owner(GlobalRepoService.getInstance().getPrimaryStage()).build()))
						.build());
			}
		} else if (nodeType == TreeBaseParent.TYPE.USER_COLLECTION) {
			// Favourites group: right click offers creating a playlist; double click or Enter
			// toggles expansion.
			if (event.isRightClickEvent()) {
				treeView.setContextMenu(ContextMenuBuilder.newBuilder()
						.addMenuItem("/Create Playlist",
								action -> GuiUtils2
										.showDialog(DialogProperties.newBuilder("content-create-collection.fxml")
												.title("Create new playlist")
												.owner(GlobalRepoService.getInstance().getPrimaryStage())
												.params(ContentCollectionEnum.PLAYLIST).build()))
						.build());
			} else if (event.isDoubleClickEvent() || event.isKeyEnterEvent()) {
				selectedItem.setExpanded(!selectedItem.isExpanded());
			}
		} else if (nodeType == TreeBaseParent.TYPE.PUBLIC_COLLECTION) {
			// Public group: right click opens the public playlist browser; double click or Enter
			// toggles expansion.
			if (event.isRightClickEvent()) {
				treeView.setContextMenu(
						ContextMenuBuilder.newBuilder()
								.addMenuItem("/Public playlists",
										action -> GuiUtils2
												.showDialog(DialogProperties
														.newBuilder("sidify-public-playlists-view.fxml")
														.title("Public playlists")
														.owner(GlobalRepoService.getInstance().getPrimaryStage())
														.params(ContentCollectionEnum.PLAYLIST).build()))
								.build());
			} else if (event.isDoubleClickEvent() || event.isKeyEnterEvent()) {
				selectedItem.setExpanded(!selectedItem.isExpanded());
			}
		} else if (nodeType == TreeBaseParent.TYPE.SIDIFY_PROVIDER_FOLDER) {
			if (event.isDoubleClickEvent()) {
			}
		} else if (nodeType == TreeBaseParent.TYPE.SIDIFY_PROVIDER_CATEGORY_FOLDER) {
			// Category folders can act as playlists or as plain folders, depending on level and
			// category.
			final SidifyProviderCategoryTreeType sidifyProvider = (SidifyProviderCategoryTreeType) selectedItem
					.getValue();
			// A folder acts as a playlist when it is level 2 or its category allows adding at its
			// level; other folders only expand or collapse in the branches further down.
			if ((event.isDoubleClickEvent() || event.isRightClickEvent() || event.isSingleClickEvent() ||
					event.isKeyEnterOrKeyRightEvent())
							&& (sidifyProvider.getLevel() == 2
									|| sidifyProvider.getCategory()
											.isAddable(sidifyProvider.getLevel()))) {
				// Children are reloaded first because level-2 tracks are built from them. This
				// reload runs on every matching event, single clicks included.
				attachLevelToInstallation(selectedItem);

				final List<SidifyTrack> createdPlaylist = new ArrayList<>();

				// level2 support adding
				if (sidifyProvider.getLevel() == 2) {
					// Level 2: one track per file child, named after the child and grouped under
					// the folder name, which the file nodes carry as artist.
					createdPlaylist.addAll(selectedItem.getChildren().stream().map(item -> {
						final SidifyProviderCategoryTreeType providerValue = (SidifyProviderCategoryTreeType) item
								.getValue();
						final SidifyTrack sidifyTrack = providerValue.toSidifyTrack();
						sidifyTrack.setName(providerValue.getName());
						sidifyTrack.setGroup(sidifyProvider.getName());
						return sidifyTrack;
					}).collect(Collectors.toList()));
				} else {
					// Other addable levels ask the service for every entry under this folder. The
					// display name is the file id without a trailing ".sid", capitalised, so
					// "tune.sid" becomes "Tune".
					List<SidifyEntryInfo> allEntries = SidifyService.getInstance().getAllEntries(
							sidifyProvider.getCategory().getId(), sidifyProvider.getLevel(), sidifyProvider.getName());
					createdPlaylist.addAll(allEntries.stream().map(item -> {
						final SidifyTrack sidifyTrack = new SidifyTrack();
						sidifyTrack.setCategoryId(item.getCategory());
						sidifyTrack.setFileId(item.getFileId());
						sidifyTrack.setItemId(item.getId());
						sidifyTrack
								.setName(StringUtils.capitalize(StringUtils.removeEnd(item.getFileId(), ".sid")));
						return sidifyTrack;
					}).collect(Collectors.toList()));
				}

				if (event.isRightClickEvent()) {
					contextMenuBuilder = ContextMenuBuilder.newBuilder();
					// Play Playlist registers the tracks as a temporary playlist under the
					// folder's id and forces playback to start over.
					contextMenuBuilder.addMenuItem("/Play Playlist",
							evt -> transitionToPlaylistView(
									playlistService.registerFakePlaylist(createdPlaylist, sidifyProvider.getId(),
											sidifyProvider.getName()),
									sidifyProvider.getName(), true));
					contextMenuBuilder.addMenu("/Add to Sidify Favourites");
					// Every playlist is listed as a target, but only ones the user owns accept
					// songs; picking any other shows an error.
					for (PlaylistInfo plist : playlistService.getPlaylistsInfo()) {
						contextMenuBuilder.addMenuItem("/Add to Sidify Favourites/" + plist.getName(), action -> {
							if (Support.isPlaylistMine(plist)) {
							playlistService.addSongs(plist, createdPlaylist);}
							else {
								GenericMessageDialogController.withErrorProps("Sidify", "You can not add song to public lists!").show();	
							}
						});
					}
					treeView.setContextMenu(contextMenuBuilder.build());
				} else if (event.isSingleClickEvent()) {
					transitionToPlaylistView(
							playlistService.registerFakePlaylist(createdPlaylist, sidifyProvider.getId(),
									sidifyProvider.getName()),
							sidifyProvider.getName(), false);
				} else if (event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent()) {
					// Enter reuses a playlist already registered for this id, or registers one,
					// and starts playback from the top.
					if (event.isKeyEnterEvent()) {
						if (!playlistService.playlistExistById(sidifyProvider.getId())) {
							transitionToPlaylistView(
									playlistService.registerFakePlaylist(createdPlaylist, sidifyProvider.getId(),
											sidifyProvider.getName()),
									sidifyProvider.getName(), true);
						} else {
							transitionToPlaylistView(playlistService.getPlaylistById(sidifyProvider.getId()),
									sidifyProvider.getName(), true);
						}
					} else if ((event.isDoubleClickEvent() && selectedItem.isExpanded())
							|| (event.isKeyLeftEvent() && selectedItem.isExpanded())) {
						MainTreeUtil.unexpandNode(selectedItem);
					}else if((!event.isDoubleClickEvent() && !event.isKeyRightEvent())) {
						if(event.isKeyEnterEvent()) {
							if (!playlistService.playlistExistById(sidifyProvider.getId())) {
								transitionToPlaylistView(playlistService.registerFakePlaylist(createdPlaylist,
										sidifyProvider.getId(), sidifyProvider.getName()), sidifyProvider.getName());
							} else {
								transitionToPlaylistView(playlistService.getPlaylistById(sidifyProvider.getId()),
										sidifyProvider.getName());
							}
						}
					} else {
						// expand
						if (!playlistService.playlistExistById(sidifyProvider.getId())) {
							playlistService.registerFakePlaylist(createdPlaylist, sidifyProvider.getId(),
									sidifyProvider.getName());
						}
						MainTreeUtil.expandNode(selectedItem);
					}
				}
			} else if ((event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent())) {
				if (selectedItem.isExpanded()) {
					MainTreeUtil.unexpandNode(selectedItem);
				} else {
					attachLevelToInstallation(selectedItem);
					MainTreeUtil.expandNode(selectedItem);
				}
			} else if (event.isKeyLeftEvent()) {
				MainTreeUtil.unexpandNode(selectedItem);
			}

		} else if (nodeType == TreeBaseParent.TYPE.SIDIFY_TRACK) {
			// Track nodes from a playlist.
			final SidifyTrackTreeType sidifyTrackTreeType = (SidifyTrackTreeType) selectedItem.getValue();
			if (event.isRightClickEvent()) {
				contextMenuBuilder = ContextMenuBuilder.newBuilder();
				contextMenuBuilder.addMenu("/Add to Sidify Favourites");
				for (PlaylistInfo plist : playlistService.getPlaylistsInfo()) {
					contextMenuBuilder.addMenuItem("/Add to Sidify Favourites/" + plist.getName(), action -> {
						if (Support.isPlaylistMine(plist)) {
							playlistService.addSong(plist, sidifyTrackTreeType.getSidifyTrack());	
						} else {
							GenericMessageDialogController.withErrorProps("Sidify", "You can not add song to public lists!").show();	
						}
					});
				}
				// Remove is guarded by a condition that checks that the playlist holding this song
				// belongs to the user; the action looks that playlist up again when run.
				contextMenuBuilder.addMenuItem("/Remove",
						() -> Support
								.isPlaylistMine(playlistService
										.getPlaylistForSong(sidifyTrackTreeType.getSidifyTrack())),
						action -> {
							final PlaylistInfo currentPlaylist = playlistService
									.getPlaylistForSong(sidifyTrackTreeType.getSidifyTrack());
							playlistService.deleteSong(currentPlaylist, sidifyTrackTreeType.getSidifyTrack());
						});
				contextMenuBuilder.addMenuItem("/Create PRG", action -> {
					exportToPrgsDialog(sidifyTrackTreeType.getSidifyTrack());
				});

				contextMenuBuilder.addMenuItem("/Create D64", action -> {
					Support.exportToD64Dialog(List.of(sidifyTrackTreeType.getSidifyTrack()));
				});

				contextMenuBuilder.addMenu("/Ultimate");

				// One submenu per known Ultimate device, marked "(Offline)" when not online; its
				// actions are added either way.
				for (final U64Device device : U64Service.getInstance().getDevices()) {
					String deviceMenuItem = "/Ultimate/" + device.getNameOrIp()
							+ (device.getOnline() ? "" : " (Offline)");
					contextMenuBuilder.addMenu(deviceMenuItem);
					contextMenuBuilder.addMenuItem(deviceMenuItem + "/Play SID on U64", action -> {

						// Only the play action routes failures into a dialog; the mount actions
						// call the device directly.
						Support.executeRequestAndHandleExceptionInDialog(() -> {
							device.getU64Operations()
									.downloadAndPlaySid(sidifyTrackTreeType.getSidifyTrack());
						});
					});
					contextMenuBuilder.addMenuItem(deviceMenuItem + "/Mount & Run", action -> {
						device.getU64Operations().downloadAndMountSid(sidifyTrackTreeType.getSidifyTrack(),
								true);
					});
					contextMenuBuilder.addMenuItem(deviceMenuItem + "/Mount", action -> {
						device.getU64Operations().downloadAndMountSid(sidifyTrackTreeType.getSidifyTrack(),
								false);
					});
					contextMenuBuilder.addMenuItem(deviceMenuItem + "/Send SIDs over FTP", action -> {
						// Downloads the track's SID files first, then hands the local files to the
						// FTP dialog for the device's address.
						final List<Pair<String, File>> downloadedSids = downloadService
								.downloadSid(sidifyTrackTreeType.getSidifyTrack());
						SelectFTPFolderController.launchSelectFtpFolderDialog(device.getIpAddress(),
								FTPService.ftpFilesWithDialog(
										downloadedSids.stream().map(item -> item.getRight())
												.collect(Collectors.toList()),
										device.getIpAddress(), true, JOB_TYPE.SIDIFY_FTP,
										Support.getPrimaryStage()));
					});
				}
				treeView.setContextMenu(contextMenuBuilder.build());

			} else if (event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent()) {
				// The parent is found by a search from the root and must be a playlist node. Its
				// child position for this track becomes the start index, falling back to 0 if not
				// found.
				final TreeItem<TreeBaseParent> parentMenu = getNodeParent(selectedItem, rootTree);
				final PlaylistTreeType playlistTreeType = (PlaylistTreeType) parentMenu.getValue();
				int playlistIndex = parentMenu.getChildren().indexOf(selectedItem);
				if (playlistIndex == -1) {
					LOGGER.warn("Index not found, defaulting to 0");
					playlistIndex = 0;
				}

				MainTreeUtil.executeFileSidifyWithCallbackOnceDone(sidifyTrackTreeType, event,
						playlistTreeType, playlistIndex);
			}
		} else if (nodeType == TreeBaseParent.TYPE.SIDIFY_PROVIDER_FILE) {
			// File leaves under a level-2 provider folder.
			final SidifyProviderCategoryTreeType sidItemTreeType = (SidifyProviderCategoryTreeType) selectedItem
					.getValue();
			if (event.isRightClickEvent()) {
				contextMenuBuilder = ContextMenuBuilder.newBuilder();
				contextMenuBuilder.addMenu("/Add to Sidify Favourites");
				for (PlaylistInfo plist : playlistService.getPlaylistsInfo()) {
					contextMenuBuilder.addMenuItem("/Add to Sidify Favourites/" + plist.getName(), action -> {
						if (Support.isPlaylistMine(plist)) {
							playlistService.addSong(plist, sidItemTreeType.toSidifyTrack());
						}else {
							GenericMessageDialogController.withErrorProps("Sidify", "You can not add song to public lists!").show();
						}
					});
				}
				treeView.setContextMenu(contextMenuBuilder.build());
			} else if (event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent()) {

				// The parent is the level-2 folder; its id is the one under which that folder's
				// tracks are registered as a playlist, and it is passed on with the start index.
				final TreeItem<TreeBaseParent> parentMenu = getNodeParent(selectedItem, rootTree);
				final SidifyProviderCategoryTreeType playlistTreeType = (SidifyProviderCategoryTreeType) parentMenu
						.getValue();
				int playlistIndex = parentMenu.getChildren().indexOf(selectedItem);
				if (playlistIndex == -1) {
					LOGGER.warn("Index not found, defaulting to 0");
					playlistIndex = 0;
				}

				MainTreeUtil.executeFileSidifyWithCallbackOnceDone666(sidItemTreeType, playlistIndex,
						playlistTreeType.getId());
			}
		} else if (nodeType == TreeBaseParent.TYPE.SIDIFY_PLAYLIST) {
			// Playlist nodes, whether owned or followed.
			final PlaylistTreeType playlistTreeType = (PlaylistTreeType) selectedItem.getValue();
			if (event.isRightClickEvent()) {
				contextMenuBuilder = ContextMenuBuilder.newBuilder();
				contextMenuBuilder.addMenuItem("/Play Playlist", evt -> {
					final PlaylistInfo playlistInfo = playlistTreeType.getPlaylistInfo();
					transitionToPlaylistView(playlistInfo, playlistInfo.getName(), true);
				});

				contextMenuBuilder.addMenu("/Ultimate");

				for (final U64Device device : U64Service.getInstance().getDevices()) {
					String deviceMenuItem = "/Ultimate/" + device.getNameOrIp()
							+ (device.getOnline() ? "" : " (Offline)");
					contextMenuBuilder.addMenu(deviceMenuItem);
					contextMenuBuilder.addMenuItem(deviceMenuItem + "/Export & Mount Playlist", action -> {
						// Writes the playlist to files through the export controller and mounts
						// them on the device; failures are reported in a badge.
						Support.executeRequestAndHandleExceptionInBadge(() -> {
							device.getU64Operations().mountSidsInU64(device,
									SidifyExportPlaylistController
											.getInstance(playlistTreeType.getPlaylistInfo())
											.exportPlaylistToFiles());
						});

					});
					contextMenuBuilder.addMenuItem(deviceMenuItem + "/Send Playlist over FTP", action -> {
						// Exports the playlist to files and sends only the local file halves of
						// the pairs over FTP.
						SelectFTPFolderController.launchSelectFtpFolderDialog(device.getIpAddress(),
								FTPService.ftpFilesWithDialog(
										SidifyExportPlaylistController
												.getInstance(playlistTreeType.getPlaylistInfo())
												.exportPlaylistToFiles().stream().map(item -> item.getRight())
												.collect(Collectors.toList()),
										device.getIpAddress(), true, JOB_TYPE.SIDIFY_FTP,
										Support.getPrimaryStage()));
					});
				}
				contextMenuBuilder.addMenuItem("/Create Prgs of the SIDs", action -> {
					exportToPrgsDialog(playlistService.getTracksForPlaylist(playlistTreeType.getPlaylistInfo()));
				});
				contextMenuBuilder.addMenuItem("/Create D64 of the SIDs", action -> {
					final List<SidifyTrack> songsForPlaylist = playlistService
							.getTracksForPlaylist(playlistTreeType.getPlaylistInfo());
					Support.exportToD64Dialog(songsForPlaylist);
				});
				// Sorts the fetched tracks by lowercase name, so case is ignored, then stores that
				// order for the playlist.
				contextMenuBuilder.addMenuItem("/Sort Alphabetically", action -> {
					final List<SidifyTrack> songsForPlaylist = playlistService
							.getTracksForPlaylist(playlistTreeType.getPlaylistInfo());
					songsForPlaylist.sort(Comparator.comparing(SidifyTrack::getNameLowercase));
					playlistService.setPlaylistOrder(playlistTreeType.getPlaylistInfo(), songsForPlaylist);
				});
				contextMenuBuilder.addMenuItem("/Export Playlist", action -> GuiUtils2
						.showDialog(DialogProperties.newBuilder("sidify-export-playlist-view.fxml")
								.title("Playlist info")
								.owner(GlobalRepoService.getInstance().getPrimaryStage())
								.params(playlistTreeType.getPlaylistInfo()).build()));

				contextMenuBuilder.addMenuItem("/Playlist Info",
						action -> GuiUtils2
								.showDialog(DialogProperties
										.newBuilder("sidify-public-playlist-info-view.fxml")
										.title("Playlist info")
										.owner(GlobalRepoService.getInstance().getPrimaryStage())
										.params(playlistTreeType.getPlaylistInfo()).build()));
				contextMenuBuilder.addMenuItem("/Playlist Properties",
						action -> GuiUtils2
								.showDialog(DialogProperties
										.newBuilder("content-create-collection.fxml")
										.title("Create")
										.owner(GlobalRepoService.getInstance().getPrimaryStage())
										.params(Support
												.transform(playlistTreeType.getPlaylistInfo()),
										ContentCollectionEnum.PLAYLIST)

										.build()));
				// Remove Playlist is guarded to own playlists and Unfollow to public ones the user
				// does not own; both run the service call on an executor thread.
				contextMenuBuilder.addMenuItem("/Remove Playlist", () -> {
					return Support
							.isPlaylistMine(playlistTreeType.getPlaylistInfo());
				}, action -> {
					ExecutorUtil.executeAsync(
							() -> playlistService.deletePlaylist(playlistTreeType.getPlaylistInfo()));
				});
				contextMenuBuilder.addMenuItem("/Unfollow", () -> {
					return Support
							.isPlaylistPublicAndNotMine(playlistTreeType.getPlaylistInfo());
				}, action -> {
					ExecutorUtil.executeAsync(() -> playlistService
							.unsubscribeToPlaylist(playlistTreeType.getPlaylistInfo()));
				});
				treeView.setContextMenu(contextMenuBuilder.build());

			} else if (event.isSingleClickEvent()) {
				final PlaylistInfo playlistInfo = playlistTreeType.getPlaylistInfo();
				transitionToPlaylistView(playlistTreeType.getPlaylistInfo(), playlistInfo.getName(), false);
			} else if (!(event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent())) {
				if (event.isKeyLeftEvent()) {
					MainTreeUtil.unexpandNode(selectedItem);
				}
			} else if (event.isKeyEnterEvent()) {
				final PlaylistInfo playlistInfo = playlistTreeType.getPlaylistInfo();
				transitionToPlaylistView(playlistTreeType.getPlaylistInfo(), playlistInfo.getName(), true);
			} else if (selectedItem.isExpanded()) {
				MainTreeUtil.unexpandNode(selectedItem);
			} else if (event.isDoubleClickEvent()) {
				final PlaylistInfo playlistInfo = playlistTreeType.getPlaylistInfo();
				transitionToPlaylistView(playlistTreeType.getPlaylistInfo(), playlistInfo.getName());
				attachSongsToPlaylist(selectedItem);
				MainTreeUtil.expandNode(selectedItem);
			} else if (event.isKeyRightEvent()) {
				attachSongsToPlaylist(selectedItem);
				selectedItem.setExpanded(true);
			}
		}

	}

	/**
	 * Opens the playlist view without forcing playback to restart.
	 */
	private void transitionToPlaylistView(final PlaylistInfo playlistInfo, final String title) {
		transitionToPlaylistView(playlistInfo, title, false);
	}

	/**
	 * Keeps the player's state only when no restart is forced and the playing playlist has the
	 * same id; for example, a single click on the playing playlist passes false with equal ids, so
	 * the "sidify-playlist" component keeps its state. The view always receives a fresh state with
	 * the playlist and its track producer list, plus the title and the override flag.
	 */
	private void transitionToPlaylistView(final PlaylistInfo playlistInfo, final String title,
			Boolean startOverride) {
		boolean keepStateForPlayer = false;
		SidifyStateInfo stateInfo = sidplayService.getStateInfo();
		if (!startOverride && stateInfo != null && stateInfo.getPlaylistInfo() != null
				&& Objects.equals(stateInfo.getPlaylistInfo().getId(), playlistInfo.getId())) {
			keepStateForPlayer = true;
		}

		final LayoutInjectContextBuilder layoutInjectContextBuilder = LayoutInjectContextBuilder.newBuilder()
				.keepStateFor(this);
		
		if (keepStateForPlayer) {
			layoutInjectContextBuilder.keepStateForComponents("sidify-playlist");
		}

		final List<TentacleInjectContext> injectContext = layoutInjectContextBuilder
				.addInject("sidifyStateInfo",
						SidifyStateInfo.newBuilder().playlistInfo(playlistInfo)
								.sidifyTrackData(playlistService.fetchSidFileProducerList(playlistInfo)).build())
				.addInject("playlistTitle", title).addInject("startOverride", startOverride).build();

		TentacleLayoutManager.getInstance().activateLayout("sidify2", "sidify-playlist", injectContext);
	}

	/**
	 * Depth-first search by identity (==), checking the current level before descending. Returns
	 * the node whose direct children include selectedItem, or null when it is not in this subtree.
	 */
	private TreeItem<TreeBaseParent> getNodeParent(final TreeItem<TreeBaseParent> selectedItem,
			final TreeItem<TreeBaseParent> parentNode) {
		final ObservableList<TreeItem<TreeBaseParent>> children = parentNode.getChildren();
		final Optional<TreeItem<TreeBaseParent>> firstMatch = children.stream()
				.filter(item -> item == selectedItem).findFirst();

		if (firstMatch.isPresent()) {
			return parentNode;
		}

		for (final TreeItem<TreeBaseParent> item : children) {
			final TreeItem<TreeBaseParent> res = getNodeParent(selectedItem, item);
			if (res != null) {
				return res;
			}
		}
		return null;
	}

	/**
	 * Replaces a playlist node's children with one track node per track, in the order the service
	 * returns, which reattachNode relies on for its index.
	 */
	private void attachSongsToPlaylist(final TreeItem<TreeBaseParent> parentNode) {
		parentNode.getChildren().clear();
		final PlaylistTreeType playlistTreeType = (PlaylistTreeType) parentNode.getValue();

		final List<SidifyTrack> tracksForPlaylist = playlistService
				.getTracksForPlaylist(playlistTreeType.getPlaylistInfo());

		for (final SidifyTrack zeroLevelEntry : tracksForPlaylist) {
			parentNode.getChildren()
					.add(new TreeItem<>(SidifyTrackTreeType.newBuilder().type(TreeBaseParent.TYPE.SIDIFY_TRACK)
							.name(zeroLevelEntry.getName()).sidifyTrack(zeroLevelEntry)
							.imageView(imageResolveService.getThemedImageView("tree-icon-sid.png")).build()));
		}
	}

	/**
	 * Increments the counter and returns the new value, so the first id handed out is -99999.
	 */
	private Long getSeqNo() {
		final Long nodeIdSeq = this.nodeIdSeq;
		this.nodeIdSeq++;
		return this.nodeIdSeq;
	}

	/**
	 * Rebuilds a category folder's children one level deeper. Level 0 yields level-1 folders,
	 * level 1 yields level-2 folders queried by the parent's name, and level 2 yields file leaves.
	 * Any other level is left empty after the clear.
	 */
	private void attachLevelToInstallation(final TreeItem<TreeBaseParent> parentNode) {
		parentNode.getChildren().clear();

		final SidifyProviderCategoryTreeType providerCategory = (SidifyProviderCategoryTreeType) parentNode
				.getValue();

		if (providerCategory.getLevel() == 0) {
			final List<SidifyEntryInfo> zeroLevelEntries = sidifyService
					.getEntries(providerCategory.getCategory().getId(), 0);
			for (final SidifyEntryInfo zeroLevelEntry : zeroLevelEntries) {
				// The three-rows icon marks level-1 folders whose category can be played as a
				// playlist at that level.
				parentNode.getChildren().add(new TreeItem<>(
						SidifyProviderCategoryTreeType.newBuilder().type(TYPE.SIDIFY_PROVIDER_CATEGORY_FOLDER)
								.id(getSeqNo()).name(zeroLevelEntry.getName()).category(providerCategory.getCategory())
								.level(1)
								.imageView(imageResolveService.getThemedImageView(providerCategory.getCategory().isAddable(1) ? "tree-folder-3rows.png" : "tree-folder.png"))
								.build()));
			}
		} else if (providerCategory.getLevel() == 1) {
			final List<SidifyEntryInfo> zeroLevelEntries = sidifyService
					.getEntries(providerCategory.getCategory().getId(), 1, providerCategory.getName());
			for (final SidifyEntryInfo zeroLevelEntry : zeroLevelEntries) {
				parentNode.getChildren().add(new TreeItem<>(SidifyProviderCategoryTreeType.newBuilder()
						.type(TYPE.SIDIFY_PROVIDER_CATEGORY_FOLDER).name(zeroLevelEntry.getName()).id(getSeqNo())
						.category(providerCategory.getCategory()).level(2)
						.imageView(imageResolveService.getThemedImageView("tree-folder-3rows.png")).build()));
			}
		} else if (providerCategory.getLevel() == 2) {
			final List<SidifyEntryInfo> zeroLevelEntries = sidifyService
					.getEntries(providerCategory.getCategory().getId(), 2, providerCategory.getName());
			for (final SidifyEntryInfo zeroLevelEntry : zeroLevelEntries) {
				// Leaves are named by file id, or by entry id when there is none. Each gets its
				// category looked up by the entry's key, the folder name as artist and level 99,
				// which no branch here expands.
				String name = (zeroLevelEntry.getFileId() != null) ? zeroLevelEntry.getFileId()
						: zeroLevelEntry.getId();
				parentNode.getChildren()
						.add(new TreeItem<>(SidifyProviderCategoryTreeType.newBuilder().type(
								TreeBaseParent.TYPE.SIDIFY_PROVIDER_FILE).id(getSeqNo()).name(name).category(
										CategoryMappingService.getInstance()
												.getCategoryMappingByKey(zeroLevelEntry.getCategory()))
								.fileId(zeroLevelEntry.getFileId()).itemId(zeroLevelEntry.getId())
								.artist(providerCategory.getName()).level(99)
								.imageView(imageResolveService.getThemedImageView("tree-icon-sid.png")).build()));
			}
		}
	}

	public void refreshPlaylists() {
		// Owned playlists go under Favourites, guarded by their own flag.
		refreshPlaylistsType(Support::isPlaylistMine, updatingPlayLists, playlistsTree);
	}

	public void refreshPublicPlaylists() {
		// Public playlists the user does not own go under the public group, guarded by a separate
		// flag.
		refreshPlaylistsType(Support::isPlaylistPublicAndNotMine, updatingPublicPlayLists, publicPlaylistsTree);
	}

	/**
	 * Runs on an executor thread. If no other refresh of this group holds the flag, it posts a
	 * rebuild that clears the group and adds one node per playlist passing the filter. The flag is
	 * released once the rebuild is posted, and a tree refresh is posted in every case, even when
	 * the rebuild was skipped.
	 */
	public void refreshPlaylistsType(final Predicate<PlaylistInfo> filter, final AtomicBoolean lock,
			final TreeItem<TreeBaseParent> tree) {
		ExecutorUtil.executeAsync(() -> {
			final boolean currVal = lock.getAndSet(true);
			try {
				if (!currVal) {
					Platform.runLater(() -> {
						ExecutorUtil.executeSilently(() -> tree.getChildren().clear());

						tree.getChildren()
								.addAll(playlistService.getPlaylistsInfo().stream().filter(filter)
										.map(item -> new TreeItem<TreeBaseParent>(
												PlaylistTreeType.newBuilder().type(TreeBaseParent.TYPE.SIDIFY_PLAYLIST)
														.playlistInfo(item)

														.imageView(imageResolveService
																.getThemedImageView("tree-folder-filled.png"))
														.build()))
										.collect(Collectors.toList()));
					});
				}
			} finally {
				if (!currVal) {
					lock.set(false);
				}
			}

			Platform.runLater(() -> {
				treeView.refresh();
			});

		});
	}

	/**
	 * Update tree menu to reflect latest providers and categories
	 */
	public void refreshProviders() {
		// Removes the old provider folders from the root and adds one folder per provider from the
		// service, each with one level-0 child per category. The saved expansion setting is read,
		// but each provider folder ends up expanded. Runs under the same post-and-release flag
		// scheme as refreshPlaylistsType.
		ExecutorUtil.executeAsync(() -> {
			final boolean currVal = updatingProviders.getAndSet(true);
			try {
				if (!currVal) {
					Platform.runLater(() -> {
						rootTree.getChildren()
								.removeIf(item -> item.getValue().getType() == TYPE.SIDIFY_PROVIDER_FOLDER);
						categoryProviders = sidifyService.getProviders().stream()
								.map(item -> new TreeItem<TreeBaseParent>(SidifyProviderTreeType.newBuilder()
										.type(TreeBaseParent.TYPE.SIDIFY_PROVIDER_FOLDER).name(item.getName())
										.sidifyCategoryProvider(item)
										.imageView(imageResolveService.getThemedImageView("tree-folder.png"))
										.build()))
								.collect(Collectors.toList());

						categoryProviders.stream().forEach(item -> {

							item.setExpanded(settingsService.getSettingBoolean("sidify_expand_" + item.getValue().getName(), false));
							item.setExpanded(true);
							final SidifyCategoryProvider sidifyCategoryProvider = ((SidifyProviderTreeType) item
									.getValue()).getSidifyCategoryProvider();
							for (final CategoryMapping category : sidifyCategoryProvider.getCategories()) {
								item.getChildren()
										.add(new TreeItem<>(SidifyProviderCategoryTreeType.newBuilder()
												.type(TreeBaseParent.TYPE.SIDIFY_PROVIDER_CATEGORY_FOLDER)
												.name(category.getName()).level(0).category(category)
												.imageView(imageResolveService.getThemedImageView(category.isAddable(0) ? "tree-folder-3rows.png" : "tree-folder.png"))
												.build()));
							}
							rootTree.getChildren().add(item);
						});
					});
				}
			} finally {
				if (!currVal) {
					updatingProviders.set(false);
				}
			}
		});
		// This tree refresh is posted from the calling thread, independently of the rebuild above,
		// so it may run before the rebuild.
		Platform.runLater(() -> {
			treeView.refresh();
		});
	}

	@Message(type = "playlist_modified")
	public void ___playlistModifiedSignal() {
		refreshPlaylists();
		refreshPublicPlaylists();
	}
	
	@Message(type = "sidify_track_change")
	public void ___sidifyTrackChange() {
		reattachNode(false);
	}
	
	
	/**
	 * Collects every descendant of the given items, not the items themselves. Each item's children
	 * are appended as a block before recursing into them, so siblings stay adjacent in the result.
	 */
	private void getAllNodes(final List<TreeItem<TreeBaseParent>> items,
			final List<TreeItem<TreeBaseParent>> collection) {
		for (final TreeItem<TreeBaseParent> item : items) {
			if (item.getChildren() != null && item.getChildren().size() > 0) {
				collection.addAll(item.getChildren());
				getAllNodes(item.getChildren(), collection);
			}
		}
	}
	
	/**
	 * Expands the node itself and hands its parent, if any, to MainTreeUtil.expandNode.
	 */
	private void expandToTop(final TreeItem<TreeBaseParent> node) {
		node.setExpanded(true);
		if (node.getParent() != null) {
			MainTreeUtil.expandNode(node.getParent());
		}
	}
	
	/**
	 * Returns the first direct child holding a playlist node with the same id as the given
	 * playlist, or null when there is none.
	 */
	private TreeItem<TreeBaseParent> findPlaylist(final TreeItem<TreeBaseParent> subTree,
			final PlaylistInfo playlistInfo) {
		return subTree.getChildren().stream()
				.filter(item -> item.getValue() instanceof PlaylistTreeType)
				.filter(item -> ((PlaylistTreeType) item.getValue()).getPlaylistInfo().getId()
						.equals(playlistInfo.getId()))
				.findFirst().orElse(null);
	}

	@Message(type = "content_collection_event")
	public void ___contentCollectionEvent(GenericEvent<ContentCollectionEvent> genericEvent) {
		ContentCollectionEvent event = genericEvent.getPayload();
		if (ContentCollectionEnum.PLAYLIST.equals(event.getContentCollectionData().getCollectionType())) {
			switch (event.getMode()) {
			case CREATED:
				FlashNotificationSupport.flashNotificationTextOk("Playlist was created successfully");
				break;
			case COPY:
				FlashNotificationSupport.flashNotificationTextOk("Playlist was copied");
				break;
			case DELETED:
				FlashNotificationSupport.flashNotificationTextOk("Playlist was deleted");
				break;
			case FOLLOW:	
				FlashNotificationSupport.flashNotificationTextOk("Subcribed to playlist");
				break;
			case UNFOLLOW:	
				FlashNotificationSupport.flashNotificationTextOk("Unsubscribed to playlist");
				break;
			default:
				FlashNotificationSupport.flashNotificationTextOk("Playlist was modified");
			}
		}
	}

}
