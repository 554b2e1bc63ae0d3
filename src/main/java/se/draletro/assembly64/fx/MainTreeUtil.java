/*
 * Provides static helpers for the main JavaFX tree. They fill TreeItem nodes from local
 * installation folders, search results, user collections and FTP listings on Ultimate devices.
 * They build context menus that send files to an Ultimate device or an emulator, and they route
 * file activation to tentacle layouts. Most tree builders clear a node's children before refilling
 * it, so calling them again replaces the children rather than adding to them. Loading the class
 * starts a one-thread scheduler that refreshes the cached latest releases every 12 hours, and
 * registers StaticConsumer, which drops that cache when it receives a message.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Scheduler;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.U64Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleBase;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.tentacle.TentacleNavigationContext;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.ArtifactType;
import se.draletro.assembly64.model.CategoryMapping;
import se.draletro.assembly64.model.ContentCollectionItem;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.LocationAndArchiveStatus;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.ReturningTask;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.TentacleInjectContext;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.model.event.GenericEvent;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.model.event.RefreshUserCollectionThenForwardToInstall;
import se.draletro.assembly64.model.exception.NoUltimateDeviceOnlineException;
import se.draletro.assembly64.model.sidify.SidifyStateInfo;
import se.draletro.assembly64.model.sidify.SidifyTrackData;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.tree.ArtifactFolder;
import se.draletro.assembly64.model.tree.ArtifactLeafTreeType;
import se.draletro.assembly64.model.tree.FtpFileLeafTreeType;
import se.draletro.assembly64.model.tree.FtpFolderLeafTreeType;
import se.draletro.assembly64.model.tree.GroupingNameTreeType;
import se.draletro.assembly64.model.tree.LatestReleaseTreeType;
import se.draletro.assembly64.model.tree.PlaylistTreeType;
import se.draletro.assembly64.model.tree.SidifyProviderCategoryTreeType;
import se.draletro.assembly64.model.tree.SidifyTrackTreeType;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.model.tree.TreeHelper;
import se.draletro.assembly64.model.tree.U64LeafTreeType;
import se.draletro.assembly64.model.tree.UserCollectionTreeType;
import se.draletro.assembly64.model.u64.DriveDeviceInfo;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.ArtifactsService;
import se.draletro.assembly64.service.CategoryMappingService;
import se.draletro.assembly64.service.ContentCollectionService;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.ExecuteFileService;
import se.draletro.assembly64.service.FTPService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.NewlyAddedArtifactEntryService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.service.SIDPlayerService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.SidCreationService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.service.WorklocationService;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.LocalStorageUtil;

/**
 * Every member shown is static. Touching any of them the first time runs the static initializer
 * below, which starts the scheduler thread and registers the message consumer.
 */
public class MainTreeUtil {

    /**
     * Leaf keys starting with this prefix get a fixed package depth of 2 with a start depth of 1
     * in attachDirectoryToInstallation, whatever their artifact says.
     */
    public static final String FAVOURITES_KEY = "Favourites/";
    private static final AtomicBoolean launchLock = new AtomicBoolean(false);
    private static final byte[] marker = new byte[]{1, 8, 11, 8, 10, 0, -98, 50, 48, 54, 52, 0, 0, 0, 0, 0, 0, -87, -1, -123, -4,
            -94, 4, -87, 8, -123, -70, -91, -70, 32, 12, -19, -87, 111, 32, -71, -19, 48, 58, -91, -70, -123, -5, 32,
            -2, -19, -26, -4, -16, 47, -83, 24, -48, 48, -38, -96, 3, -94, 0, -87, 32, -99, 0, 60, -24, -48, -6, -18,
            62, 8, -120, 16, -12, -94, 78, -67, 12, 9, -99, -71, 61, -83, -122, 2, -99, -71, -39, -54, 16, -15, -87,
            -11, -115, 24, -48, 48, -80, -26, -70, -54, -48, -75, -87, 21, -115, 24, -48, -91, -4, -16, 18, -94, 40,
            -67, 90, 9, 32, -46, -1, -54, -48, -9, -114, 1, 8, -114, 2, 8, 96, -94, -125, -96, 9, -87, 34, 32, -7, -3,
            -87, 15, -88, -90, -5, 32, 0, -2, 32, -64, -1, 120, -87, 53, -123, 1, -94, 95, -102, -87, 60, -115, 2, -35,
            -94, 0, -114, 0, -35, -67, -91, 9, -99, 96, 1, -67, 69, 10, -99, 0, 2, -24, -48, -15, -83, 18, -48, -51, 18,
            -48, -16, -5, 48, -10, -55, 32, -80, 44, -87, 64, -115, -94, 1, -87, -36, -115, -93, 1, -94, 2, -99, -107,
            1, -99, -81, 1, -99, -68, 1, -87, -8, -54, -48, -14, -87, -71, -115, -107, 1, -87, 25, -115, -95, 1, -115,
            -81, 1, -87, 57, -115, -68, 1, -87, -1, -115, -6, -1, -87, 2, -115, -5, -1, -87, -8, 44, 0, -35, 48, -5,
            -115, 0, -35, -87, -1, 72, -87, 63, 72, 76, 127, 1, 19, 16, 1, 18, 11, 12, 5, 32, 19, 21, 16, 16, 15, 18,
            20, 19, 32, 15, 14, 12, 25, 32, 15, 14, 5, 32, 1, 3, 20, 9, 22, 5, 32, 4, 18, 9, 22, 5, 32, 16, 12, 19, 32,
            20, 21, 18, 14, 32, 5, 22, 5, 18, 25, 20, 8, 9, 14, 7, 32, 5, 12, 19, 5, 32, 15, 6, 6, 32, 15, 14, 32, 20,
            8, 5, 32, 2, 21, 19, 33, 78, 73, 65, 71, 65, 32, 68, 65, 79, 76, 32, 68, 78, 65, 32, 78, 79, 32, 69, 86, 73,
            82, 68, 32, 82, 85, 79, 89, 32, 78, 82, 85, 84, 32, 69, 83, 65, 69, 76, 80, 77, 45, 69, 5, 2, -94, 8, -87,
            18, -96, 15, -107, 6, -108, 7, -120, -54, -54, 16, -9, -87, 4, -123, -7, 32, -122, -43, -58, -7, 16, -7, 76,
            0, 7, -123, 4, 32, -35, 1, -94, 24, -114, 0, -35, 44, 0, -35, 48, -5, -87, -128, 56, 105, -121, 73, 16,
            -115, 0, -35, 41, 16, 102, 4, -48, -13, -94, 0, 32, -35, 1, -96, 8, -116, 0, -35, 44, 0, -35, 112, -5, -114,
            0, -35, -54, 32, -35, 1, -83, 0, -35, -116, 0, -35, 74, 74, -24, -22, -96, -64, 13, 0, -35, -116, 0, -35,
            74, 74, -32, 81, -16, 28, -96, 8, 13, 0, -35, -116, 0, -35, 74, 74, -115, -61, 1, -87, -64, 45, 0, -35,
            -115, 0, -35, 9, 0, -99, 0, 3, 80, -52, -96, 27, -116, -56, 1, -48, -35, 24, -48, 55, -54, -67, 0, 3, -48,
            92, -54, -114, -1, 3, -87, 53, -123, 1, 96, -16, -101, -87, -52, -115, -56, 1, -118, 73, -82, -115, -86, 1,
            48, -92, -87, -8, -115, 0, -35, -94, 0, -83, 0, 3, -48, 6, -82, -1, 3, -67, 0, 3, -123, 4, -96, -1, -116,
            -80, 2, -54, -67, 0, 3, -123, 2, -96, 53, -54, -67, 0, 3, -48, 5, -120, -54, -67, 0, 3, -123, 3, -124, 1,
            -54, -96, 0, -116, 0, 3, -16, 119, -67, 0, 3, -16, -76, -55, -8, -80, -98, 74, 75, -2, -88, 73, -1, 101, 2,
            -123, 2, -54, -67, 0, 3, -80, 57, -58, 3, -112, 52, -104, -56, -116, 87, 2, 73, -1, 101, 2, -123, 2, -80, 2,
            -58, 3, -118, -53, 0, -114, 92, 2, -71, 0, 3, -111, 2, -120, -48, -8, -67, 0, 3, 11, 3, -16, -65, -88, 73,
            -1, 101, 2, -123, 2, -80, 2, -58, 3, -67, 0, 3, 74, 74, 56, 101, 2, -115, -118, 2, -91, 3, 105, 0, -115,
            -117, 2, -54, -56, -71, -83, 16, -111, 2, -120, -48, -8, 6, 4, -112, 11, -48, -52, -67, 0, 3, -54, 42, -123,
            4, -80, -61, 6, 4, -112, -94, -48, 9, -67, 0, 3, -54, 42, -123, 4, -112, -105, -96, -8, 48, 14, 107, 30,
            -115, -80, 2, -104, -48, -116, -68, 0, 3, -54, -112, -123, -67, 0, 3, 41, 15, -88, -67, 0, 3, -54, 74, 74,
            75, 60, -112, -30, -116, -14, 2, -114, -13, 2, -115, 18, -48, -87, -27, -115, -2, -1, -87, 2, -115, -1, -1,
            96, 72, -118, 72, -104, 72, -91, 1, 72, -87, 53, -123, 1, 32, -31, 1, -18, 25, -48, 104, -123, 1, 104, -88,
            104, -86, 104, 64};

    /**
     * Resolves each selected item to its file and asks SidCreationService to create a PSID next to
     * it with a .prg extension, so /music/tune.sid produces /music/tune.prg. Only the parent of
     * the first selected item is then re-listed. An empty selection, a parent whose value is not
     * an ArtifactFolder, or any failure during conversion all end in the error notification.
     */
    public static final Consumer<List<TreeItem<TreeBaseParent>>> convertSidsToPrgConsumer = selectedItems -> {
        try {
            selectedItems.stream()
                    .map(TreeHelper::getFileLocationValue)
                    .map(item -> item.getPath())
                    .forEach(item -> SidCreationService.getInstance().createPsid(getFilenamePathWithDifferentExtension(item, "prg"), item));
            // The cast is not checked first; a ClassCastException here is caught below like any
            // other failure.
            ArtifactFolder value = ((ArtifactFolder) selectedItems.get(0).getParent().getValue());
            attachDirectoryToInstallation(value.getPath(), selectedItems.get(0)
                    .getParent(), value.getNeedsUpdate());
            // Reached only when every conversion and the re-listing completed without throwing.
            FlashNotificationSupport.flashNotificationTextInfo("Files were converted");
        } catch (Exception e) {
            FlashNotificationSupport.flashNotificationTextError("Unable to convert to Sid");
        }
    };
    /**
     * Collects all selected files into one list and writes a single D64 from them. The D64 goes
     * into the directory of the first file and is named "assembly64_" plus the value of
     * Support.getNextRand(1000) plus ".d64". The first item's parent folder is then re-listed so
     * the new image shows up.
     */
    public static final Consumer<List<TreeItem<TreeBaseParent>>> convertSidsToD64Consumer = selectedItems -> {
        try {
            List<File> filesToConvert = selectedItems.stream()
                    .map(TreeHelper::getFileLocationValue)
                    .map(item -> item.getPath())
                    .collect(Collectors.toList());
            // filesToConvert.get(0) throws on an empty selection, which lands in the catch below.
            SidCreationService.getInstance().createPsidD64(filesToConvert, new File(filesToConvert.get(0).getParentFile() + "/assembly64_" + Support.getNextRand(1000) + ".d64"));
            ArtifactFolder value = (ArtifactFolder) selectedItems.get(0).getParent().getValue();
            attachDirectoryToInstallation(value.getPath(), selectedItems.get(0)
                    .getParent(), value.getNeedsUpdate());
            FlashNotificationSupport.flashNotificationTextInfo("D64 was created");
        } catch (Exception e) {
            FlashNotificationSupport.flashNotificationTextError("Unable to convert to Sid");
        }
    };
    private static final Supplier<Boolean> u64Online = () ->Boolean.TRUE;
    /**
     * Used for the scheduled refresh failure, drive lookup errors, send errors and refresh
     * logging.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(MainTreeUtil.class);
    /**
     * Runs only the latest-releases refresh; its single thread means runs never overlap.
     */
    private static ScheduledExecutorService scheduler;
    /**
     * Asked per folder whether its path below the artifact prefix holds newly added content, which
     * picks the "-newcontent" icon.
     */
    private static NewlyAddedArtifactEntryService newlyAddedArtifactsService;
    private static UserService userService = UserService.getInstance();
    private static ArtifactsService artifactsService = ArtifactsService.getInstance();
    private static WorklocationService worklocationService = WorklocationService.getInstance();
    private static SettingsService settingsService = SettingsService.getInstance();
    /**
     * Volatile so the double-checked read in getLatestReleases sees a fully assigned list. Null
     * means not yet loaded or cleared by StaticConsumer. Lists set by the scheduled refresh are
     * stored as returned, while the lazy load sorts them by name first.
     */
    private static volatile List<SearchResultItem> latestReleases;
    /**
     * Guards only the lazy first load in getLatestReleases; the scheduled refresh and
     * StaticConsumer write the field without it.
     */
    private static Object lock = new Object();

