/*
 * Backs a content preview pane that shows either a catalogue item (its files plus metadata such as
 * group, event, date, rating and source link) or the files of a local folder, all in a tree view.
 * Callers must run setupCommonContentControllerComponents first to obtain the services and build
 * the tree root. They then pick the content through ___setSearchResultItem, ___setContentKey or
 * ___setDirOrFile, and call commonInit to render it. Key and mouse events on the tree go to
 * handle, which plays, executes or opens a menu for a file node. ___reset, also run on a
 * "reset_search" message, clears this shared state back to an empty pane.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.fx.tentacle.TentacleNavigationContext;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.fx.util.DoubleclickDetectionHandler;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.ContentView;
import se.draletro.assembly64.model.DragDropHolder;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.ObjectContainer;
import se.draletro.assembly64.model.SearchCritera;
import se.draletro.assembly64.model.SearchResponse;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.tree.ArtifactLeafTreeType;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.model.tree.UserCollectionTreeType;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.MetadataGuiUpdaterService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

/**
 * Plain lifecycle hooks: activate only forwards to resize, and both resize and inactive do nothing
 * here, so subclasses can override them.
 */
public class AbstractContentEntryController implements TentacleComponentLifeCycle {

	/**
	 * Image names resolved through imageResolveService; the minimize image is shown while the
	 * stored toggle setting is true, the maximize image while it is false.
	 */
	public static final String CONTENTVIEW_MINIMIZE_PNG = "contentview-minimize.png";
	public static final String CONTENTVIEW_MAXIMIZE_PNG = "contentview-maximize.png";

	private static Logger LOGGER = LoggerFactory.getLogger(AbstractContentEntryController.class);

	
	/**
	 * Static, so every controller instance shares it; each local file scanned gets the next value
	 * as its id, and ids keep rising across scans.
	 */
	private static long ctr = 0;

	

	@FXML
	protected Button toContentSourceButton;

	@FXML
	protected AnchorPane pane;
	
	@FXML
	protected TableView<ContentEntry> table;

	@FXML
	protected TableColumn<ContentEntry, String> id;
	
	@FXML
	protected Label filesTreeLabel;

	@FXML
	protected ImageView imageView;

	@FXML
	protected ImageView contentSourceImageView;
	
	@FXML
	protected ImageView toggleViewImage;
	

	@FXML
	protected ImageView expandMinimizeImageView;
	
	
	@FXML
	protected Label filesLabel;
	
	@FXML
	protected Label releaseName;

	@FXML
	protected Label group;
	
	@FXML
	protected Label date;

	@FXML
	protected Label eventName;

	@FXML
	protected Label place;

	@FXML
	protected Label partOfCollectionLabel;

	@FXML
	protected Label partOfCollection;

	@FXML
	protected Label eventLabel;

	@FXML
	protected Label placeLabel;
	
	@FXML
	protected Label rating;

	@FXML
	protected Label ratingLabel;
	
	@FXML
	protected Label dateLabel;

	@FXML
	protected Label groupLabel;
	
	@FXML
	private ImageView skeleton;
	
	@FXML
	protected TreeView<TreeBaseParent> treeView;

	/**
	 * Synthetic root created in setupCommonContentControllerComponents and stays null when no tree
	 * view is injected; commonInit attaches file nodes beneath it.
	 */
	private TreeItem<TreeBaseParent> rootTree;



	/**
	 * Rebuilt from contentEntryContainer by enableSearchViewComponents and emptied by ___reset.
	 */
	protected ObservableList<ContentEntry> data = FXCollections.observableArrayList();
	
	protected SearchResultItem searchedItem;
	
	protected ContentEntryContainer contentEntryContainer;

	
	/**
	 * Receives the scheduled future for metadata/image loading; commonInit creates a fresh one
	 * before reloadMetadata, and closeImageLoop cancels and drops it.
	 */
	private ObjectContainer<ScheduledFuture> futureContainer;
	
	private SettingsService localDb;
	protected UserService userService;

