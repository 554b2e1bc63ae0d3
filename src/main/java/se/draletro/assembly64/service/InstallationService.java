/*
 * Installs downloadable artifacts, user collections and private folders into local work locations,
 * and converts folders to D64 images in the background. A remote artifact goes through
 * installEntry: the archive is fetched over FTP into the temp folder, or taken over from another
 * worker, then unzipped into the location under the artifact's prefix, and its version is stored
 * through updateDb. installDelta applies the deltas newer than the stored version, and
 * dynamic-import deltas are split by unpackDynamic into alphabetical bucket folders, chosen by
 * findDestination with checkMatch and peek. User collections are unpacked under Favourites with a
 * per-location checksum file that decides whether a location needs refreshing. The
 * conversionController field lets only one D64 conversion run at a time.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.CancelableTaskRegistry;
import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.GenericMessageDialogController;
import se.draletro.assembly64.fx.ProgressBarService;
import se.draletro.assembly64.fx.ProgressDBController;
import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.ArtifactDelta;
import se.draletro.assembly64.model.ArtifactType;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.ContentCollectionItem;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.LocationAndArchiveStatus;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.PrivateFolder;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.model.event.DownloadUserCollectionEvent;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.LocalStorageUtil;

public class InstallationService {
    /**
     * Bucket parent folder used for dynamic-import folders whose upper-cased name starts with a
     * digit; other names use a folder named after their first character.
     */
    private static final String NBR_FOLDER = "0-9";

    /**
     * Minimum length of names after formatDir; findDestination compares character positions 1 up
     * to this value minus one, so positions 1, 2 and 3.
     */
    private static final Integer CHUNCK_LENGTH = 4;

    /**
     * Name of the per-location metadata folder that updateDb creates before writing the installed
     * version.
     */
    private static final String DB_FOLDER = ".db";

    /**
     * Sentinel returned by checkMatch meaning the current position is inside the range and the
     * next character must decide.
     */
    private static final String CONT = "cont";

    /**
     * Sentinel from peek meaning the following character is below the upper bound. Callers compare
     * it by reference, which works because peek only returns these constants.
     */
    private static final String MATCH = "match";

    /**
     * Sentinel meaning the name is not in the current bucket pair and the next pair should be
     * tried. findDestination checks it with == because checkMatch returns the constant itself.
     */
    private static final String BRK = "break";
    /**
     * Returned by peek when the characters are equal; checkMatch treats it the same as BRK.
     */
    private static final String PEEKMORE = "s";

    private static Logger LOGGER = LoggerFactory.getLogger(InstallationService.class);
    /**
     * Created eagerly when the class loads, so the constructor's registration with
     * MessagingService happens before any caller uses the service.
     */
    private static InstallationService instance = new InstallationService();

    private PathService pathService;
    private UserService userService;
    private ArtifactsService artifactsService;
    private FTPService ftpService;
    private UnzipService unzipService;
    private ComponentSettingService componentSettingService;
    private JsonPersistService jsonPersistService;

    /**
     * Non-null only while a D64 conversion runs. The async task's finally block sets it back to
     * null, and convertToD64s refuses to start another conversion until then.
     */
    private ProgressDBController conversionController;
    private NewlyAddedArtifactEntryService newlyAddedArtifactEntryService;

    private InstallationService() {
        MessagingService.getInstance().register(this);
        pathService = PathService.getInstance();
        ftpService = FTPService.getInstance();
        artifactsService = ArtifactsService.getInstance();
        userService = UserService.getInstance();
        unzipService = UnzipService.getInstance();
        componentSettingService = ComponentSettingService.getInstance();
        jsonPersistService = JsonPersistService.getInstance();
        newlyAddedArtifactEntryService = NewlyAddedArtifactEntryService.getInstance();
    }

    public static InstallationService getInstance() {
        return instance;
    }

    /**
     * Builds the path from the location path without its ending slash, then the db folder path
     * from PathService, then "lastinstalled.json".
     */
    private static File resolvedLatestInstallationsFile(LocationAndArchiveStatus location) {
        return new File(se.draletro.assembly64.Support.removeEndingSlash(location.getLocation().getPath())+ PathService.getInstance().getDbFolderPath() + "lastinstalled.json");
    }

    /**
     * Returns the names of the direct subdirectories of root in natural String order, which is
     * case-sensitive by char code. If root is missing or not a directory, listFiles returns null,
     * the stream throws, and null is returned; findDestination treats that as "no destination".
     */
    private static String[] getImmedateSubdirs(File root) {
        try {
            return Arrays.stream(root.listFiles()).filter(item -> item.isDirectory()).map(item -> item.getName()).sorted().collect(Collectors.toList()).toArray(new String[0]);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces each character that is not a letter or digit with 'A', then right-pads with 'A' to
     * at least four characters; longer names are not cut. For example "C-64" becomes "CA64" and
     * "AB" becomes "ABAA".
     */
    private static String formatDir(String dir) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < dir.length(); i++) {
            char c = dir.charAt(i);
            if (Character.isAlphabetic(c) || Character.isDigit(c)) {
                result.append(c);
            } else {
                result.append("A");
            }
        }
        return StringUtils.rightPad(result.toString(), CHUNCK_LENGTH, "A");
    }

    /**
     * Takes the text before the first '-' of a bucket name such as "ACE - AZT", trims it and
     * formats it, giving "ACEA" as the lower bound. A name starting with '-' yields "" and so
     * "AAAA".
     */
    private static String getFirstPartOfDir(String dir) {
        return formatDir(dir.split("-")[0].trim());
    }

    /**
     * Decides, for character position c, how a source name relates to the bucket pair
     * (sub_dirs[i], sub_dirs[i+1]) with bounds subdir_from and subdir_to. It returns sub_dirs[i]
     * for a match, CONT to look at position c+1, or BRK to try the next pair. The first three
     * branches apply only from i = 2 on, and only when the bounds differ at position c-1; at that
     * point a character outside [start, end] can still match. For example source "BAKE" against
     * "BAAA".."BGAA" with i=0 and c=1 compares 'A' with ['A','G'), so it falls to the fourth
     * branch and returns sub_dirs[0].
     */
    private static String checkMatch(int curr, int start_ord, int end_ord, String source_dir, String subdir_from, String subdir_to, int i, int c, String[] sub_dirs) {
        // Inside the half-open range, and an earlier position already separates the bounds, so
        // bucket i is taken at once.
        if (start_ord <= curr && curr < end_ord &&
            i > 1 &&
            subdir_from.charAt(c - 1) != subdir_to.charAt(c - 1)
        ) {
            return sub_dirs[i];
        } else if (start_ord <= curr && curr <= end_ord
            && i > 1
            && subdir_from.charAt(c - 1) != subdir_to.charAt(c - 1)) {
            return CONT;
        } else if (i > 1
            && subdir_from.charAt(c - 1) != subdir_to.charAt(c - 1)
        ) {
            // Equal to the upper bound but below the lower one: the next character of the source
            // is compared with the upper bound's next character through peek, as long as c is not
            // the last compared position.
            if (curr == end_ord) {
                if (c < CHUNCK_LENGTH - 1) {
                    String res = peek(source_dir, subdir_from, subdir_to, c + 1);
                    // MATCH means the source's next character is below the upper bound's, so the
                    // name sorts before sub_dirs[i+1].
                    if (res == MATCH) {
                        return sub_dirs[i];
                    } else if (res == BRK) {
                        return BRK;
                    } else {
                        return BRK;
                    }
                } else {
                    // At the last compared position there is nothing left to peek at, so equality
                    // with the upper bound counts as bucket i.
                    return sub_dirs[i];
                }
            } else if (curr <
                end_ord) {
                return sub_dirs[i];
            } else {
                return BRK;
            }
        } else if (start_ord <= curr &&
            curr < end_ord
            && start_ord != end_ord
        ) {
            return sub_dirs[i];
        } else if (start_ord <= curr && curr <= end_ord) {
            return CONT;
        } else {
            return BRK;
        }
    }

    /**
     * Compares the source character at peek_into with the upper bound's character at the same
     * index: smaller gives MATCH, larger gives BRK, equal gives PEEKMORE. Both strings come from
     * formatDir, so index 3 exists whenever peek_into is below CHUNCK_LENGTH.
     */
    private static String
    peek(
        String curr,
        String subdir_from,
        String subdir_to,
        int peek_into
    ) {
        int c_ord = curr.charAt(peek_into);
        int e_ord = subdir_to.charAt(peek_into);

        if (c_ord < e_ord) {
            return MATCH;
        } else if (c_ord > e_ord) {
            return BRK;
        } else {
            return PEEKMORE;
        }
    }

    /**
     * Converts every path under base through D64Converter on a background thread, showing a
     * progress dialog with a cancel task. If a conversion is already running, an error dialog is
     * shown, the running progress window is brought forward, and the method returns without
     * starting anything.
     */
    public void convertToD64s(File base) {
        if (conversionController != null) {
            GenericMessageDialogController genericMessageDialogController = GenericMessageDialogController.withErrorProps("For your own safety...", "You cannot do more tasks at a time");
            genericMessageDialogController.show();
            conversionController.getStage().show();
            return;
        }
        CancelableTask cancelTask = CancelableTask.ofIsolatedTask();
        try {
            // The dialog gets its own isolated cancel task together with the base path and the
            // text shown when it finishes; the task lambda polls that cancel task.
            conversionController = (ProgressDBController) GuiUtils2.showDialog(DialogProperties
                .newBuilder()
                .fxml("progressbar-db-update-view.fxml")
                .title("Progress")
                .bare()
                .owner(Support.getPrimaryStage())
                .params(3, cancelTask, base.getAbsolutePath(), "Finished conversion")
                .build()
            );
            conversionController.increaseProgress();
            // Runs on an executor thread, so the caller returns as soon as the dialog is open.
            NonReturningTask task = () -> {
                try {
                    // try-with-resources closes the directory stream even when cancellation throws
                    // out of forEach.
                    try (Stream<Path> walk = Files.walk(base.toPath())) {
                    walk.forEach((item) -> {
                        try {
                            // Every walked path is handed over, directories included. A failure
                            // for one file is logged and the walk goes on with the next path.
                            D64Converter.convertP00OrPrgOrT64ToD64(item.toFile());
                            // Checked after the current item is converted, so the item in hand is
                            // always finished before the stop.
                            if (cancelTask.isCancelled()) {
                                conversionController.progressDone("Conversion was cancelled");
                                // Throwing is the only way out of forEach. It skips the normal
                                // progressDone() below and leaves the task through the finally
                                // block.
                                throw new RuntimeException("Cancelled");
                            }
                            conversionController.setProgressLabel("Converting " + item.getFileName().toString());
                        } catch (Assembly64Exception ae) {
                            LOGGER.error("Unable to convert {}", item.toFile().getAbsolutePath());
                        }
                    });
                    }
                    conversionController.progressDone();
                } finally {
                    // Clearing the field here, whether the walk finished, was cancelled or failed,
                    // is what allows the next convertToD64s call to start.
                    conversionController = null;
                }
            };
            ExecutorUtil.executeAsync(task);
        } catch (Exception e) {
            LOGGER.error("Exception during convert", e);
        }

    }

    public void createDbFolder(File base) throws IOException {
        LocalStorageUtil.createDir(base, DB_FOLDER);
    }

    /**
     * Ensures the .db folder exists in the location, then stores a one-element list holding
     * version in the DB file that artifactsService resolves for this artifact. installDelta later
     * reads the latest version from that same file to choose which deltas to apply.
     */
    private void updateDb(LocationAndArchiveStatus base, Artifact entry, String version) throws Exception {
        LocalStorageUtil.createDir(LocalStorageUtil.getSubdirOrFile(base.getLocation(), DB_FOLDER));
        jsonPersistService.store(
            Arrays.asList(version),
            artifactsService.resolveDB(base, entry)
        );
    }

    /**
     * Message handler for "download_user_content": an add event (re)installs the collection, any
     * other event removes the listed items.
     */
    @Message(type = "download_user_content")
    public void ___downloadUserContent(DownloadUserCollectionEvent event) {
        LOGGER.info("Got downloadusercollection event for artifact {}", event.getArtifact().getName());
        if (event.isAdd()) {
            installUserCollection(event.getArtifact());
        } else {
            deleteUserContent(event);
        }
    }

    /**
     * For each item to delete, looks up its content entries once, then removes them from every
     * online location under Favourites/<collection>/<grouping name>/<item name without extension>.
     * Afterwards it writes the collection's new checksum so installUserCollection sees the
     * location as current, and publishes a single tree refresh at the end.
     */
    private void deleteUserContent(DownloadUserCollectionEvent event) {
        for (ContentCollectionItem itemToDelete: event.getItemsToDelete()) {
            ContentEntryContainer entryInfo = SearchService.getInstance().getSearchItems(itemToDelete.getItemId(), itemToDelete.getCategoryId());
            for (WorkLocation workLocation: UserService.getInstance().getOnlineLocations()) {
                String categoryName = CategoryMappingService.getInstance().getCategoryMappingByKey(itemToDelete.getCategoryId()).getGroupingName();
                File targetFolder = new File(workLocation.getPath() + "Favourites/" + event.getArtifact().getName() + "/" + categoryName + "/" + se.draletro.assembly64.Support.getValidFileName(FilenameUtils.removeExtension(itemToDelete.getName())));
                for (ContentEntry contentEntry: entryInfo.getContentEntry()) {
                    File fileToDelete = new File(targetFolder.getAbsolutePath() + "/" + contentEntry.getPathId());
                    // pathId comes from the search data; a value that resolves outside the item
                    // folder, for example through "..", is skipped instead of deleted.
                    if (!isInsideFolder(targetFolder, fileToDelete)) {
                        LOGGER.warn("Skipping deletion of {} outside of {}", fileToDelete.getPath(), targetFolder.getAbsolutePath());
                        continue;
                    }
                    FileUtils.deleteQuietly(fileToDelete);
                }
                // The exists check comes first because listFiles on a missing folder returns null.
                if (targetFolder.exists() && targetFolder.listFiles().length == 0) {
                    FileUtils.deleteQuietly(targetFolder);
                    LOGGER.info("Also deleted the empty dir {}", targetFolder.getAbsolutePath());
                }
                try {
                    // Written once per item and location with the same value. A write failure is
                    // rethrown and stops the remaining items as well as the refresh.
                    FileUtils.write(new File(workLocation.getPath() + "Favourites/" + event.getArtifact().getName() + "/.db/chksum"), String.valueOf(event.getArtifact().getUserCollectionChecksum()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        MessagingService.getInstance().publish("refresh_tree", RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.FAVOURITES, Support.TREE_AREAS.PUBLIC_COLLECTIONS));
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The added separator
     * means a sibling such as "Foo2" is not inside "Foo", and the folder itself does not count as
     * inside. If either path cannot be resolved, false is returned and the caller skips the file.
     */
    private static boolean isInsideFolder(File folder, File candidate) {
        try {
            String folderPath = folder.getCanonicalPath();
            String candidatePath = candidate.getCanonicalPath();
            return candidatePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Updates only the online locations whose stored collection checksum differs from the
     * artifact's. Each collection item is downloaded once into the temp "usercollections" folder,
     * then every outdated location gets a fresh Favourites/<name> folder with all zips unpacked
     * into it. When every location already matches, nothing happens, and no refresh or
     * notification is sent.
     */
    private void installUserCollection(Artifact entry) {
        List<WorkLocation> locationsToUpdated = new ArrayList<>();
        for (WorkLocation wLocation : UserService.getInstance().getOnlineLocations()) {
            Long chksum = Support.getChecksumFromUserCollection(wLocation, entry);
            if (!chksum.equals(entry.getUserCollectionChecksum())) {
                locationsToUpdated.add(wLocation);
            }
        }
        if (locationsToUpdated.size() > 0) {
            // getTmpFolderAsString is concatenated directly, so it is expected to end with a
            // separator.
            String downloadFolder = PathService.getInstance().getTmpFolderAsString() + "usercollections";
            File downloadFolderDir = new File(downloadFolder);
            try {
                FileUtils.forceMkdir(downloadFolderDir);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            List<Pair<File, SearchResultItem>> collectionItems = new ArrayList<>();
            boolean allItemsFetched = true;
            for (ContentCollectionItem item : ContentCollectionService.getInstance().getCollection(entry.getUserCollectionId())) {
                try {
                    // The cache name is built from item id and category id, so a zip already
                    // present from an earlier run or location is reused without downloading it
                    // again.
                    File downloadedFile = new File(downloadFolder + "/" + item.getItemId() + "_" + item.getCategoryId() + ".zip");
                    if (!downloadedFile.exists()) {
                        DownloadArtifactsService.getInstance().downloadTo(downloadedFile, item.getItemId(), item.getCategoryId());
                    }
                    SearchResultItem itemInfo = SearchService.getInstance().getItemInfo(item.getItemId(), item.getCategoryId());
                    collectionItems.add(Pair.of(downloadedFile, itemInfo));
                } catch (Exception e) {
                    LOGGER.error("Unable to install " + item.getItemId() + " cat " + item.getCategoryId());
                    // A failed item is left out of collectionItems, and this flag stops the
                    // checksum from being written, so the next add event tries these locations
                    // again.
                    allItemsFetched = false;
                }
            }
            for (WorkLocation workLocation: locationsToUpdated) {
                File collectionLocation = new File(workLocation.getPath() + "Favourites/" + entry.getName());
                // The whole collection folder is removed and recreated, so items dropped from the
                // collection disappear from the location.
                FileUtils.deleteQuietly(collectionLocation);
                // Delete old folders
                try {
                    FileUtils.forceMkdir(collectionLocation);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                for (Pair<File, SearchResultItem> item : collectionItems) {
                    String categoryNameToBeDeleted = CategoryMappingService.getInstance().getCategoryMappingByKey(item.getRight().getCategoryId()).getName();
                    File oldTargetDir = new File(workLocation.getPath() + "Favourites/" + entry.getName() + "/" + categoryNameToBeDeleted);
                    if (oldTargetDir.exists()) {
                        try {
                            se.draletro.assembly64.Support.deleteDir(oldTargetDir);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                for (Pair<File, SearchResultItem> item : collectionItems) {
                    String categoryName = CategoryMappingService.getInstance().getCategoryMappingByKey(item.getRight().getCategoryId()).getGroupingName();
                    // Items are grouped under the category's grouping name, with the item name
                    // made into a valid file name and its extension removed, matching the layout
                    // that deleteUserContent expects.
                    File targetName = new File(workLocation.getPath() + "Favourites/" + entry.getName() + "/" + categoryName + "/" + se.draletro.assembly64.Support.getValidFileName(FilenameUtils.removeExtension(item.getRight().getName())));
                    se.draletro.assembly64.Support.unpackZipToFolder(item.getLeft(), targetName);
                }
                try {
                    // Writing the checksum marks the location as up to date; it is skipped after
                    // any failed download so the location counts as outdated next time.
                    if (allItemsFetched) {
                        FileUtils.write(new File(workLocation.getPath() + "Favourites/" + entry.getName() + "/.db/chksum"), String.valueOf(entry.getUserCollectionChecksum()));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                LOGGER.info("Updated location {} and wrote checksum", workLocation.getPath());

            }
            LOGGER.info("Installed " + entry.getName());
            MessagingService.getInstance().publish("refresh_tree", RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.FAVOURITES, Support.TREE_AREAS.PUBLIC_COLLECTIONS));
            FlashNotificationSupport.flashNotificationTextOk("Updated collection " + entry.getName());
        }
    }

    /**
     * Chooses the install path by artifact kind. A user collection is synced; a remote artifact
     * gets a full install when absent, a delta update when artifactsService reports it outdated,
     * and nothing otherwise. A private folder is copied into Private/<folder name> of the location
     * when it is still registered. The probeable cancel task is only removed from the registry
     * here, in finally.
     */
    public void install(LocationAndArchiveStatus location, Artifact entry) throws Exception {
        CancelableTask cancelTask = CancelableTask.ofProbeableTask(Support.JOB_TYPE.ARTIFACT_JOB);
        try {
            if (Support.isUserCollection(entry)) {
                installUserCollection(entry);

            } else if (Support.isRemoteArtifact(entry)) {
                if (!artifactsService.isInstalled(location, entry)) {
                    installFull(location, entry);
                } else if (artifactsService.needsUpdate(location, entry)) {
                    installDelta(location, entry);
                }

            } else if (Support.isPrivateDir(entry)) {
                ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Installing local folder");
                PrivateFoldersService privateFoldersService = PrivateFoldersService.getInstance();
                if (privateFoldersService.exists(entry.getPrivateDirId())) {
                    PrivateFolder folder = privateFoldersService.getFolderById(entry.getPrivateDirId());
                            // The folder's checksum is refreshed before copying, and the
                            // installation checksum is updated after the copy from the same
                            // private folder id.
                            artifactsService.updateChecksumInPrivateFolder(entry.getPrivateDirId());
                            FileUtils.copyDirectory(
                                folder.getPath(),
                                LocalStorageUtil.getSubdirOrFile(
                                    LocalStorageUtil.getSubdirOrFile(location.getLocation(), "Private"),
                                    folder.getName()
                                )
                            );
                    artifactsService.updateChecksumInInstallation(location, entry.getPrivateDirId());
                }
            }
        } finally {
            CancelableTaskRegistry.getInstance().removeListener(cancelTask);
        }
    }

    /**
     * Full install of the main archive: unpacked in place, not treated as a delta, and its version
     * recorded by installEntry. Always returns null.
     */
    private String installFull(LocationAndArchiveStatus location, Artifact entry) throws Exception {
        installEntry(location, entry, entry.getBaseDir(), entry.getFile(), entry.getVersion(), false);
        return null;
    }

    /**
     * With createDelta set, applies every delta whose version number is above the version stored
     * in the DB, in the order the artifact lists them. For example, with a stored version of 3 and
     * deltas 2, 3, 4 and 5, only 4 and 5 are installed. Without createDelta, the installed folder
     * is deleted and the whole archive is installed again.
     */
    private void installDelta(LocationAndArchiveStatus location, Artifact entry) throws Exception {

        LOGGER.info("Updating " + entry.getName());

        if (entry.isCreateDelta()) {
            Integer latestUpdated = Support.getVersionAsInteger(artifactsService.getLatestVersion(artifactsService.resolveDB(location, entry)));
            List<ArtifactDelta> entries =
                entry
                    .getDeltas().stream()
                    .filter(item ->
                        Support.getVersionAsInteger(item.getVersion()) > latestUpdated
                    ).collect(Collectors.toList());

            CancelableTask cancelTask = CancelableTask.ofProbeableTask(Support.JOB_TYPE.ARTIFACT_JOB);
            try {
                for (ArtifactDelta e : entries) {
                    // Checked before each delta. Once the task stops running, the remaining deltas
                    // are skipped and the method returns after showing "Cancelling".
                    if (cancelTask.isRunning()) {
                        if (entry.isDynamicImport()) {
                            // Dynamic imports are only downloaded here (skipUnpack is true), so
                            // installEntry neither extracts nor records a version; unpackDynamic
                            // sorts the content into bucket folders and the version is stored
                            // right after.
                            File file = installEntry(
                                location,
                                entry,
                                entry.getBaseDir() + "/" + "delta",
                                e.getFile(),
                                e.getVersion(),
                                true,
                                true,
                                true
                            );
                            unpackDynamic(file, location, entry);
                            // Not storing the version after a cancel means this delta counts as
                            // pending and is applied again on the next update.
                            if (!cancelTask.isCancelled()) {
                                updateDb(location, entry, e.getVersion());
                            } else {
                                break;
                            }
                        } else {
                            // Non-dynamic deltas are unpacked and recorded inside installEntry
                            // itself.
                            installEntry(
                                location,
                                entry,
                                entry.getBaseDir() + "/" + "delta",
                                e.getFile(),
                                e.getVersion(),
                                true
                            );
                        }
                    } else {
                        ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Cancelling");
                        return;
                    }
                }

            } finally {
                CancelableTaskRegistry.getInstance().removeListener(cancelTask);
            }

        } else {
            ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Will delete current folder " + entry.getName() + ", please wait...");
            FileUtils.deleteQuietly(LocalStorageUtil.getSubdirOrFile(location.getLocation(), entry.getAbsoluteInstallationPath()));
            ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Installing new version");
            // isDelta is true here, but extractZip only gets delta handling when createDelta is
            // also set, which is false on this branch.
            installEntry(location, entry, entry.getBaseDir(), entry.getFile(), entry.getVersion(), true);
        }
    }

    /**
     * Convenience overload: unpack the archive and update the progress bar.
     */
    private File installEntry(LocationAndArchiveStatus installLocation, Artifact entry, String remotePath, String remoteName, String version, boolean isDelta) throws Exception {
        return installEntry(installLocation, entry, remotePath, remoteName, version, false, true, isDelta);
    }

    /**
     * Only handles REMOTE artifacts; any other type falls through to the final exception. It makes
     * up to three attempts, and only an unpack failure counts as one, since the downloaded file is
     * then deleted so the next attempt fetches it again. It returns the downloaded archive, or
     * null when the task is cancelled while waiting, downloading or before unpacking.
     */
    private File installEntry(LocationAndArchiveStatus installLocation, Artifact entry, String remotePath, String remoteName, String version, Boolean skipUnpack, Boolean updateProgressBar, boolean isDelta) throws Exception {
        CancelableTask cancelTask = CancelableTask.ofProbeableTask(Support.JOB_TYPE.ARTIFACT_JOB);
        try {
            int ctr = 0;
            int progressUpdated = 0;
            if (entry.getType() == ArtifactType.REMOTE) {
                // If the task is not running at the start, no attempt is made and the method ends
                // in the IllegalStateException below.
                while (ctr < 3 && cancelTask.isRunning()) {
                    LOGGER.info("Installing " + entry.getName());
                    ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Fetching " + entry.getName());
                    File target = new File(pathService.getTmpFolderAsString() + remoteName);
                    // Leaving this block skips the own download when another worker fetched the file
                    download:
                    if (target.exists() && ftpService.registerDownload(remoteName, FTPService.DOWNLOAD_STATUS.CHECK)) {
                        ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Waiting for other worker to finish downloading " + remoteName);
                        ProgressBarService.getInstance().increase(Support.JOB_TYPE.ARTIFACT_JOB, 1);
                        for (;;) {
                            if (!ftpService.registerDownload(remoteName, FTPService.DOWNLOAD_STATUS.CHECK)) {
                                LOGGER.info(remoteName + " was downloaded by another thread");
                                break;
                            }
                            if (!cancelTask.isCancelled()) {
                                Thread.sleep(500);
                            } else {
                                return null;
                            }
                        }
                    } else if (!target.exists()) {
                        if (ftpService.registerDownload(remoteName, FTPService.DOWNLOAD_STATUS.ADD)) {
                            ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Waiting for other worker to finish downloading " + remoteName);
                            ProgressBarService.getInstance().increase(Support.JOB_TYPE.ARTIFACT_JOB, 1);
                            for (; ; ) {
                                if (!ftpService.registerDownload(remoteName, FTPService.DOWNLOAD_STATUS.CHECK)) {
                                    LOGGER.info(remoteName + " was downloaded by another thread");
                                    break;
                                }
                                if (!cancelTask.isCancelled()) {
                                    Thread.sleep(1000);
                                } else {
                                    return null;
                                }
                            }
                            break download;
                        }
                        // Otherwise this thread fetches the file itself from remotePath into the
                        // temp folder.
                        ftpService.getFile(remotePath, remoteName, target, Support.JOB_TYPE.ARTIFACT_JOB);
                        if (cancelTask.isCancelled()) {
                            return null;
                        }
                    } else if (target.exists()) {
                        LOGGER.info("Target " + target.getAbsolutePath() + " was already downloaded");
                    }
                    // The counter limits this progress step to the first two passes, so retries
                    // after a failed unpack do not keep advancing the bar.
                    if (progressUpdated < 2 && updateProgressBar) {
                        ProgressBarService.getInstance().stepDone(Support.JOB_TYPE.ARTIFACT_JOB);
                    }
                    progressUpdated++;
                    if (cancelTask.isCancelled()) {
                        return null;
                    }
                    // Download-only mode returns before any DB write; the caller must record the
                    // version itself.
                    if (skipUnpack) {
                        ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Done");
                        MessagingService.getInstance().publish("play_sound", "downloaded");
                        return target;
                    } else {
                        try {
                            ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Installing file " + entry.getName() + " at " + LocalStorageUtil.getSubdirOrFile(installLocation.getLocation(), entry.getPrefix()));
                            // Extracts into the location under the artifact's prefix and registers
                            // the returned paths as newly added. The last argument requests delta
                            // handling only when this is a delta install of an artifact with
                            // createDelta set.
                            newlyAddedArtifactEntryService.registerPath(
                                unzipService
                                    .extractZip(
                                        target,
                                        LocalStorageUtil.getSubdirOrFile(installLocation.getLocation(), entry.getPrefix()),
                                        entry,
                                        isDelta && entry.isCreateDelta()
                                    )
                            );
                            ProgressBarService.getInstance().stepDone(Support.JOB_TYPE.ARTIFACT_JOB);
                            if (progressUpdated < 2 && updateProgressBar) {
                                ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Fetched file " + remoteName);
                            }
                            progressUpdated++;
                            // The installed version is recorded only when the task was not
                            // cancelled, so a cancelled install is retried as not yet done.
                            if (!cancelTask.isCancelled()) {
                                updateDb(installLocation, entry, version);
                            }
                            ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Done");
                            MessagingService.getInstance().publish("play_sound", "downloaded");
                            return target;

                        } catch (Exception e) {
                            // The archive is treated as bad and removed before retrying.
                            // forceDelete throws if the file cannot be removed, which ends all
                            // retries.
                            LOGGER.error("Something bad", e);
                            FileUtils.forceDelete(target);
                            ctr++;
                        }
                    }
                }

            }
        } finally {
            CancelableTaskRegistry.getInstance().removeListener(cancelTask);
        }
        // Reached after three failed unpacks, when the task was not running, or for a non-REMOTE
        // artifact.
        throw new IllegalStateException("U1nable to install entry " + remoteName);
    }

    /**
     * Extracts a dynamic-import archive into the temp dynamic folder, then copies each top-level
     * directory found under the artifact's folder into a bucket below location/prefix/folder.
     * Names starting with a digit go to 0-9/<bucket>, letters to <letter>/<bucket>, and anything
     * else to ___MISC___/<bucket>, with the extract style applied to the path parts. The copied
     * paths are registered as newly added, and one progress step is marked done.
     */
    private void unpackDynamic(File content, LocationAndArchiveStatus location, Artifact entry) throws Exception {
        CancelableTask cancelTask = CancelableTask.ofProbeableTask(Support.JOB_TYPE.ARTIFACT_JOB);
        try {
            LocalStorageUtil.createDir(pathService.getTmpDynFolder());
            unzipService.extractZip(content, pathService.getTmpDynFolder(), entry);
            Support.EXTRACT_STYLE extractStyle = componentSettingService.getExtractStyle();

            if (cancelTask.isCancelled()) {
                return;
            }

            File[] files = LocalStorageUtil.getSubdirOrFile(pathService.getTmpDynFolder(), entry.getFolder()).listFiles();
            File base = LocalStorageUtil.getSubdirOrFile(location.getLocation(), entry.getPrefix() + "/" + entry.getFolder());
            List<String> newlyAddedPaths = new ArrayList<>();

            for (File f : files) {
                if (f.isDirectory()) {
                    // Upper-cased, so the first character picks the upper-case letter folder and
                    // formatDir sees upper-case letters when comparing against bucket names.
                    String dirname = f.getName().toUpperCase();
                    char firstChar = dirname.charAt(0);
                    boolean isDigit = Character.isDigit(firstChar);
                    boolean isAlpha = Character.isAlphabetic(firstChar);
                    String target =
                        Support.formatStringAfterExtractStyle(
                            findDestination(firstChar, dirname, base),
                            extractStyle
                        );
                    // findDestination returns null when the letter or 0-9 folder does not exist
                    // yet; such directories are logged and not installed.
                    if (target != null) {
                        File t = null;
                        if (isDigit) {
                            t = new File(base.getAbsolutePath() + "/" +NBR_FOLDER + "/" + target + "/" + Support.formatStringAfterExtractStyle(f.getName(), extractStyle));
                        } else if (isAlpha) {
                            // In the letter case the directory keeps its original name; only the
                            // letter folder goes through the extract style.
                            t = new File(base.getAbsolutePath() + "/" + Support.formatStringAfterExtractStyle(String.valueOf(firstChar), extractStyle) + "/" + target + "/"+ f.getName());

                        } else {
                            t = new File(base.getAbsolutePath() + Support.formatStringAfterExtractStyle("/___MISC___/", extractStyle) + target + "/" + Support.formatStringAfterExtractStyle(f.getName(), extractStyle));

                        }
                        FileUtils.forceMkdir(t);
                        FileUtils.copyDirectory(f, t);
                        // Stores the path relative to location plus prefix plus one separator.
                        // With location "/c64" and prefix "Games", "/c64/Games/X/B/..." becomes
                        // "/X/B/..." because 4 + 5 + 1 = 10 characters are cut.
                        newlyAddedPaths.add(t.getAbsolutePath().substring(location.getLocation().getAbsolutePath().length()+entry.getPrefix().length() + 1));

                        ProgressBarService.getInstance().setWorkerMessage(Support.JOB_TYPE.ARTIFACT_JOB, "Moved " + f.getName() + " to " + t.getAbsolutePath());
                        // Cancellation is checked between directories. Folders copied so far stay
                        // in place and are still registered below.
                        if (cancelTask.isCancelled()) {
                            break;
                        }

                    } else {
                        LOGGER.info("Unable to install " + dirname);
                    }
                }
            }
            NewlyAddedArtifactEntryService.getInstance().registerPath(newlyAddedPaths);
            ProgressBarService.getInstance().stepDone(Support.JOB_TYPE.ARTIFACT_JOB);
        } finally {
            CancelableTaskRegistry.getInstance().removeListener(cancelTask);
        }
    }

    /**
     * Picks the bucket folder (for example "BAA - BFZ") for a directory name by walking adjacent
     * pairs of the sorted bucket names under root/0-9 or root/<first char>. Positions 1 to 3 of
     * the padded names are compared as char codes, and the first pair that matches returns its
     * lower bucket. If no pair matches, the last bucket is used. For example "BGZZ" against "BAA -
     * BFZ" and "BGA - BZZ" gives CONT at position 1 ('G' equals the upper bound), then BRK at
     * position 2, so the last bucket "BGA - BZZ" is returned.
     */
    private String findDestination(char prefix, String dirname, File root) {
        String sourceDir = formatDir(dirname);

        String[] subdirs;

        if (Character.isDigit(prefix)) {
            subdirs = getImmedateSubdirs(LocalStorageUtil.getSubdirOrFile(root, NBR_FOLDER));
        } else {
            subdirs = getImmedateSubdirs(LocalStorageUtil.getSubdirOrFile(root, String.valueOf(prefix)));
        }
        String result = null;

        // The letter or number folder is missing, so there is no destination and the caller skips
        // this directory.
        if (subdirs == null) {
            return null;
        }

        loop:
        for (int i = 0; i < subdirs.length - 1; i++) {
            String from = getFirstPartOfDir(subdirs[i]);
            String to = getFirstPartOfDir(subdirs[i + 1]);

                    // Position 0 is not compared; a BRK moves on to the next pair, and a bucket
                    // name ends both loops through the label.
                    for (int c = 1; c < CHUNCK_LENGTH; c ++) {
                        int startOrd = from.charAt(c);
                        int endOrd = to.charAt(c);
                        int curr = sourceDir.charAt(c);
                        String res = checkMatch(curr, startOrd, endOrd, sourceDir, from, to, i, c, subdirs);

                        if (res.equals(CONT)) {
                            continue;
                        } else if (res == BRK) {
                            break;
                        } else {
                            result = res;
                            break loop;
                        }
                    }
        }
        // The folder exists but has no buckets yet, so a single full-range bucket name, adjusted
        // by the extract style, is returned.
        if (subdirs.length == 0) {
            Support.EXTRACT_STYLE extractStyle = componentSettingService.getExtractStyle();
            return Support.formatStringAfterExtractStyle("AAAA - ZZZZ", extractStyle);
        }
        // No pair matched, which includes the single-bucket case, so the name goes into the last,
        // highest bucket.
        if (result == null) {
            return subdirs[subdirs.length-1];
        } else {
            return result;
        }
    }

}