    static {
        // A pool of one thread, created once per class load and used only for the periodic refresh
        // below.
        scheduler = Executors.newScheduledThreadPool(1);
        newlyAddedArtifactsService = NewlyAddedArtifactEntryService.getInstance();
        // Replaces the cached list and asks the LATEST tree area to redraw. On failure only a
        // message is logged, without the exception, and the previous list stays in place.
        Runnable updateLatestReleasesRunnable = () -> {
            try {
                latestReleases = SearchService.getInstance().findLast7DaysMax30Hits();
                Support.refreshTree(Support.TREE_AREAS.LATEST);
            } catch (Exception e) {
                LOGGER.error("Unable to update latest releases");
            }
        };
        // The first run comes 12 hours after class load and then every 12 hours; before that,
        // getLatestReleases does the first load. The runnable catches every Exception because an
        // exception escaping a fixed-rate task stops all later runs.
        scheduler.scheduleAtFixedRate(updateLatestReleasesRunnable, 12, 12, TimeUnit.HOURS);
        // After this, "clear_cached_artifacts_event" messages reach StaticConsumer for as long as
        // the messaging service keeps the registration.
        MessagingService.getInstance().register(new StaticConsumer());
    }

    /**
     * Joins, by plain string concatenation, the work location of the installation's id (passed
     * through Support.appendPathIfMissing) with the artifact's absolute installation path. The
     * result points at the artifact's folder on disk.
     */
    public static File getInstallationRoot(ArtifactLeafTreeType selectedInstallation) {
        return new File(Support.appendPathIfMissing(worklocationService.getLocation(selectedInstallation.getId()).toLocationAndInstallation().getLocation()) + selectedInstallation.getArtifact().getAbsoluteInstallationPath());
    }

    /**
     * True only when the drop target has exactly the one valid type and the dragged item's type is
     * among the allowed ones. With no allowed types given it is always false.
     */
    public static boolean equalsAny(TreeBaseParent.TYPE dropOnItemType, TreeBaseParent.TYPE validDropdOnType, TreeBaseParent.TYPE dragFromItemType, TreeBaseParent.TYPE... validDragFromTypes) {
        if (dropOnItemType != validDropdOnType) {
            return false;
        }
        return Arrays.stream(validDragFromTypes).filter(item -> item == dragFromItemType)
                .findFirst()
                .isPresent();
    }

    /**
     * Compares the item's value type against each allowed type by identity, which is enough for
     * enum constants. The item and its value must be non-null whenever at least one type is given.
     */
    public static boolean typeEqualsAny(TreeItem<TreeBaseParent> treeItem, TreeBaseParent.TYPE... validDragFromTypes) {
        return Arrays.stream(validDragFromTypes).filter(item -> item == treeItem.getValue().getType())
                .findFirst()
                .isPresent();
    }

    /**
     * Same check as the TreeItem overload, for a bare type; a null type matches only if null is
     * passed among the allowed types.
     */
    public static boolean typeEqualsAny(TreeBaseParent.TYPE type, TreeBaseParent.TYPE... validDragFromTypes) {
        return Arrays.stream(validDragFromTypes).filter(item -> item == type)
                .findFirst()
                .isPresent();
    }

    /**
     * The value's runtime class must be the given class or a supertype of it. For a value of type
     * ArtifactFolder, passing ArtifactFolder or a subclass gives true, while passing a superclass
     * such as TreeBaseParent gives false. Null items and null values give false.
     */
    public static boolean isOfType(TreeItem<TreeBaseParent> item, Class clazz) {
        return item != null && item.getValue() != null && item.getValue().getClass().isAssignableFrom(clazz);
    }

    /**
     * True when at least one dragged file has one of the six listed extensions. The name is
     * lowercased first, so "GAME.D64" counts. A mix of valid and other files still passes.
     */
    public static boolean hasValidDraggedFilesInClipBoard(Dragboard dragboard) {
        if (!dragboard.hasFiles()) {
            return false;
        }
        return dragboard.getFiles().stream().filter(item -> FilenameUtils.isExtension(item.getName().toLowerCase(), "prg", "d64", "sid", "d71", "d81", "crt"))
                .count() > 0;
    }

    /**
     * Null-safe type test: a null item or a null value gives false instead of throwing.
     */
    public static boolean isOfType(TreeItem<TreeBaseParent> item, TreeBaseParent.TYPE type) {
        return item != null && item.getValue() != null && item.getValue().getType() == type;
    }

    /**
     * Returns null for a null item; isAllFilesOfType relies on this to treat null entries as not
     * matching. A non-null item with a null value still throws.
     */
    public static TreeBaseParent.TYPE getNodeType(TreeItem<TreeBaseParent> treeItem) {
        if (treeItem == null) {
            return null;
        }
        return treeItem.getValue().getType();
    }

    /**
     * Runs the content-key lookup on the executor so the search service call stays off the calling
     * thread. If no key is found, it falls back to ContentKey.createNoContentFound(), so
     * executeFile always gets a key. executeFile then runs on that executor thread.
     */
    public static void transitionToContentView(ArtifactFile artifactFile, KeyOrEnterEvent event) {
        ExecutorUtil.executeAsync(() -> {
            File target = artifactFile.getPath();
            Optional<ContentKey> contentKey = SearchService.getInstance().retrieveContentKeyForFile(target);
            if (contentKey.isPresent()) {
                MainTreeUtil.executeFile(artifactFile, contentKey.get(), event);
            } else {
                MainTreeUtil.executeFile(artifactFile, ContentKey.createNoContentFound(), event);
            }
        });
    }


    /**
     * Builds the device's context menu. When the device is online but its selected drive is
     * missing from the drive list, it logs and returns null, so callers must handle null. An
     * offline device skips the drive section, and each device item is given a getOnline() supplier
     * as its enable condition.
     */
    public static ContextMenuBuilder buildU64ContextMenu(U64Device u64Device) {
        ContextMenuBuilder u64ContextMenuBuilder = ContextMenuBuilder.newBuilder(() -> true);
        if (u64Device.getOnline()) {
            // The drive list and selected drive are read once when the menu is built, so labels
            // and toggle directions reflect that moment, not the moment of a click.
            List<Pair<String, DriveDeviceInfo>> driveInfo = u64Device.getU64Operations().getDriveInfo();
            String currentDrive = u64Device.getU64Operations().getSelectedDrive();

            Optional<Pair<String, DriveDeviceInfo>> activeDriveOptional = driveInfo.stream()
                    .filter(item -> item.getKey().equals(currentDrive))
                    .findFirst();
            if (!activeDriveOptional.isPresent()) {
                LOGGER.error("No drive found!");
                return null;
            }
            DriveDeviceInfo activeDrive = activeDriveOptional.get().getValue();


            // The submenu label embeds the active drive's bus id. A drive with bus id 8 gives
            // "/Select Drive (Active: 8)/". Every per-drive item path is built from this base.
            String driveMenuBase = "/Select Drive (Active: " + activeDrive.busId() + ")/";
            u64ContextMenuBuilder.addMenu(driveMenuBase, () -> u64Device.getOnline());
            // Adds four items per drive. "Select" and "Unmount Disk" are enabled only for drives
            // that are enabled. The toggle's label is chosen from the current enabled flag, and
            // its action passes the negated flag, so an enabled drive shows "Disable" and sends
            // false.
            driveInfo
                    .stream()
                    .forEach(item -> u64ContextMenuBuilder.addMenuItem(driveMenuBase + item.getValue().busId() + "/Select", () -> item.getValue().enabled(), action -> u64Device.getU64Operations().setSelectedDrive(item.getLeft()))
                            .addMenuItem(driveMenuBase + item.getValue().busId() + (item.getValue().enabled() ? "/Disable" : "/Enable"), action -> u64Device.getU64Operations().toggleDrive(item.getKey(), !item.getValue().enabled()))
                            .addMenuItem(driveMenuBase + item.getValue().busId() + "/Unmount Disk", () -> item.getValue().enabled(), action -> u64Device.getU64Operations().unmount(item.getKey()))
                            .addMenuItem(driveMenuBase + item.getValue().busId() + "/Info", action -> {
                                // Builds the text for the info window line by line, with blank
                                // separator lines. Null error, ROM and image path values are shown
                                // as "None" or "Undefined" instead of "null".
                                DriveDeviceInfo driveDeviceInfo = item.getValue();
                                List<String> text = new ArrayList<>();
                                text.add("Bus ID: " + driveDeviceInfo.busId());
                                text.add("");
                                text.add("Enabled: " + driveDeviceInfo.enabled());
                                text.add("");
                                text.add("Type: " + driveDeviceInfo.type());
                                text.add("");
                                text.add("Last Error: " + (driveDeviceInfo.lastError() == null ? "None" : driveDeviceInfo.lastError()));
                                text.add("");
                                text.add("Rom: " + (driveDeviceInfo.rom() == null ? "Undefined" : driveDeviceInfo.rom()));
                                text.add("");
                                text.add("Image Path: " + (driveDeviceInfo.imagePath() == null ? "Undefined" : driveDeviceInfo.imagePath()));
                                text.add("");

                                // Partitions are optional; each one adds its id, its path and a
                                // blank line.
                                if (driveDeviceInfo.partitions() != null) {
                                    driveDeviceInfo.partitions()
                                            .forEach(partition -> {
                                                text.add("ID: " + partition.id());
                                                text.add("Path: " + partition.path());
                                                text.add("");
                                            });
                                }
                                ViewFileFromDiskController.viewViewFileFromDiskController(
                                        text,
                                        "Drive " + item.getLeft());

                            }));

        }
        // Everything from here on is added whether or not the device is online. The online state
        // is only passed as enable suppliers, plus the check guarding uConfig below.
        u64ContextMenuBuilder.addSeparator(() -> u64Device.getOnline());
        u64ContextMenuBuilder.addMenuItem("/uRemote", () -> u64Device.getOnline(), action -> U64Support.launchRemote(u64Device))
                .addMenuItem("/uKeyboard", () -> u64Device.getOnline(), action -> U64Support.launchUKeyboard(u64Device))
                .addMenuItem("/uStream", () -> u64Device.getOnline(), action -> {
                    // When the setting "uStream.bare" plus the device's component suffix is true,
                    // startUStream is called; when it is false or missing (default FALSE),
                    // startUStreamBare is called.
                    if (settingsService.getSettingBoolean("uStream.bare" + U64StreamingBaseController.getComponentInstanceSuffix(u64Device), Boolean.FALSE)) {
                        U64Support.startUStream(u64Device);
                    } else {
                        U64Support.startUStreamBare(u64Device);
                    }
                });
        if (u64Device.getOnline()) {
            // The uConfig menus are attached only when the device is online at build time; online
            // state is not rechecked later.
            U64Support.attachUConfig(u64ContextMenuBuilder, u64Device);
        }

        u64ContextMenuBuilder.addMenuItem("/Ultimate 64 HTTP Server", () -> u64Device.getOnline(), action -> GlobalRepoService.getInstance().getApplication().getHostServices().showDocument("http://" + u64Device.getIpAddress()));
        u64ContextMenuBuilder.addSeparator(() -> u64Device.getOnline());

        u64ContextMenuBuilder.addMenuItem("/Modify", action -> {

            // Runs when the device dialog closes. An update re-adds the device with the flag true,
            // a delete removes it. The refresh signal is sent in both cases and also when neither
            // was chosen.
            GenericControllerResponseCallback<U64DeviceController> callback = (GenericControllerResponseCallback<U64DeviceController>) ctrl -> {
                if (ctrl.isUpdateDevice()) {
                    U64Service.getInstance().addDevice(ctrl.getDevice(), true);
                } else if (ctrl.isDeleteDevice()) {
                    U64Service.getInstance().deleteDevice(ctrl.getDevice());
                }
                MessagingService.getInstance().sendSignal("ultimate_refresh_tree");
            };
            GuiUtils2.showDialog(DialogProperties.newBuilder()
                    .fxml("uDevice-view.fxml")
                    .title(u64Device.getNameOrIp())
                    .owner(Support.getPrimaryStage())
                    .constructorArgs(u64Device)
                    .onCloseCallback(callback)
                    .build());

        });
        // Removes the device at once, without confirmation, and signals the Ultimate tree to
        // rebuild.
        u64ContextMenuBuilder.addMenuItem("/Forget", action -> {
            U64Service.getInstance().deleteDevice(u64Device);
            MessagingService.getInstance().sendSignal("ultimate_refresh_tree");
        });
        // Misc and pause/reset items are attached for online and offline devices alike.
        U64Support.attachUMisc(u64ContextMenuBuilder, u64Device);
        U64Support.attachPauseReset(u64ContextMenuBuilder, u64Device);

        return u64ContextMenuBuilder;
    }


    /**
     * Keyboard activation never counts as a click, so a key event always gives false; otherwise
     * only a click count of exactly 1 matches.
     */
    public static boolean isSingleClicked(KeyOrEnterEvent event) {
        if (event.isKeyEvent()) {
            return false;
        }
        return event.getMouseEvent().getClickCount() == 1;
    }

