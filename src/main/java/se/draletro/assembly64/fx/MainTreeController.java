package se.draletro.assembly64.fx;

import static se.draletro.assembly64.Support.VALID_FILE_TYPES_FOR_CONTENT;
import static se.draletro.assembly64.Support.buildKeyFromChecksumResponseEntry;
import static se.draletro.assembly64.Support.isDevMode;
import static se.draletro.assembly64.Support.itemLoList;
import static se.draletro.assembly64.Support.registerAndInitDragnDrop;
import static se.draletro.assembly64.fx.GenericMessageDialogController.withConfirmProps;
import static se.draletro.assembly64.fx.GenericMessageDialogController.withInfoProps;
import static se.draletro.assembly64.fx.MainTreeUtil.buildU64ContextMenu;
import static se.draletro.assembly64.fx.MainTreeUtil.checkIfFolderNeedsUpdate;
import static se.draletro.assembly64.fx.MainTreeUtil.convertSidsToD64Consumer;
import static se.draletro.assembly64.fx.MainTreeUtil.convertSidsToPrgConsumer;
import static se.draletro.assembly64.fx.MainTreeUtil.createFtpFolder;
import static se.draletro.assembly64.fx.MainTreeUtil.deleteFtpFolder;
import static se.draletro.assembly64.fx.MainTreeUtil.executeFile;
import static se.draletro.assembly64.fx.MainTreeUtil.executeOnUltimateOrEmulator;
import static se.draletro.assembly64.fx.MainTreeUtil.getFile;
import static se.draletro.assembly64.fx.MainTreeUtil.initFtpBrowse;
import static se.draletro.assembly64.fx.MainTreeUtil.isInstalled;
import static se.draletro.assembly64.fx.MainTreeUtil.loadFtpNode;
import static se.draletro.assembly64.fx.MainTreeUtil.toggleNode;
import static se.draletro.assembly64.fx.MainTreeUtil.unexpandNode;
import static se.draletro.assembly64.model.SearchResultItem.of;
import static se.draletro.assembly64.model.exception.ErrorCode.RUNTIME_ERROR;
import static se.draletro.assembly64.util.GuiUtils2.fileChooser;
import static se.draletro.assembly64.util.ImageViewBuilder.newImgView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.internal.util.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.CancelListener;
import se.draletro.assembly64.CancelableTaskRegistry;
import se.draletro.assembly64.ClipBoardHelper;
import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Scheduler;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.Support.JOB_TYPE;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.fx.util.DoubleclickDetectionHandler;
import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.ContentCollectionItem;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.DragDropHolder;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.model.event.RefreshUserCollectionThenForwardToInstall;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.preserve.ChecksumRequest;
import se.draletro.assembly64.model.preserve.ChecksumResponse;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.tree.ArtifactFolder;
import se.draletro.assembly64.model.tree.ArtifactLeafTreeType;
import se.draletro.assembly64.model.tree.EmulatorTreeType;
import se.draletro.assembly64.model.tree.FtpFileLeafTreeType;
import se.draletro.assembly64.model.tree.FtpFolderLeafTreeType;
import se.draletro.assembly64.model.tree.LatestReleaseTreeType;
import se.draletro.assembly64.model.tree.TopLevelCategoryTreeType;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.model.tree.TreeBaseParent.TYPE;
import se.draletro.assembly64.model.tree.TreeHelper;
import se.draletro.assembly64.model.tree.U64LeafTreeType;
import se.draletro.assembly64.model.tree.UserCollectionTreeType;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.ArtifactsService;
import se.draletro.assembly64.service.ContentCollectionService;
import se.draletro.assembly64.service.EmulatorService;
import se.draletro.assembly64.service.ExecuteFileService;
import se.draletro.assembly64.service.FTPService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.GuideService;
import se.draletro.assembly64.service.InstallationService;
import se.draletro.assembly64.service.MainTreeExpandedStateDB;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.NewlyAddedArtifactEntryService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.PlatformInfoService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.service.PrivateFoldersService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.StanService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.service.WorklocationService;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.ImageViewBuilder;
import se.draletro.assembly64.util.LocalStorageUtil;
import se.draletro.assembly64.util.PreserveCheck;

public class MainTreeController implements TentacleComponentLifeCycle {

    public static final int WIDTH = 25;
    public static final String DRAG_FROM = "dragFrom";
    
    private static final Logger logger = LoggerFactory.getLogger(MainTreeController.class);

    /**
     * Setting keys under which localDbService stores whether a top-level area is expanded;
     * initTree reads several of them to restore the state and handle writes them when the user
     * toggles an area by Enter or double-click.
     */
    private static final String KEY_EXPAND_FAVOURITES = "installation_exp_fav";
    private static final String KEY_EXPAND_LATEST = "installation_exp_latest";
    private static final String KEY_EXPAND_PUBLIC_COLLECTIONS = "installation_exp_pubcol";
    private static final String KEY_EXPAND_EMULATORS = "installation_exp_emul";
    private static final String KEY_EXPAND_DEVICES = "installation_exp_device";
    private static final String KEY_EXPAND_PRIVATE = "installation_exp_priv";
    private static final String KEY_EXPAND_LOCAL = "installation_exp_local";
    private static final String KEY_INSTALLATIONS = "installation_exp_installations";
    private static final String KEY_CREATED_IMAGES = "installation_exp_created_images";
    
    /**
     * Rendered name of the emulator that has been hovered long enough during a drag;
     * refreshEmulators compares each emulator's rendered name with it to pick the mounted icon.
     * Static, so a hover in one tree affects the icons drawn by every instance.
     */
    private static String mountOnlyDevice;
    /**
     * Caller code of the last updateTree call that was acted on; updateTree ignores a repeat of
     * the same code, so the emulator tree event is not re-sent on every drag-over cycle.
     * clearTreeMountStatus resets it to 0 so the next call always takes effect.
     */
    private static int prevCaller = 0;
    /**
     * Time in milliseconds at which the current source and target pair started being hovered;
     * viewPopupForMountOnly measures the 1.5 second threshold from it and clearTreeMountStatus
     * resets it to 0.
     */
    private static long time;
    /**
     * Names of the tree areas to show, loaded in initTree; each refresh method returns at once
     * when its area name is missing, and those methods read this set directly, so they rely on
     * initTree having filled it.
     */
    private static Set<String> treeAreas;
    /**
     * Source and target seen on the previous drag-over cycle; viewPopupForMountOnly compares them
     * with the current ones by toString to decide whether the same hover is still going on. Both
     * are cleared when a drag starts and when the mount status is cleared.
     */
    private static Object fromPreviousCycle;
    private static Object toPrevCycle;
    /**
     * Pixels added to the tree's preferred height while the progress bar is hidden;
     * ___progressBarEvent switches the offset between this value and 0.
     */
    private static final int PROGRESSBAR_OFFSET =34;
    
    
    /**
     * Records the caller code and device name, and for non-U64 targets sends the emulator tree
     * event so the icons are redrawn. Codes used here are 2 when the hover pair changes and 1 when
     * an emulator has been hovered past the threshold. Example: hovering emulator "X" past 1.5 s
     * calls updateTree(1, "X", ...); prevCaller goes from 0 to 1 and mountOnlyDevice becomes "X";
     * further drag-over cycles on the same pair call with 1 again and return at the first check.
     */
    private static void updateTree(int caller, String val, boolean u64) {
        if (caller == prevCaller) {
            return;
        }
        prevCaller = caller;
        mountOnlyDevice = val;
        if (!u64) {
            MainTreeUtil.sendEmulatorTreeEvent();
        }
    }

	/**
	 * Loads the FXML bound to this controller and returns its root node paired with the controller
	 * instance.
	 */
	public static Pair<Parent, Object> inflate() {
		return GuiUtils2.loadFXML(MainTreeController.class);
	}
	
	/**
	 * Must be set before initTree, which reads expanded states from this database; handle and
	 * refreshInstallations also write expanded states to it.
	 */
	public void setNodeStateDatabase(MainTreeExpandedStateDB localDbService) {
		this.localDbService = localDbService;
	}

	/**
	 * Tells this instance which tree it is, which selects the logo, the refresh_tree events it
	 * answers, the width setting read by resize and the device images. The producer handed to
	 * every ContextMenuBuilder here returns true.
	 */
	public void setTree(Support.TREES treeId) {
		this.treeId = treeId;
		primaryTreeProducer = () -> true;
	}
	
	@FXML
	private TreeView<TreeBaseParent> treeView;
	
	/**
	 * Top-level items of the tree; initTree creates each one only when its area is in treeAreas,
	 * so an area that was never listed leaves its field null.
	 */
	private TreeItem<TreeBaseParent> rootTree;
	private TreeItem<TreeBaseParent> archivesTree;
	private TreeItem<TreeBaseParent> u64Tree;
	private TreeItem<TreeBaseParent> latestReleasesTree;
	private TreeItem<TreeBaseParent> userCollectionTree;
	private TreeItem<TreeBaseParent> publicSubscribedCollectionsTree;
	private TreeItem<TreeBaseParent> emulatorsTree;
	private TreeItem<TreeBaseParent> localFolderTreeRoot;
	private TreeItem<TreeBaseParent> privateFolderTree;
	private TreeItem<TreeBaseParent> createdImagesTree;
	
    /**
     * Singletons fetched in initialize; localDbService instead arrives through
     * setNodeStateDatabase.
     */
    private ImageResolveService imageResolveService;
    private WorklocationService worklocationService;
    private MainTreeExpandedStateDB localDbService;
    private UserService userService;
    private ArtifactsService artifactsService;
    private U64Service u64Service;
    private EmulatorService emulatorService;
    private PlaylistService playlistService;
    /**
     * False until the first initTree pass completes; it stops event handlers being added twice on
     * re-init and makes ___refreshTree ignore non-reinit events that arrive before the tree
     * exists.
     */
    private boolean treeInited;
    /**
     * Extra height added in resize; PROGRESSBAR_OFFSET while no progress bar is shown, 0 while one
     * is.
     */
    private int progressBarOffset = PROGRESSBAR_OFFSET;
	
    private Support.TREES treeId;
    
    private Producer<Boolean> primaryTreeProducer;
    
	@FXML	
	public void initialize() {
	    MessagingService.getInstance().register(this);
	    StanService.startStan();
	    u64Service = U64Service.getInstance();
	    playlistService = PlaylistService.getInstance();
	    worklocationService = WorklocationService.getInstance();
	    emulatorService = EmulatorService.getInstance();
	    treeView.setMinHeight(100);
		treeView.setStyle("-fx-border-color: #202020;");
		treeInited = false;
		imageResolveService = ImageResolveService.getInstance();
		userService = UserService.getInstance();
		artifactsService = ArtifactsService.getInstance();

        treeView.setCellFactory(treeView -> {
            TreeCell<TreeBaseParent> cell = new TreeCell<TreeBaseParent>() {
                @Override
                protected void updateItem(TreeBaseParent treeBaseParent, boolean empty) {
                    super.updateItem(treeBaseParent, empty);
                    // Cells are reused for other items, so an empty cell clears its text, graphic
                    // and disclosure node; otherwise it would keep showing a previous item.
                    if (empty || treeBaseParent == null) {
                        setText(null);
                        setGraphic(null);
                        setDisclosureNode(null);

                    } else {
                        setGraphic(treeBaseParent.getImageView());
                        setText(treeBaseParent.toString());
                    }
                }
            };

            // Every cell gets all five drag handlers; dragDetected and dragOver decide per node
            // type whether anything happens, and drag-done removes the drop highlight.
            cell.setOnDragDetected(event -> dragDetected(event, cell));
            cell.setOnDragOver(event -> dragOver(event, cell));
            cell.setOnDragExited(event -> dragExit(event, cell));
            cell.setOnDragDropped(event -> drop(event, cell));
            cell.setOnDragDone(event -> clearDropLocation());
            return cell;
        });
	}
	
	/**
	 * Cell currently highlighted as the drop target; dragOver replaces it on each accepted hover
	 * and clearDropLocation resets its style.
	 */
	private TreeCell<TreeBaseParent> dropZone;

    private void clearDropLocation() {
        if (dropZone != null) {
            dropZone.setStyle("");
        }
    }

	
	// Returns true once the same source has been held over the same device or emulator for more than 1.5 seconds
	private boolean viewPopupForMountOnly(Object fromT, TreeItem<? extends Object> to, DragEvent event ) {
        
	    // For drags that come from outside the application, the first file on the dragboard
	    // replaces the given source, so hover tracking compares files rather than tree items.
	    Object from = fromT;
	    
	    if ( event.getDragboard()!= null && event.getDragboard().getFiles() != null && event.getDragboard().getFiles().size()>0) {
	        from = event.getDragboard().getFiles().get(0);
	    }
	    
	    // Any target other than an Ultimate device or an emulator returns false at once and leaves
	    // the tracking state untouched.
	    boolean isToU64 = to.getValue() instanceof U64LeafTreeType;
	    boolean isToEmulator = to.getValue() instanceof EmulatorTreeType;
	    
	    if (!(isToU64  || isToEmulator)) {
	        return false;
	    }
	    // First cycle of a hover, or tracking was cleared: remember the pair and start the timer
	    // without reporting a hold.
	    if (  null == fromPreviousCycle || null == toPrevCycle ||  from == null || to == null) {
	        time = System.currentTimeMillis();
	        fromPreviousCycle = from;
	        toPrevCycle = to;
	        return false;
	    }
	    // A different source or target (compared by toString) restarts the timer and drops any
	    // mounted marker; updateTree(2, ...) sends the emulator tree event for non-U64 targets
	    // unless code 2 was the last one acted on.
	    if ( !(from.toString().equals( fromPreviousCycle.toString()) && to.toString().equals( toPrevCycle.toString())) ) {
            time = System.currentTimeMillis();
            mountOnlyDevice = null;
            updateTree(2, null, isToU64);
            
            fromPreviousCycle = from;
            toPrevCycle = to;
                
            return false;
	    } else {
	        fromPreviousCycle = from;
	        toPrevCycle = to;
	    }
	    
        // Example: a drag-over at t=0 stores the pair and time; a drag-over at t=1600 ms with the
        // same pair passes the 1500 ms test. For a device its image is switched to the mounted
        // state; for an emulator the tree event is sent and updateTree(1, name, ...) records the
        // emulator's name as mountOnlyDevice.
        if ( (System.currentTimeMillis() - time) > 1500 ) {
            
            if ( isToU64) {
                try {
                    // A ClassCastException raised in this block makes the method report no hold
                    // instead of failing the drag.
                    TreeItem<U64LeafTreeType> it = (TreeItem<U64LeafTreeType>) to;
                    it.getValue().getU64Device().updateUltimateImage(true);
                    return true;
                } catch (ClassCastException e) {
                    return false;
                }                        
            } else if ( isToEmulator) {
                try {
                    TreeItem<EmulatorTreeType> it = (TreeItem<EmulatorTreeType>) to;
                    MainTreeUtil.sendEmulatorTreeEvent();
                    updateTree(1, it.getValue().getName(), !isToU64);
                    return true;
                } catch (ClassCastException e) {
                    return false;
                }                                        
            }
        }	    
	    return false;
	}
	