	/**
	 * True after ___reset or ___setNoContentFound, false once a content lookup has run; commonInit
	 * uses it to hide the metadata and stop early.
	 */
	protected boolean nocontentFound;

	protected ImageResolveService imageResolveService;
	
	private SearchService searchService;

	/**
	 * Filled by the metadata service with the source link that toSource opens; ___reset clears it.
	 */
	private ObjectContainer<String> toSiteContainer;

	protected TentacleNavigationContext tentacleNavigationContext;

	/**
	 * Settings key chosen by setContentView; a missing setting reads as true.
	 */
	private String toggleViewKey;

	private  ArtifactFile artifactFile;
	
	private String fileOrFolderName;

	/**
	 * Recursive walk in which path stays the scan root and nodePath is the current directory (null
	 * on the first call). Each file becomes an entry whose pathId is relative to the root with
	 * forward slashes, e.g. root C:\games and file C:\games\disk\a.prg give "disk/a.prg". A root
	 * that is not an existing directory adds nothing.
	 */
	private static void getContentEntryContainerFromDir(String path, String nodePath, ContentEntryContainer contentEntryContainer) {
		File base = new File(nodePath == null ? path : nodePath);
		if (base.isDirectory() && base.exists()) {
			for (File file : base.listFiles()) {
				if (file.isDirectory()) {
					getContentEntryContainerFromDir(path, file.getAbsolutePath(), contentEntryContainer);
				} else {
					ContentEntry contentEntry = new ContentEntry();
					contentEntry.setPathId(StringUtils.removeStart(file.getAbsolutePath().replace("\\","/"), path.replace("\\","/")+"/"));
					contentEntry.setId(ctr++);
					contentEntryContainer.getContentEntry().add(contentEntry);
				}
			}
		}
	}
	
	/**
	 * Does nothing unless a future was actually stored; otherwise asks MetadataGuiUpdaterService
	 * to cancel it and forgets the container.
	 */
	private void closeImageLoop() {
		if (futureContainer != null && futureContainer.getPayload() != null) {
			MetadataGuiUpdaterService.getInstance().cancelScheduledFuture(futureContainer.getPayload());
			futureContainer = null;
		}
	}
	
	public void setContentView(ContentView contentView) {
		// Any view other than TWO_PANE maps to the three-pane key.
		toggleViewKey = ContentView.TWO_PANE == contentView ? "TWO_PANE_EXPANDED" : "THREE_PANE_EXPANDED";
	}
	
	public void setTentacleNavigationContext(TentacleNavigationContext tentacleNavigationContext) {
		this.tentacleNavigationContext = tentacleNavigationContext;
	}
	
	/**
	 * Flips the stored flag (absent counts as true), then redraws the icon and re-transfers to the
	 * preview page so the layout picks up the new setting.
	 */
	public void _toggleView() {
		localDb.addSetting(toggleViewKey, !localDb.getSettingBoolean(toggleViewKey, true));
		setToggleImage(true);
	}
	
	public void setToggleImage() {
		setToggleImage(false);
	}
	
	/**
	 * No-op when toggleViewImage is not injected. On a transfer, a local artifactFile takes
	 * priority; otherwise searchedItem must be set, since its ids are read.
	 */
	public void setToggleImage(boolean executeTransfer) {
		Optional.ofNullable(toggleViewImage).ifPresent(toggleViewImage -> {
			Boolean toggleVal = localDb.getSettingBoolean(toggleViewKey, true);
			toggleViewImage.setImage(imageResolveService.getImage(toggleVal ? CONTENTVIEW_MINIMIZE_PNG : CONTENTVIEW_MAXIMIZE_PNG));
			toggleViewImage.toFront();
			if (executeTransfer) {
				if (artifactFile != null) {
					MainTreeUtil.transferToPreviewPageForFile(artifactFile, this, fileOrFolderName);
				} else {
					MainTreeUtil.transferToPreviewPage(searchedItem.getItemId(), searchedItem.getCategoryId(), this);
				}	
			}
		});
	}