    /**
     * A triple click has a count of 3 and gives false here as well as in isSingleClicked.
     */
    public static boolean isDoubleClicked(KeyOrEnterEvent event) {
        if (event.isKeyEvent()) {
            return false;
        }
        return event.getMouseEvent().getClickCount() == 2;
    }

    /**
     * Counts a secondary-button click, or any mouse event with Control held, as a right click; key
     * events never do.
     */
    public static boolean isRightClicked(KeyOrEnterEvent event) {
        if (event.isKeyEvent()) {
            return false;
        }
        return event.getMouseEvent().getButton() == MouseButton.SECONDARY || event.getMouseEvent().isControlDown();
    }

    /**
     * Resolves the installation's work location from its id and asks the artifacts service whether
     * the artifact is installed there.
     */
    public static boolean isInstalled(ArtifactLeafTreeType selectedInstallation) {
        return artifactsService.isInstalled(worklocationService.getLocation(selectedInstallation.getId()).toLocationAndInstallation(), selectedInstallation.getArtifact());
    }

    /**
     * Fetches the release's content entries with a synchronous search call and replaces the node's
     * children with one flat child per entry. The child's name is the entry's full path id. Each
     * child copies the parent's item id, category id and id, so activating it can download that
     * file later. The node is expanded before the children are added.
     */
    public static void attachFilesToLatesReleasesItem(TreeItem<TreeBaseParent> currentNode, LatestReleaseTreeType latestRelaseTreeType) {
        ContentEntryContainer searchItems = SearchService.getInstance().getSearchItems(latestRelaseTreeType.getItemId(), latestRelaseTreeType.getCategoryId());
        currentNode.getChildren().clear();
        currentNode.setExpanded(true);

        searchItems.getContentEntry()
                .forEach(item -> {
                    TreeItem<TreeBaseParent> userCollectionItemNode =
                            new TreeItem<>(
                                    LatestReleaseTreeType.newBuilder()
                                            .type(TreeBaseParent.TYPE.LATEST_ITEM_FILE)
                                            .name(item.getPathId())
                                            .itemId(latestRelaseTreeType.getItemId())
                                            .imageView(ImageResolveService.getInstance().getThemedImageView(Support.resolveImageFromFiletype(item.getPathId())))
                                            .id(latestRelaseTreeType.getId())
                                            .categoryId(latestRelaseTreeType.getCategoryId())
                                            .build()
                            );
                    currentNode.getChildren().add(userCollectionItemNode);
                });
    }

    /**
     * Like the latest-release variant, but builds COLLECTION_ITEM_FILE children that also carry
     * the collection id. It does not change the node's expanded state.
     */
    public static void attachFilesToPublicCollectionItem(TreeItem<TreeBaseParent> currentNode, UserCollectionTreeType userCollectionTreeType) {
        ContentEntryContainer searchItems = SearchService.getInstance().getSearchItems(userCollectionTreeType.getItemId(), userCollectionTreeType.getCategoryId());
        currentNode.getChildren().clear();
        searchItems.getContentEntry()
                .forEach(item -> {
                    TreeItem<TreeBaseParent> userCollectionItemNode =
                            new TreeItem<>(
                                    UserCollectionTreeType.newBuilder()
                                            .type(TreeBaseParent.TYPE.COLLECTION_ITEM_FILE)
                                            .name(item.getPathId())
                                            .itemId(userCollectionTreeType.getItemId())
                                            .imageView(ImageResolveService.getInstance().getThemedImageView(Support.resolveImageFromFiletype(item.getPathId())))
                                            .collectionId(userCollectionTreeType.getCollectionId())
                                            .id(userCollectionTreeType.getId())
                                            .categoryId(userCollectionTreeType.getCategoryId())
                                            .build()
                            );
                    currentNode.getChildren().add(userCollectionItemNode);
                });
    }

    /**
     * Fetches the entries for the item and category, then builds the nested tree with those ids
     * stored on each node.
     */
    public static void attachFilesToPublicTree(TreeItem<TreeBaseParent> currentNode, String itemId, Integer categoryId) {
        attachFilesToPublicTree(currentNode, SearchService.getInstance().getSearchItems(itemId, categoryId), itemId, categoryId);
    }

    /**
     * Builds the nested tree from ready search items; nodes get null item and category ids.
     */
    public static void attachFilesToPublicTree(TreeItem<TreeBaseParent> currentNode, ContentEntryContainer searchItems) {
        attachFilesToPublicTree(currentNode, searchItems, null, null);
    }

    /**
     * Turns slash-separated path ids into nested nodes. Entries "disk1/game.prg" and
     * "disk1/intro.prg" give one folder "disk1" (treePath "/disk1/") holding "game.prg" and
     * "intro.prg". Only the last segment gets isFile true and a filetype icon. Every node created
     * stores the full path id of the entry that created it, so a folder keeps its first entry's
     * path. A path id starting with "/" yields an empty first segment, which becomes its own node.
     */
    public static void attachFilesToPublicTree(TreeItem<TreeBaseParent> currentNode, ContentEntryContainer searchItems, String itemId, Integer categoryId) {

        currentNode.getChildren().clear();
        searchItems.getContentEntry()
                .forEach(item -> {
                    // Splits on "/". A path id without slashes becomes a single file node directly
                    // under currentNode.
                    String[] pathsAndItem = item.getPathId().split("/");
                    StringBuilder builder = new StringBuilder();
                    builder.append("/");

                    // Always a file at max level in structure
                    TreeItem<TreeBaseParent> workNode = currentNode;
                    for (int i = 0; i < pathsAndItem.length; i++) {
                        // The builder grows with each segment, so the treePath of the folder
                        // "disk1" under "games" is "/games/disk1/". The lookup below only searches
                        // the current workNode's children, so equal names under different parents
                        // stay apart.
                        builder.append(pathsAndItem[i]).append("/");
                        Optional<TreeItem<TreeBaseParent>> optionalTreeBase = workNode.getChildren().stream()
                                .filter(item2 -> builder.toString().equals(item2.getValue().getTreePath()))
                                .findFirst();
                        if (optionalTreeBase.isPresent()) {
                            workNode = optionalTreeBase.get();
                        } else {
                            // Ids come from System.currentTimeMillis(), so nodes created in the
                            // same millisecond share an id.
                            TreeItem<TreeBaseParent> tmp =
                                    new TreeItem<>(
                                            UserCollectionTreeType.newBuilder()
                                                    .type(TreeBaseParent.TYPE.COLLECTION_ITEM_FILE)
                                                    .name(pathsAndItem[i])
                                                    .isFile(i == pathsAndItem.length - 1)
                                                    .treePath(builder.toString())
                                                    .filePath(item.getPathId())
                                                    .itemId(itemId)
                                                    .imageView(ImageResolveService.getInstance().getThemedImageView(i == pathsAndItem.length - 1 ? Support.resolveImageFromFiletype(item.getPathId()) : "tree-folder-filled.png"))
                                                    .id(System.currentTimeMillis())
                                                    .categoryId(categoryId)
                                                    .build()
                                    );
                            workNode.getChildren().add(tmp);
                            workNode = tmp;
                        }
                    }
                });
        // Expanded only after all entries are placed, so the whole built structure is present when
        // it opens.
        currentNode.setExpanded(true);
    }

    /**
     * Same flat build as the public collection variant, but the node is expanded first.
     */
    public static void attachFilesToCollectionItem(TreeItem<TreeBaseParent> currentNode, UserCollectionTreeType userCollectionTreeType) {
        ContentEntryContainer searchItems = SearchService.getInstance().getSearchItems(userCollectionTreeType.getItemId(), userCollectionTreeType.getCategoryId());
        currentNode.getChildren().clear();
        currentNode.setExpanded(true);
        searchItems.getContentEntry()
                .forEach(item -> {
                    TreeItem<TreeBaseParent> userCollectionItemNode =
                            new TreeItem<>(
                                    UserCollectionTreeType.newBuilder()
                                            .type(TreeBaseParent.TYPE.COLLECTION_ITEM_FILE)
                                            .name(item.getPathId())
                                            .itemId(userCollectionTreeType.getItemId())
                                            .imageView(ImageResolveService.getInstance().getThemedImageView(Support.resolveImageFromFiletype(item.getPathId())))
                                            .collectionId(userCollectionTreeType.getCollectionId())
                                            .id(userCollectionTreeType.getId())
                                            .categoryId(userCollectionTreeType.getCategoryId())
                                            .build()
                            );
                    currentNode.getChildren().add(userCollectionItemNode);
                });
    }

    /**
     * Adds one COLLECTION_ITEM child for each collection item whose grouping name equals the
     * node's category mapping grouping name. It does not clear existing children, so calling it
     * twice on the same node lists each item twice.
     */
    public static void addContentToGroupingNameCategory(TreeItem<TreeBaseParent> currentNode) {
        GroupingNameTreeType groupingNameTreeType = (GroupingNameTreeType) currentNode.getValue();
        ContentCollectionService.getInstance().getCollection(groupingNameTreeType.getCollectionId())
                .stream()
                .filter(item -> item.getGroupingName().equals(groupingNameTreeType.getCategoryMapping().getGroupingName()))
                .forEach(contentItem -> {
                    TreeItem<TreeBaseParent> userCollectionItemNode =
                            new TreeItem<>(
                                    UserCollectionTreeType.newBuilder()
                                            .type(TreeBaseParent.TYPE.COLLECTION_ITEM)
                                            .name(contentItem.getName())
                                            .collectionId(groupingNameTreeType.getCollectionId())
                                            .imageView(ImageResolveService.getInstance().getThemedImageView("tree-entry.png"))
                                            .id(contentItem.getId())
                                            .itemId(contentItem.getItemId())
                                            .categoryId(contentItem.getCategoryId())
                                            .build()
                            );
                    currentNode.getChildren().add(userCollectionItemNode);
                });
    }

    /**
     * Replaces the root's children with one COLLECTION_GROUPING_NAME node per grouping name found
     * in the collection. The nodes are sorted by the grouping name converted to upper case, so
     * "arcade" and "Arcade" sort together ahead of "Demos". addContentToGroupingNameCategory fills
     * these nodes later.
     */
    public static void attachCollectionToCollectionRoot(TreeItem<TreeBaseParent> currentNode, Long id) {

        currentNode.getChildren().clear();
        currentNode.setExpanded(true);
        List<ContentCollectionItem> collection = ContentCollectionService.getInstance().getCollection(id);
        CategoryMappingService categoryMappingService = CategoryMappingService.getInstance();
        // Items pass through Support.distinctByKey on grouping name first, and the category
        // mapping is then looked up from the category id of each item kept.
        List<CategoryMapping> categories = collection.stream().filter(Support.distinctByKey(ContentCollectionItem::getGroupingName))
                .map(item -> categoryMappingService.getCategoryMappingByKey(item.getCategoryId())).collect(Collectors.toList());
        categories.sort(Comparator.comparing(item -> StringUtils.upperCase(item.getGroupingName())));

        categories.stream()
                .forEach(item -> {
                    TreeItem<TreeBaseParent> groupingCategoryNode =
                            new TreeItem<TreeBaseParent>(
                                    GroupingNameTreeType.newBuilder()
                                            .collectionId(id)
                                            .type(TreeBaseParent.TYPE.COLLECTION_GROUPING_NAME)
                                            .imageView(ImageResolveService.getInstance().getThemedImageView("tree-folder.png"))
                                            .categoryMapping(item)
                                            .build()
                            );
                    currentNode.getChildren().add(groupingCategoryNode);
                });
    }


    /**
     * Returns the artifact of a leaf or folder node, and null for every other value type;
     * attachDirectoryToInstallation handles the null by skipping prefix matching.
     */
    private static Artifact getArtifactFromNode(TreeItem<TreeBaseParent> node) {
        if (node.getValue() instanceof ArtifactLeafTreeType) {
            return ((ArtifactLeafTreeType) node.getValue()).getArtifact();
        } else if (node.getValue() instanceof ArtifactFolder) {
            return ((ArtifactFolder) node.getValue()).getArtifact();
        }
        return null;
    }

    public static void attachContentEntryToTree(TreeItem<TreeBaseParent> currentNode) {
        return;
    }

