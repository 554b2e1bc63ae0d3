/*
 * Lists the public content collections of one type that the user does not follow yet, keeps only
 * those whose name starts with the text in the filter field, and offers actions on a row through a
 * context menu. init must run first: it looks up the two service singletons, stores the collection
 * type, wires the table columns and mouse handler, and fills the table through populateList, which
 * doFilter also calls on every key event. Subscribing runs on a background executor and then
 * schedules a refill on the FX thread. Each action branches on whether the type is PLAYLIST: that
 * case uses the playlist service with a transformed item and sends a "playlist_modified" signal,
 * and other types use the collection service by id.
 */
package se.draletro.assembly64.fx;

import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.ContentCollection;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.service.ContentCollectionService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class SidifyPublicPlaylistsController extends BaseGuiController {

	/**
	 * The one backing list for the table: populateList clears and refills it in place and sets it
	 * on the table each time.
	 */
	final ObservableList<ContentCollection> items = FXCollections.observableArrayList();

	@FXML private TableView<ContentCollection> publicLists;
	@FXML private TableColumn<ContentCollection, String> name;
	@FXML private TableColumn<ContentCollection, String> ownerAlias;
	@FXML private TextField filter;

	private ContentCollectionService contentCollectionService;
	private PlaylistService playlistService;
	private ContentCollectionEnum contentCollectionType;

	/**
	 * Expects the FXML fields to be injected already, since it configures the table and fills it
	 * right away.
	 */
	public void init(final ContentCollectionEnum contentCollectionType) {
		this.contentCollectionService = ContentCollectionService.getInstance();
		this.playlistService = PlaylistService.getInstance();
		
		this.contentCollectionType = contentCollectionType;
		
		publicLists.setPlaceholder(new Label("No more public lists to follow"));
		name.setCellValueFactory(new PropertyValueFactory<>("name"));
		ownerAlias.setCellValueFactory(new PropertyValueFactory<>("ownerAlias"));

		populateList();

		publicLists.setOnMousePressed(event -> {
			final ContentCollection selectedItem = publicLists.getSelectionModel().getSelectedItem();
			// Nothing is selected after a press on empty rows or once the list was refilled.
			if (selectedItem == null) {
				publicLists.setContextMenu(null);
				return;
			}

			// A Ctrl-press opens the same menu as a right-click. The menu is rebuilt on every such
			// press, so the existing-collection submenu reflects the collections at that moment.
			if (event.getButton() == MouseButton.SECONDARY || event.isControlDown()) {
				final ContextMenu contextMenu = new ContextMenu();
				final MenuItem infoItem = new MenuItem("Playlist Info");
				// The handlers capture the row selected at press time, not the row selected when
				// the item is chosen.
				infoItem.setOnAction(event2 -> {
					GuiUtils2.showDialog(DialogProperties.newBuilder("sidify-public-playlist-info-view.fxml")
						.title("Playlistinfo")
						.owner(getStage())
						.params(Support.transform(selectedItem))
						.build());
				});

				final MenuItem mItem = new MenuItem("Subscribe to List");
				mItem.setOnAction(event2 -> {
					// Runs off the FX thread, so the table is refilled through Platform.runLater
					// and not from here.
					final NonReturningTask asyncTask = () -> {
						if (contentCollectionType.equals(ContentCollectionEnum.PLAYLIST)) {
							playlistService.subscribeToPlaylist(Support.transform(selectedItem));
							
							MessagingService.getInstance().sendSignal("playlist_modified");
						}
						else {
							contentCollectionService.subscribeToCollection(selectedItem.getId());
							
							FlashNotificationSupport.flashNotificationTextOk("Subscribed to list");
							
							MessagingService.getInstance().publish("refresh_tree", 
								RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.PUBLIC_COLLECTIONS));
						}

						// Re-query on the FX thread so the newly subscribed list drops out, because
						// only non-subscribed lists are shown.
						Platform.runLater(() -> populateList());
					};

					ExecutorUtil.executeAsync(asyncTask);
				});

				final MenuItem mItem2 = new MenuItem("Copy and Add to New Playlist");
				mItem2.setOnAction(event2 -> {
					// Runs when the create dialog closes and copies the selected public list into
					// the collection that the dialog reports as newly created.
					final GenericControllerResponseCallback<CreateCollectionController> callback = ctrl -> {
						if (contentCollectionType.equals(ContentCollectionEnum.PLAYLIST)) {
							playlistService.copyPlaylist(Support.transform(selectedItem),
									Support.transform(ctrl.getNewlyCreatedUserCollection()));

							MessagingService.getInstance().sendSignal("playlist_modified");
						}
						else
							contentCollectionService.copyCollection(selectedItem.getId(),
									ctrl.getNewlyCreatedUserCollection().getId());
					};

					GuiUtils2.showDialog(DialogProperties.newBuilder("content-create-collection.fxml")
						.title("Create new Playlist")
						.owner(getStage())
						.onCloseCallback(callback)
						.params(contentCollectionType)
						.build());
				});

				final Menu mItem3 = new Menu("Copy and Add to Existing Playlist");
				// Adds one entry per existing collection of the same type, so the submenu is empty
				// when the user has none.
				for (ContentCollection contentCollection : contentCollectionService.getCollections(contentCollectionType)) {
					final MenuItem menuItemPl = new MenuItem(contentCollection.getName());
					menuItemPl.setOnAction(event2 -> {
						if (contentCollectionType.equals(ContentCollectionEnum.PLAYLIST)) {
							playlistService.copyPlaylist(Support.transform(selectedItem), 
									Support.transform(contentCollection));
							
							MessagingService.getInstance().sendSignal("playlist_modified");
						}
						else
							contentCollectionService.copyCollection(selectedItem.getId(), contentCollection.getId());
					});
					mItem3.getItems().add(menuItemPl);
				}

				contextMenu.getItems().add(infoItem);
				contextMenu.getItems().add(mItem);
				contextMenu.getItems().add(mItem2);
				contextMenu.getItems().add(mItem3);

				publicLists.setContextMenu(contextMenu);
			}
			else if (event.getClickCount() == 2 && contentCollectionType.equals(ContentCollectionEnum.PLAYLIST)) {
				GuiUtils2.showDialog(DialogProperties.newBuilder("sidify-public-playlist-info-view.fxml")
						.title("Contents of Playlist")
						.owner(getStage())
						.params(Support.transform(selectedItem))
						.build());
			}

		});

	}

	/**
	 * The key event itself is unused; every key re-queries the service and reapplies the filter.
	 */
	public void doFilter(final KeyEvent event) {
		populateList();
	}

	/**
	 * Each call re-queries the service instead of narrowing the previous result. Matching is a
	 * case-insensitive prefix test on the name, and an empty filter keeps everything: "ba" keeps
	 * "Bass Lines" but not "Abba".
	 */
	private void populateList() {
		items.clear();
		items.addAll(contentCollectionService.getPublicNonSubscribedContentCollections(contentCollectionType).stream()
				.filter(item -> filter.getText().length() == 0 || (filter.getText().length() > 0
						&& item.getName().toLowerCase().startsWith(filter.getText().toLowerCase())))
				.collect(Collectors.toList()));
		publicLists.setItems(items);
	}

}