	protected void setupCommonContentControllerComponents() {
		
		MessagingService.getInstance().register(this);

		localDb = SettingsService.getInstance();
		
		imageResolveService = ImageResolveService.getInstance();
		
		userService = UserService.getInstance();
		
		searchService = SearchService.getInstance();
		
		toSiteContainer = new ObjectContainer<String>();
		
		// The id column reads the pathId property of each ContentEntry.
		Optional.ofNullable(this.id).ifPresent(idCol -> id.setCellValueFactory(new PropertyValueFactory<>("pathId")));

		// An empty label replaces the table's default empty-table text.
		Optional.ofNullable(table).ifPresent(fileTable -> fileTable.setPlaceholder(new Label("")));
		
		Optional.ofNullable(treeView).ifPresent(fileTable -> {
			treeView.setStyle("-fx-border-color: #202020;");
			treeView.setCellFactory(treeView-> {
				// Shows the node's own image and toString; an empty cell clears text, graphic and
				// disclosure node so a reused cell keeps no stale content.
				TreeCell<TreeBaseParent> cell = new TreeCell<TreeBaseParent>() {
					@Override
					protected void updateItem(TreeBaseParent treeBaseParent, boolean empty) {
						super.updateItem(treeBaseParent, empty);
						if (!empty && treeBaseParent != null) {
							setGraphic(treeBaseParent.getImageView());
							setText(treeBaseParent.toString());
						} else {
							setText(null);
							setGraphic(null);
							setDisclosureNode(null);
						}
					}
				};
				// Starting a drag on a cell registers that cell's tree item with DragDropHolder
				// for drag-and-drop.
				cell.setOnDragDetected((MouseEvent event) -> dragDetected(event, cell));
				return cell;
			});	

			// Root node with id -1, type ROOT, name "/" and an empty leaf key, shown expanded.
			rootTree = new TreeItem<TreeBaseParent>(
					ArtifactLeafTreeType.newBuilder().id(-1L).type(TreeBaseParent.TYPE.ROOT).name("/").leafKey("")
							.imageView(imageResolveService.getThemedImageView("tree-folder-filled.png")).build());
			rootTree.setExpanded(true);
			treeView.setRoot(rootTree);
			treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			treeView.refresh();
		});
		
		Optional.ofNullable(treeView).ifPresent(item -> {
			// Key releases go straight to handle, while mouse presses pass through the detector,
			// which calls handle with the classified click.
			DoubleclickDetectionHandler doubleClickDetection = new DoubleclickDetectionHandler(event -> handle(event));
			treeView.addEventHandler(KeyEvent.KEY_RELEASED, event -> handle(KeyOrEnterEvent.of(event)));
			treeView.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event)));
			treeView.getSelectionModel().clearSelection();
		});
	}

	private void dragDetected(MouseEvent event, TreeCell<TreeBaseParent> cell) {
		Support.registerAndInitDragnDrop(cell,  DragDropHolder.register(cell.getTreeItem()));
		event.consume();
	}

	/**
	 * Runs on the FX thread, per its annotation, and resets the pane when a search is reset.
	 */
	@Message(type = "reset_search", fxThread = true)
	public void ___consumeResetSearch() {
		___reset();
	}
	
	public void ___setFileOrFolderName(String fileOrFolderName) {
		// Stored capitalized, e.g. "games" becomes "Games", for the "Local File: %s" title in
		// commonInit.
		this.fileOrFolderName = StringUtils.capitalize(fileOrFolderName);
	}
	
	/**
	 * Puts the pane into its empty state: hides components, marks no content, cancels the image
	 * loop, and drops the entries, current item and local file, so a following commonInit shows
	 * nothing until new content is set.
	 */
	public void ___reset() {
		ExecutorUtil.executeSuperSilently(() -> expandMinimizeImageView.setVisible(false));
		toSiteContainer.setPayload(null);
		nocontentFound=true;
		closeImageLoop();
		setLabelVisibleState(false);
		Optional.ofNullable(treeView).ifPresent(item -> item.setVisible(false));
		Optional.ofNullable(partOfCollection).ifPresent(item -> item.setText(""));
		Optional.ofNullable(partOfCollectionLabel).ifPresent(item -> item.setText(""));
		if (data != null) {
			data.clear();
		}
		searchedItem = null;
		contentEntryContainer=null;
		artifactFile = null;
	}
	
	/**
	 * Hook for subclasses; the base class ignores the search context.
	 */
	public void ___setSearchCriteriaAndResponse(SearchCritera searchCriteria, SearchResponse searchResponse, String searchType, SearchResultItem searchResultItem) {
		// default does nothing

	}
	
	/**
	 * The argument must be non-null; its item and category ids drive the lookup of the file list,
	 * which commonInit later sorts and shows.
	 */
	public void ___setSearchResultItem(SearchResultItem searchResultItem) {
		this.searchedItem=searchResultItem;
		this.contentEntryContainer= searchService.getSearchItems(this.searchedItem.getItemId(), this.searchedItem.getCategoryId());
		nocontentFound=false;
	}
	
	public void ___setNoContentFound() {
		nocontentFound = true;
	}
	
	/**
	 * Returns a pair of nulls unless both the item and its file container are set.
	 */
	public Pair<SearchResultItem, ContentEntryContainer> getCurrentContent() {
		if (searchedItem == null || contentEntryContainer == null) {
			return Pair.of(null, null);
		}
		return Pair.of(searchedItem, contentEntryContainer);
	}
	
	/**
	 * Null when no catalogue item is set, which includes the local-file case.
	 */
	public ContentKey getCurrentContentKey() {
		if (searchedItem != null) {
			return ContentKey.newBuilder().categoryId(searchedItem.getCategoryId()).itemId(searchedItem.getItemId()).build();
		}
		return null;
	}
	
	public void ___setDirOrFile(ArtifactFile artifactFile) {
		this.artifactFile = artifactFile;
	}
	
	/**
	 * Builds a minimal SearchResultItem holding only the category and item ids, then loads its
	 * files. Any exception is logged at info level, and nocontentFound is only cleared when the
	 * lookup completes.
	 */
	public void ___setContentKey(ContentKey contentKey) {
		try {
			this.searchedItem=new SearchResultItem();
			this.searchedItem.setCategory(contentKey.getCategoryId());
			this.searchedItem.setItemId(contentKey.getItemId());
			this.contentEntryContainer= searchService.getSearchItems(this.searchedItem.getItemId(), this.searchedItem.getCategoryId());
			nocontentFound=false;
		} catch (Exception e) {
			LOGGER.info("No contentkey was set");
		}
	}
	
	/**
	 * The first three components and the table are optional and null-checked, while the remaining
	 * labels and images must be injected. Showing the labels also rewrites their caption texts.
	 */
	private void setLabelVisibleState(boolean state) {
		if (filesLabel != null) {
			filesLabel.setVisible(state);
		}
		Optional.ofNullable(releaseName).ifPresent(label -> label.setVisible(state));
		Optional.ofNullable(filesTreeLabel).ifPresent(label -> label.setVisible(state));
		
		Optional.ofNullable(table).ifPresent(table -> table.setVisible(state));
		imageView.setVisible(state);
		contentSourceImageView.setVisible(state);
		toContentSourceButton.setVisible(state);
		groupLabel.setVisible(state);
		eventLabel.setVisible(state);
		placeLabel.setVisible(state);
		ratingLabel.setVisible(state);
		dateLabel.setVisible(state);

		date.setVisible(state);
		group.setVisible(state);
		eventName.setVisible(state);
		place.setVisible(state);
		rating.setVisible(state);
		imageView.setVisible(state);
		contentSourceImageView.setVisible(state);
		
		if (state) {
			groupLabel.setText("Group");
			eventLabel.setText("Event");
			placeLabel.setText("Place");
			dateLabel.setText("Date");
			ratingLabel.setText("Rating");
		}
		
	}
	
	/**
	 * Refills data from the current container. The tree's visibility follows whether a container
	 * exists, not the state argument.
	 */
	protected void enableSearchViewComponents(boolean state) {
		data.clear();
		Optional.ofNullable(table).ifPresent(table -> table.setVisible(state));
		Optional.ofNullable(contentEntryContainer).ifPresent(container -> data.addAll(contentEntryContainer.getContentEntry()));
		Optional.ofNullable(expandMinimizeImageView).ifPresent(expandMinimizeImageView -> expandMinimizeImageView.setVisible(state));
		Optional.ofNullable(treeView).ifPresent(treeView -> treeView.setVisible(contentEntryContainer != null));
	}
	
	/**
	 * Local path: scans the folder into a new container, attaches it to the tree, shows the
	 * archive icon and sends "deselect_tree". Catalogue path: stops after hiding labels when
	 * nocontentFound is set (also hiding table and image if no item is set); otherwise it starts
	 * metadata loading, sorts the entries and attaches the tree from the item ids.
	 */
	protected void commonInit() {
		
		if (artifactFile != null) {
			setLabelVisibleState(true);
			GuiUtils2.blank(group, eventName, place, rating, date);
			imageView.setVisible(true);
			Optional.ofNullable(treeView).ifPresent(treeView -> treeView.setVisible(true));
			contentEntryContainer = new ContentEntryContainer(true);
			File path = artifactFile.getPath();
			getContentEntryContainerFromDir(path.getAbsolutePath(), null, contentEntryContainer);
			MainTreeUtil.attachFilesToPublicTree(rootTree, contentEntryContainer);
			releaseName.setText(String.format("Local File: %s", fileOrFolderName));
			imageView.setVisible(true);
			toContentSourceButton.setVisible(false);
			Optional.ofNullable(filesLabel).ifPresent(fileLabel -> filesLabel.setVisible(true));
			imageView.setImage(ImageResolveService.getInstance().getImage("meta/openzip.png"));
			setToggleImage();
			MessagingService.getInstance().sendSignal("deselect_tree");
		} else {
			if (nocontentFound) {
				setLabelVisibleState(false);
				if (searchedItem == null) {
					Optional.ofNullable(table).ifPresent(table -> table.setVisible(false));
					imageView.setVisible(false);
				}
				return;
			} 
			setLabelVisibleState(true);
			
			imageView.setVisible(true);
			
			// Created before reloadMetadata so the service has a place for its future, which
			// closeImageLoop can later cancel.
			futureContainer = new ObjectContainer<>();
			reloadMetadata();
		
			// Case-insensitive order by pathId, e.g. "B.prg" and "a.sid" sort as "a.sid", "B.prg";
			// contentEntryContainer must have been set by a lookup.
			contentEntryContainer.getContentEntry().sort(Comparator.comparing(i -> i.getPathId().toLowerCase()));
			Optional.ofNullable(skeleton).ifPresent(skeleton -> skeleton.setVisible(true));
			
			Optional.ofNullable(treeView).ifPresent(item -> {
				MainTreeUtil.attachFilesToPublicTree(rootTree, searchedItem.getItemId(), searchedItem.getCategoryId());
				treeView.getSelectionModel().clearSelection();
			});
			
			setToggleImage();
		}
	}
	
	/**
	 * Looks only at the direct children of the first tree item, selects the first one that is a
	 * collection file, and replays it as a double click through handle.
	 */
	@Message(type= "simulate_double_click", partOfActiveView = true)
	public void consumeSimulatedDoubleClick() {
		Optional.ofNullable(treeView).ifPresent(tView -> {
			ExecutorUtil.executeSilently(() -> {
				ObservableList<TreeItem<TreeBaseParent>> children = treeView.getTreeItem(0).getChildren();
				children.stream()
					.filter(item -> MainTreeUtil.getNodeType(item) == TreeBaseParent.TYPE.COLLECTION_ITEM_FILE)
					.filter(item -> ((UserCollectionTreeType)item.getValue()).isFile())
					.findFirst()
					.ifPresent(item -> {
						treeView.getSelectionModel().select(item);
						handle(KeyOrEnterEvent.ofDoubleMouseClick());
					});
			});
		
		});
	}
	
	/**
	 * Resolves the node's relative file path against the local artifact root, joined with "/";
	 * only meaningful when artifactFile is set.
	 */
	private ArtifactFile resolveArtifactFile(TreeItem<TreeBaseParent> selectedItem) {
		UserCollectionTreeType v = (UserCollectionTreeType)selectedItem.getValue();
		return ArtifactFile.toArtifactFile(new File(StringUtils.removeEnd(artifactFile.getPath().getAbsolutePath(), System.getProperty("path.separator")) + "/"+v.getFilePath()));
	}
	
	/**
	 * Clears the context menu first so only a right-click rebuilds it. Only file nodes of type
	 * COLLECTION_ITEM_FILE act; folders return early. The checks run in order, so a right-arrow
	 * key wins over the click cases.
	 */
	private void handle(KeyOrEnterEvent event) {
		treeView.setContextMenu(null);
		TreeItem<TreeBaseParent> selectedItem = treeView.getSelectionModel().getSelectedItem();
		if (MainTreeUtil.getNodeType(selectedItem) == TreeBaseParent.TYPE.COLLECTION_ITEM_FILE) {
			UserCollectionTreeType userCollectionTreeType = (UserCollectionTreeType)selectedItem.getValue();
			if (!userCollectionTreeType.isFile()) {
				return;
			}
			// A .sid file gets no single-click execution, only the play action on double click.
			boolean isSid = selectedItem.getValue().getName().toLowerCase().endsWith(".sid");
			if (event.isKeyRightEvent()) {
				MessagingService.getInstance().publish("request_focus", "fileviewer");
			} else if (event.isRightClickEvent()) {
				ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder();
				if (artifactFile != null) {
					MainTreeUtil.attachUltimateMenuForFile(contextMenuBuilder, resolveArtifactFile(selectedItem));
				} else {
					MainTreeUtil.attachUltimateMenuForFile(contextMenuBuilder, ArtifactFile.toArtifactFile(MainTreeUtil.getFile(userCollectionTreeType)));
				}
				treeView.setContextMenu(contextMenuBuilder.build());
			} else if (event.isDoubleClickEvent()) {
				if (artifactFile != null) {
					MainTreeUtil.playSidInBackgoundOrExecLocalFile(resolveArtifactFile(selectedItem));
				} else {
					MainTreeUtil.playSidInBackgoundOrExecFile(userCollectionTreeType);
				}
			} else if (event.isSingleClickEvent() && !isSid && tentacleNavigationContext != null && !tentacleNavigationContext.isNoAction()) {
				if (artifactFile != null) {
					UserCollectionTreeType v = (UserCollectionTreeType)selectedItem.getValue();
					// A local file has no catalogue entry, so the "no content found" key is passed
					// alongside it.
					MainTreeUtil.executeFileFromAqlTab(ArtifactFile.toArtifactFile(new File(artifactFile.getPath().getAbsolutePath() + "/"+v.getFilePath())),  ContentKey.createNoContentFound(), event, tentacleNavigationContext);
				} else {
					MainTreeUtil.executeFileFromAqlTab(userCollectionTreeType, event, tentacleNavigationContext);	
				}
			} 
		}
	}

	/**
	 * Hands the labels, image views, link container and future container to the metadata service,
	 * keyed from searchedItem, which must be set.
	 */
	private void reloadMetadata() {
		MetadataGuiUpdaterService.getInstance().resolveAndPopulateMetadataFields(Support.buildKeyFromSearchResult(searchedItem), 
					releaseName, eventName, date, group, rating, place, 
					partOfCollection, partOfCollectionLabel, 
					contentSourceImageView, toSiteContainer, toContentSourceButton, imageView,
					futureContainer);
	}
	
	/**
	 * Opens the link stored in toSiteContainer through the host services of the Application
	 * registered as "mainApp".
	 */
	@FXML
	public void toSource() {
		((Application) GlobalRepoService.getInstance().get("mainApp")).getHostServices()
				.showDocument(toSiteContainer.getPayload());
	}

	@Override
	public void activate(String activeLayoutId) {
		resize(activeLayoutId);
	}

	@Override
	public void inactive(String activeLayoutId) {
	}

	@Override
	public void resize(String activeLayoutId) {
	}

}
