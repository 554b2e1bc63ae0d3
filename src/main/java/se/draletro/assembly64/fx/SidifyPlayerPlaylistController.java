/*
 * Shows a Sidify playlist's tracks in a table and links it to the SID player service. The ___set
 * methods store state that ___init then uses to fill the table, select the current track and, when
 * start-override or continue-playing is set, register this controller for player events.
 * consumeSidifyEvent then moves the selection and flips the play/pause image. Mouse and key input
 * on the table goes through handle, which pauses, builds a context menu or re-activates the
 * playlist layout at the chosen track. Drag and drop reorders tracks in lists the user owns and
 * saves the move through the playlist service.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.TentacleInjectContext;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.SidPlayerPlayingEvent;
import se.draletro.assembly64.model.sidify.SidifyPlayerEvent;
import se.draletro.assembly64.model.sidify.SidifyPlayerEventConsumer;
import se.draletro.assembly64.model.sidify.SidifyStateInfo;
import se.draletro.assembly64.model.sidify.SidifyTrackData;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.FTPService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.service.SIDPlayerService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class SidifyPlayerPlaylistController implements TentacleComponentLifeCycle, SidifyPlayerEventConsumer {

    private static final String SIDIFY_PLAY_DARK_PNG = "sidify-play";
    private static final String SIDIFY_PAUSE_DARK_PNG = "sidify-pause";
    private static final int TABLE_MIN_WIDTH = 450;
    private static final int COLUMN_MIN_WIDTH = 180;

    /**
     * Backing list for the table; ___init clears and refills this same list rather than replacing
     * it.
     */
    private final ObservableList<SidifyTrackData> trackList = FXCollections.observableArrayList();
    @FXML
    private TableView<SidifyTrackData> sidifyTrackList;
    @FXML
    private TableColumn<SidifyTrackData, String> name, group, year;
    @FXML
    private ImageView playPause;
    @FXML
    private Label playlistTitle;
    @FXML
    private AnchorPane pane;
    private U64Service u64Service;
    private PlaylistService playlistService;
    private DownloadArtifactsService downloadService;
    private SIDPlayerService sidPlayService;
    private SidifyStateInfo sidifyStateInfo;
    private String title;
    /**
     * Index of the track last selected from state or from a player event; null until one of those
     * sets it, and compared against each event to avoid reselecting the same track.
     */
    private Integer currentTrackCounter;
    private boolean startOverride;
    /**
     * When false, _playToggle starts the playlist through a layout activation; when true, it only
     * pauses or continues the player.
     */
    private boolean playlistStartedFromButton;
    private boolean continuePlaying;

    public static Pair<Parent, SidifyPlayerPlaylistController> inflate() {
        Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(SidifyPlayerPlaylistController.class, "sidify-player-playlist");
        return Pair.of((Parent) nodeObjectPair.getLeft(), (SidifyPlayerPlaylistController) nodeObjectPair.getRight());
    }

    @Override
    public void consumeSidifyEvent(final SidifyPlayerEvent sidifyPlayerEvent) {

        // The selection only moves when the event's track differs from the last one seen, so
        // repeated events for the same track leave a manual selection alone. The table changes are
        // queued with Platform.runLater so they run on the FX application thread.
        if (currentTrackCounter == null || (sidifyPlayerEvent.getTrack() != currentTrackCounter)) {
            currentTrackCounter = sidifyPlayerEvent.getTrack();
            // do this if current entry does _not_ equals with last one
            Platform.runLater(() -> {
                sidifyTrackList.getSelectionModel().clearSelection();
                sidifyTrackList.getSelectionModel().select(sidifyPlayerEvent.getTrack());
                sidifyTrackList.scrollTo(GuiUtils2.presetScrollPosition(sidifyPlayerEvent.getTrack()));
            });
        }
        // While playing, the button shows the pause image; in any other play state it shows the
        // play image.
        if (sidifyPlayerEvent.getPlayState().equals(SidifyPlayerEvent.PlayState.PLAY)) {
            GuiUtils2.enableButton(playPause, SIDIFY_PAUSE_DARK_PNG);
        } else {
            GuiUtils2.enableButton(playPause, SIDIFY_PLAY_DARK_PNG);
        }
    }

    @FXML
    public void initialize() {
        // Registering with the messaging service is what lets the @Message methods below receive
        // the start and playing-event messages.
        MessagingService.getInstance().register(this);

        playlistService = PlaylistService.getInstance();
        sidPlayService = SIDPlayerService.getInstance();
        downloadService = DownloadArtifactsService.getInstance();
        u64Service = U64Service.getInstance();

        // PropertyValueFactory reads each value by property name through the row object's matching
        // getter, e.g. getNameFormatted for the name column.
        name.setCellValueFactory(new PropertyValueFactory<SidifyTrackData, String>("nameFormatted"));
        group.setCellValueFactory(new PropertyValueFactory<>("group"));
        year.setCellValueFactory(new PropertyValueFactory<>("year"));
        playlistTitle.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 30));

        // disable sorting as default
        name.setSortable(false);
        group.setSortable(false);
        year.setSortable(false);

        sidifyTrackList.addEventHandler(MouseEvent.MOUSE_RELEASED, (event) -> {
            final KeyOrEnterEvent keyOrEnterEvent = KeyOrEnterEvent.of(event);
            // Releases are passed on after a drag, a single click or a double click, but never for
            // a right click. Right clicks are handled on press instead, so they are not handled
            // twice.
            if ((!event.isStillSincePress() || keyOrEnterEvent.isDoubleClickEvent() || keyOrEnterEvent.isSingleClickEvent())
                    && !keyOrEnterEvent.isRightClickEvent()) {
                handle(KeyOrEnterEvent.of(event));
            }
        });

        sidifyTrackList.addEventHandler(MouseEvent.MOUSE_PRESSED, (event) -> {
            // A secondary-button press, or any press with meta held, builds the context menu.
            if (event.getButton() == MouseButton.SECONDARY || event.isMetaDown()) {
                handle(KeyOrEnterEvent.of(event));
            }
        });

        // Every key release is forwarded; handle itself ignores keys other than space and Enter.
        sidifyTrackList.addEventHandler(KeyEvent.KEY_RELEASED, (event) -> handle(KeyOrEnterEvent.of(event)));

        sidifyTrackList.setRowFactory(tv -> {
            TableRow<SidifyTrackData> row = new TableRow<>();
            // ---------------------------------------------------------------------------------------------
            // Drag and drop stuff
            // ---------------------------------------------------------------------------------------------
            row.setOnDragDetected(event -> {
                // A drag can start only from a filled row of a playlist the user owns. The row's
                // index is placed on the dragboard under the custom MIME type, and a snapshot of
                // the row serves as the drag image.
                if (!row.isEmpty() && Support.isPlaylistMine(sidifyStateInfo.getPlaylistInfo())) {
                    Integer index = row.getIndex();
                    Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                    db.setDragView(row.snapshot(null, null));
                    ClipboardContent cc = new ClipboardContent();
                    cc.put(Support.SERIALIZED_MIME_TYPE, index);
                    db.setContent(cc);
                    event.consume();
                }
            });
            row.setOnDragOver(event -> {
                if (!Support.isSearchActive() && Support.isPlaylistMine(sidifyStateInfo.getPlaylistInfo())) {
                    Dragboard db = event.getDragboard();
                    if (db.hasContent(Support.SERIALIZED_MIME_TYPE)) {
                        // The drop is only offered over a row other than the source, so a row
                        // cannot be dropped onto itself.
                        if (row.getIndex() != (Integer) db.getContent(Support.SERIALIZED_MIME_TYPE)) {
                            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                            event.consume();
                        }
                    }
                }
            });

            row.setOnDragDropped(event -> {
                if (!Support.isSearchActive() && Support.isPlaylistMine(sidifyStateInfo.getPlaylistInfo())) {
                    Dragboard db = event.getDragboard();
                    if (db.hasContent(Support.SERIALIZED_MIME_TYPE)) {
                        // The entry is removed before it is inserted, so the drop index applies to
                        // the shortened list. With A B C D E F, dragging B onto E's row removes B
                        // and inserts at 4, giving A C D E B F (after the target). Dragging E onto
                        // B's row gives A E B C D F (before the target).
                        int draggedIndex = (Integer) db.getContent(Support.SERIALIZED_MIME_TYPE);
                        SidifyTrackData draggedEntry = sidifyTrackList.getItems().remove(draggedIndex);
                        int dropIndex;
                        // Dropping on an empty row below the last track appends the entry at the
                        // end.
                        if (row.isEmpty()) {
                            dropIndex = sidifyTrackList.getItems().size();
                        } else {
                            dropIndex = row.getIndex();
                        }
                        sidifyTrackList.getItems().add(dropIndex, draggedEntry);
                        event.setDropCompleted(true);
                        clearAndSelect(dropIndex);
                        final SidifyTrack sidifyTrack = Support.transformToTrack(draggedEntry);
                        // The new position is saved to whichever playlist the service reports as
                        // owning the song, using the same index as the table.
                        playlistService.moveSongInList(playlistService.getPlaylistForSong(sidifyTrack), sidifyTrack, dropIndex);
                        event.consume();
                    }
                }
            });
            return row;
        });

        sidifyTrackList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    /**
     * Selection mode is MULTIPLE, so the selection must be cleared first; otherwise select would
     * add to the existing selection.
     */
    private void clearAndSelect(int idx) {
        sidifyTrackList.getSelectionModel().clearSelection();
        sidifyTrackList.getSelectionModel().select(idx);
    }

    @SuppressWarnings("unused")
    public void ___reset() {
        // Unregisters from player events by registering null, and resets the counter and both
        // flags so the next ___init or toggle starts fresh.
        currentTrackCounter = 0;
        continuePlaying = false;
        playlistStartedFromButton = false;
        sidPlayService.registerSidifyPlaylistEventConsumer(null);
    }

    @SuppressWarnings("unused")
    @Message(type = "start_sidify_from_playlist")
    public void ___sidifyStartFromPlaylist() {
        // Clearing the flag forces _playToggle down its start branch instead of pause/continue.
        playlistStartedFromButton = false;
        _playToggle();
    }

    @SuppressWarnings("unused")
    @Message(type = "sidify_player_playing_event")
    public void ___sidifyPlayerPlayingEvent(SidPlayerPlayingEvent event) {
        // When playback stops, the next toggle restarts the playlist and the button returns to
        // play. The first row is selected only if the service reports a full stop.
        if (!event.isPlaying()) {
            playlistStartedFromButton = false;
            GuiUtils2.enableButton(playPause, SIDIFY_PLAY_DARK_PNG);
            if (sidPlayService.isStopped()) {
                sidifyTrackList.getSelectionModel().select(0);
            }
        }
    }

    private void handle(final KeyOrEnterEvent event) {
        // Both values are taken when the event is handled, and the context-menu actions use them
        // later when a menu item is chosen.
        final SidifyTrackData selectedItem = sidifyTrackList.getSelectionModel().getSelectedItem();
        final List<SidifyTrackData> selectedItems = sidifyTrackList.getSelectionModel().getSelectedItems();

        // Space pauses or continues the player whatever is selected.
        if (event.isSpace()) {
            sidPlayService.pauseContinue();
        } else if (event.isRightClickEvent()) {
            final ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder();
            // The menu is rebuilt on each right click. It has one submenu per Ultimate device
            // (marked when offline), one entry per playlist, a new-playlist entry, Remove and
            // Create D64.
            contextMenuBuilder.addMenu("/Ultimate");

            for (U64Device device : U64Service.getInstance().getDevices()) {
                final String deviceMenuItem = "/Ultimate/" + device.getNameOrIp() + (device.getOnline() ? "" : " (Offline)");

                contextMenuBuilder.addMenu(deviceMenuItem);
                // The device actions act on the single selectedItem, while the favourites, Remove
                // and D64 entries take every selected item.
                contextMenuBuilder.addMenuItem(deviceMenuItem + "/Play SID on U64", action -> Support.executeRequestAndHandleExceptionInDialog(() -> device
                        .getU64Operations().downloadAndPlaySid(Support.transformToTrack(selectedItem))));
                contextMenuBuilder.addMenuItem(deviceMenuItem + "/Mount & Run", action -> device.getU64Operations()
                        .downloadAndMountSid(Support.transformToTrack(selectedItem), true));
                contextMenuBuilder.addMenuItem(deviceMenuItem + "/Mount", action -> device.getU64Operations().downloadAndMountSid(Support.transformToTrack(selectedItem), false));
                contextMenuBuilder.addMenuItem(deviceMenuItem + "/Send SIDs over FTP", action -> {
                    // The track's SIDs are downloaded, and only the File half of each pair is sent
                    // over FTP to the device's IP. The folder-selection dialog is then opened with
                    // the FTP result.
                    List<Pair<String, File>> downloadedSids = downloadService.downloadSid(Support.transformToTrack(selectedItem));
                    SelectFTPFolderController.launchSelectFtpFolderDialog(device.getIpAddress(), FTPService.ftpFilesWithDialog(downloadedSids
                                    .stream()
                                    .map(item -> item.getRight())
                                    .collect(Collectors.toList()), device.getIpAddress(),
                            true, Support.JOB_TYPE.SIDIFY_FTP, Support.getPrimaryStage()));
                });
            }

            contextMenuBuilder.addMenu("/Add to Sidify Favourites");
            for (final PlaylistInfo plist : playlistService.getPlaylistsInfo()) {
                // Songs can be added only to the user's own playlists; choosing a public list
                // shows an error dialog instead.
                contextMenuBuilder.addMenuItem("/Add to Sidify Favourites/" + plist.getName(), action -> {
                    if (Support.isPlaylistMine(plist)) {
                        playlistService.addSongsByTrackData(plist, selectedItems);
                    } else {
                        GenericMessageDialogController.withErrorProps("Sidify", "You can not add song to public lists!").show();
                    }
                });
            }

            contextMenuBuilder.addMenuItem("/Add to Sidify Favourites/Add to New Playlist", action -> {
                final GenericControllerResponseCallback<CreateCollectionController> controllerCallback = (ctrl) -> {
                    // Runs when the create dialog closes; a null playlist means none was created,
                    // so nothing is added.
                    PlaylistInfo newPlaylist = ctrl.getNewlyCreatedPlaylist();
                    if (newPlaylist != null) {
                        playlistService.addSongsByTrackData(newPlaylist, selectedItems);
                    }
                };
                GuiUtils2.showDialog(DialogProperties.newBuilder("content-create-collection.fxml")
                        .title("Create new playlist")
                        .owner(GlobalRepoService.getInstance().getPrimaryStage())
                        .onCloseCallback(controllerCallback)
                        .params(ContentCollectionEnum.PLAYLIST)
                        .build());
            });


            // The first lambda is the item's condition. It holds only when something is selected,
            // the current playlist is not temporary, and the playlist owning the first selected
            // song is the user's. Every selected song is then deleted from that first song's
            // playlist.
            contextMenuBuilder.addMenuItem("/Remove", () -> (!selectedItems.isEmpty() && !sidifyStateInfo.getPlaylistInfo().getTemporary()
                            && Support.isPlaylistMine(playlistService.getPlaylistForSong(Support.transformToTrack(selectedItems.get(0))))),
                    action -> {
                        final PlaylistInfo currentPlaylist = playlistService.getPlaylistForSong(Support.transformToTrack(selectedItems.get(0)));
                        playlistService.deleteSongs(currentPlaylist, Support.transformToTracks(selectedItems));
                    });

            contextMenuBuilder.addMenuItem("/Create D64", action -> Support.exportToD64Dialog(Support.transformToTracks(selectedItems)));

            sidifyTrackList.setContextMenu(contextMenuBuilder.build());
        } else if (event.isDoubleClickEvent() || event.isKeyEnterEvent()) {
            // Double click or Enter re-activates the sidify-playlist layout. It injects a copy of
            // the state whose current track is the selected index, keeps the sidifytree
            // component's state and adds the bare startOverride inject.
            final List<TentacleInjectContext> injectContext = LayoutInjectContextBuilder.newBuilder()
                    .keepStateForComponents("sidifytree")
                    .addInject("sidifyStateInfo", SidifyStateInfo.newBuilder(sidifyStateInfo).currentTrack(sidifyTrackList.getSelectionModel().getSelectedIndex()).build())
                    .addInject("startOverride")
                    .build();

            // After activation, a 300 ms delayed task scrolls back to the selected row on the FX
            // thread.
            TentacleLayoutManager.getInstance().activateLayout("sidify2", "sidify-playlist",
                    () -> ExecutorUtil.executeAsyncWithDelay(() ->
                            Platform.runLater(() ->
                                    sidifyTrackList.scrollTo(GuiUtils2.presetScrollPosition(sidifyTrackList.getSelectionModel().getSelectedIndex()))), 300L), injectContext
            );
        }
    }

    @SuppressWarnings("unused")
    public void ___setContinuePlaying() {
        this.continuePlaying = true;
    }

    @SuppressWarnings("unused")
    public void ___setPlaylistTitle(final String title) {
        this.title = title;
    }

    @SuppressWarnings("unused")
    public void ___setStartOverride() {
        final Boolean obj = true;
        ___setStartOverride(obj);
    }

    @SuppressWarnings("unused")
    public void ___setSidifyStateInfo(final SidifyStateInfo sidifyStateInfo) {
        this.sidifyStateInfo = sidifyStateInfo;
    }

    @SuppressWarnings("unused")
    public void ___setStartOverride(Boolean state) {
        this.startOverride = state;
    }

    @SuppressWarnings("unused")
    public void ___init() {
        // ___setSidifyStateInfo must run before this, since the track list is filled from
        // sidifyStateInfo on the next line.
        if (sidifyStateInfo != null) {
            currentTrackCounter = sidifyStateInfo.getCurrentTrack();
        }

        trackList.clear();
        trackList.addAll(sidifyStateInfo.getSidifyTrackData());

        // The title, items, selection and scroll are applied on the FX thread using
        // currentTrackCounter, which must be non-null by then.
        Platform.runLater(() -> {
            playlistTitle.setText(title);
            sidifyTrackList.setItems(trackList);
            sidifyTrackList.getSelectionModel().clearSelection();
            sidifyTrackList.getSelectionModel().select(currentTrackCounter.intValue());
            sidifyTrackList.scrollTo(currentTrackCounter.intValue());
        });

        // With neither flag set, the view sits idle showing play. Otherwise it shows pause, marks
        // the playlist as started so the toggle only pauses or continues, and subscribes to player
        // events.
        if (!startOverride && !continuePlaying) {
            GuiUtils2.enableButton(playPause, SIDIFY_PLAY_DARK_PNG);
        } else {
            GuiUtils2.enableButton(playPause, SIDIFY_PAUSE_DARK_PNG);
            playlistStartedFromButton = true;
            sidPlayService.registerSidifyPlaylistEventConsumer(this);
        }
    }

    public void _playToggle() {
        // The first press subscribes to player events, records the selected index as the current
        // track, and re-activates the layout with a copy of the state, the title and the
        // startOverride inject. Later presses just pause or continue.
        if (!playlistStartedFromButton) {
            playlistStartedFromButton = true;
            sidPlayService.registerSidifyPlaylistEventConsumer(this);
            sidifyStateInfo.setCurrentTrack(sidifyTrackList.getSelectionModel().getSelectedIndex());
            final List<TentacleInjectContext> injectContext = LayoutInjectContextBuilder.newBuilder()
                    .addInject("sidifyStateInfo", SidifyStateInfo.newBuilder(sidifyStateInfo).build())
                    .addInject("playlistTitle", title)
                    .addInject("startOverride")
                    .build();
            TentacleLayoutManager.getInstance().activateLayout("sidify2", "sidify-playlist", injectContext);
        } else {
            sidPlayService.pauseContinue();
        }
    }

    @Override
    public void activate(final String activeViewId) {
    }

    @Override
    public void inactive(final String activeViewId) {
    }

    @Override
    public void resize(final String activeViewId) {
        // Worked example: a tab pane 1200 wide gives a right side of 840 and a table width of 790.
        // The name and group columns get 0.4*790-10 = 306 each, and year gets 0.2*790-10 = 148.
        // The minimums passed alongside are 450, 180 and 90.
        final double rightSide = GlobalRepoService.getInstance().getParentTabPane().getWidth() * 0.7;
        final double tableWidth = rightSide - 50;
        GuiUtils2.width(sidifyTrackList, TABLE_MIN_WIDTH, tableWidth);
        GuiUtils2.height(sidifyTrackList, (GlobalRepoService.getInstance().getParentTabPane().getHeight() - 305));
        GuiUtils2.height(pane, (GlobalRepoService.getInstance().getParentTabPane().getHeight() - 255));
        GuiUtils2.colWidth(name, COLUMN_MIN_WIDTH, tableWidth * 0.4 - 10);
        GuiUtils2.colWidth(group, COLUMN_MIN_WIDTH, tableWidth * 0.4 - 10);
        GuiUtils2.colWidth(year, 90, tableWidth * 0.2 - 10);
    }
}
