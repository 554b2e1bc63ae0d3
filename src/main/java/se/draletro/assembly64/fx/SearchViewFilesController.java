/*
 * Shows the file list of one search result in a table, with that result's metadata and preview
 * images beside it. init starts a background task that resolves the metadata, then hands label
 * text and images to the FX thread through Platform.runLater, while it fills and sorts the table
 * right away on the calling thread. Table clicks and the Enter key lead to openFile, which fetches
 * the selected entry and runs it in the emulator. A right-click or ctrl-click builds a context
 * menu for downloads, Ultimate mounts, FTP transfers and Sidify playlists. When there are several
 * images, a scheduled executor cycles them every four seconds until closeImageLoop stops it on
 * window close or closeDialog.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.mdresolve.Metadata;
import se.draletro.assembly64.fx.mdresolve.MetadataService;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.ReturningTask;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.TargetAndPath;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.ExecuteFileService;
import se.draletro.assembly64.service.ExternalImageService;
import se.draletro.assembly64.service.FTPService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.service.WorklocationService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class SearchViewFilesController extends BaseGuiController {

    /**
     * Caption texts written into the caption labels only when the matching metadata value is
     * non-empty; until then those labels keep their initial text.
     */
    private final static String NAME = "Name:";
    private final static String GROUP = "Group:";
    private final static String DATE = "Released:";
    private final static String EVENT = "Event:";
    private final static String PLACE = "Place:";

    private final static String RATING = "Rating:";

    private static Logger LOGGER = LoggerFactory.getLogger(SearchViewFilesController.class);

    /**
     * Backing list of the table, filled once in init from the container's entries after they are
     * sorted.
     */
    final ObservableList<ContentEntry> data = FXCollections.observableArrayList();

    @FXML
    private TableColumn<ContentEntry, String> name;

    @FXML
    private TableView<ContentEntry> table;

    @FXML
    private ImageView imageView;

    @FXML
    private Button toSourceButton;
    @FXML
    private Label releaseName;
    @FXML
    private Label group;
    @FXML
    private Label date;
    @FXML
    private Label eventName;
    @FXML
    private Label eventType;
    @FXML
    private Label place;
    @FXML
    private Label eventLabel;
    @FXML
    private Label placeLabel;
    @FXML
    private Label rating;
    @FXML
    private Label ratingLabel;
    @FXML
    private Label dateLabel;
    @FXML
    private Label releaseNameLabel;
    @FXML
    private Label groupLabel;
    /**
     * Source of item id, category id, category short name and name for every download, mount and
     * playlist track built here.
     */
    private SearchResultItem searchedItem;
    /**
     * Handle of the repeating image task; it stays null until loopImages runs, and closeImageLoop
     * uses it to decide whether there is anything to stop.
     */
    private ScheduledFuture<?> future;
    private ScheduledExecutorService imageLoopExecutor;
    private SettingsService localDb;
    private DownloadArtifactsService downloadService;
    private U64Service u64Service;
    private PlaylistService playlistService;
    private UserService userService;
    private WorklocationService worklocationService;
    /**
     * Assigned on the background task started in init, then read on the FX thread by the label
     * updates and by toSource.
     */
    private Metadata metadata;
    /**
     * True means entries are fetched from the remote item on demand. False means pathId is treated
     * as a local file path, and the download and Ultimate menu entries are left out.
     */
    private boolean fromSearch;

    private void showEventName() {
        eventLabel.setText(EVENT);
    }

    private void showDate() {
        dateLabel.setText(DATE);
    }

    private void showReleaseName() {
        releaseNameLabel.setText(NAME);
    }

    private void showGroup() {
        groupLabel.setText(GROUP);
    }

    private void showRating() {
        ratingLabel.setText(RATING);
    }

    private void showPlace() {
        placeLabel.setText(PLACE);
    }

    /**
     * The set becomes an array so a shared counter can index it, and imgObjs caches each Image by
     * the same index once it is loaded. Each tick advances the counter before showing anything.
     * With three images the counter starts at 0, so the ticks show indexes 1, 2, 0, 1 and so on,
     * and the first image in the array appears on the third tick.
     */
    private void loopImages(Set<TargetAndPath> images) {
        TargetAndPath[] imgs = images.toArray(new TargetAndPath[]{});
        Image[] imgObjs = new Image[imgs.length];
        AtomicInteger ctr = new AtomicInteger();

        Runnable r = () -> {
            // Wraps from the last index back to 0, so the images cycle endlessly; with one image
            // it would stay at 0.
            if (ctr.get() == imgs.length - 1) {
                ctr.set(0);
            } else {
                ctr.incrementAndGet();
            }

            // An image not loaded yet is fetched on a retrying async task and stored in the cache,
            // so later rounds reuse it instead of fetching again.
            if(imgObjs[ctr.get()] == null) {
                //Not preloaded, load now
                ReturningTask<Void> task2 = () -> {
                    imgObjs[ctr.get()] = new Image(ExternalImageService.getInstance().getImage(imgs[ctr.get()]));
                    return null;
                };
                ExecutorUtil.executeAsyncWithRetry(task2);
            }
            // Animations must run on the FX thread. Each tick fades out for one second, swaps the
            // image, then fades in for one second, which uses two seconds of the four-second
            // period.
            Platform.runLater(() -> {
            FadeTransition fadeOutTransition = new FadeTransition(Duration.seconds(1.0d), this.imageView);
            fadeOutTransition.setFromValue(1);
            fadeOutTransition.setToValue(0);
            fadeOutTransition.setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    imageView.setImage(imgObjs[ctr.get()]);
                    FadeTransition fadeInTransition = new FadeTransition(Duration.seconds(1d), imageView);
                    fadeInTransition.setFromValue(0.0d);
                    fadeInTransition.setToValue(1);
                    fadeInTransition.setOnFinished(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // The image is set again from the cache once the fade-in ends.
                            imageView.setImage(imgObjs[ctr.get()]);
                        }
                    });
                    fadeInTransition.play();
                }
            });
            fadeOutTransition.play();
            });
        };
        // A new single-thread scheduler is made for each call; the first tick runs at once and the
        // next ones follow every four seconds.
        imageLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        future = imageLoopExecutor.scheduleAtFixedRate(r, 0, 4, TimeUnit.SECONDS);
    }

    private void closeImageLoop() {
        if (future != null) {
            // cancel(true) may interrupt a tick that is running, and shutdown lets the scheduler
            // thread end; if loopImages never ran, nothing happens.
            future.cancel(true);
            imageLoopExecutor.shutdown();
        }
    }

    /**
     * Expects the FXML fields to be injected and getStage() to return the window, since it
     * installs a close handler on it. Metadata is resolved asynchronously with retry, using a key
     * built from the search result; everything after the submit runs at once without waiting for
     * it.
     */
    public void init(SearchResultItem searchedItem, ContentEntryContainer contentEntry, Boolean fromSearch) {
        localDb = SettingsService.getInstance();
        worklocationService = WorklocationService.getInstance();
        downloadService = DownloadArtifactsService.getInstance();
        playlistService = PlaylistService.getInstance();
        userService = UserService.getInstance();
        u64Service = U64Service.getInstance();
        this.fromSearch = fromSearch;

        ReturningTask<Void> task = () -> {
            this.metadata = MetadataService.getInstance().resolve(Support.buildKeyFromSearchResult(searchedItem));

            // With no source URL the button is hidden, so toSource can only be reached when a URL
            // exists.
            if(this.metadata.getUrl() == null) {
                Platform.runLater(() -> toSourceButton.setVisible(false));
            }

            Platform.runLater(() -> {
                // The event is shown only when both the event and its type are non-empty;
                // otherwise both labels and the caption stay unchanged.
                if (StringUtils.isNotEmpty(this.metadata.getEvent()) && StringUtils.isNotEmpty(this.metadata.getEventType())) {
                    eventName.setText(StringUtils.capitalize(this.metadata.getEvent()));
                    eventType.setText(StringUtils.capitalize(this.metadata.getEventType()));
                    showEventName();
                }
                if (StringUtils.isNotEmpty(this.metadata.getReleaseDate())) {
                    date.setText(this.metadata.getReleaseDate());
                    showDate();
                }
                if (StringUtils.isNotEmpty(this.metadata.getName())) {
                    releaseName.setText(StringUtils.capitalize(this.metadata.getName()));
                    showReleaseName();
                }
                if (StringUtils.isNotEmpty(this.metadata.getGroup())) {
                    group.setText(StringUtils.capitalize(this.metadata.getGroup()));
                    showGroup();
                }
                if (StringUtils.isNotEmpty(this.metadata.getRating())) {
                    rating.setText(this.metadata.getRating());
                    showRating();
                }

                if (StringUtils.isNotEmpty(this.metadata.getPlace())) {
                    // The place gets a leading hash, so a place of 3 shows as "#3".
                    place.setText("#" + this.metadata.getPlace());
                    showPlace();
                }

                // The number of images decides the display: exactly one is loaded once and faded
                // in, more than one starts the loop, and none shows the service's no-preview
                // image.
                if (this.metadata.getImages().size() == 1) {

                    try {
                        ReturningTask<Void> task2 = () -> {
                            TargetAndPath name = this.metadata.getImages().iterator().next();
                            Image image = new Image(ExternalImageService.getInstance().getImage(name));
                            // The Image is built on the background task, and only the fade is
                            // handed back to the FX thread.
                            Platform.runLater(() -> fadeUpImage(image));
                            return null;
                        };
                        ExecutorUtil.executeAsyncWithRetry(task2);
                    } catch (Exception e) {
                        imageView.setImage(MetadataService.getInstance().getNoPreview());
                    }
                } else if (this.metadata.getImages().size() > 1) {
                    loopImages(this.metadata.getImages());
                } else {
                    fadeUpImage(MetadataService.getInstance().getNoPreview());
                }
            });
            return null;
        };

        ExecutorUtil.executeAsyncWithRetry(task);

        this.searchedItem = searchedItem;
        // The single name column shows each entry's pathId.
        name.setCellValueFactory(new PropertyValueFactory<ContentEntry, String>("pathId"));
        EventHandler<MouseEvent> mouseEventHandle = event -> handleMouseClicked(event);
        // Uses MOUSE_PRESSED, so one handler sees both context-menu presses and double-clicks.
        table.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandle);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Sorts the container's own list in place without regard to case, so "b.prg" comes before
        // "C.d64".
        contentEntry.getContentEntry().sort((i1, i2) -> i1.getPathId().toLowerCase().compareTo(i2.getPathId().toLowerCase()));
        data.addAll(contentEntry.getContentEntry());
        table.setItems(data);
        // Closing the window stops the image loop, so its scheduler thread does not keep running.
        this.getStage().setOnCloseRequest(event -> {
            closeImageLoop();
        });
        table.setOnKeyTyped(event -> {
            // Enter arrives as a typed '\r' character, which opens the selected file just like a
            // double-click.
            if (event.getCharacter().charAt(0) == '\r') {
                openFile();
            }
        });

        // Waits 200 ms on a throwaway thread and then selects the first row on the FX thread. The
        // shutdown right after submitting lets that thread end once the task finishes.
        ExecutorService delayExecutor = Executors.newSingleThreadExecutor();
        delayExecutor.execute(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            Platform.runLater(() -> {
                GuiUtils2.selectFirstInList(table);
            });
        });
        delayExecutor.shutdown();
    }

    /**
     * Shows the image at once and fades the view in from transparent to opaque over one second.
     */
    private void fadeUpImage(Image image) {
        imageView.setImage(image);
        FadeTransition fadeOutTransition = new FadeTransition(Duration.seconds(1.0d), imageView);
        fadeOutTransition.setFromValue(0);
        fadeOutTransition.setToValue(1);
        fadeOutTransition.play();
    }

    /**
     * Opens a progress dialog sized to the number of selected entries, then downloads them one by
     * one on a background task. With customPath "/c64/", category "games" and name "Foo", the path
     * handed to the dialog is "/c64/games/Foo", while its message reads "/c64/Foo".
     */
    private void downloadFilesAsync(final List<ContentEntry> selectedItems, String customPath) {

        CancelableTask cancelTask = CancelableTask.ofIsolatedTask();

        ProgressDBController controller = (ProgressDBController) GuiUtils2.showDialog(DialogProperties.newBuilder("progressbar-db-update-view.fxml")
                .title("Progress")
                .bare()
                .owner(getStage())
                .params(selectedItems.size(), cancelTask, customPath + searchedItem.getCategoryShortName() + "/" + searchedItem.getName(),
                        "Files were installed to " + customPath + searchedItem.getName())
                .build());

        NonReturningTask task = () -> {
            // A failed download only adds to the counter, so the loop goes on and the progress bar
            // still advances for every entry.
            int failureCtr = 0;
            for (ContentEntry selectedItem : selectedItems) {
                // Cancellation is checked before each entry, so a download already running
                // finishes before the loop stops.
                if (cancelTask.isCancelled()) {
                    break;
                }
                try {
                    downloadService.downloadItem(searchedItem.getItemId(), searchedItem.getCategoryId(),
                            selectedItem.getPathId(), searchedItem.getName(), selectedItem.getPathId(),
                            searchedItem.getCategoryShortName(), Support.FILE_ACTION.DOWNLOAD, customPath);
                } catch (Exception e) {
                    failureCtr++;
                }
                controller.setProgressLabel("Installing " + selectedItem.getPathId());
                controller.increaseProgress();
            }

            // With 2 failures out of 5 entries the dialog ends with "2 of 5 could not be installed
            // to" plus the path.
            if (failureCtr == 0) {
                controller.progressDone();
            } else {
                controller.progressDone(failureCtr + " of " + selectedItems.size() + " could not be installed to " + customPath);
            }
        };
        ExecutorUtil.executeAsync(task, 3);
    }

    /**
     * A secondary-button or ctrl press builds a new context menu each time and installs it on the
     * table; any other press only reacts to a double-click.
     */
    private void handleMouseClicked(MouseEvent event) {

        if ((event.getButton() == MouseButton.SECONDARY || event.isControlDown())) {
            //right click or ctrl-click
            ContextMenu contextMenu = new ContextMenu();
            // Every menu action reads this selection list when it fires.
            List<ContentEntry> selectedItems = table.getSelectionModel().getSelectedItems();
            // Download and Ultimate entries exist only for remote results, because they need the
            // item to be fetched.
            if (fromSearch) {
                // The label shows the user's first location path, while the action downloads to
                // the folder that UserService resolves.
                MenuItem view = new MenuItem("Download to primary installbase (" + userService.getLocations().get(0).getPath() + ")");
                view.setOnAction(action -> {
                    if (worklocationService.getPrimaryInstallation().exists()) {
                        downloadFilesAsync(selectedItems, UserService.getInstance().resolveDownloadFolderAsString());
                    } else {
                        GenericMessageDialogController.withErrorProps("Ooops..", "No valid downloadlocation is present").show();
                    }
                });
                // The menu item is added only when a location is selected and exists, and the
                // action checks again that the primary installation exists before it downloads.
                if (worklocationService.isLocationSelectedAndExisting()) {
                    contextMenu.getItems().add(view);
                }

                // The Ultimate submenu appears only for users with the "u64" feature.
                if (UserService.getInstance().hasFeature("u64")) {
                    Menu u64Menu = new Menu("Ultimate");

                    for (U64Device device : U64Service.getInstance().getDevices()) {
                        Menu u64DeviceMenuItem = new Menu(device.getNameOrIp());
                        // Each device is checked in the background, and an offline device only has
                        // its label marked; its actions stay available.
                        ExecutorUtil.executeAsync(() -> {
                            if (U64Service.getInstance().isDeviceOnlineBool(device.getIpAddress()) == false) {
                                Platform.runLater(() -> {
                                    u64DeviceMenuItem.setText(device.getNameOrIp() + " (*** Offline ***)");
                                });
                            }
                        });
                        MenuItem u64InstallAndRun = new MenuItem("Mount and run");
                        u64InstallAndRun.setOnAction(action -> {
                            if (selectedItems.isEmpty()) {
                                return;
                            }

                            // Only the first selected entry is mounted. Lowercasing makes the
                            // extension check ignore case, so "Game.D64" passes as "game.d64".
                            String itemName = selectedItems.get(0).getPathId().toLowerCase();

                            if (FilenameUtils.isExtension(itemName, new String[]{"prg", "d64", "sid"})) {
                                // The two mount items differ only in this final flag: true here
                                // for "Mount and run", false for "Mount".
                                device.getU64Operations().mountInU64(selectedItems.get(0), searchedItem, Support.getAndfixPathAsString(PathService.getInstance().getTmpFolder()), true);
                            } else {
                                GenericMessageDialogController.withErrorProps("Ooops", "Currently d64 and prg's are supported").show();
                            }

                        });

                        u64DeviceMenuItem.getItems().add(u64InstallAndRun);

                        MenuItem u64JustInstall = new MenuItem("Mount");
                        u64JustInstall.setOnAction(action -> {
                            if (selectedItems.isEmpty()) {
                                return;
                            }

                            String itemName = selectedItems.get(0).getPathId().toLowerCase();

                            if (FilenameUtils.isExtension(itemName, new String[]{"prg", "d64", "sid"})) {
                                device.getU64Operations().mountInU64(selectedItems.get(0), searchedItem, Support.getAndfixPathAsString(PathService.getInstance().getTmpFolder()), false);
                            } else {
                                GenericMessageDialogController.withErrorProps("Ooops", "Currently d64 and prg's are supported").show();
                            }

                        });


                        MenuItem u64ftp = new MenuItem("Send over FTP");
                        u64ftp.setOnAction(action -> {
                            // Downloads each selected entry into the temp folder on the calling
                            // thread. Failures are logged and skipped, and the files that did
                            // arrive go to the FTP dialog for this device.
                            List<File> files = new ArrayList<>();
                            for (ContentEntry entry : selectedItems) {
                                try {
                                    files.add(downloadService.downloadItem(searchedItem.getItemId(),
                                            searchedItem.getCategoryId(), entry.getPathId(), searchedItem.getName(),
                                            entry.getPathId(), searchedItem.getCategoryShortName(), Support.FILE_ACTION.DOWNLOAD, Support.getAndfixPathAsString(PathService.getInstance().getTmpFolder())));
                                } catch (Exception e) {
                                    LOGGER.error("Unable to download");
                                }
                            }

                            SelectFTPFolderController.launchSelectFtpFolderDialog(device.getIpAddress(),
                                    FTPService.ftpFilesWithDialog(files, device.getIpAddress(), Support.JOB_TYPE.FTP_FILES, getStage()), getStage());
                        });


                        u64DeviceMenuItem.getItems().add(u64JustInstall);
                        u64DeviceMenuItem.getItems().add(u64ftp);

                        u64Menu.getItems().add(u64DeviceMenuItem);
                    }
                    contextMenu.getItems().add(u64Menu);
                }
            }

            // Both this item and "Browse Disk" call openFile, so they act the same on the focused
            // row.
            MenuItem loadStar = new MenuItem("LOAD \"*\",8,1");
            loadStar.setOnAction(action -> {
                openFile();
            });
            contextMenu.getItems().add(loadStar);

            // Entries that act on one file appear only when exactly one row is selected.
            if (selectedItems.size() == 1) {
                MenuItem browseAction = new MenuItem("Browse Disk");
                browseAction.setOnAction(action -> {
                    openFile();
                });
                contextMenu.getItems().add(browseAction);

                ContentEntry selectedItem = selectedItems.get(0);

                // Only .sid files, matched without regard to case, can be added to Sidify
                // playlists; each existing playlist gets its own item.
                if (selectedItem.getPathId().toLowerCase().endsWith(".sid")) {
                    //Add to sidify playlists
                    Menu addToPlaylist = new Menu("Add to Sidify Favourites");
                    for (PlaylistInfo plist : playlistService.getPlaylistsInfo()) {
                        MenuItem mItem = new MenuItem(plist.getName());
                        mItem.setOnAction(action -> {
                            SidifyTrack song = new SidifyTrack(searchedItem.getItemId(), searchedItem.getCategoryId(), selectedItem.getPathId());
                            playlistService.addSong(plist, song);
                        });
                        addToPlaylist.getItems().add(mItem);
                    }
                    contextMenu.getItems().add(addToPlaylist);

                    MenuItem addToNewPlaylistItem = new MenuItem("Add to New Playlist");
                    addToNewPlaylistItem.setOnAction(action -> {
                        // Runs when the create dialog closes and adds the track only if a playlist
                        // was actually created.
                        GenericControllerResponseCallback<CreateCollectionController> controllerCallback = ctrl -> {
                            PlaylistInfo newPlaylist = ctrl.getNewlyCreatedPlaylist();
                            if (newPlaylist != null) {
                                playlistService.addSong(newPlaylist, new SidifyTrack(searchedItem.getItemId(), searchedItem.getCategoryId(), selectedItem.getPathId()));
                            }
                        };
                        CreateCollectionController controller = (CreateCollectionController) GuiUtils2.showDialog(DialogProperties.newBuilder("content-create-collection.fxml")
                                .title("Create new playlist")
                                .owner(getStage())
                                .onCloseCallback(controllerCallback)
                                .params(ContentCollectionEnum.PLAYLIST)
                                .build());
                    });
                    addToPlaylist.getItems().add(addToNewPlaylistItem);
                }
            }
            table.setContextMenu(contextMenu);
        } else {

            // A double press of a non-secondary button without ctrl opens the row.
            if (event.getClickCount() == 2) {
                openFile();
            }
        }
    }

    /**
     * Works on the single selected item. Remote results are downloaded as a temporary file, and
     * local ones use pathId directly as the path. Any exception, including a failed download or
     * emulator start, ends in one error dialog.
     */
    private void openFile() {
        ContentEntry selectedItem = (ContentEntry) table.getSelectionModel().getSelectedItem();
        try {
            File file = null;
            if (this.fromSearch) {
                file = downloadService.downloadItem(searchedItem.getItemId(), searchedItem.getCategoryId(), selectedItem.getPathId(),
                        searchedItem.getName(), selectedItem.getPathId(), searchedItem.getCategoryShortName(), Support.FILE_ACTION.TMPDOWNLOAD);
            } else {
                file = new File(selectedItem.getPathId());
            }
            ExecuteFileService.getInstance().executeOnEmulator(ArtifactFile.toArtifactFile(file), null, true, false);
        } catch (Exception e) {
            GenericMessageDialogController.withErrorProps("Specify vicepath", "Unable to view files").show();
        }
    }

    @Override
    protected void closeDialog() {
        closeImageLoop();
    }

    /**
     * Opens the metadata URL through the host services of the Application instance stored under
     * "mainApp"; the button is hidden when no URL was resolved.
     */
    @FXML
    protected void toSource() {
        ((Application) GlobalRepoService.getInstance().get("mainApp")).getHostServices().showDocument(this.metadata.getUrl());
    }
}