    /**
     * Lists baseLocation into currentNode: subfolders first, each pre-filled with one level of its
     * own subfolders and listable files so it shows as expandable, then the listable files of
     * baseLocation itself. Expanding or collapsing a folder re-lists it through this same method.
     * The two depth counters set the icons: a folder whose current depth equals the package depth
     * is drawn as an entry, any other folder as a folder. Any exception is printed and leaves the
     * children added so far.
     */
    public static void attachDirectoryToInstallation(File baseLocation, TreeItem<TreeBaseParent> currentNode, boolean needsUpdate) {
        currentNode.getChildren().clear();
        // AtomicInteger is used as a mutable holder that the lambdas below can read; there is no
        // cross-thread use here.
        AtomicInteger packageDepth = new AtomicInteger();
        AtomicInteger currentPackageDepth = new AtomicInteger();
        // Only children of an ArtifactFolder that allows modification get modifiable files. Leaf
        // nodes always pass false, which hides "Delete File..." for their files.
        boolean isFilesModifieable = currentNode.getValue() instanceof ArtifactFolder && (((ArtifactFolder) currentNode.getValue()).isFilesInFolderModifieable());
        Artifact artifact = getArtifactFromNode(currentNode);
        // Resolve how deep the package structure goes below this node
        if (currentNode.getValue() instanceof ArtifactLeafTreeType) {
            ArtifactLeafTreeType value = (ArtifactLeafTreeType) currentNode.getValue();
            String leafKey = value.getLeafKey();
            // With packageDepth 2 and a start of 1, the favourites folders directly under the leaf
            // are drawn as folders. One level deeper the counter reaches 2 and they are drawn as
            // entries.
            if (leafKey.startsWith(FAVOURITES_KEY)) {
                packageDepth.set(2);
                currentPackageDepth.set(1);
            } else if (artifact == null) {
                // -1 means no known depth. The current depth is never negative, so the counters
                // never match and every subfolder is drawn as a folder.
                packageDepth.set(-1);
                currentPackageDepth.set(0);
            } else if (artifact.getPackageDepth() == null) {
                packageDepth.set(-1);
                currentPackageDepth.set(0);
            } else {
                // With packageDepth 3, children of the leaf start at depth 1. Expanding them gives
                // 2, and expanding once more gives 3, where entry icons appear.
                packageDepth.set(artifact.getPackageDepth());
                currentPackageDepth.set(1);
            }
        } else if (currentNode.getValue() instanceof ArtifactFolder) {
            ArtifactFolder artifactFolder = (ArtifactFolder) currentNode.getValue();
            if (artifactFolder.getPackageDepth() != null) {
                packageDepth.set(artifactFolder.getPackageDepth());
            } else {
                packageDepth.set(-1);
            }
            if (artifactFolder.getCurrentPackageDepth() != null) {
                // A folder's children are one level deeper than the folder itself, which is why
                // its stored depth is incremented.
                currentPackageDepth.set(artifactFolder.getCurrentPackageDepth() + 1);
            } else {
                currentPackageDepth.set(0);
            }
        }
        try {

            // listFiles returns null when baseLocation is not a readable directory. The stream
            // call then throws, and the outer catch swallows it, leaving the node empty. Folders
            // named ".db" are never shown. Sorting uses File's natural order, which compares
            // abstract paths.
            Arrays.stream(baseLocation.listFiles(item -> item != null && item.getName() != null && item.isDirectory() && !item.getName().equals(".db")))
                    .sorted()
                    .forEach(item -> {
                        ImageView folderImage = new ImageView();
                        // While the installation needs an update, folders get red icons and the
                        // new-content check is skipped.
                        if (needsUpdate) {
                            String image = packageDepth.get() == currentPackageDepth.get() ? "tree-entry-red-empty.png" : "tree-folder-filled-red.png";
                            folderImage.setImage(ImageResolveService.getInstance().getThemedImage(image));
                        } else {
                            // The new-content lookup uses the path after the artifact prefix. For
                            // "/lib/games/demo" with prefix "games/", indexOf gives 5, and
                            // substring(5 + 6) yields "demo".
                            String pathFixed = Support.fixUnixPath(item.getAbsolutePath());
                            int prefixStart = artifact == null ? -1 : pathFixed.indexOf(artifact.getPrefix());
                            if (prefixStart != -1) {
                                String image = packageDepth.get() == currentPackageDepth.get() ? "tree-entry" : "tree-folder-filled";
                                String path = pathFixed.substring(prefixStart + artifact.getPrefix().length());
                                if (newlyAddedArtifactsService.isPathNew(path)) {
                                    // The suffix goes before ".png", giving for example
                                    // "tree-entry-newcontent.png".
                                    image += "-newcontent";
                                }
                                folderImage.setImage(ImageResolveService.getInstance().getThemedImage(image + ".png"));
                            } else {
                                String image = packageDepth.get() == currentPackageDepth.get() ? "tree-entry.png" : "tree-folder-filled.png";
                                folderImage.setImage(ImageResolveService.getInstance().getThemedImage(image));
                            }
                        }

                        // The folder node carries the artifact and both counters, so its own
                        // expansion continues the depth count from here.
                        TreeItem<TreeBaseParent> folderNode = new TreeItem<TreeBaseParent>(
                                ArtifactFolder.newBuilder()
                                        .type(TreeBaseParent.TYPE.SYSTEM_FOLDER)
                                        .path(item)
                                        .filesInFolderModifieable(isFilesModifieable)
                                        .needsUpdate(needsUpdate)
                                        .artifact(artifact)
                                        .packageDepth(packageDepth.get())
                                        .currentPackageDepth(currentPackageDepth.get())
                                        .name(item.getName())
                                        .imageView(folderImage).build()
                        );
                        currentNode.getChildren().add(folderNode);

                        // listedOrEmpty turns a null listing (unreadable or vanished folder) into
                        // no children instead of an exception.
                        Arrays.stream(listedOrEmpty(item.listFiles(File::isDirectory)))
                                .sorted()
                                .forEach(item2 -> {

                                    ImageView fileImage = new ImageView();
                                    fileImage.setImage(ImageResolveService.getInstance().getThemedImage("tree-folder-filled.png"));
                                    // These pre-filled subfolders carry no artifact or depths.
                                    // They only make the folder look expandable and are replaced
                                    // when the folder is expanded and re-listed.
                                    folderNode.getChildren().add(new TreeItem<>(
                                            ArtifactFolder.newBuilder()
                                                    .imageView(fileImage)
                                                    .type(TreeBaseParent.TYPE.SYSTEM_FOLDER)
                                                    .filesInFolderModifieable(isFilesModifieable)
                                                    .name(item2.getName())
                                                    .path(item2)
                                                    .build()
                                    ));
                                });


                        // Only files accepted by Support.isValidFileTypeToList are shown, both
                        // here and at the top level.
                        Arrays.stream(listedOrEmpty(item.listFiles(File::isFile)))
                                .filter(Support::isValidFileTypeToList)
                                .sorted()
                                .forEach(item2 -> {
                                    ImageView fileImage = new ImageView();
                                    fileImage.setImage(ImageResolveService.getInstance().getThemedImage(Support.resolveImageFromFiletype(item2)));
                                    TreeItem<TreeBaseParent> artifactFileTreeItem = new TreeItem<TreeBaseParent>(ArtifactFile.newBuilder()
                                            .imageView(fileImage)
                                            .type(TreeBaseParent.TYPE.SYSTEM_FILE)
                                            .modifieable(isFilesModifieable)
                                            .name(item2.getName())
                                            .path(item2).build());
                                    folderNode.getChildren().add(artifactFileTreeItem);
                                });

                        // The listener fires on collapse as well as on expand, so every toggle
                        // rebuilds the folder's children from disk. Re-expanding currentNode keeps
                        // the parent open while its child's content is replaced.
                        folderNode.expandedProperty().addListener(((obs, dontcare, expanded) -> {
                            folderNode.getChildren().clear();
                            attachDirectoryToInstallation(item, folderNode, needsUpdate);
                            currentNode.setExpanded(true);
                        }));
                    });
            // Files of baseLocation are appended after all subfolders, so folders always list
            // above files. A null listing here also ends in the catch.
            Arrays.stream(baseLocation.listFiles(File::isFile))
                    .filter(Support::isValidFileTypeToList)
                    .sorted()
                    .forEach(item -> {
                        ImageView fileImage = new ImageView();
                        fileImage.setImage(ImageResolveService.getInstance().getThemedImage(Support.resolveImageFromFiletype(item)));
                        TreeItem<TreeBaseParent> fileTreeItem = new TreeItem<>(ArtifactFile.newBuilder()
                                .name(item.getName()).imageView(fileImage)
                                .modifieable(isFilesModifieable)
                                .type(TreeBaseParent.TYPE.SYSTEM_FILE)
                                .path(item).build());
                        currentNode.getChildren().add(fileTreeItem);
                    });
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Maps the null that File.listFiles returns on I/O failure or for a non-directory to an empty
     * array.
     */
    private static File[] listedOrEmpty(File[] files) {
        return files == null ? new File[0] : files;
    }

    /**
     * Drops one trailing "/" and returns true as soon as any artifact whose prefix starts with
     * that text is installed at the location and needs an update. Matching is a plain string
     * prefix, so "games/" becomes "games", which also matches prefixes such as "games2/x". An
     * empty database gives false.
     */
    public static boolean checkIfFolderNeedsUpdate(String path, WorkLocation location) {
        String pref = StringUtils.removeEnd(path, "/");
        for (Artifact item : artifactsService.getArtifactsDb()) {
            if (item.getPrefix().startsWith(pref)) {
                LocationAndArchiveStatus locationAndInstallation = location.toLocationAndInstallation();
                if (artifactsService.isInstalled(locationAndInstallation, item) && artifactsService.needsUpdate(location.toLocationAndInstallation(), item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lazily loads the last-7-days releases with double-checked locking on lock. A failure is
     * rethrown wrapped in RuntimeException and leaves the cache null, so the next call tries
     * again. Once set, the list is shared, not copied.
     */
    public static List<SearchResultItem> getLatestReleases() {
        if (latestReleases == null) {
            synchronized (lock) {
                if (latestReleases == null) {
                    try {
                        List<SearchResultItem> releases = SearchService.getInstance().findLast7DaysMax30Hits();
                        // Sorts in place by upper-cased name, so the list returned by the search
                        // service must be mutable.
                        releases.sort(Comparator.comparing(item -> StringUtils.upperCase(item.getName())));
                        latestReleases = releases;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return latestReleases;
    }

    /**
     * Queues install or update work for one work location. The synchronized lock covers only
     * building and submitting the task; the loop itself runs later on the executor. In
     * installation mode, missing or outdated artifacts are queued; otherwise only installed ones
     * that need updating. The "ignore_newcontent" setting is deleted right after submission,
     * without waiting for the task to finish.
     */
    public static synchronized void executeUpdateOfArtifacts(Long id, boolean isInstallation) {
        ProgressBarService.getInstance().open(Support.JOB_TYPE.ARTIFACT_JOB);
        ReturningTask<Void> task = () -> {
            File location = worklocationService.getLocation(id).asFile();
            ProgressBarService.getInstance().open(Support.JOB_TYPE.ARTIFACT_JOB);
            boolean itemPushedToQueue = false;
            for (Artifact entry : ArtifactsService.getInstance().getArtifactsDb()) {
                boolean executeInstallOrUpdate = false;
                boolean isInstalled = ArtifactsService.getInstance().isInstalled(location, entry);
                if (isInstallation) {
                    if (!isInstalled) {
                        executeInstallOrUpdate = true;
                    } else if (ArtifactsService.getInstance().needsUpdate(location, entry)) {
                        executeInstallOrUpdate = true;
                    }
                } else if (isInstalled && ArtifactsService.getInstance().needsUpdate(location, entry)) {
                    executeInstallOrUpdate = true;
                }
                // The exclusion key "exclude_<locationId>_<artifactName>" matches the one
                // uninstall writes when hiding an artifact, so hidden artifacts are never
                // reinstalled. Hero artifacts also need a premium user.
                if (!settingsService.hasLocalDBSetting("exclude_" + id + "_" + entry.getName()) && executeInstallOrUpdate && isOkToInstallArtifact(entry)) {
                    // Remote artifacts without a database id, and artifacts without a name, are
                    // logged and skipped instead of queued.
                    if ((entry.getDatabaseId() == null && entry.getType() == ArtifactType.REMOTE) || entry.getName() == null) {
                        LOGGER.warn("Null entry,ignoring {}", entry.getPrefix());
                    } else {
                        Scheduler.getInstance().addToQueue(id, entry);
                        itemPushedToQueue = true;
                    }
                }
            }
            // Only when nothing was queued does the task mark the progress job finished itself,
            // after a one-second pause.
            if (!itemPushedToQueue) {
                Thread.sleep(1000);
                ProgressBarService.getInstance().updateFinished(Support.JOB_TYPE.ARTIFACT_JOB);
            }
            return null;
        };
        ExecutorUtil.executeAsyncWithRetry(task);
        SettingsService.getInstance().deleteSetting("ignore_newcontent");
    }

    /**
     * Non-hero artifacts are always allowed; hero artifacts only when the user is premium.
     */
    public static boolean isOkToInstallArtifact(Artifact artifact) {
        return (artifact.getHero() && userService.isPremium()) || !artifact.getHero();
    }

    /**
     * Runs installation mode for every existing work location, one queued task per location.
     */
    public static void executeInstallAndUpdateOfArtifacts() {
        for (WorkLocation location : UserService.getInstance().getExistingLocations()) {
            executeUpdateOfArtifacts(location.getId(), true);
        }
    }

    /**
     * Runs update-only mode for every existing work location, so artifacts that are not installed
     * are never touched.
     */
    public static void executeUpdateOfArtifacts() {
        for (WorkLocation location : UserService.getInstance().getExistingLocations()) {
            executeUpdateOfArtifacts(location.getId(), false);
        }
    }

    /**
     * The true argument forces the artifacts database to be read again instead of using the cached
     * copy.
     */
    private static void refreshArtifactsFromDb() {
        ArtifactsService.getInstance().getArtifactsDb(true);
    }

    public static void sendRefreshTreeEvent() {
        MessagingService.getInstance().publish("refresh_tree", new RefreshTreeEvent());
    }

    /**
     * In the background, updates private folder checksums, reloads the artifacts database, asks
     * the trees to refresh, shows a notice and then checks the locations. An exception at any step
     * skips the steps after it and is logged with its stack trace.
     */
    public static void refreshView() {
        ExecutorUtil.executeAsync(() -> {
            try {
                ArtifactsService.getInstance().updateChecksumInPrivateFolder();
                refreshArtifactsFromDb();
                sendRefreshTreeEvent();
                LOGGER.info("Refreshed artifacts");
                FlashNotificationSupport.flashNotificationTextInfo("Refreshed artifacts");
                userService.locationsAssert();
            } catch (Exception e) {
                LOGGER.error("Unable to refresh db", e);
            }
        });
    }

    /**
     * Asks for confirmation, then deletes the installed folder in the background. With
     * justUninstall false, it also writes the exclusion setting, which hides the artifact from
     * later installs and updates even if it was not installed. The location is resolved when the
     * dialog is built, not when it is confirmed.
     */
    public static void uninstall(ArtifactLeafTreeType item, boolean justUninstall) {
        File location = worklocationService.getLocation(item.getId()).asFile();
        GenericControllerResponseCallback<GenericMessageDialogController> cb = (ctrl) -> {
            if (ctrl.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM) {
                ReturningTask<Void> task = () -> {
                    // Installation is checked again inside the task, so a folder removed meanwhile
                    // is neither deleted nor reported.
                    boolean isInstalled = artifactsService.isInstalled(location, item.getArtifact());
                    if (isInstalled) {
                        FileUtils.deleteQuietly(LocalStorageUtil.getSubdirOrFile(location, item.getArtifact().getAbsoluteInstallationPath()));
                        artifactsService.deleteDb(location, item.getArtifact());
                        if (!justUninstall) {
                            FlashNotificationSupport.flashNotificationTextInfo(item.getArtifact().getName() + " is now hidden.");
                        } else {
                            FlashNotificationSupport.flashNotificationTextInfo(item.getArtifact().getName() + " deleted");

                        }
                    }

                    if (!justUninstall) {
                        SettingsService.getInstance().addSetting("exclude_" + item.getId() + "_" + item.getArtifact().getName(), "true");
                    }
                    Support.refreshTree(Support.TREE_AREAS.ARCHIVES);
                    return null;
                };
                ExecutorUtil.executeAsyncWithRetry(task);
            }
        };
        // The header text depends on the mode and, when hiding, on whether the artifact is
        // installed right now.
        GenericMessageDialogController alert = GenericMessageDialogController.withConfirmProps("Confirm", "Are you sure ?", Support.getPrimaryStage());
        if (!justUninstall) {
            if (artifactsService.isInstalled(location, item.getArtifact())) {
                alert.withHeaderText("Hide and uninstall folder " + item.getArtifact().getName());
            } else {
                alert.withHeaderText("Hide folder " + item.getArtifact().getName());
            }
        } else {
            alert.withHeaderText("Delete installed folder " + item.getArtifact().getName());
        }
        alert.withCallback(cb);
        alert.show();
    }

    /**
     * Sends the "refresh_emulator_tree" signal with no payload.
     */
    public static void sendEmulatorTreeEvent() {
        MessagingService.getInstance().sendSignal("refresh_emulator_tree");
    }

    /**
     * Each of the seven areas is included unless its setting is stored as false. On empty settings
     * all seven are returned. The favourites area is stored under the key "favourites", without
     * the "tree_" prefix the others use.
     */
    public static Set<String> getTreeAreas() {
        Set<String> areas = new HashSet<>();
        if (settingsService.getSettingBoolean("tree_devices", Boolean.TRUE)) {
            areas.add("tree_devices");
        }
        if (settingsService.getSettingBoolean("favourites", Boolean.TRUE)) {
            areas.add("favourites");
        }
        if (settingsService.getSettingBoolean("tree_installations", Boolean.TRUE)) {
            areas.add("tree_installations");
        }
        if (settingsService.getSettingBoolean("tree_latestReleases", Boolean.TRUE)) {
            areas.add("tree_latestReleases");
        }
        if (settingsService.getSettingBoolean("tree_privateFolders", Boolean.TRUE)) {
            areas.add("tree_privateFolders");
        }
        if (settingsService.getSettingBoolean("tree_publicCollections", Boolean.TRUE)) {
            areas.add("tree_publicCollections");
        }
        if (settingsService.getSettingBoolean("tree_emulators", Boolean.TRUE)) {
            areas.add("tree_emulators");
        }

        return areas;
    }

    /**
     * Lists one FTP folder of the node's device and merges the result into the node. Old file
     * children are removed, while folder children are kept, so subfolders already open stay in
     * place. A listed folder is added only if no folder child already has its path, and every
     * listed file is added. Child paths are the parent path plus "/" plus the name: from the root
     * "" this gives "/games", then "/games/x.d64". Errors are shown in a dialog on the FX thread.
     */
    public static void loadFtpNode(TreeItem<TreeBaseParent> parent) {
        FtpFolderLeafTreeType ftpLeafParent = TreeHelper.getFtpFolderLeafValue(parent);
        String parentPath = ftpLeafParent.getAbsoluteFtpPath();

        try {
            // The root node stores an empty path, which is sent to the server as "/".
            String folder = parentPath.length() == 0 ? "/" : parentPath;
            List<FTPFile> ftpFiles = FTPService.getInstance()
                    .listFilesInDir(ftpLeafParent.getU64().getIpAddress(), folder);

            // Only FtpFileLeafTreeType children are dropped here; folders are deduplicated by path
            // below.
            parent.getChildren()
                    .removeAll(parent.getChildren().stream()
                            .filter(item -> item.getValue() instanceof FtpFileLeafTreeType)
                            .collect(Collectors.toList()));

            for (FTPFile f : ftpFiles) {

                if (f.isDirectory()) {
                    TreeItem<TreeBaseParent> dir = new TreeItem<>(FtpFolderLeafTreeType.newBuilder()
                            .imageView(getImage(f))
                            .u64(ftpLeafParent.getU64())
                            .name(f.getName())
                            .absoluteFtpPath(parentPath + "/" + f.getName())
                            .type(TreeBaseParent.TYPE.ULTIMATE_FTP_FOLDER)
                            .build());
                    Optional<TreeItem<TreeBaseParent>> alreadyExisting = parent.getChildren().stream()
                            .filter(item -> item.getValue().getType() == TreeBaseParent.TYPE.ULTIMATE_FTP_FOLDER && TreeHelper.getFtpFolderLeafValue(item).getAbsoluteFtpPath().equals(TreeHelper.getFtpFolderLeafValue(dir).getAbsoluteFtpPath()))
                            .findFirst();
                    if (!alreadyExisting.isPresent()) {
                        dir.setExpanded(true);

                        parent.getChildren()
                                .add(dir);
                    }
                } else {

                    TreeItem<TreeBaseParent> file = new TreeItem<>(FtpFileLeafTreeType.newBuilder()
                            .u64(ftpLeafParent.getU64())
                            .name(f.getName())
                            .imageView(getImage(f))
                            .absoluteFtpPath(parentPath + "/" + f.getName())
                            .type(TreeBaseParent.TYPE.ULTIMATE_FTP_FILE)
                            .build());
                    Optional<TreeItem<TreeBaseParent>> alreadyExisting = parent.getChildren().stream()
                            .filter(item -> item.getValue().getType() == TreeBaseParent.TYPE.ULTIMATE_FTP_FILE && TreeHelper.getFtpFileLeafValue(item).getAbsoluteFtpPath().equals(TreeHelper.getFtpFileLeafValue(file).getAbsoluteFtpPath()))
                            .findFirst();

                    // Old files were removed above, so a duplicate can only come from the same
                    // listing. Only new files are set expanded, but the file node is added in both
                    // cases.
                    if (!alreadyExisting.isPresent()) {
                        file.setExpanded(true);
                    }
                    parent.getChildren().add(file);
                }
            }
            // Expands the node after a delay on the FX thread, then switches the main tab to the
            // folder image view for this folder path.
            expandNode(parent);
            TentacleLayoutManager.getInstance().activateLayout(
                    "main",
                    "{{resolve}}-view-folderimage",
                    "folderType",
                    folder,
                    ViewFolderController.FOLDER_TYPES.FOLDER);
        } catch (Exception e) {
            Platform.runLater(() -> GenericMessageDialogController.withErrorPropsTextArea(
                    "Error occured",
                    "Unable to communicate with ftpserver:" + e.getMessage())
                    .show());
        }
    }

    /**
     * Defers setExpanded through the FX-thread delay helper instead of expanding at once.
     */
    public static void expandNode(TreeItem<TreeBaseParent> node) {
        ExecutorUtil.executeAsyncFxThreadWithDelay(() -> node.setExpanded(true));
    }

    /**
     * Folders get the filled folder icon; files get an icon chosen from the file name's type.
     */
    private static ImageView getImage(FTPFile f) {
        ImageView fileImage = new ImageView();
        if (f.isDirectory()) {
            fileImage.setImage(ImageResolveService.getInstance().getThemedImage("tree-folder-filled.png"));
        } else {
            fileImage.setImage(ImageResolveService.getInstance().getThemedImage(Support.resolveImageFromFiletype(f.getName())));
        }
        return fileImage;
    }

    /**
     * Replaces the device node's children with a single root folder named "/" with an empty FTP
     * path and lists it at once, on the calling thread. It then expands the device node after a
     * delay and opens the folder page, keeping state for caller. The returned root is the node
     * just filled.
     */
    public static TreeItem<TreeBaseParent> initFtpBrowse(U64LeafTreeType u64DeviceType, TreeItem<TreeBaseParent> selectedItem, Object caller) {

        TreeItem<TreeBaseParent> ftpRoot = new TreeItem<>(FtpFolderLeafTreeType
                .newBuilder()
                .type(TreeBaseParent.TYPE.ULTIMATE_FTP_FOLDER)
                .u64(u64DeviceType.getU64Device())
                .name("/")
                .imageView(ImageResolveService.getInstance().getThemedImageView("tree-folder-filled.png"))
                .absoluteFtpPath("")
                .build());
        selectedItem.getChildren().clear();
        selectedItem.getChildren().add(ftpRoot);
        loadFtpNode(ftpRoot);
        ExecutorUtil.executeAsyncFxThreadWithDelay(() -> selectedItem.setExpanded(true));
        transferToFolderPage(ViewFolderController.FOLDER_TYPES.FOLDER, caller);
        return ftpRoot;
    }

    /**
     * Collapsing goes through unexpandNode, which also drops the children, so the next expansion
     * depends on whatever reloads the node.
     */
    public static void toggleNode(TreeItem<TreeBaseParent> selectedItem) {
        if (selectedItem.isExpanded()) {
            unexpandNode(selectedItem);
        } else {
            selectedItem.setExpanded(true);
        }
    }

    /**
     * Clearing after collapsing frees the listing; the node is empty until it is loaded again.
     */
    public static void unexpandNode(TreeItem<TreeBaseParent> selectedItem) {
        selectedItem.setExpanded(false);
        selectedItem.getChildren().clear();
    }

    /**
     * Asks for a folder name. When the dialog closes, the creation runs in the background: an
     * empty name does nothing, otherwise a folder is created under the selected node's path plus
     * "/" plus the name. On success, the node is cleared and rebuilt from the server listing on
     * the FX thread, so the device's listing decides what is shown.
     */
    public static void createFtpFolder(TreeItem<TreeBaseParent> selectedItem) {
        GenericControllerResponseCallback callback = (ctrl) ->
                ExecutorUtil.executeAsync(() -> {
                    ChooseNameController chooseNameController = (ChooseNameController) ctrl;
                    String folderName = chooseNameController.getFolderName();
                    if (StringUtils.isNotEmpty(folderName)) {
                        FtpFolderLeafTreeType parentLeaf = TreeHelper.getFtpFolderLeafValue(selectedItem);
                        if (FTPService.getInstance().createFolder(parentLeaf.getU64().getIpAddress(), parentLeaf.getAbsoluteFtpPath() + "/" + folderName)) {
                            TreeItem<TreeBaseParent> createdFolder = new TreeItem<>(
                                    FtpFolderLeafTreeType.newBuilder()
                                            .type(TreeBaseParent.TYPE.ULTIMATE_FTP_FOLDER)
                                            .u64(TreeHelper.getFtpFolderLeafValue(selectedItem).getU64())
                                            .name(folderName)
                                            .absoluteFtpPath(parentLeaf.getAbsoluteFtpPath() + "/" + folderName)
                                            .imageView(ImageResolveService.getInstance().getThemedImageView("tree-folder-filled.png"))
                                            .build());
                            Platform.runLater(() -> {
                                selectedItem.getChildren().add(createdFolder);
                                selectedItem.getChildren().clear();
                                loadFtpNode(selectedItem);
                            });
                        }
                    }
                });
        // The name field uses Support.standardFoldernameWithLength32, matching the 32-character
        // limit in the title.
        GuiUtils2.showDialog(DialogProperties.newBuilder("choose-name.fxml")
                .title("Choose foldername (Max 32 chars)")
                .params("Name", null, Support.standardFoldernameWithLength32)
                .owner(Support.getPrimaryStage())
                .onCloseCallback(callback)
                .build());
    }

    /**
     * Deletes the folder on the device through executeCommandAndEnableWorkicon. The tree node is
     * removed only when the FTP service reports success, so a failed delete leaves it visible.
     */
    public static void deleteFtpFolder(TreeItem<TreeBaseParent> selectedItem, Support.JOB_TYPE jobType) {
        Runnable r = () -> {
            FtpFolderLeafTreeType parentLeaf = TreeHelper.getFtpFolderLeafValue(selectedItem);
            boolean res = FTPService.getInstance()
                    .deleteFolder(parentLeaf.getU64().getIpAddress(), parentLeaf.getAbsoluteFtpPath(), jobType);
            if (res) {
                selectedItem.getParent().getChildren().remove(selectedItem);
            }
        };
        Support.executeCommandAndEnableWorkicon(r);
    }

    /**
     * Depth-first search below base, checking each child before its descendants, for the first
     * node whose value equals the node value of the given item's parent. base itself is never
     * compared. The given item must have a parent. Returns null when nothing matches.
     */
    public static TreeItem<TreeBaseParent> findTreeBaseParent(TreeItem<TreeBaseParent> base, TreeItem<TreeBaseParent> itemToFindParentFor) {
        for (TreeItem<TreeBaseParent> child : base.getChildren()) {
            if (child.getValue().getNodeValue().equals(itemToFindParentFor.getParent().getValue().getNodeValue())) {
                return child;
            }
            if (child.getChildren() != null && child.getChildren().size() > 0) {
                TreeItem<TreeBaseParent> result = findTreeBaseParent(child, itemToFindParentFor);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Downloads the release file and opens it through the ArtifactFile overload, with the
     * release's item and category as content key.
     */
    public static void executeFile(LatestReleaseTreeType userCollectionEntry, KeyOrEnterEvent event) {
        executeFile(
                ArtifactFile.toArtifactFile(
                        getFile(userCollectionEntry)),
                userCollectionEntry.getItemId(),
                userCollectionEntry.getCategoryId(),
                event);
    }

    /**
     * Downloads the track to the path Support.getSid gives. Only if the result is a SID does it
     * open the sidify player layout, with the whole playlist as track data, this track's index and
     * subtrack 0. Otherwise nothing happens.
     */
    public static void executeFileSidifyWithCallbackOnceDone(SidifyTrackTreeType sidifyTrackTreeType, KeyOrEnterEvent event, PlaylistTreeType playlistTreeType, int playlistIndex) {

        SidifyTrack sidifyTrack = sidifyTrackTreeType.getSidifyTrack();
        File sidFile = Support.getSid(sidifyTrack);
        DownloadArtifactsService.getInstance().downloadTo(sidFile, sidifyTrack.getItemId(), sidifyTrack.getCategoryId(), sidifyTrack.getFileId());
        if (Support.isSid(sidFile)) {

            SidifyStateInfo sidifyStateInfo =
                    SidifyStateInfo.newBuilder()
                            .playlistInfo(playlistTreeType.getPlaylistInfo())
                            .currentSubTrack(0)
                            .singleFileView(true)
                            .currentTrack(playlistIndex)
                            .sidifyTrackData(
                                    Support.transformToTrackData(
                                            PlaylistService.getInstance().getTracksForPlaylist(playlistTreeType.getPlaylistInfo())))
                            .build();

            // "startOverride" is injected together with the file and its content key; all three go
            // to the "sidify-player" layout of the "sidify2" tab.
            List<TentacleInjectContext> tentacleInjectContext = LayoutInjectContextBuilder.newBuilder()
                    .addInject("file", sidFile, ContentKey.create(sidifyTrack.getItemId(), sidifyTrack.getCategoryId()))
                    .addInject("startOverride")
                    .addInject("sidifyStateInfo", sidifyStateInfo)
                    .build();
            TentacleLayoutManager.getInstance().activateLayout("sidify2", "sidify-player", tentacleInjectContext);

        }
    }
    /**
     * Same flow as executeFileSidifyWithCallbackOnceDone, but the playlist is looked up by id,
     * once for its info and once for its tracks.
     */
    public static void executeFileSidifyWithCallbackOnceDone666(SidifyProviderCategoryTreeType sidifyTrackTreeType, int playlistIndex, long playlistId) {

        SidifyTrack sidifyTrack = sidifyTrackTreeType.toSidifyTrack();
        File sidFile = Support.getSid(sidifyTrack);
        DownloadArtifactsService.getInstance().downloadTo(sidFile, sidifyTrack.getItemId(), sidifyTrack.getCategoryId(), sidifyTrack.getFileId());
        if (Support.isSid(sidFile)) {

            SidifyStateInfo sidifyStateInfo =
                    SidifyStateInfo.newBuilder()
                            .playlistInfo(PlaylistService.getInstance().getPlaylistById(playlistId))
                            .currentSubTrack(0)
                            .singleFileView(true)
                            .currentTrack(playlistIndex)
                            .sidifyTrackData(
                                    Support.transformToTrackData(
                                            PlaylistService.getInstance().getTracksForPlaylist(PlaylistService.getInstance().getPlaylistById(playlistId))))
                            .build();

            List<TentacleInjectContext> tentacleInjectContext = LayoutInjectContextBuilder.newBuilder()
                    .addInject("file", sidFile, ContentKey.create(sidifyTrack.getItemId(), sidifyTrack.getCategoryId()))
                    .addInject("startOverride")
                    .addInject("sidifyStateInfo", sidifyStateInfo)
                    .build();
            TentacleLayoutManager.getInstance().activateLayout("sidify2", "sidify-player", tentacleInjectContext);

        }
    }

    /**
     * Downloads the collection entry. A ".sid" name, in any case, is loaded into the background
     * SID player as a single-track list with the entry's content key and started. Any other file
     * type is sent to the emulator or the Ultimate.
     */
    public static void playSidInBackgoundOrExecFile(UserCollectionTreeType userCollectionEntry) {
        ArtifactFile artifactFile = ArtifactFile.toArtifactFile(getFile(userCollectionEntry));
        if (FilenameUtils.isExtension(artifactFile.getPath().getName().toLowerCase(), "sid")) {
            SIDPlayerService sidPlayService = SIDPlayerService.getInstance();
            sidPlayService.setSidifyStateInfo(
                    SidifyStateInfo.newBuilder()
                            .sidifyTrackData(Arrays.asList(SidifyTrackData.newBuilder()
                                    .fileProducer(() -> artifactFile.getPath())
                                    .contentKey(ContentKey.create(userCollectionEntry.getItemId(), userCollectionEntry.getCategoryId()))
                                    .group("")
                                    .name("")
                                    .build()
                            ))
                            .singleFileView(true)
                            .build()
            );
            sidPlayService.playStart(true);
        } else {
            ExecuteFileService.getInstance().executeOnEmulatorOrUltimate(ArtifactFile.toArtifactFile(getFile(userCollectionEntry)), false, true);
        }
    }

    /**
     * Local-file variant of the background play: SID files get a no-content key because there is
     * no item id, and other files go to the emulator or Ultimate.
     */
    public static void playSidInBackgoundOrExecLocalFile(ArtifactFile artifactFile) {
        if (FilenameUtils.isExtension(artifactFile.getPath().getName().toLowerCase(), "sid")) {
            SIDPlayerService sidPlayService = SIDPlayerService.getInstance();
            sidPlayService.setSidifyStateInfo(
                    SidifyStateInfo.newBuilder()
                            .sidifyTrackData(Arrays.asList(SidifyTrackData.newBuilder()
                                    .fileProducer(() -> artifactFile.getPath())
                                    .contentKey(ContentKey.createNoContentFound())
                                    .group("")
                                    .name("")
                                    .build()
                            ))
                            .singleFileView(true)
                            .build()
            );
            sidPlayService.playStart(true);
        } else {
            ExecuteFileService.getInstance().executeOnEmulatorOrUltimate(artifactFile, false, true);
        }
    }

    /**
     * Downloads the collection entry and opens it with the entry's item and category as content
     * key.
     */
    public static void executeFile(UserCollectionTreeType userCollectionEntry, KeyOrEnterEvent event) {
        executeFile(
                ArtifactFile.toArtifactFile(
                        getFile(userCollectionEntry)),
                userCollectionEntry.getItemId(),
                userCollectionEntry.getCategoryId(),
                event);
    }

    /**
     * Downloads the collection entry and opens it in the AQL tab with a content key built from the
     * entry's ids.
     */
    public static void executeFileFromAqlTab(UserCollectionTreeType userCollectionEntry, KeyOrEnterEvent event, TentacleNavigationContext tentacleNavigationContext) {
        executeFileFromAqlTab(
                ArtifactFile.toArtifactFile(
                        getFile(userCollectionEntry)),
                ContentKey.create(
                        userCollectionEntry.getItemId(),
                        userCollectionEntry.getCategoryId()),
                event,
                tentacleNavigationContext);
    }

    /**
     * For local files with no catalogue entry, the no-content key is used.
     */
    public static void executeFileFromAqlTab(ArtifactFile artifactFile, KeyOrEnterEvent event, TentacleNavigationContext tentacleNavigationContext) {
        executeFileFromAqlTab(
                artifactFile,
                ContentKey.createNoContentFound(),
                event,
                tentacleNavigationContext);
    }

    /**
     * A null disk entry and a null device; a null device means the primary online Ultimate is
     * used.
     */
    public static void executeOnUltimateOrEmulator(ArtifactFile target, KeyOrEnterEvent event) {
        executeOnUltimateOrEmulator(target, null, event, null);
    }

    /**
     * Passes a directory entry on the disk image, with no specific device.
     */
    public static void executeOnUltimateOrEmulator(ArtifactFile target, Integer entryOnDisk, KeyOrEnterEvent event) {
        executeOnUltimateOrEmulator(target, entryOnDisk, event, null);
    }

    /**
     * Sends to the given device, with no disk entry.
     */
    public static void executeOnUltimateOrEmulator(ArtifactFile target, KeyOrEnterEvent event, U64Device u64Device) {
        executeOnUltimateOrEmulator(target, null, event, u64Device);
    }

    /**
     * The key code picks the target. Y and U go to an Ultimate, with the last argument false for Y
     * and true for U. J, K and L go to the emulator, where the third argument is true only for J
     * and the fourth only for L. The menus below label Y "Mount & Run", U "Mount", K "Mount in
     * Emulator", L "Mount & Run in Emulator" and J "View Disk". Any other key does nothing.
     */
    private static void executeOnUltimateOrEmulator(ArtifactFile target, Integer entryOnDisk, KeyOrEnterEvent event, U64Device u64Device) {
        if (KeyCode.Y.equals(event.getKeyCode()) || KeyCode.U.equals(event.getKeyCode())) {
            try {
                U64Service u64Service = U64Service.getInstance();
                U64Device targetDevice = u64Device == null ? u64Service.getPrimaryDeviceOnline() : u64Device;

                ExecuteFileService.getInstance().executeOnUltimate(
                        targetDevice,
                        target.getPath(),
                        entryOnDisk,
                        KeyCode.U.equals(event.getKeyCode()));
            } catch (NoUltimateDeviceOnlineException nue) {
                // Caught separately from other exceptions so a missing device gets its own notice.
                FlashNotificationSupport.flashNotificationTextError("No Ultimate was online");
            } catch (Exception e) {
                FlashNotificationSupport.flashNotificationTextError("Error when sending file to Ultimate");
                LOGGER.error("Error during send: {}", e.getMessage());
            }
        } else if (KeyCode.J.equals(event.getKeyCode()) ||
                KeyCode.K.equals(event.getKeyCode()) ||
                KeyCode.L.equals(event.getKeyCode())) {
            ExecuteFileService.getInstance().executeOnEmulator(target, entryOnDisk, KeyCode.J.equals(event.getKeyCode()), KeyCode.L.equals(event.getKeyCode()));
        }
    }

    /**
     * Opens the folder page with no state owner.
     */
    public static void transferToFolderPage(ViewFolderController.FOLDER_TYPES folderType) {
        transferToFolderPage(folderType, null);
    }

    /**
     * When no owner is given, a new Object is passed to keepStateFor instead of null. The folder
     * type is injected with "/" as the folder.
     */
    public static void transferToFolderPage(ViewFolderController.FOLDER_TYPES folderType, Object keepStateFor) {
        TentacleLayoutManager.getInstance().activateLayout(
                "main",
                "{{resolve}}-view-folderimage",
                LayoutInjectContextBuilder
                        .newBuilder()
                        .keepStateFor(keepStateFor != null ? keepStateFor : new Object())
                        .addInject("folderType", "/", folderType)
                        .build());
    }

    /**
     * Disables the "aql" controller group and shows the pane view for the content key built from
     * the ids. Unlike executeFileFromAqlTab, no post hook enables the group again here.
     */
    public static void transferToPreviewPage(String itemId, Integer categgoryId, Object keepStateFor) {

        TentacleBase.alterControllerGroupState("aql", false);

        TentacleLayoutManager.getInstance().activateLayout("main",
                "{{resolve}}-paneview",
                LayoutInjectContextBuilder.newBuilder()
                        .keepStateFor(keepStateFor)
                        .addInject("contentKey",
                                ContentKey.newBuilder()
                                        .itemId(itemId)
                                        .categoryId(categgoryId)
                                        .build())
                        .build()
        );
    }

    /**
     * Shows the pane view for a local file or folder with a no-content key; the artifact file and
     * the display name are injected as well.
     */
    public static void transferToPreviewPageForFile(ArtifactFile artifactFile, Object keepStateFor, String fileOrFolderName) {

        TentacleBase.alterControllerGroupState("aql", false);

        TentacleLayoutManager.getInstance().activateLayout("main",
                "{{resolve}}-paneview",
                LayoutInjectContextBuilder.newBuilder()
                        .keepStateFor(keepStateFor)
                        .addInject("contentKey", ContentKey.createNoContentFound())
                        .addInject("dirOrFile", artifactFile)
                        .addInject("fileOrFolderName", fileOrFolderName)
                        .build()
        );
    }

    /**
     * Downloads using the entry's name as the first and the third argument and its category id as
     * the second.
     */
    public static File getFile(SidifyProviderCategoryTreeType sidfyEntry) {

        return DownloadArtifactsService.getInstance().downloadItem(
                sidfyEntry.getName(),
                sidfyEntry.getCategory().getId(),
                sidfyEntry.getName());
    }

    /**
     * Prefers filePath, which nested nodes from attachFilesToPublicTree carry, over name. Flat
     * nodes hold the full path id in name, so both kinds resolve to the entry's full path.
     */
    public static File getFile(UserCollectionTreeType userCollectionEntry) {
        return DownloadArtifactsService.getInstance().downloadItem(
                userCollectionEntry.getItemId(),
                userCollectionEntry.getCategoryId(),
                userCollectionEntry.getFilePath() != null ? userCollectionEntry.getFilePath() : userCollectionEntry.getName());
    }

    /**
     * Local files are returned as they are. Latest-release, collection and Sidify entries are
     * downloaded synchronously on the calling thread and wrapped. Any other value type gives null.
     */
    public static ArtifactFile getArtifactFile(TreeItem<TreeBaseParent> treeItem) {
        TreeBaseParent value = treeItem.getValue();
        if (value instanceof ArtifactFile) {
            return (ArtifactFile) value;
        } else if (value instanceof LatestReleaseTreeType) {
            return ArtifactFile.toArtifactFile(getFile((LatestReleaseTreeType) value));
        } else if (value instanceof UserCollectionTreeType) {
            return ArtifactFile.toArtifactFile(getFile((UserCollectionTreeType) value));
        } if (value instanceof SidifyProviderCategoryTreeType) {
            return ArtifactFile.toArtifactFile(getFile((SidifyProviderCategoryTreeType) value));
        }
        return null;
    }

    /**
     * The release node's name holds the entry's full path id, which is used as the file path to
     * download.
     */
    public static File getFile(LatestReleaseTreeType latestCollectionEntry) {
        return DownloadArtifactsService.getInstance().downloadItem(
                latestCollectionEntry.getItemId(),
                latestCollectionEntry.getCategoryId(),
                latestCollectionEntry.getName());

    }

    /**
     * Downloads the file for one content entry of a search result; every menu action below calls
     * this when clicked, not when the menu is built.
     */
    public static File getFile(SearchResultItem searchResult, ContentEntry contentEntry) {
        return DownloadArtifactsService.getInstance().downloadItem(searchResult, contentEntry);
    }

    /**
     * Wraps the ids into a ContentKey and delegates.
     */
    public static void executeFile(ArtifactFile target, String itemId, Integer categoryId, KeyOrEnterEvent event) {
        executeFile(target, ContentKey.create(itemId, categoryId), event);
    }

    /**
     * A SID opens the sidify player view in the main tab. Otherwise Shift+Enter runs the file on
     * the emulator or SID player via Platform.runLater, and any other event opens the file view
     * with the file and its content key.
     */
    public static void executeFile(ArtifactFile target, ContentKey contentKey, KeyOrEnterEvent event) {

        if (Support.isSid(target.getPath())) {
            List<TentacleInjectContext> injectContext = LayoutInjectContextBuilder.newBuilder()
                    .addInject("file", target.getPath(), contentKey)
                    .addInject("startOverride").build();
            TentacleLayoutManager.getInstance().activateLayout(
                    "main",
                    "{{resolve}}-view-sidifyplayer",
                    injectContext);
        } else if (event.isKeyShiftEnterEvent()) {
            Platform.runLater(() ->
                    ExecuteFileService.getInstance().executeOnEmulatorOrSidplayer(target, true));
        } else {
            TentacleLayoutManager.getInstance().activateLayout(
                    "main",
                    "{{resolve}}-fileview",
                    "fileAndContentKey",
                    target, contentKey);
        }
    }

    /**
     * A SID opens the AQL SID view. The "aql" controller group is disabled during activation and
     * re-enabled by the post hook, the listed components keep their state, and filetype "SID" is
     * published. Shift+Enter runs the file as in executeFile. When the navigation context asks for
     * no action, nothing happens. Otherwise the context's tab and layout are activated the same
     * way and filetype "DISK" is published.
     */
    public static void executeFileFromAqlTab(ArtifactFile target, ContentKey contentKey, KeyOrEnterEvent event, TentacleNavigationContext tentacleNavigationContext) {

        if (Support.isSid(target.getPath())) {
            List<TentacleInjectContext> injectContext = LayoutInjectContextBuilder.newBuilder()
                    .addInject("file", target.getPath(), contentKey)
                    .addInject("startOverride")
                    .addInject("fileAndContentKey", target, contentKey)
                    .build();
            TentacleBase.alterControllerGroupState("aql", false);
            Runnable postHook = () -> TentacleBase.alterControllerGroupState("aql", true);
            TentacleLayoutManager.getInstance().activateLayout(
                    "main",
                    "aql-content-sidplay-view",
                    postHook,
                    LayoutInjectContextBuilder.newBuilder()
                            .keepStateForComponents("latestreleases_aql", "aqlsearch", "latestreleases_item")
                            .addInject(injectContext)
                            .build());
            MessagingService.getInstance().publish(GenericEvent.of("content_fileview_selected_filetype", "SID"));
        } else if (event.isKeyShiftEnterEvent()) {
            Platform.runLater(() ->
                    ExecuteFileService.getInstance().executeOnEmulatorOrSidplayer(target, true));
        } else if (!tentacleNavigationContext.isNoAction()) {
            TentacleBase.alterControllerGroupState("aql", false);

            Runnable postHook = () -> TentacleBase.alterControllerGroupState("aql", true);

            TentacleLayoutManager.getInstance().activateLayout(
                    tentacleNavigationContext.getTabId(),
                    tentacleNavigationContext.getLayoutId(),
                    postHook,
                    LayoutInjectContextBuilder.newBuilder()
                            .keepStateForComponents("latestreleases_aql", "aqlsearch", "aql-content-file-view", "contententry2pane", "contententry3pane", "contententry2paneexp", "latestreleases_item")
                            .addInject("fileAndContentKey", target, contentKey)
                            .addInject("contentKey", contentKey)
                            .build()
            );

            MessagingService.getInstance().publish(GenericEvent.of("content_fileview_selected_filetype", "DISK"));
        }
    }

    /**
     * Adds one "Add to" item per collection the user owns. Clicking one adds every selected
     * result, by item and category id, in the background and publishes a refresh for that
     * collection. If the user owns no collection, the notice appears while the menu is being
     * built, not on a click.
     */
    public static void addToFavouritesMenu(ContextMenuBuilder contextMenuBuilder, List<SearchResultItem> selectedItems) {
        boolean menuRendered = false;
        for (Artifact userCollection : ArtifactsService.getInstance().getUserCollections()
                .stream()
                .filter(Artifact::isCollectionMine).collect(Collectors.toList())) {
            menuRendered = true;
            contextMenuBuilder.addMenuItem(String.format("/Add to Favourites/Add to %s", userCollection.getName()), action ->
                    ExecutorUtil.executeAsync(() -> {

                        List<ContentCollectionItem> itemsToAdd = selectedItems.stream()
                                .map(sItem -> new ContentCollectionItem(sItem.getItemId(), sItem.getCategoryId()))
                                .collect(Collectors.toList());

                        ContentCollectionService.getInstance().addToCollection(userCollection.getUserCollectionId(), itemsToAdd);
                        MessagingService.getInstance().publish("refresh_user_collection", new RefreshUserCollectionThenForwardToInstall(userCollection));
                    }));
        }

        if (!menuRendered) {
            FlashNotificationSupport.flashNotificationTextLong("You need to create a Favourite collection first (Favourites -> Create Collection)");
        }
    }

    /**
     * With several entries, each entry that may be sent to an Ultimate gets its own submenu named
     * after its path id. With one entry, the items go straight into the root menu. With none,
     * nothing is added.
     */
    public static void attachUltimateMenu(ContentEntryContainer contentEntries, SearchResultItem searchResult, ContextMenuBuilder contextMenuBuilder) {

        if (contentEntries.getContentEntry().size() > 1) {

            for (ContentEntry entry : contentEntries.getContentEntry()) {
                if (Support.isContentEntryOkToSendToUltimate(entry)) {
                    String menu = "/" + entry.getPathId();
                    contextMenuBuilder.addMenu(menu);
                    attachUltimateMenuForContentEntry(contextMenuBuilder, searchResult, entry, menu);
                }
            }
        } else if (contentEntries.getContentEntry().size() == 1) {
            ContentEntry contentEntry = contentEntries.getContentEntry().get(0);
            if (Support.isContentEntryOkToSendToUltimate(contentEntry)) {
                attachUltimateMenuForContentEntry(contextMenuBuilder, searchResult, contentEntry, "");
            }
        }
    }

    public static void attachUltimateMenuForContentEntry(ContextMenuBuilder contentMenuBuilder, SearchResultItem searchResult, ContentEntry contentEntry) {
        attachUltimateMenuForContentEntry(contentMenuBuilder, searchResult, contentEntry, "");
    }

    /**
     * Builds all items under the attachTo prefix, with "" meaning the root. Sidify playlist items
     * are enabled only for ".sid" entries. Playlists the user does not own show an error when
     * clicked instead of adding the song. Each action downloads the file on click. Devices offline
     * at build time are listed with " (Offline)" but have no enable condition.
     */
    public static void attachUltimateMenuForContentEntry(ContextMenuBuilder contentMenuBuilder, SearchResultItem searchResult, ContentEntry contentEntry, String attachTo) {
        contentMenuBuilder.addMenu(attachTo + "/Ultimate");
        contentMenuBuilder.addSeparator(attachTo);
        boolean isSid = contentEntry.getPathId().toLowerCase().endsWith(".sid");

        contentMenuBuilder.addMenu(attachTo + "/Add to Sidify Favourites", () -> isSid);
        for (PlaylistInfo plist : PlaylistService.getInstance().getPlaylistsInfo()) {
            contentMenuBuilder.addMenuItem(attachTo + "/Add to Sidify Favourites/" + plist.getName(), () -> isSid, action -> {
                if (Support.isPlaylistMine(plist)) {
                    SidifyTrack sidifyTrack = new SidifyTrack(searchResult.getItemId(), searchResult.getCategoryId(), contentEntry.getPathId());
                    PlaylistService.getInstance().addSong(plist, sidifyTrack);
                } else {
                    GenericMessageDialogController
                            .withErrorProps("Sidify", "You can not add song to public lists!")
                            .show();
                }
            });
        }

        contentMenuBuilder.addMenuItem(attachTo + "/Ultimate/Mount & Run on Primary Ultimate", () -> true, evt ->
                executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(getFile(searchResult, contentEntry)), KeyOrEnterEvent.of(KeyCode.Y)), Support.Y_SHIFT);
        contentMenuBuilder.addMenuItem(attachTo + "/Ultimate/Mount on Primary Ultimate", () -> true, evt ->
                executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(getFile(searchResult, contentEntry)), KeyOrEnterEvent.of(KeyCode.U)), Support.U_SHIFT);
        contentMenuBuilder.addSeparator(attachTo + "/Ultimate");
        for (U64Device device : U64Service.getInstance().getDevices()) {
            String deviceMenuItem = device.getNameOrIp() + (device.getOnline() ? "" : " (Offline)");
            contentMenuBuilder.addMenu(attachTo + "/Ultimate/" + deviceMenuItem);
            contentMenuBuilder.addMenuItem(attachTo + "/Ultimate/" + deviceMenuItem + "/Mount & Run", evt ->
                    executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(getFile(searchResult, contentEntry)), KeyOrEnterEvent.of(KeyCode.Y), device));

            contentMenuBuilder.addMenuItem(attachTo + "/Ultimate/" + deviceMenuItem + "/Mount", evt ->
                    executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(getFile(searchResult, contentEntry)), KeyOrEnterEvent.of(KeyCode.U), device));

            // Java evaluates ftpFilesWithDialog, with the downloaded file, before
            // launchSelectFtpFolderDialog is called with its result.
            contentMenuBuilder.addMenuItem(attachTo + "/Ultimate/" + deviceMenuItem + "/Copy to Device", evt ->
                    SelectFTPFolderController.launchSelectFtpFolderDialog(
                            device.getIpAddress(),
                            FTPService.ftpFilesWithDialog(
                                    Support.itemLoList(getFile(searchResult, contentEntry)), device.getIpAddress(), Support.JOB_TYPE.U64_FTP)));
        }
        contentMenuBuilder.addMenuItem(attachTo + "/Mount in Emulator", () -> true, evt ->
                executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(getFile(searchResult, contentEntry)), KeyOrEnterEvent.of(KeyCode.K)), Support.K_SHIFT);
        contentMenuBuilder.addMenuItem(attachTo + "/Mount & Run in Emulator", () -> true, evt ->
                executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(getFile(searchResult, contentEntry)), KeyOrEnterEvent.of(KeyCode.L)), Support.L_SHIFT);
        contentMenuBuilder.addMenuItem(attachTo + "/View Disk in New Window", () -> true, evt ->
                executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(getFile(searchResult, contentEntry)), KeyOrEnterEvent.of(KeyCode.J)), Support.J_SHIFT);
        contentMenuBuilder.addMenuItem(attachTo + "/Save File...", () -> true, evt ->
                Support.chooseDirAndSaveFile(getFile(searchResult, contentEntry)));
    }

    private static ArtifactFile resolveLastSelectedFile() {

        Object selectedItem = GlobalRepoService.getInstance().get("selectedItem");
        if (selectedItem instanceof ArtifactFile) {
            return (ArtifactFile) selectedItem;
        } else {
            TreeItem<TreeBaseParent> selectedItem1 = (TreeItem<TreeBaseParent>) GlobalRepoService.getInstance().get("selectedItem");
            if (selectedItem1 == null) {
                return null;
            }
            return MainTreeUtil.getArtifactFile(selectedItem1);
        }
    }

    /**
     * Same menu as for catalogue entries, but for a local file, with no download step. "Delete
     * File..." is enabled only for modifiable files; after confirmation it deletes the file and
     * refreshes the IMAGES area. T64 files also get items that first convert to a temporary D64;
     * the Mount & Run conversion passes disk entry 0.
     */
    public static void attachUltimateMenuForFile(ContextMenuBuilder contentMenuBuilder, ArtifactFile file) {
        contentMenuBuilder.addMenu("/Ultimate");
        contentMenuBuilder.addSeparator();
        contentMenuBuilder.addMenuItem("/Ultimate/Mount & Run on Primary Ultimate", () -> true, evt ->
                executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.Y), null), Support.Y_SHIFT);
        contentMenuBuilder.addMenuItem("/Ultimate/Mount on Primary Ultimate", () -> true, evt ->
                executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.U), null), Support.U_SHIFT);

        contentMenuBuilder.addSeparator("/Ultimate");
        for (U64Device device : U64Service.getInstance().getDevices()) {
            String deviceMenuItem = device.getNameOrIp() + (device.getOnline() ? "" : " (Offline)");
            contentMenuBuilder.addMenu("/Ultimate/" + deviceMenuItem);
            contentMenuBuilder.addMenuItem("/Ultimate/" + deviceMenuItem + "/Mount & Run", evt ->
                    executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.Y), device));

            contentMenuBuilder.addMenuItem("/Ultimate/" + deviceMenuItem + "/Mount", evt ->
                    executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.U), device));

            contentMenuBuilder.addMenuItem("/Ultimate/" + deviceMenuItem + "/Copy to Device", evt ->
                    SelectFTPFolderController.launchSelectFtpFolderDialog(
                            device.getIpAddress(),
                            FTPService.ftpFilesWithDialog(
                                    Support.itemLoList(file.getPath()), device.getIpAddress(), Support.JOB_TYPE.U64_FTP)));
        }
        contentMenuBuilder.addMenuItem("/Mount in Emulator", () -> true, evt ->
                executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.K)), Support.K_SHIFT);
        contentMenuBuilder.addMenuItem("/Mount & Run in Emulator", () -> true, evt ->
                executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.L)), Support.L_SHIFT);
        contentMenuBuilder.addMenuItem("/View Disk in New Window", () -> true, evt ->
                executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.J)), Support.J_SHIFT);

        contentMenuBuilder.addSeparator();
        contentMenuBuilder.addMenuItem("/Save File...", () -> true, evt -> Support.chooseDirAndSaveFile(file.getPath()));
        contentMenuBuilder.addMenuItem("/Delete File...", () -> file.isModifieable(), evt -> {

            // The confirmation dialog is owned by the owner of the primary stage, not by the stage
            // itself.
            GenericMessageDialogController.withConfirmProps("Delete File", "Are you sure?", Support.getPrimaryStage().getOwner())
                    .withErrorImage()
                    .withCallback(controller -> {
                        GenericMessageDialogController ctrl = (GenericMessageDialogController) controller;
                        if (ctrl.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM) {
                            FileUtils.deleteQuietly(file.getPath());
                            Support.refreshTree(Support.TREE_AREAS.IMAGES);
                        }
                    })
                    .show();
        });
        if (Support.isFileOfType(file.getPath(), "t64")) {
            contentMenuBuilder.addSeparator();
            contentMenuBuilder.addMenuItem("/Convert to D64 and Mount in Emulator", () -> true, evt ->
                    executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(D64Converter.fromT64ToD64UseTmpStorage(file.getPath())), KeyOrEnterEvent.of(KeyCode.K)), Support.R_SHIFT);
            contentMenuBuilder.addMenuItem("/Convert to D64 and Mount & Run in Emulator", () -> true, evt ->
                    executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(D64Converter.fromT64ToD64UseTmpStorage(file.getPath())), 0, KeyOrEnterEvent.of(KeyCode.L)), Support.T_SHIFT);
            contentMenuBuilder.addMenuItem("/Convert to D64 and View Disk in New Window", () -> true, evt ->
                    executeOnUltimateOrEmulator(ArtifactFile.toArtifactFile(D64Converter.fromT64ToD64UseTmpStorage(file.getPath())), KeyOrEnterEvent.of(KeyCode.J)), Support.B_SHIFT);
        }
    }

    /**
     * The disk entry is passed only for the primary Ultimate's Y and U items and for emulator
     * Mount & Run (L). Per-device items, emulator Mount (K) and View Disk (J) ignore it.
     */
    public static void attachUltimateMenuForFileAndPosition(ContextMenuBuilder contentMenuBuilder, ArtifactFile file, Integer
            entry, Runnable postHook) {

        contentMenuBuilder.addMenu("/Ultimate");

        contentMenuBuilder.addSeparator();
        contentMenuBuilder.addMenuItem("/Ultimate/Mount & Run on Primary Ultimate", () -> true, evt ->
                executeOnUltimateOrEmulator(file, entry, KeyOrEnterEvent.of(KeyCode.Y)), Support.Y_SHIFT);
        contentMenuBuilder.addMenuItem("/Ultimate/Mount on Primary Ultimate", () -> true, evt ->
                executeOnUltimateOrEmulator(file, entry, KeyOrEnterEvent.of(KeyCode.U)), Support.U_SHIFT);

        contentMenuBuilder.addSeparator("/Ultimate");
        for (U64Device device : U64Service.getInstance().getDevices()) {
            String deviceMenuItem = device.getNameOrIp() + (device.getOnline() ? "" : " (Offline)");
            contentMenuBuilder.addMenu("/Ultimate/" + deviceMenuItem);
            contentMenuBuilder.addMenuItem("/Ultimate/" + deviceMenuItem + "/Mount & Run", evt ->
                    executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.Y), device));

            contentMenuBuilder.addMenuItem("/Ultimate/" + deviceMenuItem + "/Mount", evt ->
                    executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.U), device));

            contentMenuBuilder.addMenuItem("/Ultimate/" + deviceMenuItem + "/Copy to Device", evt ->
                    SelectFTPFolderController.launchSelectFtpFolderDialog(
                            device.getIpAddress(),
                            FTPService.ftpFilesWithDialog(
                                    Support.itemLoList(file.getPath()), device.getIpAddress(), Support.JOB_TYPE.U64_FTP)));
        }
        contentMenuBuilder.addMenuItem("/Mount in Emulator", () -> true, evt ->
                executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.K)), Support.K_SHIFT);
        contentMenuBuilder.addMenuItem("/Mount & Run in Emulator", () -> true, evt ->
                executeOnUltimateOrEmulator(file, entry, KeyOrEnterEvent.of(KeyCode.L)), Support.L_SHIFT);
        contentMenuBuilder.addMenuItem("/View Disk in New Window", () -> true, evt ->
                executeOnUltimateOrEmulator(file, KeyOrEnterEvent.of(KeyCode.J)), Support.J_SHIFT);

        contentMenuBuilder.addSeparator();
        contentMenuBuilder.addMenuItem("/Save File...", () -> true, evt -> Support.chooseDirAndSaveFile(file.getPath()));

        if (Support.isFileOfType(file.getPath(), "t64")) {
            contentMenuBuilder.addSeparator();
            // These conversions call executeOnEmulator directly with entry 0. The flags are
            // false,false for Mount, false,true for Mount & Run and true,false for View, the same
            // pattern that the K, L and J keys produce.
            contentMenuBuilder.addMenuItem("/Convert to D64 and Mount in Emulator", () -> true, evt ->
                    ExecuteFileService.getInstance().executeOnEmulator(ArtifactFile.toArtifactFile(D64Converter.fromT64ToD64UseTmpStorage(file.getPath())), 0, false, false), Support.R_SHIFT);
            contentMenuBuilder.addMenuItem("/Convert to D64 and Mount & Run in Emulator", () -> true, evt ->
                    ExecuteFileService.getInstance().executeOnEmulator(ArtifactFile.toArtifactFile(D64Converter.fromT64ToD64UseTmpStorage(file.getPath())), 0, false, true), Support.T_SHIFT);
            contentMenuBuilder.addMenuItem("/Convert to D64 and View Disk in New Window", () -> true, evt ->
                    ExecuteFileService.getInstance().executeOnEmulator(ArtifactFile.toArtifactFile(D64Converter.fromT64ToD64UseTmpStorage(file.getPath())), 0, true, false), Support.B_SHIFT);
        }
    }

    /**
     * True when no item has a different type, so an empty list gives true. A null item gives type
     * null and fails the test unless type is null.
     */
    public static boolean isAllFilesOfType(List<TreeItem<TreeBaseParent>> selectedItems, TreeBaseParent.TYPE type) {
        return selectedItems.stream()
                .filter(item -> getNodeType(item) != type)
                .findFirst()
                .isEmpty();
    }

    /**
     * True when every item has the type and the extension, compared case-insensitively; an empty
     * list gives true because 0 equals its size of 0.
     */
    public static boolean isAllFilesOfTypeAndEndingWith(List<TreeItem<TreeBaseParent>> selectedItems, TreeBaseParent.TYPE type, String extension) {
        return selectedItems.stream()
                .filter(item -> getNodeType(item) == type && FilenameUtils.isExtension(item.getValue().getName().toLowerCase(), extension))
                .count() == selectedItems.size();
    }

    /**
     * Single-item form of the check: the type must match and the lowercased name must end in the
     * extension.
     */
    public static boolean isFileOfTypeAndEndingWith(TreeItem<TreeBaseParent> selectedItem, TreeBaseParent.TYPE type, String extension) {
        return selectedItem.getValue().getType() == type && FilenameUtils.isExtension(selectedItem.getValue().getName().toLowerCase(), extension);
    }

    /**
     * Builds a sibling path with only the last extension replaced. /music/tune.sid with "prg"
     * gives /music/tune.prg, "a.b.sid" gives "a.b.prg", and a name without an extension just gains
     * ".prg". Directories are rejected with IllegalArgumentException.
     */
    public static File getFilenamePathWithDifferentExtension(File file, String extension) {
        if (file.isDirectory()) {
            throw new IllegalArgumentException("File " + file + " needs to be dir");
        }
        return new File(file.getParent() + "/" + FilenameUtils.removeExtension(file.getName()) + "." + extension);
    }

    /**
     * Receives "clear_cached_artifacts_event" through the registration in the static initializer.
     * It drops the latest-releases cache, so the next getLatestReleases call reloads it, forces
     * the artifacts database to reload, and asks every area of both trees to refresh.
     */
    public static final class StaticConsumer {

        @Message(type = "clear_cached_artifacts_event")
        public void ___clearCachedArtifacts() {
            MainTreeUtil.latestReleases = null;
            ArtifactsService.getInstance().getArtifactsDb(true);
            MessagingService.getInstance().publish("refresh_tree", new RefreshTreeEvent(Support.TREES.BOTH, Support.TREE_AREAS.ALL));
        }
    }
}