	private void drop(DragEvent event, TreeCell<TreeBaseParent> droppedOnCell) {
		// Payload is the tree item registered by dragDetected. Files on the dragboard classify the
		// source as EXTERNAL_FILE, so the payload's value is only read for drags that started in a
		// tree.
		TreeItem<TreeBaseParent> dragdropPayload = DragDropHolder.getTreeItemPayload(event, true);
		TreeItem<TreeBaseParent> droppedOverItem = droppedOnCell.getTreeItem();
		TYPE draggedFromItemType = (event.getDragboard() != null && event.getDragboard().hasFiles())  ? TYPE.EXTERNAL_FILE : dragdropPayload.getValue().getType();
		// A cell whose item has no value counts as TYPE.NULL, which matches no branch below.
		TYPE droppedOnItemType = droppedOverItem.getValue() != null ? droppedOverItem.getValue().getType() : TYPE.NULL; 

		if (isDevMode()) {
			logger.info("Drag from: {} to: {}", draggedFromItemType.name(), droppedOnItemType.name());
		}
		// The branches are tested in order and only the first whose target and source types match
		// runs; reordering them changes which action a pair gets, because several pairs appear in
		// more than one branch.
		if ( MainTreeUtil.equalsAny(droppedOnItemType, TYPE.ULTIMATE_FTP_FOLDER, draggedFromItemType, TYPE.EXTERNAL_FILE) && MainTreeUtil.hasValidDraggedFilesInClipBoard(event.getDragboard())) {
			// Copy files from Desktop to ultimate folder
			
			if (ProgressBarService.getInstance().isJobRunning(JOB_TYPE.U64_FTP)) {
				FlashNotificationSupport.flashNotificationTextError("Currently busy, please try later");
				return;				
			}
			
			List<File> files = event.getDragboard().getFiles();
			FtpFolderLeafTreeType destinationFolder = (FtpFolderLeafTreeType) droppedOverItem.getValue();
			// The upload runs off the FX thread. The cancel listener, registered before the
			// progress bar opens, marks the transfer cancelled, aborts the FTP client for the
			// device's IP and finishes the progress job. Files are sent one by one: an error after
			// cancel stops the loop and falls through to reloading the folder, while any other
			// error shows which file failed and is rethrown to the outer handler.
			ExecutorUtil.executeAsync(() -> {
			    
                AtomicBoolean transferCancelled = new AtomicBoolean(false);
                CancelListener cl = () -> {
                    ExecutorUtil.executeAsync(() -> {
                        try {
                            transferCancelled.set(true);
                            FTPService.getInstance().getOrCreateExistingClient(destinationFolder.getU64().getIpAddress()).abort();
                        } catch (Exception e){
                            logger.info("Exception during transfer, aborted {}",transferCancelled.get());
                        }
                        ProgressBarService.getInstance().updateFinished(JOB_TYPE.U64_FTP);                            
                    });
                };
                CancelableTaskRegistry.getInstance().registerTask(JOB_TYPE.U64_FTP, CancelableTask.ofExternalCancelTask(JOB_TYPE.U64_FTP, cl));
                ProgressBarService.getInstance().open(JOB_TYPE.U64_FTP);

			    try {
		            for (File f : files) {
		                try {
		                    FTPService.getInstance().uploadFile(destinationFolder.getU64().getIpAddress(),
		                            destinationFolder.getAbsoluteFtpPath(), f.getAbsolutePath(), JOB_TYPE.U64_FTP, false);
		                } catch (Exception e) {
		                    if (!transferCancelled.get()) {
		                        FlashNotificationSupport.flashNotificationTextError("Unable to transfer " + f.getName());
		                        throw e;
		                    } else {
		                        break;
		                    }
                        }
		            }
	                // Reloads the destination folder's children so uploaded files appear, then
	                // closes the progress job.
	                MainTreeUtil.loadFtpNode(droppedOverItem);
	                ProgressBarService.getInstance().updateFinished(JOB_TYPE.U64_FTP);
			    } catch (Exception ioe) {
			        // On cancel the listener has already finished the progress job, so only the
			        // outer non-cancel path finishes it here before reporting failure.
			        if (transferCancelled.get()) {
			            FlashNotificationSupport.flashNotificationTextOk("Transfer was cancelled");
	                } else {
	                    ProgressBarService.getInstance().updateFinished(JOB_TYPE.U64_FTP);
	                    FlashNotificationSupport.flashNotificationTextError("FTP was not successful");
	                }
			    }
	        });
		} else if (MainTreeUtil.equalsAny(droppedOnItemType, TYPE.ULTIMATE_FTP_FOLDER, draggedFromItemType, TYPE.SYSTEM_FOLDER, TYPE.SYSTEM_FILE, TYPE.COLLECTION_ITEM, TYPE.COLLECTION_ITEM_FILE, TYPE.LATEST_ITEM, TYPE.LATEST_ITEM_FILE)) {
            // Transfer system file to ultimate folder
            if (ProgressBarService.getInstance().isJobRunning(JOB_TYPE.U64_FTP)) {
                FlashNotificationSupport.flashNotificationTextError("Currently busy, please try later");
                return;              
            }

		    // A single tree item is uploaded; its local file comes from
		    // TreeHelper.getFileLocation. The cancel listener and progress bar are set up inside
		    // the try, so a failure there also reaches the same catch and its failure message.
		    ExecutorUtil.executeAsync(() -> {
    		    AtomicBoolean transferCancelled = new AtomicBoolean(false);
                try {
                    
                    FtpFolderLeafTreeType destinationFolder = (FtpFolderLeafTreeType)droppedOverItem.getValue();
                    File sourceFile = TreeHelper.getFileLocation(dragdropPayload);
                    CancelListener cl = () -> {
                        ExecutorUtil.executeAsync(() -> {
                            try {
                                transferCancelled.set(true);
                                FTPService.getInstance().getOrCreateExistingClient(destinationFolder.getU64().getIpAddress()).abort();
                            } catch (Exception e){
                                logger.warn("Exception during abort {}", e.getMessage());
                            }
                            ProgressBarService.getInstance().updateFinished(JOB_TYPE.U64_FTP);                            
                        });
                    };
                    CancelableTaskRegistry.getInstance().registerTask(JOB_TYPE.U64_FTP, CancelableTask.ofExternalCancelTask(JOB_TYPE.U64_FTP, cl));
                    ProgressBarService.getInstance().open(JOB_TYPE.U64_FTP);
                    FTPService.getInstance().uploadFile(destinationFolder.getU64().getIpAddress(), destinationFolder.getAbsoluteFtpPath(),
                		    sourceFile.getAbsolutePath(), JOB_TYPE.U64_FTP, false);
                    MainTreeUtil.loadFtpNode(droppedOverItem);			    				    
                    ProgressBarService.getInstance().updateFinished(JOB_TYPE.U64_FTP);
                } catch (Exception ioe) {
                    if (transferCancelled.get()) {
                        FlashNotificationSupport.flashNotificationTextOk("Transfer was cancelled");
                    } else {
                        ProgressBarService.getInstance().updateFinished(JOB_TYPE.U64_FTP);
                        FlashNotificationSupport.flashNotificationTextError("FTP was not successful");
                    }
                }
		    });
			
		} else if (MainTreeUtil.equalsAny(droppedOnItemType, TYPE.INSTALLATION, draggedFromItemType, TYPE.INSTALLATION)) {
			// Archive reordering: moves the dragged work location to the target's position by id
			// and rebuilds the Archives area.
			Long from = dragdropPayload.getValue().getId();
			Long to = droppedOverItem.getValue().getId();
			WorklocationService.getInstance().move(from, to);
			refreshInstallations();
		} else if (MainTreeUtil.equalsAny(droppedOnItemType, TYPE.EMULATOR, draggedFromItemType, TYPE.EMULATOR)) {
			// Emulator reordering: the dragged emulator is inserted before the one it was dropped
			// on.
			EmulatorService.getInstance().insertEmulatorBefore(((EmulatorTreeType)dragdropPayload.getValue()).getEmulator(), ((EmulatorTreeType)droppedOverItem.getValue()).getEmulator());
		} else if ( MainTreeUtil.equalsAny(droppedOnItemType, TYPE.SYSTEM_FILE, draggedFromItemType, TYPE.DRAGDROPITEM, TYPE.COLLECTION_ITEM_FILE, TYPE.SYSTEM_FILE, TYPE.LATEST_ITEM_FILE, TYPE.EXTERNAL_FILE)) {
            // Append image to the dropped-on disk file
            ArtifactFile targetFile = (ArtifactFile)droppedOverItem.getValue();
            
            File sourceFile = null;
            List<File> files = event.getDragboard().getFiles();
            if ( files != null && files.size() > 0 ) {
                sourceFile = files.get(0);
            } else {
                sourceFile = TreeHelper.getFileLocation(dragdropPayload);           
            }
            
            D64Converter.saveDisk(D64Converter.appendImageTo(sourceFile, targetFile.getPath()), targetFile.getPath());
		} else if ( MainTreeUtil.equalsAny(droppedOnItemType, TYPE.EMULATOR, draggedFromItemType, TYPE.SYSTEM_FILE, TYPE.LATEST_ITEM_FILE, TYPE.COLLECTION_ITEM_FILE, TYPE.DRAGDROPITEM, TYPE.EXTERNAL_FILE)){
            // Execute image on emulator
            List<File> files = event.getDragboard().getFiles();
            // Both calls pass the negated hover result, so a drop made after holding over the
            // emulator for more than 1.5 seconds passes false and a quick drop passes true.
            // Calling viewPopupForMountOnly again here continues the same timer that dragOver
            // started.
            int emulatorId = TreeHelper.getEmulatorLeafValue(droppedOverItem).getEmulator().getId();
            emulatorId = TreeHelper.getEmulatorLeafValue(droppedOverItem).getEmulator().getId();
            if ( files != null && files.size() > 0 ) {
                ExecuteFileService.getInstance().executeOnEmulator(files.get(0), !viewPopupForMountOnly(dragdropPayload, droppedOverItem, event), emulatorId);    
            } else {
                ExecuteFileService.getInstance().executeOnEmulator(dragdropPayload, !viewPopupForMountOnly(dragdropPayload, droppedOverItem, event), TreeHelper.getEmulatorLeafValue(droppedOverItem).getEmulator().getId());    
            }
            
        } else if ( MainTreeUtil.equalsAny(droppedOnItemType, TYPE.ULTIMATE_DEVICE, draggedFromItemType, TYPE.EXTERNAL_FILE)){
            // Mount image to Ultimate
            
            try {
                List<File> files = event.getDragboard().getFiles();            
                // The list of files is given as the hover source; viewPopupForMountOnly replaces
                // it with the first file, so the comparison matches the one made during dragOver.
                ExecuteFileService.getInstance().executeOnUltimate(TreeHelper.getU64LeafValue(droppedOverItem).getU64Device(), files.get(0), viewPopupForMountOnly(files, droppedOverItem, event));
            } catch (Exception e) {
                // A failure here is printed and reported, and the drop is not marked complete.
                e.printStackTrace();
                FlashNotificationSupport.flashNotificationTextError("Unable to mount file");
                event.setDropCompleted(false);
                clearTreeMountStatus();
                event.consume();
                return;
            }
        } else if ( MainTreeUtil.equalsAny(droppedOnItemType, TYPE.SYSTEM_FOLDER, draggedFromItemType, TYPE.SYSTEM_FILE)) {
		    
            // A local file dropped on a local folder is moved into it (the folder is created if
            // missing), its node is removed from its old parent and the destination's children are
            // reloaded. An IOException is rethrown unchecked.
            ArtifactFolder destinationFolder = (ArtifactFolder)droppedOverItem.getValue();
            ArtifactFile sourceFile = (ArtifactFile)dragdropPayload.getValue();

            try {
                FileUtils.moveFileToDirectory(sourceFile.getPath(), destinationFolder.getPath(), true);
                dragdropPayload.getParent().getChildren().remove(dragdropPayload);			    
                MainTreeUtil.attachDirectoryToInstallation(destinationFolder.getPath(), droppedOverItem, true);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }		    
		    
		} else if ( MainTreeUtil.equalsAny(droppedOnItemType, TYPE.SYSTEM_FOLDER, draggedFromItemType, TYPE.ULTIMATE_FTP_FOLDER)) {
            // Copy ultimate folder to system folder
            FtpFolderLeafTreeType ftpFolder = (FtpFolderLeafTreeType) dragdropPayload.getValue();
            ArtifactFolder destinationFolder = (ArtifactFolder)droppedOverItem.getValue();
            
            // The download and the reload of the destination folder's children run as one command
            // through executeCommandAndEnableWorkicon; any failure is rethrown unchecked from
            // inside the command.
            Runnable downloadCommand = () -> {
                try {
    			    FTPService.getInstance().getFolder(ftpFolder.getU64().getIpAddress(), ((FtpFolderLeafTreeType)dragdropPayload.getValue()).getAbsoluteFtpPath(), destinationFolder.getPath(), JOB_TYPE.U64_FTP, ftpFolder.getName());
                    MainTreeUtil.attachDirectoryToInstallation(destinationFolder.getPath(), droppedOverItem, true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
            Support.executeCommandAndEnableWorkicon(downloadCommand);            
		} else if ( MainTreeUtil.equalsAny(droppedOnItemType, TYPE.SYSTEM_FOLDER, draggedFromItemType, TYPE.ULTIMATE_FTP_FILE)) {
            // Copy ultimate file to system folder
            FtpFileLeafTreeType ftpFile = (FtpFileLeafTreeType) dragdropPayload.getValue();
            ArtifactFolder destinationFolder = (ArtifactFolder)droppedOverItem.getValue();
            
            
            Runnable downloadCommand = () -> {
                try {
                    // The remote directory is taken from the dragged file's parent item, which
                    // must be an FtpFolderLeafTreeType; the local target is the destination path
                    // plus "/" plus the file name.
                    FTPService.getInstance().getFile(ftpFile.getU64().getIpAddress(), ((FtpFolderLeafTreeType)dragdropPayload.getParent().getValue()).getAbsoluteFtpPath(),
                            ftpFile.getName(), new File(destinationFolder.getPath()+"/"+ftpFile.getName()), JOB_TYPE.U64_FTP);
                    MainTreeUtil.attachDirectoryToInstallation(destinationFolder.getPath(), droppedOverItem, true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
            Support.executeCommandAndEnableWorkicon(downloadCommand);		    
		    
		} else if ( MainTreeUtil.equalsAny(droppedOnItemType, TYPE.SYSTEM_FOLDER, draggedFromItemType, TYPE.SYSTEM_FOLDER, TYPE.SYSTEM_FILE) || 
			    MainTreeUtil.equalsAny(droppedOnItemType, TYPE.INSTALLATION_ARTIFACT, draggedFromItemType, TYPE.SYSTEM_FOLDER, TYPE.SYSTEM_FILE) ||
			    MainTreeUtil.equalsAny(droppedOnItemType, TYPE.PRIVATE_FOLDER, draggedFromItemType, TYPE.SYSTEM_FOLDER, TYPE.SYSTEM_FILE)
			    ) {
			
			File source = TreeHelper.getFileLocation(dragdropPayload);
			File destinationPath = null;
            // A file or folder dropped on an installation artifact goes into that artifact's
            // install path under its work location. Every other pair in this branch moves into the
            // target folder itself.
            if (droppedOnItemType == TYPE.INSTALLATION_ARTIFACT) {
				// Example: a work location at /data/arc and an artifact install path P give
				// /data/arc + "/" + P as the destination.
				ArtifactLeafTreeType artifact = (ArtifactLeafTreeType)droppedOverItem.getValue();
				WorkLocation location = worklocationService.getLocation(artifact.getId());
				destinationPath = new File(location.asFile().getAbsolutePath()+ "/" + artifact.getArtifact().getAbsoluteInstallationPath());
			} else {
			    destinationPath = ((ArtifactFolder)droppedOverItem.getValue()).getPath();
			}

			try {
				// The dragged file or folder is moved inside the destination, and the destination
				// is created if it is missing.
				FileUtils.moveToDirectory(source, destinationPath, true);
				dragdropPayload.getParent().getChildren().remove(dragdropPayload);				
				MainTreeUtil.attachDirectoryToInstallation(destinationPath, droppedOverItem, true);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		} else {
		    // A tree file dropped on an Ultimate device is run or mounted there, and then every
		    // device's image is refreshed so any mounted marker from the hover is replaced.
		    if (MainTreeUtil.equalsAny(droppedOnItemType, TYPE.ULTIMATE_DEVICE, draggedFromItemType, TYPE.SYSTEM_FILE, TYPE.LATEST_ITEM_FILE, TYPE.COLLECTION_ITEM_FILE, TYPE.DRAGDROPITEM)) {
                ExecuteFileService.getInstance().executeOnUltimate(TreeHelper.getU64LeafValue(droppedOverItem).getU64Device(), dragdropPayload, viewPopupForMountOnly(dragdropPayload, droppedOverItem, event));
                u64Service.getDevices().stream().forEach(item -> item.updateUltimateImage());

    	    } else if ( MainTreeUtil.equalsAny(droppedOnItemType, TYPE.ULTIMATE_DEVICE, draggedFromItemType, TYPE.ULTIMATE_DEVICE)) {
    	        
    	        // Device reordering by list index. Example with [A,B,C]: A onto C gives dest 2,
    	        // src 0, so the second branch removes A and inserts after C, giving [B,C,A]; B
    	        // onto C matches the first branch and appends B, giving [A,C,B]; C onto A gives
    	        // dest 0 < src 2, so C is inserted at A's index, giving [C,A,B]. Dropping a device
    	        // on itself changes nothing but still stores the list.
    	        U64LeafTreeType origNode = (U64LeafTreeType)droppedOverItem.getValue();
    	        U64LeafTreeType dropNode = (U64LeafTreeType)dragdropPayload.getValue();
    	        int destinationIndex = u64Service.getDevices().indexOf(origNode.getU64Device());
    	        int sourceIndex = u64Service.getDevices().indexOf(dropNode.getU64Device());
    	        if (destinationIndex == u64Service.getDevices().size()-1 && sourceIndex == u64Service.getDevices().size()-2) {
    	            u64Service.getDevices().remove(dropNode.getU64Device());
                    u64Service.getDevices().add(dropNode.getU64Device());
    	        } else if (destinationIndex > sourceIndex) {
                    u64Service.getDevices().remove(dropNode.getU64Device());
                    u64Service.getDevices().add(u64Service.getDevices().indexOf(origNode.getU64Device())+1, dropNode.getU64Device());
                } else if (destinationIndex < sourceIndex) {
                    u64Service.getDevices().remove(dropNode.getU64Device());
                    u64Service.getDevices().add(u64Service.getDevices().indexOf(origNode.getU64Device()), dropNode.getU64Device());
                }
                // The new order is persisted and the ultimate_refresh_tree signal makes every tree
                // instance rebuild its Devices area.
                u64Service.storeDevices();
                MessagingService.getInstance().sendSignal("ultimate_refresh_tree");
            }
		}
		
		// Marked complete for every pairing that reaches this point, including those that matched no branch.
		event.setDropCompleted(true);		
		// Removes the highlight and resets hover tracking so the next drag starts with a fresh
		// timer.
		clearDropLocation();
		clearTreeMountStatus();
		event.consume();
	}

    /**
     * Resets all hover-tracking state; with prevCaller at 0 the next updateTree call is acted on
     * whatever its code.
     */
    private void clearTreeMountStatus() {
        if (mountOnlyDevice!=null) {
            mountOnlyDevice = null;
        }
        clearDropLocation();
        fromPreviousCycle = null;
        toPrevCycle = null;        
        time = 0;
        prevCaller = 0;
    }

	/**
	 * Starting a drag clears the previous hover pair. Only the listed node types can be dragged;
	 * for them the item is registered in DragDropHolder, where drop and dragOver read it back, and
	 * the mouse event is consumed.
	 */
	private void dragDetected(MouseEvent event, TreeCell<TreeBaseParent> cell) {
		TreeItem<TreeBaseParent> fromItem = cell.getTreeItem();
		fromPreviousCycle = null;
		toPrevCycle = null;
		TYPE nodeType = MainTreeUtil.getNodeType(fromItem);
		if (nodeType == TYPE.ULTIMATE_FTP_FILE || 
				nodeType == TYPE.SYSTEM_FILE ||
				nodeType == TYPE.SYSTEM_FOLDER ||
				nodeType == TYPE.ULTIMATE_FTP_FOLDER ||
				nodeType == TYPE.ULTIMATE_DEVICE ||
				nodeType == TYPE.COLLECTION_ITEM ||
				nodeType == TYPE.COLLECTION_ITEM_FILE ||
				nodeType == TYPE.LATEST_ITEM ||
				nodeType == TYPE.LATEST_ITEM_FILE ||
				nodeType == TYPE.PRIVATE_FOLDER ||	
				nodeType == TYPE.EMULATOR ||
				nodeType == TYPE.INSTALLATION
				) {
			registerAndInitDragnDrop(cell, DragDropHolder.register(cell.getTreeItem()));
			event.consume();
		}
	}
	
	/**
	 * Restores a node's expansion from the key that Support derives from its value, defaulting to
	 * collapsed.
	 */
	private void setExpandedState(TreeItem<TreeBaseParent> node) {
	    node.setExpanded(localDbService.getSetting(Support.resolveLeafInInstallationExpandedKey(node.getValue()), false));
	}

	/**
	 * Leaving a cell redraws every device image, which drops any mounted marker set while hovering
	 * a device.
	 */
	private void dragExit(DragEvent event, TreeCell<TreeBaseParent> draggedOverCell) {
	    u64Service.getDevices().stream().forEach(item -> item.updateUltimateImage());        
	}

	/**
	 * The selection is cleared on every drag-over cycle. In JavaFX only a cell that accepted a
	 * transfer mode receives the drop event, so each pair handled in drop also needs a matching
	 * condition here.
	 */
	private void dragOver(DragEvent event, TreeCell<TreeBaseParent> draggedOverCell) {
		treeView.getSelectionModel().clearSelection();
		TreeItem<TreeBaseParent> draggedFromItem = DragDropHolder.getTreeItemPayload(event, false);
		TreeItem<TreeBaseParent> droppedOverItem = draggedOverCell.getTreeItem();
		
		if ( droppedOverItem == null) {
			return;
		}
		
		// Same classification as in drop: any files on the dragboard make the source
		// EXTERNAL_FILE.
		TYPE draggedFromItemType = (event.getDragboard() != null && event.getDragboard().hasFiles())  ? TYPE.EXTERNAL_FILE : draggedFromItem.getValue().getType();
		TYPE droppedOnItemType = droppedOverItem.getValue() != null ? droppedOverItem.getValue().getType() : TYPE.NULL; 

		// The SYSTEM_FILE target condition casts to ArtifactFile only after equalsAny has matched,
		// because && skips the cast otherwise.
		if (MainTreeUtil.equalsAny(droppedOnItemType, TYPE.ULTIMATE_DEVICE, draggedFromItemType, TYPE.SYSTEM_FILE, TYPE.LATEST_ITEM_FILE, TYPE.COLLECTION_ITEM_FILE, TYPE.EXTERNAL_FILE, TYPE.DRAGDROPITEM) ||
		        MainTreeUtil.equalsAny(droppedOnItemType, TYPE.ULTIMATE_DEVICE, draggedFromItemType, TYPE.ULTIMATE_DEVICE) ||
		        MainTreeUtil.equalsAny(droppedOnItemType, TYPE.EMULATOR, draggedFromItemType, TYPE.SYSTEM_FILE, TYPE.LATEST_ITEM_FILE, TYPE.COLLECTION_ITEM_FILE, TYPE.EXTERNAL_FILE, TYPE.DRAGDROPITEM, TYPE.EXTERNAL_FILE,TYPE.EMULATOR) ||
                (MainTreeUtil.equalsAny(droppedOnItemType, TYPE.SYSTEM_FILE, draggedFromItemType, TYPE.DRAGDROPITEM, TYPE.COLLECTION_ITEM_FILE, TYPE.SYSTEM_FILE, TYPE.LATEST_ITEM_FILE, TYPE.EXTERNAL_FILE) && ((ArtifactFile)droppedOverItem.getValue()).isModifieable()) ||
                MainTreeUtil.equalsAny(droppedOnItemType, TYPE.INSTALLATION, draggedFromItemType, TYPE.INSTALLATION) ||
                MainTreeUtil.equalsAny(droppedOnItemType, TYPE.INSTALLATION_ARTIFACT, draggedFromItemType, TYPE.SYSTEM_FOLDER, TYPE.SYSTEM_FILE) ||
                MainTreeUtil.equalsAny(droppedOnItemType, TYPE.PRIVATE_FOLDER, draggedFromItemType, TYPE.SYSTEM_FOLDER, TYPE.SYSTEM_FILE) ||
                MainTreeUtil.equalsAny(droppedOnItemType, TYPE.SYSTEM_FOLDER, draggedFromItemType, TYPE.ULTIMATE_FTP_FILE, TYPE.ULTIMATE_FTP_FOLDER) ||
                (TYPE.ULTIMATE_FTP_FOLDER == droppedOnItemType && MainTreeUtil.hasValidDraggedFilesInClipBoard(event.getDragboard())) || 
                MainTreeUtil.equalsAny(droppedOnItemType, TYPE.ULTIMATE_FTP_FOLDER,  draggedFromItemType, TYPE.SYSTEM_FILE, TYPE.SYSTEM_FOLDER, TYPE.EXTERNAL_FILE, TYPE.COLLECTION_ITEM_FILE, TYPE.COLLECTION_ITEM, TYPE.LATEST_ITEM, TYPE.LATEST_ITEM_FILE) ||
                MainTreeUtil.equalsAny(droppedOnItemType, TYPE.SYSTEM_FOLDER, draggedFromItemType, TYPE.SYSTEM_FILE, TYPE.SYSTEM_FOLDER ) 
            ) {
            
		    // Accepts the drag as a move, moves the highlight to this cell with a bottom border,
		    // and advances the hover timer; the return value is not needed here, only the image
		    // and icon changes it makes once the hold passes 1.5 seconds.
		    event.acceptTransferModes(TransferMode.MOVE);
		    clearDropLocation();			
			dropZone = draggedOverCell;
			dropZone.setStyle("-fx-border-color: #333333; -fx-border-width: 0 0 2 0; -fx-padding: 3 3 1 3");

			viewPopupForMountOnly(draggedFromItem, draggedOverCell.getTreeItem(), event);
		} else {
		    // Hovering the Devices root itself resets the hover state so a later hover over a
		    // device starts its timer from zero.
		    if (droppedOnItemType == TYPE.ULTIMATE_ROOT) {
		        clearTreeMountStatus();
		    }
			clearDropLocation();
		}
	}

	/**
	 * Runs on the FX thread. Each pass builds a new root and new area items, so a reinit through
	 * refresh_tree discards the previous items.
	 */
	public void initTree() {
		Platform.runLater(() -> {
            treeAreas = MainTreeUtil.getTreeAreas();
		    
		    String assemblyLogo = null;
		    
		    // The right-hand tree shows the bare logo; any other tree picks a logo by the user's
		    // freemium visual flag.
		    if (treeId.equals(Support.TREES.RIGHT)) {
		        assemblyLogo= "assembly64-tree-logo-bare.png";
		    } else {
		        assemblyLogo= userService.isFreemiumVisual() ? "assembly64-tree-logo.png" : "assembly64-tree-logo-hero.png";
		    }
		    
			rootTree = new TreeItem<>(ArtifactLeafTreeType.newBuilder()
					.id(-1L)
					.type(TYPE.ROOT)
					.name("")
					.imageView(
							imageResolveService.getThemedImageView(assemblyLogo)
					).build());
			rootTree.setExpanded(true);
			
			treeView.setRoot(rootTree);
			treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			
            // This area is keyed "favourites" while the others use "tree_" names;
            // refreshPrivateCollections checks the same string, so both must change together.
            if ( treeAreas.contains("favourites") ) {
                userCollectionTree = new TreeItem<>(UserCollectionTreeType.newBuilder()
                        .type(TYPE.USER_COLLECTION_ROOT)
                        .id(-1L)
                        .name("Favourites")
                        .imageView(imageResolveService.getThemedImageView("tree-favourites.png"))
                        .build());
                rootTree.getChildren().add(userCollectionTree);
                userCollectionTree.setExpanded(localDbService.getSetting(KEY_EXPAND_FAVOURITES, false));          
            }
            
            if (treeAreas.contains("tree_latestReleases")) {
                latestReleasesTree = new TreeItem<>(ArtifactLeafTreeType.newBuilder()
                        .id(-1L)
                        .type(TYPE.LATEST_ROOT)
                        .name("Latest Releases")
                        .imageView(imageResolveService.getThemedImageView("tree-latest-releases.png"))
                        .build());
                rootTree.getChildren().add(latestReleasesTree); 
                latestReleasesTree.setExpanded(localDbService.getSetting(KEY_EXPAND_LATEST, false));
            }

            if ( treeAreas.contains("tree_publicCollections") ) {
                
                publicSubscribedCollectionsTree = new TreeItem<>(UserCollectionTreeType.newBuilder()
                        .type(TYPE.PUBLIC_COLLECTION_ROOT)
                        .id(-1L)
                        .name("My Public Collections")
                        .imageView(imageResolveService.getThemedImageView("tree-public-playlist-icon.png"))
                        .build()); 
                rootTree.getChildren().add(publicSubscribedCollectionsTree);
                publicSubscribedCollectionsTree.setExpanded(localDbService.getSetting(KEY_EXPAND_PUBLIC_COLLECTIONS, false));
            }

            if ( treeAreas.contains("tree_emulators") ) {
                emulatorsTree = new TreeItem<>(UserCollectionTreeType.newBuilder()
                        .type(TYPE.EMULATORS_ROOT)
                        .id(-1L)
                        .name("Emulators")
                        .imageView(imageResolveService.getThemedImageView("tree-emulators.png"))
                        .build()); 
                rootTree.getChildren().add(emulatorsTree);
                emulatorsTree.setExpanded(localDbService.getSetting(KEY_EXPAND_EMULATORS, false));
            }
            
            if ( treeAreas.contains("tree_devices") ) {
                // The Devices item is created and its expanded state restored even without the
                // "u64" feature, but it is only attached to the root when the user has that
                // feature; refreshU64Tree still fills it when the area is listed.
                u64Tree = new TreeItem<>(U64LeafTreeType.newBuilder()
                        .type(TYPE.ULTIMATE_ROOT)
                        .imageView(imageResolveService.getThemedImageView("tree-devices.png"))
                        .name("Devices")
                        .build());
                u64Tree.setExpanded(localDbService.getSetting(KEY_EXPAND_DEVICES, false));
                if ( userService.hasFeature("u64") ) {
                    rootTree.getChildren().add(u64Tree);
                }
            }
            
            if (treeAreas.contains("tree_privateFolders")) {
                                
                localFolderTreeRoot = new TreeItem<>(TopLevelCategoryTreeType.newBuilder()
                        .type(TYPE.LOCAL_FOLDER_ROOT)
                        .id(100000000L)
                        .name("Local Folders")
                        .imageView(imageResolveService.getThemedImageView("tree-folder-root.png"))
                        .build());
                rootTree.getChildren().add(localFolderTreeRoot);
                
                setExpandedState(localFolderTreeRoot);
                               
                // Private Folders carries TYPE.LOCAL_FOLDER_ROOT like its parent, so handle treats
                // a click on it the same way as Local Folders.
                privateFolderTree = new TreeItem<>(UserCollectionTreeType.newBuilder()
                        .type(TYPE.LOCAL_FOLDER_ROOT)
                        .id(-1L)
                        .name("Private Folders")
                        .imageView(imageResolveService.getThemedImageView("tree-private.png"))
                        .build());
                        
                localFolderTreeRoot.getChildren().add(privateFolderTree);
                
                setExpandedState(privateFolderTree);
                              
                // Created Disks points at the folder given by PathService and is flagged as
                // holding modifiable files.
                createdImagesTree = new TreeItem<>(ArtifactFolder.newBuilder()
                        .id(9899388234l)
                        .type(TYPE.CREATED_IMAGES_ROOT)
                        .name("Created Disks")
                        .filesInFolderModifieable(true)
                        .path(PathService.getInstance().getCreatedImagesFolder())
                        .imageView(imageResolveService.getThemedImageView("tree-disk.png"))
                        .build());
                
                setExpandedState(createdImagesTree);
                
                // Its children are only read from disk at init when its restored state is
                // expanded; otherwise they are loaded when it is opened.
                if (createdImagesTree.isExpanded()) {
                    refreshImages(createdImagesTree);
                }
                
                localFolderTreeRoot.getChildren().add(createdImagesTree);                
            }
            
            if ( treeAreas.contains("tree_installations") ) {
                
                archivesTree = new TreeItem<>(ArtifactLeafTreeType.newBuilder()
                        .id(-1L)
                        .type(TYPE.INSTALLATION_ROOT)
                        .name("Archives")
                        .leafKey("")
                        .imageView(imageResolveService.getThemedImageView("tree-installations.png"))
                        .build());
                archivesTree.setExpanded(localDbService.getSetting(KEY_INSTALLATIONS, false));
                rootTree.getChildren().add(archivesTree);
            }
            
            treeView.refresh();
			
			// Mouse presses go through the double-click detector, which calls handle with the
			// classified event. Key releases go to handle directly. Added on the first init only, so a
			// re-init (refresh_tree) does not handle each event twice.
			if (!treeInited) {
			DoubleclickDetectionHandler doubleClickDetection = new DoubleclickDetectionHandler(event -> handle(event));
			treeView.addEventHandler(KeyEvent.KEY_RELEASED, event -> { handle(KeyOrEnterEvent.of(event));} );
			treeView.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event)) );
			}
			
			// Each refresh returns at once for an area not in treeAreas, so calling all of them is
			// harmless. Most run asynchronously, so treeInited becomes true before their posted
			// work has run.
			refreshInstallations();
			refreshLatestReleases();
			refreshPrivateCollections();
			refreshPublicCollections();
			refreshU64Tree();
			refreshEmulators();
			refreshPrivateFolder();
			
			treeInited = true;
		});
	}

    /**
     * Opens the create-disk dialog for the folder; when it closes the folder's children are
     * reloaded, the node expanded, and the created image run as a file with no content key and a
     * synthetic Enter event.
     */
    private void createImage(TreeItem<TreeBaseParent> selectedItem) {
        ArtifactFolder selectedFolder = (ArtifactFolder)selectedItem.getValue();
        GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("create-disk.fxml")
                .constructorArgs(selectedFolder.getPath())
                .onCloseCallback(ctrl -> {
                    CreateNewD64Controller createdController = (CreateNewD64Controller)ctrl;
                    refreshImages(selectedItem);
                    MainTreeUtil.expandNode(selectedItem);
                    MainTreeUtil.executeFile(ArtifactFile.toArtifactFile(createdController.getCreatedImage(), true), ContentKey.createNoContentFound(), KeyOrEnterEvent.ofEnter());
                })
                .title("Create Disk")
                .owner(Support.getPrimaryStage())
                .build());        
    }


    /**
     * Entry point for classified mouse and key events. It clears the context menu first, so a
     * click on a node that builds no menu shows none, and publishes the selected item to
     * GlobalRepoService under "selectedItem" before any check.
     */
    private void handle(KeyOrEnterEvent event) {
        
        treeView.setContextMenu(null);
        TreeItem<TreeBaseParent> selectedItem = (TreeItem<TreeBaseParent>) treeView.getSelectionModel().getSelectedItem();
        GlobalRepoService.getInstance().put("selectedItem", selectedItem);
        // Nothing selected, or a node with no type, ends handling here.
        if (MainTreeUtil.getNodeType(selectedItem)==null) {
            return;
        }
        
		// Digit keys 0 to 8 belong to the emulator service, so they do nothing in the tree.
		if (emulatorService.isDigitZeroToEightPressed(event)) {
			return;
		}
		
		int nofSelectedItems = treeView.getSelectionModel().getSelectedItems().size();
		// With several items selected, a right-click only offers a menu when every selected item
		// is a SID system file, and any other right-click returns with no menu. Other events on a
		// multi-selection fall through and act on the focused item.
		if (nofSelectedItems>1) {
		    
            List<TreeItem<TreeBaseParent>> selectedItems = treeView.getSelectionModel().getSelectedItems();

            
		    if (event.isRightClickEvent()) {
                if (MainTreeUtil.isAllFilesOfTypeAndEndingWith(selectedItems,  TYPE.SYSTEM_FILE, "sid")) {
                    treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
                            .addMenuItem("/Convert SIDs to PRGs", action -> convertSidsToPrgConsumer.accept(selectedItems))
                            .addMenuItem("/Convert SIDs to D64", action -> convertSidsToD64Consumer.accept(selectedItems))
                            .build());          
                }
                return;
		    }
		}
		
		if (isDevMode()) {
			logger.info("Tree actiontype: "+MainTreeUtil.getNodeType(selectedItem));
		}
		TYPE nodeType = MainTreeUtil.getNodeType(selectedItem);
		// Archive and folder nodes toggle on Enter or a plain double-click and return here, so the
		// later INSTALLATION and INSTALLATION_LEAF branches only see other events such as
		// right-clicks or single clicks.
		if  ((nodeType == TYPE.INSTALLATION_LEAF ||  nodeType == TYPE.INSTALLATION) && (event.isDoubleClickEvent() && !event.isRightClickEvent() || event.isKeyEnterEvent()) ) {
			String leafInstallationKey = Support.resolveLeafInInstallationExpandedForInstallations(selectedItem.getValue());
			if (selectedItem.isExpanded()) {
				localDbService.addSetting(leafInstallationKey, false);
				selectedItem.setExpanded(false);				    
			} else {
				localDbService.addSetting(leafInstallationKey, true);				    
				selectedItem.setExpanded(true);
			}
			return;
		} else if ((nodeType == TYPE.SYSTEM_FOLDER || 
			        nodeType == TYPE.LOCAL_FOLDER_ROOT || 
			        nodeType == TYPE.PRIVATE_FOLDER || 
			        nodeType == TYPE.LOCAL_FOLDER_ROOT  ||
			        nodeType == TYPE.CREATED_IMAGES_ROOT) && event.isDoubleClickEvent() && !event.isRightClickEvent()) {
            // Folder nodes toggle on a plain double-click and persist their state when Support
            // yields a key. Created Disks and private folders continue to their own branch with
            // the toggled state; example: a collapsed, empty private folder is expanded here, then
            // its branch sees it expanded with no children and loads the directory.
            String leafInstallationKey = Support.resolveLeafInInstallationExpandedKey(selectedItem.getValue());
            if (leafInstallationKey != null) {
                if (selectedItem.isExpanded()) {
                    localDbService.addSetting(leafInstallationKey, false);
                    selectedItem.setExpanded(false);                    
                } else {
                    localDbService.addSetting(leafInstallationKey, true);                   
                    selectedItem.setExpanded(true);
                }    
            }
            if ( !(nodeType == TYPE.CREATED_IMAGES_ROOT || nodeType == TYPE.PRIVATE_FOLDER) ) {
                return;
            }
        }
		TYPE selectedNodeType = MainTreeUtil.getNodeType(selectedItem);
		// Latest Releases root: a single click switches the main layout, choosing the content view
		// when a latest item has been selected before and the instructions view otherwise; Enter
		// or double-click toggles and persists expansion and then opens the folder page.
		if (selectedNodeType == TYPE.LATEST_ROOT) {
		    GuideService.getInstance().openLatestReleasesGuide(false);
            if (event.isSingleClickEvent()) {
                String view = GlobalRepoService.getInstance().getBoolean("LATEST_ITEM_SELECTED") ? "latest-images-view-content" : "latest-images-view-instructions"; 
                TentacleLayoutManager.getInstance().activateLayout("main", view, () -> {
                    TentacleBase.alterControllerGroupState("latest", Boolean.TRUE);
                });
                return;
            } else if (event.isRightClickEvent()) {
                return;
            } else if (event.isKeyEnterEvent() || event.isDoubleClickEvent()) {
		        selectedItem.setExpanded(!selectedItem.isExpanded());
                localDbService.addSetting(KEY_EXPAND_LATEST, selectedItem.isExpanded());
		    }
		    MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.LATEST, this);
		} else if (selectedNodeType == TYPE.EMULATOR) {
		    
			// Set as Primary stores the emulator's id plus one as the launcher position; Forget
			// deletes it only after the confirm button.
			EmulatorTreeType emulator = (EmulatorTreeType)(selectedItem.getValue());
			if (event.isRightClickEvent()) {
					treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
					.addMenuItem("/Set as Primary", action -> {
						EmulatorService.getInstance().setCurrentEmulatorPosition(emulator.getEmulator().getId()+1);
					})
					.addMenuItem("/Modify Emulator", action -> {
						GuiUtils2.showDialog(DialogProperties.newBuilder("emulators-view.fxml")
								.title("Modify Emulator")
								.owner(Support.getPrimaryStage())
								.params(emulator.getEmulator())
								.build());
					})
					.addMenuItem("/Forget Emulator", action -> {
						GenericControllerResponseCallback<GenericMessageDialogController> cb = ctrl -> {
							if (ctrl.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM) {
								EmulatorService.getInstance().deleteEmulator(emulator.getEmulator());
							}
						};
						withConfirmProps("Forget Emulator", "Are you sure ?", Support.getPrimaryStage()).withCallback(cb).show();
					})
					.build());
					return;
			} else if(event.isDoubleClickEvent()) {
				EmulatorService.getInstance().launchEmulator(emulator.getIdAsInt());
			} else if (event.isKeyEnterEvent() || event.isDoubleClickEvent()) {
				selectedItem.setExpanded(!selectedItem.isExpanded());
				localDbService.addSetting(KEY_EXPAND_EMULATORS, selectedItem.isExpanded());
			}
		} else if (selectedNodeType == TYPE.EMULATORS_ROOT) {
		    GuideService.getInstance().openEmulatorsGuide(false);
		    // The Add Emulator menu only appears when the service allows another emulator; a
		    // right-click otherwise falls through to the folder page check.
		    if (event.isRightClickEvent() && emulatorService.okToAddEmulator() ) {
                treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
                        .addMenuItem("/Add Emulator", action -> {
                            GuiUtils2.showDialog(DialogProperties.newBuilder("emulators-view.fxml")
                                    .title("Add Emulator")
                                    .owner(Support.getPrimaryStage())
                                    .params()
                                    .build());
                        })
                        .build());
                return;
            } else if (event.isKeyEnterEvent() || event.isDoubleClickEvent()) {
		        selectedItem.setExpanded(!selectedItem.isExpanded());
		        localDbService.addSetting(KEY_EXPAND_EMULATORS, selectedItem.isExpanded());
		    }
		    if (selectedItem.isExpanded()) {
	            MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.EMULATORS, this);
	        }
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.PUBLIC_COLLECTION_ROOT) {
		    GuideService.getInstance().openPublicCollectionsGuide(false);
		    if (event.isRightClickEvent()) {
                treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
                        .addMenuItem("/View Available Public Collections", action -> {
                            GuiUtils2.showDialog(DialogProperties.newBuilder("sidify-public-playlists-view.fxml")
                                    .title("Public Collections")
                                    .owner(Support.getPrimaryStage())
                                    .params(ContentCollectionEnum.USER_COLLECTION)
                                    .build());
                        })
                        .addMenuItem("/Create Public Collection", action -> {
                            GuiUtils2.showDialog(DialogProperties.newBuilder("content-create-collection.fxml")
                                    .title("New collection")
                                    .owner(Support.getPrimaryStage())
                                    .params(ContentCollectionEnum.USER_COLLECTION, true)
                                    .build());
                        })
                        .build());
                
                return;
                
            } else if (event.isKeyEnterEvent() || event.isDoubleClickEvent() && !event.isRightClickEvent()) {
		        selectedItem.setExpanded(!selectedItem.isExpanded());
		        localDbService.addSetting(KEY_EXPAND_PUBLIC_COLLECTIONS, selectedItem.isExpanded());
		    }
		    if (selectedItem.isExpanded()) {
		        MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.PUBLIC_COLLECTIONS, this);
		    }
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.USER_COLLECTION_ROOT) {
		    GuideService.getInstance().openFavouritesGuide(false);
		    if (event.isRightClickEvent()) {
                treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
                        .addMenuItem("Create Collection", action -> {
                            GuiUtils2.showDialog(DialogProperties.newBuilder("content-create-collection.fxml").title("Create new collection").owner(Support.getPrimaryStage()).params(ContentCollectionEnum.USER_COLLECTION).build());
                        })
                        .build());
                return;
            } else if (event.isKeyEnterEvent() || event.isDoubleClickEvent() && !event.isRightClickEvent()) {
		        selectedItem.setExpanded(!selectedItem.isExpanded());
		        localDbService.addSetting(KEY_EXPAND_FAVOURITES, selectedItem.isExpanded());
		    }
		    MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.FAVOURITES, this);
		    
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.PRIVATE_FOLDER) {
		    
			// Private folder: after the toggle above, a double-click or Enter/Right on an expanded
			// folder with no children loads its directory, and in other cases unexpandNode is
			// applied; Left also applies it. The folder page opens while the node is expanded.
			ArtifactFolder selectedFolder = (ArtifactFolder)selectedItem.getValue();
			if (event.isRightClickEvent()) {
			    return;
            } else if (event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent() ) {
                if (selectedItem.isExpanded() && selectedItem.getChildren().size()==0) {
                    MainTreeUtil.attachDirectoryToInstallation(selectedFolder.getPath(), selectedItem, false);
                } else {
                    MainTreeUtil.unexpandNode(selectedItem);
                }
            } else if (event.isKeyLeftEvent()) {
                MainTreeUtil.unexpandNode(selectedItem);
            }
			if (selectedItem.isExpanded()) {
				MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.PRIVATE_FOLDERS, this);    	
			}
			
		} else if ( MainTreeUtil.getNodeType(selectedItem) == TYPE.CREATED_IMAGES_ROOT ) {
		    
		    // Created Disks root: the menu can copy a chosen file into the folder, create a disk
		    // or create a subfolder; each refreshes the node's children afterwards. A failed copy
		    // raises an Assembly64Exception with RUNTIME_ERROR.
		    ArtifactFolder selectedFolder = (ArtifactFolder)selectedItem.getValue();
            if (event.isRightClickEvent()) {

                treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
                        .addMenuItem("/Add Disk...", action -> {
                            File chosenFile = fileChooser(GlobalRepoService.getInstance().getPrimaryStage(), "Select File" , "hjsdds");
                            if (chosenFile!=null) {
                                try {
                                    FileUtils.copyFile(chosenFile, new File(selectedFolder.getPath()+"/"+chosenFile.getName()));
                                    refreshImages(selectedItem);
                                } catch (IOException ioe) {
                                    throw new Assembly64Exception(RUNTIME_ERROR);
                                }
                            }
                        }).addMenuItem("/Create Disk", action -> {
                            createImage(selectedItem);
                        })
                        .addMenuItem("/Create Folder", action -> {
                            GenericControllerResponseCallback<ChooseNameController> callback = ctrl -> {
                                try {
                                    LocalStorageUtil.createDir(selectedFolder.getPath(), ctrl.getFolderName());
                                    refreshImages(selectedItem);
                                } catch (IOException ioe) {
                                    GenericMessageDialogController.withErrorProps("Exception", "Error when creating the dir").show();
                                }
                            };
                            GuiUtils2.showDialog(DialogProperties.newBuilder()
                                    .fxml("choose-name.fxml")
                                    .params("Choose foldername", "")
                                    .onCloseCallback(callback)
                                    .title("Create Folder")
                                    .owner(Support.getPrimaryStage())
                                    .build());
                        })
                        .build());
                
            } else if (event.isKeyEnterEvent()||event.isDoubleClickEvent()) {
                if (selectedItem.isExpanded() && selectedItem.getChildren().size()==0) {
                    MainTreeUtil.attachDirectoryToInstallation(selectedFolder.getPath(), selectedItem, false);
                } else {
                    MainTreeUtil.unexpandNode(selectedItem);
                }
            }
            if (selectedItem.isExpanded()) {
                MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.PRIVATE_FOLDERS, this);     
            }
			
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.LOCAL_FOLDER_ROOT) {
		    GuideService.getInstance().openFoldersGuide(false);
		    if (event.isRightClickEvent()) {
                treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
                        .addMenuItem("Manage Folders", action -> {
                            GuiUtils2.showDialog(DialogProperties.newBuilder()
                                    .fxml("manage-private-dirs-view.fxml")
                                    .title("Manage Folders")
                                    .owner(Support.getPrimaryStage())
                                    .build());
                        })
                        .addMenuItem("Refresh", action -> {
                            MainTreeUtil.refreshView();
                            FlashNotificationSupport.flashNotificationTextSuperShortInfo("Private folders were refreshed");
                        })
                        .build());
                
            } else if (event.isKeyEnterEvent() || event.isDoubleClickEvent() ) {
		        selectedItem.setExpanded(!selectedItem.isExpanded());
		        localDbService.addSetting(KEY_EXPAND_PRIVATE, selectedItem.isExpanded());
		    }
		    if (selectedItem.isExpanded()) {
		        MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.PRIVATE_FOLDERS, this);
		    }
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.ULTIMATE_ROOT) {
		    GuideService.getInstance().openDevicesGuide(false);
			if (event.isRightClickEvent()) {
				treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
						.addMenuItem("/Add Device", action -> {
							// The new device is only added when the dialog reports isUpdateDevice,
							// but the refresh signal is sent in either case.
							GenericControllerResponseCallback<U64DeviceController> callback = ctrl -> {
								if (ctrl.isUpdateDevice()) {
									U64Service.getInstance().addDevice(ctrl.getDevice(), true);
								}
								MessagingService.getInstance().sendSignal("ultimate_refresh_tree");
							};
							GuiUtils2.showDialog(DialogProperties.newBuilder()
									.fxml("uDevice-view.fxml")
									.title("New Device")
									.owner(Support.getPrimaryStage())
									.constructorArgs()
									.onCloseCallback(callback)
									.build());

						})
						.build());
			} else if (event.isKeyEnterEvent() || event.isDoubleClickEvent()) {
		        selectedItem.setExpanded(!selectedItem.isExpanded());
		        localDbService.addSetting(KEY_EXPAND_DEVICES, selectedItem.isExpanded());
		    }
		    MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.DEVICES, this);
		    
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.ULTIMATE_DEVICE) {
			
			// A right-click builds the device menu. Otherwise a collapsed, online device opens FTP
			// browsing on Enter or double-click and the item initFtpBrowse returns is selected;
			// any non-right event on an expanded device collapses it. The devices page opens in
			// every non-right case.
			U64LeafTreeType u64DeviceType = (U64LeafTreeType)selectedItem.getValue();

			if (event.isRightClickEvent()) {
				treeView.setContextMenu(buildU64ContextMenu(u64DeviceType.getU64Device()).build());
			} else {
				if (!selectedItem.isExpanded()) {
					if ((event.isDoubleClickEvent() || event.isKeyEnterEvent()) && u64DeviceType.getU64Device().getOnline()) {
						treeView.getSelectionModel().select(initFtpBrowse(u64DeviceType, selectedItem, this));
					}
				} else {
					unexpandNode(selectedItem);
				}
				MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.DEVICES, this);   
			}
        } else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.ULTIMATE_FTP_FOLDER) {
			
			FtpFolderLeafTreeType ftpFolder = (FtpFolderLeafTreeType)selectedItem.getValue();
			if (event.isRightClickEvent()) {
			    treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
                        .addMenuItem("/Create folder", action -> createFtpFolder(selectedItem))
                        .addMenuItem("/Delete folder", action -> deleteFtpFolder(selectedItem, JOB_TYPE.U64_FTP))				
                        .addMenuItem("/Create Disk", () -> ftpFolder.getU64().getOnline(), action -> {
                            GuiUtils2.showDialog(DialogProperties.newBuilder()
                                    .fxml("create-disk.fxml")
                                    .constructorArgs(ftpFolder.getU64(), ftpFolder.getAbsoluteFtpPath())
                                    .onCloseCallback(ctrl -> {
                                        loadFtpNode(selectedItem);
                                    })
                                    .title("Create Disk")
                                    .owner(Support.getPrimaryStage())
                                    .build());
                            loadFtpNode(selectedItem);
                        })
                        .addMenuItem("/Copy Path", action -> ClipBoardHelper.putToClipBoard(ftpFolder.getAbsoluteFtpPath()))
                        .build());           
				
                return;  
			} else if (selectedItem.getChildren()==null || selectedItem.getChildren().size()==0 || !selectedItem.isExpanded() ) {
			    if( event.isDoubleClickEvent() || event.isKeyEnterEvent() ) {
	                loadFtpNode(selectedItem);
			    }
			} else {
			    unexpandNode(selectedItem);     
			}
            MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.FOLDER, this);			
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.ULTIMATE_FTP_FILE) {		    
			if (event.isRightClickEvent()) {
			    treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
                        .addMenuItem("/Delete", action -> {
                            // Deletion runs off the FX thread and then reloads the node that
                            // findTreeBaseParent locates under the Devices area.
                            ExecutorUtil.executeAsync(() -> {
                            FtpFileLeafTreeType ftpFileLeafValue = TreeHelper.getFtpFileLeafValue(selectedItem);
                            FTPService.getInstance().deleteFile(ftpFileLeafValue.getU64().getIpAddress(), 
                                ftpFileLeafValue.getAbsoluteFtpPath());
                            MainTreeUtil.loadFtpNode(MainTreeUtil.findTreeBaseParent(u64Tree, selectedItem));
                            });
                        })		
                        .addMenuItem("/Mount", action -> {
                            // Mount passes false to mountExistingDisk, while Mount & Run and a
                            // double-click or Enter call executeFileOnDevice.
                            FtpFileLeafTreeType ftpLeaf = TreeHelper.getFtpFileLeafValue(selectedItem);
                            ftpLeaf.getU64().getU64Operations().mountExistingDisk(ftpLeaf.getAbsoluteFtpPath(), false);
                            })
                        .addMenuItem("/Mount & Run", action -> {
                            FtpFileLeafTreeType ftpLeaf = TreeHelper.getFtpFileLeafValue(selectedItem);
                            ftpLeaf.getU64().getU64Operations().executeFileOnDevice(ftpLeaf.getAbsoluteFtpPath());
                        })
                        .addMenuItem("/Copy Path", action ->  ClipBoardHelper.putToClipBoard(TreeHelper.getFtpFileLeafValue(selectedItem).getAbsoluteFtpPath() ))
                        .build());
			    
                return;
			} else if (event.isDoubleClickEvent() || event.isKeyEnterEvent() ) {
				FtpFileLeafTreeType ftpLeaf = TreeHelper.getFtpFileLeafValue(selectedItem);
				ftpLeaf.getU64().getU64Operations().executeFileOnDevice(ftpLeaf.getAbsoluteFtpPath());
			} else {
				MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.DEVICES, this);
			}
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.LATEST_ITEM) {
		
            // A single click shows the preview and returns; double-click or Enter/Right expands
            // the release with its files or collapses it, Left collapses, and the preview is shown
            // after any of these.
            LatestReleaseTreeType latestEntry = (LatestReleaseTreeType)selectedItem.getValue();
            
            if (event.isRightClickEvent()) {
                ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder(primaryTreeProducer);
                MainTreeUtil.addToFavouritesMenu(contextMenuBuilder, itemLoList(of(latestEntry.getItemId(), latestEntry.getCategoryId()))); 
                    treeView.setContextMenu(contextMenuBuilder.build());
                return;
            } else if (event.isSingleClickEvent()) {
                MainTreeUtil.transferToPreviewPage(latestEntry.getItemId(), latestEntry.getCategoryId(), this);
                return;
            } else if (event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent() ) {
                if (selectedItem.isExpanded()) {
                    MainTreeUtil.unexpandNode(selectedItem);
                } else {
                    MainTreeUtil.attachFilesToLatesReleasesItem(selectedItem, latestEntry);
                }
            } else if (event.isKeyLeftEvent()) {
                MainTreeUtil.unexpandNode(selectedItem);
            }
            MainTreeUtil.transferToPreviewPage(latestEntry.getItemId(), latestEntry.getCategoryId(), this);
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.LATEST_ITEM_FILE) {

		    // Each action resolves the release's local file through getFile and wraps it as an
		    // ArtifactFile. Right moves focus to the file viewer, double-click or Enter runs the
		    // file, and the remaining single clicks and keys go to executeFile with the event.
		    LatestReleaseTreeType latestEntry = (LatestReleaseTreeType)selectedItem.getValue();
            
			if (event.isRightClickEvent()) {
				ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder(primaryTreeProducer);
				MainTreeUtil.attachUltimateMenuForFile(contextMenuBuilder, ArtifactFile.toArtifactFile(getFile(latestEntry)));
				treeView.setContextMenu(contextMenuBuilder.build());
		    } else if (event.isKeyRightEvent()) {
		        MessagingService.getInstance().publish("request_focus", "fileviewer");
		    } else if (event.isDoubleClickEvent() || event.isKeyEnterEvent() ) {
                ExecuteFileService.getInstance().executeOnEmulatorOrUltimate(ArtifactFile.toArtifactFile(getFile(latestEntry)), false, true);
            } else if (event.isKeyShiftYUJKELvent()) {
		        executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(getFile(latestEntry)), event);		        			       
			} else if (event.isSingleClickEvent() || event.isKeyEvent()) {
		          executeFile(latestEntry, event);
			}
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.INSTALLATION_ROOT) {
			// Enter or a plain double-click toggles and persists the Archives root; a right-click
			// builds the archive menu and returns.
			if ((event.isKeyEnterEvent() || event.isDoubleClickEvent()) && !event.isRightClickEvent()) {
				selectedItem.setExpanded(!selectedItem.isExpanded());
				localDbService.addSetting(KEY_INSTALLATIONS, selectedItem.isExpanded());
			} else if (event.isDoubleClickEvent() || event.isRightClickEvent()) {
				treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
						.addMenuItem("/Add Archive", action -> {
							GuiUtils2.showDialog(DialogProperties.newBuilder("archive-view.fxml")
									.title("/Add archive")
									.owner(Support.getPrimaryStage())
									.params()
									.build());
						})
						.addSeparator()
						.addMenuItem("/Update & Install All", action -> {
							MainTreeUtil.executeInstallAndUpdateOfArtifacts();
						})
						.addMenuItem("/Update All", action -> {
							MainTreeUtil.executeUpdateOfArtifacts();
						}).addSeparator()
						.addMenuItem("/Reset All Views", action ->{
							// Reset All Views removes the exclude settings written when artifacts
							// are hidden and rebuilds the Archives area, so hidden artifacts show
							// again.
							userService.deleteExcludesFromLocalDb();
	                        refreshInstallations();							
						})
						.addMenuItem("/Refresh Views", action -> {
							MainTreeUtil.refreshView();
						})
						.build());
				return;
			}
			if (selectedItem.isExpanded()) {
				MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.ARCHIVES, this);
			}
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.INSTALLATION) {
			TreeBaseParent selectedInstallation = selectedItem.getValue();
			// A plain double-click has already returned at the toggle step above, so this menu in
			// practice appears on right-click.
			if (event.isDoubleClickEvent() || event.isRightClickEvent()) {
				treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
						.addMenuItem("/Modify Archive", action -> {
							GuiUtils2.showDialog(DialogProperties.newBuilder("archive-view.fxml")
									.title("Add archive")
									.owner(Support.getPrimaryStage())
									.params(selectedInstallation.getId())
									.build());
						})
						.addMenuItem("/Detach Archive", action -> {
							GenericControllerResponseCallback<GenericMessageDialogController> cb = ctrl -> {
								if (ctrl.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM) {
									// Detaching removes the work location and asks both trees to
									// rebuild their Archives area.
									worklocationService.removeWorkLocation(selectedInstallation.getId());
									MessagingService.getInstance().publish("refresh_tree", RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.ARCHIVES));
								}
							};
							withConfirmProps("Detach Archive", "Are you sure ?", Support.getPrimaryStage()).withCallback(cb).show();
						})								
						.addSeparator()
						.addMenuItem("/Update & Install", action -> {
							MainTreeUtil.executeUpdateOfArtifacts(selectedInstallation.getId(), true);
						})
						.addMenuItem("/Update", action -> {
							MainTreeUtil.executeUpdateOfArtifacts(selectedInstallation.getId(), false);
						})	
						.addSeparator()				
						.addMenuItem("/Open in Browser", action -> PlatformInfoService.getInstance()
								.openFolder(worklocationService.getLocation(selectedInstallation.getId())
										.asFile().getPath()))
						.addSeparator()
						.build());
				return;
			}
			if (event.isDoubleClickEvent() || event.isKeyEvent()) {
				MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.FOLDER_UPDATED, this);
			}
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.INSTALLATION_LEAF) {
			// Paths opened or converted here are the work location's absolute path plus "/" plus
			// the leaf key accumulated in refreshInstallations.
			ArtifactLeafTreeType selectedInstallation = (ArtifactLeafTreeType)selectedItem.getValue();
			if (event.isRightClickEvent()) {
				treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
						.addMenuItem("/Open in Browser", action -> {
							PlatformInfoService.getInstance()
							.openFolder(new File(worklocationService.getLocation(selectedInstallation.getId()).asFile().getAbsolutePath()+"/"+selectedInstallation.getLeafKey()));
						})
						.addSeparator()
						.addMenu("/Conversion")
						.addMenuItem("/Conversion/Convert to P00, PRG or T64 to D64 in SubDirs", action -> {
							File dir = new File(worklocationService.getLocation(selectedInstallation.getId()).asFile().getAbsolutePath()+"/"+selectedInstallation.getLeafKey());
							InstallationService.getInstance().convertToD64s(dir);
						})
						.build());

			} else if (event.isDoubleClickEvent() || event.isKeyEvent()) {
			    MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.FOLDER_NEEDS_UPDATE, this);
			}
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.INSTALLATION_ARTIFACT) {

			ArtifactLeafTreeType selectedInstallation = (ArtifactLeafTreeType)selectedItem.getValue();

			// Installed and update states are computed once when the event arrives and captured by
			// the menu predicates, so the menu reflects the state at the time of the click.
			final boolean installed = artifactsService.isInstalled(worklocationService.getLocation(selectedInstallation.getId()).toLocationAndInstallation(), selectedInstallation.getArtifact());
			final boolean updateNeeded = !installed ? false : artifactsService.needsUpdate(worklocationService.getLocation(selectedInstallation.getId()).toLocationAndInstallation(), selectedInstallation.getArtifact());
			if (event.isRightClickEvent()) {
				treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
						.addMenuItem("Install", () -> !installed && MainTreeUtil.isOkToInstallArtifact(selectedInstallation.getArtifact()), action -> {
							Scheduler.getInstance().scheduleUpdateOrInstall(selectedInstallation);			
						})
						.addMenuItem("Update", () -> installed && updateNeeded && MainTreeUtil.isOkToInstallArtifact(selectedInstallation.getArtifact()), action -> {
							Scheduler.getInstance().scheduleUpdateOrInstall(selectedInstallation);			
						})
						.addMenuItem("Hide",  () -> !installed, action -> {
							MainTreeUtil.uninstall(selectedInstallation, false);
						})
						.addMenuItem("Hide & Uninstall", () -> installed && MainTreeUtil.isOkToInstallArtifact(selectedInstallation.getArtifact()), action -> {
							MainTreeUtil.uninstall(selectedInstallation, false);
						})
						.addMenuItem("Uninstall", () -> installed && MainTreeUtil.isOkToInstallArtifact(selectedInstallation.getArtifact()), action -> {
							MainTreeUtil.uninstall(selectedInstallation, true);
						})
						.addSeparator()
						.addMenuItem("Info", action -> {
							Pair<String, String> artifactInfo = artifactsService.getArtifactInfo(selectedInstallation.getArtifact());
							withInfoProps("Artifactinfo for", artifactInfo.getLeft() )
							.withTextArea(artifactInfo.getRight())
							.show();
						})
						.addSeparator()
						.addMenuItem("Open in Browser", () -> installed, action -> {
						    PlatformInfoService.getInstance()
                            .openFolder(new File(worklocationService.getLocation(selectedInstallation.getId()).asFile().getAbsolutePath() + "/" + selectedInstallation.getLeafKey()));						
						})
						.addMenu("/Conversion")
						.addMenuItem("/Conversion/Convert to P00,PRG or T64 to D64 in SubDirs", () -> installed, action -> {
							final File dir = new File(worklocationService.getLocation(selectedInstallation.getId()).asFile().getAbsolutePath()+"/"+selectedInstallation.getLeafKey());
							InstallationService.getInstance().convertToD64s(dir);
						})
						.build());

            } else if (event.isKeyEnterOrKeyRightEvent() || event.isDoubleClickEvent()) {
                // An installed, collapsed artifact gets its directory attached as children. For
                // mouse events the expansion is delayed 200 ms and then applied on the FX thread;
                // for keys it is applied at once.
                if (!selectedItem.isExpanded() && MainTreeUtil.isInstalled(selectedInstallation)) {
                    
                    MainTreeUtil.attachDirectoryToInstallation(MainTreeUtil.getInstallationRoot(selectedInstallation), selectedItem, selectedInstallation.getNeedsUpdate());
                    if (event.isMouseEvent()) {
                        ExecutorUtil.executeAsyncWithDelay(() -> 
                            Platform.runLater( () -> 
                        selectedItem.setExpanded(true)), 200);
                    } else {
                        selectedItem.setExpanded(true);	
                    }
                } else {
                    MainTreeUtil.unexpandNode(selectedItem);
                }
            } else if (event.isKeyLeftEvent()) {
                MainTreeUtil.unexpandNode(selectedItem);
            }

			// The folder page variant follows the artifact's needsUpdate flag set in
			// refreshInstallations.
			if (selectedItem.isExpanded()) {
				MainTreeUtil.transferToFolderPage(selectedInstallation.getNeedsUpdate() ? ViewFolderController.FOLDER_TYPES.FOLDER_NEEDS_UPDATE : ViewFolderController.FOLDER_TYPES.FOLDER_UPDATED, this);
			}
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.PUBLIC_COLLECTION) {
			UserCollectionTreeType userCollectionTreeType = (UserCollectionTreeType)selectedItem.getValue();
			if (event.isRightClickEvent()) {
				// Unfollow is only offered for a collection that is not the user's own; otherwise
				// a right-click shows no menu.
				if (!ContentCollectionService.getInstance().isCollectionMine(userCollectionTreeType.getId(), ContentCollectionEnum.USER_COLLECTION)) {
					treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
							.addMenuItem("Unfollow", action -> {
								ExecutorUtil.executeAsync(() -> {
									ContentCollectionService.getInstance().unsubscribeToCollection(userCollectionTreeType.getCollectionId());
									FlashNotificationSupport.flashNotificationTextOk("Unfollowed list");
								});
							})			
							.build());
				}
			} else if (event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent() ) {
                // Expanding attaches the collection's items first and then expands; collapsing
                // sets the state and then calls unexpandNode.
                if (selectedItem.isExpanded()) {
                    selectedItem.setExpanded(false);
                    MainTreeUtil.unexpandNode(selectedItem);
                } else {
                    MainTreeUtil.attachCollectionToCollectionRoot(selectedItem, userCollectionTreeType.getId());
                    selectedItem.setExpanded(true);
                }
            } else if (event.isKeyLeftEvent()) {
                MainTreeUtil.unexpandNode(selectedItem);
            }

			if (selectedItem.isExpanded()) {
				MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.FAVOURITES, this);
			}
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.COLLECTION_GROUPING_NAME) {
	
			if (event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent() ) {
				if (selectedItem.isExpanded()) {
					MainTreeUtil.unexpandNode(selectedItem);					
				} else {
				    MainTreeUtil.addContentToGroupingNameCategory(selectedItem);
					selectedItem.setExpanded(true);
				}
			} else if (event.isKeyLeftEvent()) {
                MainTreeUtil.unexpandNode(selectedItem);
            }
			MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.FOLDER_UPDATED, this);
			
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.USER_COLLECTION) {
			UserCollectionTreeType userCollectionTreeType = (UserCollectionTreeType)selectedItem.getValue();
	
			if (event.isRightClickEvent()) {
				String collectionName = userCollectionTreeType.getName();
				treeView.setContextMenu(ContextMenuBuilder.newBuilder(primaryTreeProducer)
						.addMenuItem("Delete Collection", action -> {
							// Deleting removes the folder Favourites/<collection name> under every
							// work location, deletes the collection remotely and asks both trees
							// to rebuild Favourites and Archives. The callback is skipped when the
							// dialog window is cancelled.
							GenericControllerResponseCallback<GenericMessageDialogController> callback = ctrl -> {
								for (WorkLocation location : userService.getLocations()) {
									File folderToDelete = new File(location.getPath()+"/Favourites/"+collectionName);
									FileUtils.deleteQuietly(folderToDelete);
								}
								ContentCollectionService.getInstance().deleteCollection(userCollectionTreeType.getCollectionId());
								MessagingService.getInstance().publish("refresh_tree" , RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.FAVOURITES, Support.TREE_AREAS.ARCHIVES));
							};
							GenericMessageDialogController.withConfirmProps("Delete collection", "Are you sure?")
								.withCallback(callback)
								.withSkipCallbackOnWindowCancel(true)
								.show();
						})
						.addSeparator()
                        .addMenuItem("Modify Collection", action -> {
                            GuiUtils2.showDialog(DialogProperties.newBuilder("editUserCollection.fxml")
                                    .title("Modify Collection")
                                    .owner(Support.getPrimaryStage())
                                    .params(artifactsService.getArtifact("Favourites/"+collectionName))
                                    .build());                                  
                        })
                        .addMenuItem("Collection Properties", action -> {
                            GuiUtils2.showDialog(DialogProperties.newBuilder("content-create-collection.fxml")
                                    .title("Collection Properties")
                                    .owner(Support.getPrimaryStage())
                                    .params(ContentCollectionService.getInstance().getCollectionInfo(artifactsService.getArtifact("Favourites/"+collectionName).getUserCollectionId()), ContentCollectionEnum.USER_COLLECTION)
                                    .build());                                  
                        })
						.build());
				return;
			} else if (event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent() ) {
				if (selectedItem.isExpanded()) {
					MainTreeUtil.unexpandNode(selectedItem);
				} else {
				    MainTreeUtil.attachCollectionToCollectionRoot(selectedItem, userCollectionTreeType.getId());
					selectedItem.setExpanded(true);
				}				
			} else if (event.isKeyLeftEvent()) {
                MainTreeUtil.unexpandNode(selectedItem);
            }
			
            MainTreeUtil.transferToFolderPage(ViewFolderController.FOLDER_TYPES.USER_COLLECTION, this);
			
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.COLLECTION_ITEM) {
		    
			UserCollectionTreeType userCollectionTreeType = (UserCollectionTreeType)selectedItem.getValue();

			if (event.isRightClickEvent()) {

				ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder(primaryTreeProducer);
				MainTreeUtil.addToFavouritesMenu(contextMenuBuilder, itemLoList(of(userCollectionTreeType.getItemId(), userCollectionTreeType.getCategoryId())));						
							
                // Removal is enabled only when the containing collection is the user's own. The
                // collection's artifact is read before the item is deleted and is sent with the
                // removed items in the refresh_user_collection message.
                contextMenuBuilder.addMenuItem("/Remove from Favourites", () -> Support.isPlaylistMine(ContentCollectionService.getInstance().getCollectionInfo(userCollectionTreeType.getCollectionId())), action -> {
                    Artifact artifact = artifactsService.getArtifact(userCollectionTreeType.getCollectionId());
                    List<ContentCollectionItem> contentCollectionItems = itemLoList(ContentCollectionItem.ofSimple(userCollectionTreeType.getId(),
                            userCollectionTreeType.getItemId(), userCollectionTreeType.getCategoryId(), userCollectionTreeType.getName()));
                    ContentCollectionService.getInstance().deleteFromCollection(userCollectionTreeType.getCollectionId(), contentCollectionItems);
                    MessagingService.getInstance().publish("refresh_user_collection", new RefreshUserCollectionThenForwardToInstall(artifact, contentCollectionItems));
                });
                treeView.setContextMenu(contextMenuBuilder.build());
				return;
			} else if(event.isSingleClickEvent()) {
				MainTreeUtil.transferToPreviewPage(userCollectionTreeType.getItemId(), userCollectionTreeType.getCategoryId(), this);
				return;
			} else if (event.isDoubleClickEvent() || event.isKeyEnterOrKeyRightEvent() ) {
				if (selectedItem.isExpanded()) {
					MainTreeUtil.unexpandNode(selectedItem);
				} else {
				    MainTreeUtil.attachFilesToPublicTree(selectedItem, userCollectionTreeType.getItemId(), userCollectionTreeType.getCategoryId());
				}
		    } else if (event.isKeyLeftEvent()) {
                MainTreeUtil.unexpandNode(selectedItem);
            }
			if(event.isDoubleClickEvent() || event.isKeyEvent()) {
			    MainTreeUtil.transferToPreviewPage(userCollectionTreeType.getItemId(), userCollectionTreeType.getCategoryId(), this);
			}
		} else if (MainTreeUtil.getNodeType(selectedItem) == TYPE.COLLECTION_ITEM_FILE) {
			
			// Running and executing only happen for entries flagged as files; the Shift key path
			// and the right-click menu do not check that flag.
			UserCollectionTreeType userCollectionTreeType = (UserCollectionTreeType)selectedItem.getValue();
			if (event.isKeyRightEvent()) {
	            MessagingService.getInstance().publish("request_focus", "fileviewer");
	        } else if (event.isRightClickEvent()) {
				ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder(primaryTreeProducer);
				MainTreeUtil.attachUltimateMenuForFile(contextMenuBuilder, ArtifactFile.toArtifactFile(getFile(userCollectionTreeType)));
				treeView.setContextMenu(contextMenuBuilder.build());
			} else if (event.isDoubleClickEvent() || event.isKeyEnterEvent()) {
                if (userCollectionTreeType.isFile()) {
                    ExecuteFileService.getInstance().executeOnEmulatorOrUltimate(ArtifactFile.toArtifactFile(getFile(userCollectionTreeType)), false, true);
                }
            } else if (event.isKeyShiftYUJKELvent()) {
				executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(getFile(userCollectionTreeType)), event);
			} else if ((event.isSingleClickEvent() || event.isKeyEvent()) && userCollectionTreeType.isFile()) {
			    executeFile(userCollectionTreeType, event);
			}
		} else if ( MainTreeUtil.getNodeType(selectedItem) == TYPE.INSTALLATION ) {
		    
			ArtifactLeafTreeType selectedInstallation = (ArtifactLeafTreeType)selectedItem.getValue();

            if ((event.isDoubleClickEvent() || event.isKeyEnterEvent()) && isInstalled(selectedInstallation)) {
                MainTreeUtil.attachDirectoryToInstallation(MainTreeUtil.getInstallationRoot(selectedInstallation), selectedItem, selectedInstallation.getNeedsUpdate());
                selectedItem.setExpanded(true);						
                MainTreeUtil.transferToFolderPage(selectedInstallation.getNeedsUpdate() ? ViewFolderController.FOLDER_TYPES.FOLDER_NEEDS_UPDATE : ViewFolderController.FOLDER_TYPES.FOLDER_UPDATED, this);     
            } else if (event.isKeyLeftEvent()) {
                MainTreeUtil.unexpandNode(selectedItem);
            }
		} else if ( MainTreeUtil.getNodeType(selectedItem) == TYPE.SYSTEM_FOLDER) {

			// The favourites entry uses the first file in the folder for which the search service
			// finds a content key; the folder's own entries that change files are enabled only
			// when the folder allows modifying its files.
			ArtifactFolder selectedFolder = (ArtifactFolder)selectedItem.getValue();
			if (event.isRightClickEvent()) {
			    ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder(primaryTreeProducer);
			    for (File target : FileUtils.listFiles(selectedFolder.getPath(), VALID_FILE_TYPES_FOR_CONTENT, false)) {
			        Optional<ContentKey> contentKey = SearchService.getInstance().retrieveContentKeyForFile(target);
    				if (contentKey.isPresent()) {
    				    MainTreeUtil.addToFavouritesMenu(contextMenuBuilder, itemLoList(of(contentKey.get().getItemId(), contentKey.get().getCategoryId())));
    				    break;
    				}
			    }
		            
				contextMenuBuilder.addMenuItem("/Open in Browser", action -> {
					PlatformInfoService.getInstance()
					.openFolder(selectedFolder.getPath());
				})
				.addMenuItem("/Add Disk...", () -> selectedFolder.isFilesInFolderModifieable(), action -> {
		            File chosenFile = fileChooser(GlobalRepoService.getInstance().getPrimaryStage(), "Select File" , "hjsdds");
                    if (chosenFile!=null) {
                        try {
                            FileUtils.copyFile(chosenFile, new File(selectedFolder.getPath()+"/"+chosenFile.getName()));
                            refreshImages(selectedItem);
                        } catch (IOException ioe) {
                            throw new Assembly64Exception(RUNTIME_ERROR);
                        }
                    }		            
		        })
		        .addMenuItem("/Create Disk", () -> selectedFolder.isFilesInFolderModifieable(), action -> {
                    GuiUtils2.showDialog(DialogProperties.newBuilder()
                            .fxml("create-disk.fxml")
                            .constructorArgs(selectedFolder.getPath())
                            .onCloseCallback(ctrl -> {
                                CreateNewD64Controller createdController = (CreateNewD64Controller)ctrl;
                                refreshImages(selectedItem);
                                MainTreeUtil.expandNode(selectedItem);
                                MainTreeUtil.executeFile(ArtifactFile.toArtifactFile(createdController.getCreatedImage(), true), ContentKey.createNoContentFound(), event);
                            })
                            .title("Create Disk")
                            .owner(Support.getPrimaryStage())
                            .build());                      
		        })
                .addMenuItem("/Create Folder", () -> selectedFolder.isFilesInFolderModifieable(), action -> {
                    GenericControllerResponseCallback<ChooseNameController> callback = ctrl -> {
                        try {
                            LocalStorageUtil.createDir(selectedFolder.getPath(), ctrl.getFolderName());
                            refreshImages(selectedItem);
                            MainTreeUtil.expandNode(selectedItem);
                        } catch (IOException ioe) {
                            GenericMessageDialogController.withErrorProps("Exception", "Error when creating the dir").show();
                        }
                    };
                    GuiUtils2.showDialog(DialogProperties.newBuilder()
                            .fxml("choose-name.fxml")
                            .params("Choose foldername", "")
                            .onCloseCallback(callback)
                            .title("Create Folder")
                            .owner(Support.getPrimaryStage())
                            .build());
                })
                .addMenuItem("/Delete Folder", () -> selectedFolder.isFilesInFolderModifieable(), action -> {
                    // Only the confirm button deletes; the parent's children are then reloaded so
                    // the folder disappears.
                    GenericMessageDialogController.withConfirmProps("Delete folder", "Are you sure?").withCallback(controller -> {
                        GenericMessageDialogController ctrl = controller;
                        if (ctrl.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM) {
                            LocalStorageUtil.deleteFile(selectedFolder.getPath());
                            refreshImages(selectedItem.getParent());
                        }
                    } ).show();
                })
		        .build();
				treeView.setContextMenu(contextMenuBuilder.build());
				return;
            }
			
            // Enter toggles; a Right key expands a collapsed folder.
            if (event.isKeyEnterEvent()) {
                toggleNode(selectedItem);
            } else if (event.isKeyEnterOrKeyRightEvent() && !selectedItem.isExpanded()) {
                selectedItem.setExpanded(true);
            } else if (event.isSingleClickEvent() || event.isKeyEvent()) {
                // Show the preview page of the first preserved file in the folder, otherwise the folder page
                ExecutorUtil.executeAsync(() -> {
                    // Off the FX thread, each content file is checksummed and checked in one
                    // exact-match request with key 0; the first preserved file opens its preview
                    // page and stops the loop. When no file matches, or the folder has none, the
                    // folder page opens instead.
                    boolean found = false;
                    for (File target : FileUtils.listFiles(selectedFolder.getPath(), VALID_FILE_TYPES_FOR_CONTENT, false)) {
                        String containerChecksums = PreserveCheck.getCheckSumsAsString(Files.readAllBytes(target.toPath()), PreserveCheck.isImagesContainer(target.getAbsolutePath()));
                        List<ChecksumRequest> containerChecksumRequest = new ArrayList<>();
                        containerChecksumRequest.add(ChecksumRequest.builder().exactMatch(true).key(0).checksum(containerChecksums).build()); 
                        List<ChecksumResponse> checksumResponse = SearchService.getInstance().checkIfPreserved(containerChecksumRequest);
                        if (ChecksumResponse.matchFound(checksumResponse)) {
                            ContentKey contentKey = buildKeyFromChecksumResponseEntry(checksumResponse.get(0).getEntries().get(0));
                            MainTreeUtil.transferToPreviewPage(contentKey.getItemId(), contentKey.getCategoryId(), this);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        MainTreeUtil.transferToFolderPage(selectedFolder.getNeedsUpdate() ? ViewFolderController.FOLDER_TYPES.FOLDER_NEEDS_UPDATE : ViewFolderController.FOLDER_TYPES.FOLDER_UPDATED, this);
                    }
                });                
            }
        } else if ( MainTreeUtil.getNodeType(selectedItem) == TYPE.SYSTEM_FILE ) {
		    
            ArtifactFile artifactFile = (ArtifactFile)selectedItem.getValue();
            File target = artifactFile.getPath();

            if (event.isRightClickEvent() ) {
                // The menu is built with the primary stage's scene. When a content key is found
                // the favourites entry is added and the menu is set again on the FX thread after
                // the immediate set below.
                ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder(primaryTreeProducer, Support.getPrimaryStage().getScene());
                MainTreeUtil.attachUltimateMenuForFile(contextMenuBuilder, artifactFile);
                if (MainTreeUtil.isFileOfTypeAndEndingWith(selectedItem,  TYPE.SYSTEM_FILE, "sid")) {
                    contextMenuBuilder
                        .addMenuItem("/Convert SID to PRG", action -> convertSidsToPrgConsumer.accept(treeView.getSelectionModel().getSelectedItems()))
                        .addMenuItem("/Convert SIDs to D64", action -> convertSidsToD64Consumer.accept(treeView.getSelectionModel().getSelectedItems()));
                } 
                Optional<ContentKey> contentKey = SearchService.getInstance().retrieveContentKeyForFile(target);
                if (contentKey.isPresent()) {
                    MainTreeUtil.addToFavouritesMenu(contextMenuBuilder, itemLoList(of(contentKey.get().getItemId(), contentKey.get().getCategoryId())));
                    Platform.runLater( () -> treeView.setContextMenu(contextMenuBuilder.build()));
                }
                treeView.setContextMenu(contextMenuBuilder.build());
            } else if (event.isKeyShiftYUJKELvent()){
                MainTreeUtil.executeOnUltimateOrEmulator(artifactFile, event);                    
            } else if (event.isKeyRightEvent()) {
                MessagingService.getInstance().publish("request_focus", "fileviewer");
            } else if(event.isSingleClickEvent() || event.isKeyShiftEnterEvent() || event.isKeyRightEvent() || event.isKeyDownEvent() || event.isKeyUpEvent()) {
                MainTreeUtil.transitionToContentView(artifactFile, event);
            } else if (event.isDoubleClickEvent() || event.isKeyEnterEvent()){
                ExecuteFileService.getInstance().executeOnEmulatorOrUltimate(artifactFile, false, true);
            }
		}
	}
	
	/**
	 * Paths ending in ".crt" in any case run as a cartridge; anything else is mounted with the
	 * flag true. Example: "/Usb0/Game.CRT" goes to runCrt.
	 */
	private void executeUltimateFile(FtpFileLeafTreeType ftpFileLeafValue) {
		String path = ftpFileLeafValue.getAbsoluteFtpPath();
		if (path.toLowerCase().endsWith(".crt")) {
			ftpFileLeafValue.getU64().getU64Operations().runCrt(path);
		} else {
			ftpFileLeafValue.getU64().getU64Operations().mountExistingDisk(path, true);
		}
	}

	/**
	 * Guard for the favourites refresh: getAndSet returns the previous value, so a run that finds
	 * true returns without work, and only the run that set the flag clears it in finally. The flag
	 * is set and cleared on the worker thread around the runLater call, so it spans posting the
	 * rebuild rather than the rebuild itself.
	 */
	private AtomicBoolean updatingUserCollections = new AtomicBoolean(false);
	public void refreshPrivateCollections() {
	    if ( !treeAreas.contains("favourites")) {
	        return;
	    }
	    ExecutorUtil.executeAsync( () -> {
    		boolean currVal = updatingUserCollections.getAndSet(true);
    		try {
        		if (currVal) {
        			return;
        		}
        		// Children are cleared and rebuilt on the FX thread from the user's collections,
        		// each item keyed by the collection id as both id and collectionId.
        		Platform.runLater( () -> {
        			userCollectionTree.getChildren().clear();
        			ContentCollectionService.getInstance()
        			    .getCollections(ContentCollectionEnum.USER_COLLECTION, true)
        			    .stream()
        			    .map(item -> new TreeItem<TreeBaseParent>(UserCollectionTreeType.newBuilder()
        			            .name(item.getName())
        			            .type(TYPE.USER_COLLECTION)
        			            .id(item.getId())
        			            .imageView(ImageResolveService.getInstance().getThemedImageView("tree-entry.png"))
        	                    .collectionId(item.getId())
        			            .build()))
        			    .collect(Collectors.toList())
        			    .forEach(item -> userCollectionTree.getChildren().add(item));        			
        		});
        		
    		} finally {
    			if (!currVal) {
    				updatingUserCollections.set(false);
    			}
    		}
	    });
	}
	

    /**
     * Same guard pattern as the favourites refresh; the collection query here passes null where
     * the favourites query passes true.
     */
    private AtomicBoolean updatingPublicCollections = new AtomicBoolean(false);
    public void refreshPublicCollections() {
        if ( !treeAreas.contains("tree_publicCollections")) {
            return;
        }
        ExecutorUtil.executeAsync( () -> {
            boolean currVal = updatingPublicCollections.getAndSet(true);
            try {
                if (currVal) {
                    return;
                }
                Platform.runLater( () -> {
                    publicSubscribedCollectionsTree.getChildren().clear();
                    ContentCollectionService.getInstance()
                        .getCollections(ContentCollectionEnum.USER_COLLECTION, null)
                        .stream()
                        .map(item -> new TreeItem<TreeBaseParent>(UserCollectionTreeType.newBuilder()
                                .name(item.getName())
                                .type(TYPE.PUBLIC_COLLECTION)
                                .id(item.getId())
                                .imageView(ImageResolveService.getInstance().getThemedImageView("tree-public-playlist-item.png"))
                                .collectionId(item.getId())
                                .build()))
                        .collect(Collectors.toList())
                        .forEach(item -> publicSubscribedCollectionsTree.getChildren().add(item));                      
                });
                
            } finally {
                if (!currVal) {
                    updatingPublicCollections.set(false);
                }
            }
        });
    }
	
	
	/**
	 * Here the guard is taken inside the FX runnable, so it spans clearing and rebuilding the
	 * Latest Releases children.
	 */
	private AtomicBoolean updatingLatestReleases = new AtomicBoolean(false);	
	public void refreshLatestReleases() {
        if ( !treeAreas.contains("tree_latestReleases")) {
            return;
        }
        ExecutorUtil.executeAsync( () -> {
            Platform.runLater( () -> {
                boolean currVal = updatingLatestReleases.getAndSet(true);
                try {
                    if (currVal) {
                        return;
                    }
                    latestReleasesTree.getChildren().clear();
                    MainTreeUtil.getLatestReleases()
                        .stream()
                        .map(item -> new TreeItem<TreeBaseParent>(LatestReleaseTreeType.newBuilder()
                                .name(item.getName())
                                .type(TYPE.LATEST_ITEM)
                                .itemId(item.getItemId())
                                .imageView(ImageResolveService.getInstance().getThemedImageView("tree-entry.png"))
                                .categoryId(item.getCategoryId())
                                .build()))
                        .collect(Collectors.toList())
                        .forEach(item -> latestReleasesTree.getChildren().add(item));                     
                } finally {
                    if (!currVal) {
                        updatingLatestReleases.set(false);
                    }
                }
            });
        });        
	}
	
	/**
	 * Handles refresh_tree. Before the first init only reinit events pass; an event applies when
	 * it targets both trees or this instance's treeId. A reinit rebuilds the whole tree, otherwise
	 * each listed area is refreshed, with ALL covering every area except devices and images. The
	 * selection is cleared afterwards whether or not the event applied.
	 */
	@Message(type = "refresh_tree")
	public void ___refreshTree(RefreshTreeEvent evt) {
	    if (!treeInited && !evt.isReInit()) {
	        return;
	    }
	    if (evt.getTreesToRefresh() == Support.TREES.BOTH || evt.getTreesToRefresh() == Support.TREES.LEFT && treeId == Support.TREES.LEFT || evt.getTreesToRefresh() == Support.TREES.RIGHT && treeId == Support.TREES.RIGHT) {
	        if (evt.isReInit()) {
	            initTree();
	        } else {
                if ( Support.containsArea(Support.TREE_AREAS.ALL, evt.getRefreshAreas()) ) {
                    refreshInstallations();
                    refreshLatestReleases();
                    refreshPrivateCollections();
                    refreshPublicCollections();
                    refreshPrivateFolder();
                    refreshEmulators();
                }
                if ( Support.containsArea(Support.TREE_AREAS.EMULATORS, evt.getRefreshAreas())   ) {
                    refreshEmulators();
                }
                if ( Support.containsArea(Support.TREE_AREAS.ARCHIVES, evt.getRefreshAreas())   ) {
                    refreshInstallations();
                }
                if ( Support.containsArea(Support.TREE_AREAS.LATEST, evt.getRefreshAreas())   ) {
                    refreshLatestReleases();
                }
                if ( Support.containsArea(Support.TREE_AREAS.FAVOURITES, evt.getRefreshAreas())   ) {
                    refreshPrivateCollections();
                }
                if ( Support.containsArea(Support.TREE_AREAS.PUBLIC_COLLECTIONS, evt.getRefreshAreas())   ) {
                    refreshPublicCollections();
                }
                if ( Support.containsArea(Support.TREE_AREAS.PRIVATE_DIRS, evt.getRefreshAreas())   ) {
                    refreshPrivateFolder();
                }
                if ( Support.containsArea(Support.TREE_AREAS.U64, evt.getRefreshAreas())   ) {
                }
                if ( Support.containsArea(Support.TREE_AREAS.IMAGES, evt.getRefreshAreas())   ) {
                    refreshImages();
                }
	        }
	    }
        Platform.runLater( () -> treeView.getSelectionModel().clearSelection());
	}
	
	/**
	 * Runs on the FX thread, as the annotation requests.
	 */
	@Message(type = "deselect_tree", fxThread = true)
	public void ____deselectTree() {
	    treeView.getSelectionModel().clearSelection();
	}

	@Message(type = "ultimate_refresh_tree")
	public void ___refreshU64Tree() {
		refreshU64Tree();
	}

	@Message(type = "refresh_emulator_tree")
	public void ___refreshEmulatorTree() {
		refreshEmulators();
	}

	/**
	 * Does nothing when the Created Disks area was not built.
	 */
	@Message(type = "create_disk_event")
	public void ___createDiskEvent() {
	    Optional.ofNullable(createdImagesTree).ifPresent(tree -> Platform.runLater( () -> createImage(tree)));
	}

	/**
	 * Copies the given file into the created-images folder on the FX thread, reloads Created Disks
	 * and reports the result; nothing happens when that area was not built.
	 */
	@Message(type = "addDiskToCreatedImagesEvent")
	public void ___addDiskToCreatedImages(File disk) {
	    if ( createdImagesTree != null ) {
    		Platform.runLater( () -> {
    			try {
    				FileUtils.copyFileToDirectory(disk, PathService.getInstance().getCreatedImagesFolder());
    				refreshImages(createdImagesTree);
    				FlashNotificationSupport.flashNotificationTextShortInfo("File was copied to Created Disks");
    			} catch (IOException e) {
    				FlashNotificationSupport.flashNotificationTextError("Unable to Copy Disk");
    			}                
    		});
	    }
	}
	
	/**
	 * A visible progress bar takes the extra height away; resize then reapplies the preferred
	 * height.
	 */
	@Message(type = "progress_bar")
	public void ___progressBarEvent(Boolean enable) {
	    if ( enable.booleanValue() ) {
	        progressBarOffset = 0;
	    } else {
	        progressBarOffset = PROGRESSBAR_OFFSET;
	    }
	    resize();
	}
	
	/**
	 * Adds one private folder under Private Folders, pointing at the given path.
	 */
	private void addPrivateFolder(String name, String path, long id) {
	    TreeItem<TreeBaseParent> privateFolder1 = new TreeItem<>(ArtifactFolder.newBuilder()
	            .type(TYPE.PRIVATE_FOLDER)
	            .imageView(ImageResolveService.getInstance().getThemedImageView("tree-private.png"))
	            .name(name)
	            .path(new File(path))
	            .id(id)
	            .build());
	    privateFolderTree.getChildren().add(privateFolder1);		
	}

	/**
	 * Shared by refreshImages and refreshPrivateFolder, so the two use one guard; both take it
	 * inside their FX runnables.
	 */
	private AtomicBoolean updatingPrivateFolder = new AtomicBoolean(false);
	private void refreshImages() {
	    if ( !treeAreas.contains("tree_privateFolders")) {
            return;
        }
	    ExecutorUtil.executeAsync( () -> {
    	    Platform.runLater( () -> {
        		boolean currVal = updatingPrivateFolder.getAndSet(true);
        		try {
            		if (currVal) {
            			return;
            		}
            		refreshImages(createdImagesTree);
        		} finally {
        			if (!currVal) {
        				updatingPrivateFolder.set(false);
        			}
        		}           
    		});
	    });
	}
	
	/**
	 * Reloads a folder node's children from its path on disk; the node's value must be an
	 * ArtifactFolder.
	 */
	private void refreshImages(TreeItem<TreeBaseParent> selectedItem) {
	    ArtifactFolder selectedFolder = (ArtifactFolder)selectedItem.getValue();
	    MainTreeUtil.attachDirectoryToInstallation(selectedFolder.getPath(), selectedItem, false);
	}
	
	/**
	 * Rebuilds Private Folders from the service, checking the ids 0, 1 and 2 in that order and
	 * adding those that exist.
	 */
	private void refreshPrivateFolder() {
	    if ( !treeAreas.contains("tree_privateFolders")) {
            return;
        }
	    ExecutorUtil.executeAsync( () -> {
    		Platform.runLater( () -> {
        		boolean currVal = updatingPrivateFolder.getAndSet(true);
        		try {
            		if (currVal) {
            			return;
            		}
            
            		privateFolderTree.getChildren().clear();
            		PrivateFoldersService privateFolders = PrivateFoldersService.getInstance();
            		if (privateFolders.exists(0)) {            		    
            			addPrivateFolder(privateFolders.getFolderById(0).getName(), privateFolders.getFolderById(0).asString(), 0);            			
            		}
            		if (privateFolders.exists(1)) {            			
            			addPrivateFolder(privateFolders.getFolderById(1).getName(),privateFolders.getFolderById(1).asString(), 1);
            		}
            		if (privateFolders.exists(2)) {
            			addPrivateFolder(privateFolders.getFolderById(2).getName(),privateFolders.getFolderById(2).asString(), 2);
            		}         		
        		} finally {
        			if (!currVal) {
        				updatingPrivateFolder.set(false);
        			}
        		}            
    		});
	    });
	}
	
	private AtomicBoolean updatingEmulators = new AtomicBoolean(false);
	/**
	 * Emulator icons are chosen in order: a rendered name equal to mountOnlyDevice gets the
	 * mounted icon, an id equal to the current launcher position the active icon, and any other
	 * the inactive icon.
	 */
	private void refreshEmulators() {
	    if ( !treeAreas.contains("tree_emulators")) {
	        return;
	    }

	    ExecutorUtil.executeAsync( () -> {
	        Platform.runLater( () -> {
	            boolean currVal = updatingEmulators.getAndSet(true);
	            try {
	                if (currVal) {
	                    return;
	                }

	                if (emulatorsTree != null) {
	                    emulatorsTree.getChildren().clear();
	                    int currentLauncherPosition = EmulatorService.getInstance().getCurrentLauncherPosition();
	                    EmulatorService.getInstance().getEmulators().stream().forEach(item -> {
			                String iconName;
			                if (item.getRenderedName() != null && item.getRenderedName().equals(mountOnlyDevice)) {
							iconName = "tree-emulator-mounted.png";
			                } else {
			                	iconName = item.getId() == currentLauncherPosition ? "tree-emulator-active.png"
			                			: "tree-emulator-inactive.png";
			                }
	                        TreeItem<TreeBaseParent> emulator = new TreeItem<>(EmulatorTreeType.newBuilder()
	                                .id(Long.valueOf(item.getId()))
	                                .type(TYPE.EMULATOR)
	                                .imageView(ImageResolveService.getInstance().getThemedImageView(iconName))
	                                .emulator(item)
	                                .name(item.getRenderedName())
	                                .build());
	                        emulatorsTree.getChildren().add(emulator);
	                    });
	                }
	            } finally {
	                if (!currVal) {
	                    updatingEmulators.set(false);
	                }
	            }
	        });
	    });
	}	
	
	
	private AtomicBoolean updatingU64s = new AtomicBoolean(false);
	/**
	 * Rebuilds the device list in service order, taking each device's image for this tree's id and
	 * labelling it with its name or IP.
	 */
	private void refreshU64Tree() {
	    if ( !treeAreas.contains("tree_devices")) {
            return;
        }
	    ExecutorUtil.executeAsync( () -> {
        	Platform.runLater( () -> {
        		boolean currVal = updatingU64s.getAndSet(true);
        		try {
            		if (currVal) {
            			return;
            		}
            		
            		if ( u64Tree != null) {
        
                		u64Tree.getChildren().clear();
                		for (U64Device device : u64Service.getDevices()) {
                		    TreeItem<TreeBaseParent> deviceItem = new TreeItem<>(U64LeafTreeType.newBuilder()
                		            .type(TYPE.ULTIMATE_DEVICE)
                		            .imageView(device.getU64TreeImage(treeId))
                		            .u64Device(device)
                		            .name(device.getNameOrIp())
                		            .build());
                		    
                		    u64Tree.getChildren().add(deviceItem);
                		}
            		}
            		
        		} finally {
        			if (!currVal) {
        				updatingU64s.set(false);
        			}
        		}
        	});
	    });
	}
	

	/**
	 * Fills the image name template from the device's GUI name and status. Example: GUI name "X"
	 * with mountOnly false and the device online gives "tree-X-online.png"; mountOnly true gives
	 * "tree-X-mounted.png".
	 */
	private String resolveUltimateImage(U64Device u64Device, boolean mountOnly) {
		String template = "tree-_PRODUCT_-_STATUS_.png";
		template = template.replace("_PRODUCT_", u64Device.getU64DeviceInfo().getGuiName());
		if (mountOnly) {
			template = template.replace("_STATUS_", "mounted");
		} else {
			template = u64Device.getOnline() ? template.replace("_STATUS_", "online") : template.replace("_STATUS_", "offline");
		}
		return template; 
	}
	
	private AtomicBoolean updatingInstallations = new AtomicBoolean(false);
	/**
	 * Rebuilds Archives from the user's work locations. A location missing on disk gets a red
	 * folder named by its path and no children; an existing one is named by its display name, and
	 * its expansion is restored and written back to localDbService whenever it changes.
	 */
	private void refreshInstallations() {
	    if ( !treeAreas.contains("tree_installations")) {
            return;
        }
	    ExecutorUtil.executeAsync( () -> {
    		boolean currVal = updatingInstallations.getAndSet(true);
    		try {
    		    if (currVal) {
    		        return;
    		    }
    	        Platform.runLater( () -> {
            		archivesTree.getChildren().clear();
            		for (WorkLocation location : userService.getLocations()) {
            			List<Artifact> artifactsDb = artifactsService.getArtifactsDb();
            			if (!location.exists()) {
            				TreeItem<TreeBaseParent> rootItem = new TreeItem<>(ArtifactLeafTreeType.newBuilder()
            						.id(location.getId())
            						.type(TYPE.INSTALLATION)
            						.imageView(ImageResolveService.getInstance().getThemedImageView("tree-folder-red.png"))
            						.name(Support.removeEndingSlash(location.getPath()))
            						.build());
            				
                            archivesTree.getChildren().add(rootItem);
            				continue;
            			}
            			TreeItem<TreeBaseParent> rootItem = new TreeItem<>(ArtifactLeafTreeType.newBuilder()
            					.id(location.getId())
            					.type(TYPE.INSTALLATION)
            					.imageView(ImageResolveService.getInstance().getThemedImageView("tree-folder.png"))
            					.name(Support.removeEndingSlash(location.getDisplayName()))
            					.build());				

            			String expandKey = Support.resolveInstallationExpandedKey(location.getId());
            			rootItem.expandedProperty().addListener( (obs, before, after) -> localDbService.addSetting(expandKey, (Boolean)obs.getValue()) );
            			rootItem.setExpanded(localDbService.getSetting(Support.resolveInstallationExpandedKey(location.getId()), false));
            			archivesTree.getChildren().add(rootItem);
            			TreeItem<TreeBaseParent> leaf = rootItem;

            			// Each artifact's prefix is split on "/" and walked from the location
            			// item, reusing a child with the same name or creating an
            			// INSTALLATION_LEAF. Example: prefix "Games/Demos" gives leaf keys
            			// "Games/" then "Games/Demos/". Artifacts with no prefix are not shown.
            			for (Artifact entry : artifactsDb) {
            				String node = entry.getPrefix();
            				if (node != null) {
            					String[] path = node.split("/");
            					String leafKey = "";
            					for (String pathItem : path) {
            						leafKey += pathItem+"/";
            						ImageViewBuilder iconBuilder = newImgView();
            						boolean folderNeedsUpdate = false;
            						if (checkIfFolderNeedsUpdate(leafKey, location)) {
            							iconBuilder.path("tree-folder-red.png");
            							folderNeedsUpdate = true;
            						} else {
            							iconBuilder.path("tree-folder.png");
            						}

            						Optional<TreeItem<TreeBaseParent>> categoryItem = leaf.getChildren().stream().filter(item -> 
            						item.getValue().getName() != null && item.getValue().getName().equals(pathItem)).findFirst();

            						if (!categoryItem.isPresent()) {
            							TreeItem<TreeBaseParent> depNode = new TreeItem<>(ArtifactLeafTreeType.newBuilder()
            									.imageView(iconBuilder.build())
            									.id(location.getId())
            									.treePath(leafKey)
            									.needsUpdate(folderNeedsUpdate)
            									.type(TYPE.INSTALLATION_LEAF)
            									.name(pathItem)
            									.leafKey(leafKey)
            									.build());
            							String leafInstallationKey = Support.resolveLeafInInstallationExpandedKey(depNode.getValue());
            							depNode.expandedProperty().addListener( (obs, before, after) -> localDbService.addSetting(leafInstallationKey, (Boolean)obs.getValue()) );
            							leaf.getChildren().add(depNode);
            							leaf = depNode;		    		
            						} else {
            							leaf = categoryItem.get();
            						}
            						leaf.setExpanded(localDbService.getSetting(Support.resolveLeafInInstallationExpandedKey(leaf.getValue()), false));
            					}
            					// An artifact is hidden while the setting "exclude_<location
            					// id>_<name>" exists. Its icon is chosen in order: queued or
            					// running update, hero entry for freemium users, not installed
            					// (grey), needs update (red, and flagged), otherwise green, or
            					// light green when its folder is reported as new.
            					if (!localDbService.hasSetting("exclude_"+location.getId()+"_"+entry.getName())) {
            						ImageView itemIcon = new ImageView();
            						boolean needsUpdate = false;
            						if (entry.isMarkedForUpdate()) {
            							if (!entry.isUpdating()) {
            								itemIcon.setImage(ImageResolveService.getInstance().getImage("tree-download-arrow-waiting.gif"));
            							} else if (entry.isUpdating()) {
            								itemIcon.setImage(ImageResolveService.getInstance().getImage("tree-download-arrow.gif"));
            							}
            						} else if (entry.getHero() && userService.isFreemium() ) {
            							itemIcon.setImage(ImageResolveService.getInstance().getImage("tree-hero.png"));
            						} else if (!(artifactsService.isInstalled(location.toLocationAndInstallation(), entry) )) {
            							itemIcon.setImage(ImageResolveService.getInstance().getThemedImage("tree-dot-grey.png"));
            						} else if (artifactsService.needsUpdate(location.toLocationAndInstallation(), entry)) {
            							itemIcon.setImage(ImageResolveService.getInstance().getImage(("tree-dot-red.png")));
            							needsUpdate =  true;
            						} else {
            							needsUpdate =  false;
            							if (entry.getFolder() != null && NewlyAddedArtifactEntryService.getInstance().isPathNew("/"+entry.getFolder())) {
            								itemIcon.setImage(ImageResolveService.getInstance().getThemedImage(("tree-dot-lightgreen.png")));		    					    
            							} else {
            								itemIcon.setImage(ImageResolveService.getInstance().getThemedImage(("tree-dot-green.png")));		    					    
            							}
            						}
            						if (entry.getName() != null) {
            							// The artifact's leaf key is the folder path plus its
            							// capitalized folder name; handle joins it to the location
            							// path to open or convert it.
            							leaf.getChildren().add(new TreeItem<>(ArtifactLeafTreeType.newBuilder()
            									.id(location.getId())
            									.type(TYPE.INSTALLATION_ARTIFACT)
            									.needsUpdate(needsUpdate)
            									.leafKey(leafKey+StringUtils.capitalize(entry.getFolder()))
            									.imageView(itemIcon)
            									.artifact(entry)		    							
            									.build()));            						
            						}
            					}
            					// Back to the location item so the next artifact's path starts
            					// from the top.
            					leaf = rootItem;
            				}
            			}
            		}		

    	        });
    		} finally {
    			if (!currVal) {
    				updatingInstallations.set(false);
    			}
    		}
	    });
	}

    /**
     * Each activation reapplies the tree's size.
     */
    @Override
    public void activate(String activeViewId) {
        resize(activeViewId);
    }

    @Override
    public void inactive(String activeViewId) {
    }
    
    @Override
    public void resize(String activeViewId) {
        resize();
    }    
    
    /**
     * Width comes from the left-tree or centre-tree setting, defaulting to 550; the preferred
     * height is the parent tab pane's preferred height plus the current offset. Example: a pane
     * height of 600 gives 634 without a progress bar and 600 with one.
     */
    private void resize() {
        Integer width =  treeId.equals(Support.TREES.LEFT) ? SettingsService.getInstance().getSettingInteger("LeftMainTreeControllerWidth", 550) : SettingsService.getInstance().getSettingInteger("CenterMainTreeControllerWidth", 550);
        Platform.runLater( () -> {
            treeView.setMinWidth(width);
            treeView.setPrefWidth(width);
            treeView.setPrefHeight(GlobalRepoService.getInstance().getParentTabPane().getPrefHeight()+progressBarOffset);
        });
    }

    public void focus() {
        treeView.requestFocus();        
    }    
    
}
