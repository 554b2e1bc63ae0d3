/*
 * Keeps an in-memory, sorted, read-only list of Artifact entries fetched from the backend and
 * answers lookups, install-state checks and update checks against it. The list also holds marker
 * entries for Favourites and Private, one entry per configured private folder and one per user
 * collection. getArtifactsDb loads the list lazily, and it is replaced whole on refresh or on the
 * refresh_artifacts_event and refresh_user_collection messages, which the constructor subscribes
 * to. Install state lives on disk under each location: a per-artifact version db file, and a .db
 * folder with chksum_<id> copies of the checksum that updateChecksumInPrivateFolder writes into
 * each private folder's own .db/chksum.
 */
package se.draletro.assembly64.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionLikeType;

import jakarta.ws.rs.core.GenericType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.ArtifactType;
import se.draletro.assembly64.model.ContentCollection;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.LocationAndArchiveStatus;
import se.draletro.assembly64.model.PrivateFolder;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.model.event.DownloadUserCollectionEvent;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.model.event.RefreshUserCollectionThenForwardToInstall;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.LocalStorageUtil;

public class ArtifactsService {

    private static Logger LOGGER = LoggerFactory.getLogger(ArtifactsService.class);

    /**
     * Created eagerly at class load, so the other services' getInstance calls in the constructor
     * must succeed at that time.
     */
    private static ArtifactsService instance=new ArtifactsService();

    /**
     * Sorted, unmodifiable snapshot, null until the first getArtifactsDb call; each refresh swaps
     * in a new list rather than editing it.
     */
    private List<Artifact> artifactsDb;

    private PathService pathService;

    private SettingsService settingsService;

    private ContentCollectionService contentCollectionService;

    private UserService userService;
    
    /**
     * Millisecond time of the last existence check for private folder slot 0, with slots 1 and 2
     * below; -1 means never checked, which forces a check in isPrivateDirAvailable.
     */
    private static long localFolderCache0=-1;

    private static long localFolderCache1=-1;

    private static long localFolderCache2=-1;

    /**
     * Cached result of that check for slot 0, with slots 1 and 2 below; it only has meaning once
     * the matching timestamp is set.
     */
    private static boolean privateFolderExists0;

    private static boolean privateFolderExists1;

    private static boolean privateFolderExists2;

    private ArtifactsService() {
        // Registration subscribes the @Message methods below to the refresh_artifacts_event and
        // refresh_user_collection messages.
        MessagingService.getInstance().register(this);
        this.pathService=PathService.getInstance();
        this.settingsService=SettingsService.getInstance();
        this.userService=UserService.getInstance();
        this.contentCollectionService=ContentCollectionService.getInstance();
        localFolderCache0=-1;
        localFolderCache1=-1;
        localFolderCache2=-1;
    }

    public static ArtifactsService getInstance() {
        return instance;
    }

    /**
     * Compares normalized absolute paths by name elements, so "../" segments are resolved first
     * and /a/bc is not counted as inside /a/b.
     */
    private static boolean isInside(File base, File target){
        Path basePath=base.toPath().toAbsolutePath().normalize();
        Path targetPath=target.toPath().toAbsolutePath().normalize();
        return targetPath.startsWith(basePath);
    }

    /**
     * Moves location/dir to location/prefix/folder, creating the prefix folder first. It does
     * nothing when the old folder is missing or when any of the three paths normalizes outside
     * location, e.g. dir "../x".
     */
    private static void executeNameChange(File location, String dir, Artifact entry){
        File oldtarget=new File(location.getAbsolutePath()+"/"+dir);
        File prefixDir=new File(location.getAbsolutePath()+"/"+entry.getPrefix());
        File newtarget=new File(location.getAbsolutePath()+"/"+entry.getPrefix()+"/"+entry.getFolder());
        if (!isInside(location, oldtarget) || !isInside(location, prefixDir) || !isInside(location, newtarget)){
            LOGGER.warn("Skipping rename of "+oldtarget+" outside of "+location);
            return;
        }
        if (oldtarget.exists()){
            try{
                FileUtils.forceMkdir(new File(location.getAbsolutePath()+"/"+entry.getPrefix()));
                if (PlatformInfoService.getInstance().isWin()){
                    String[] cmds = new String[] {"cmd.exe", "/c", "move" , oldtarget.getAbsolutePath(), location.getAbsolutePath()+"/"+entry.getPrefix()+"/"+entry.getFolder()};
                    // exec returns once the process has started, without waiting for the move, so
                    // the log line below can run before the move has finished.
                    Runtime.getRuntime().exec(cmds);
                }else{
                    String[] cmds = new String[] {"mv" , oldtarget.getAbsolutePath(), location.getAbsolutePath()+"/"+entry.getPrefix()+"/"+entry.getFolder()};
                    Runtime.getRuntime().exec(cmds);
                }
            }catch(IOException e){
                LOGGER.error("Unable to rename "+oldtarget , e);
            }
            LOGGER.info("Rename "+oldtarget+" to "+location.getAbsolutePath()+"/"+entry.getPrefix()+"/"+entry.getFolder());
        }
    }

    /**
     * Resolves location/Private/<name of the private folder whose id is the entry's privateDirId>.
     */
    public  static File getPrivateDirForLocation(LocationAndArchiveStatus location, Artifact entry){
        PrivateFoldersService privateFoldersService=PrivateFoldersService.getInstance();
        return LocalStorageUtil.getSubdirOrFile(LocalStorageUtil.getSubdirOrFile(location.getLocation(), "Private"), privateFoldersService.getFolderById(entry.getPrivateDirId()).getName());

    }

    public List<Artifact> getArtifactsDb(){
        return getArtifactsDb(false);
    }

    /**
     * Needs an exact match on both prefix and folder; get() throws NoSuchElementException when
     * nothing matches.
     */
    private Artifact getArtifactsDb(String prefix, String name){
        return getArtifactsDb().stream()
                .filter(item -> item.getPrefix() != null && item.getFolder() != null && item.getPrefix().equals(prefix) && item.getFolder().equals(name))
                .findFirst().get();
    }

    /**
     * Returns the entry name plus a text body. A remote artifact gives its description with each
     * "|" turned into a line break, then a blank line and the file count: "A|B" with 5 entries
     * gives "A\nB\n\nTotal amount of files:5", writing NEWLINE as \n. Every other type gets a
     * fixed note.
     */
    public Pair<String,String> getArtifactInfo(Artifact entry){
        StringBuilder builder=new StringBuilder();
        if (entry.getType()== ArtifactType.REMOTE){
            for(String line:entry.getDescription().split("\\|")){
                builder.append(line).append(Support.NEWLINE);
            }
            builder.append(Support.NEWLINE);
            builder.append("Total amount of files:"+entry.getEntries());
        }else{
            builder.append("Local file content from folder").append(Support.NEWLINE);
            builder.append("synced into the installed location");
        }
        return Pair.of(entry.getName(), builder.toString());
    }

    /**
     * The path must contain "/" because it is split at the last one: "Games/Foo" looks up prefix
     * "Games" and folder "Foo", while a path with no slash makes substring throw.
     */
    public Artifact getArtifact(String path){
        int index=path.lastIndexOf("/");
        return getArtifactsDb(path.substring(0, index), path.substring(index+1));
    }

    /**
     * Finds the entry bound to a user collection id; throws NoSuchElementException when no entry
     * has it.
     */
    public Artifact getArtifact(Long collectionId){
        return getArtifactsDb().stream().filter(item -> collectionId.equals(item.getUserCollectionId())).findFirst().get();
    }

    /**
     * A trailing "/" is dropped first and the match is a plain string prefix. So "Favourites/" and
     * "Favourites" select the same entries, as would any prefix that merely starts with
     * "Favourites".
     */
    private List<Artifact> getArtifacts(String prefix){
        return getArtifactsDb().stream().filter(item -> item.getPrefix().startsWith(
                StringUtils.removeEnd(prefix, "/")
                )).collect(Collectors.toList());
    }

    public List<Artifact> getUserCollections(){
        return getArtifacts("Favourites").stream().filter(item -> item.getUserCollectionId()!=null).collect(Collectors.toList());
    }

    public List<Artifact> getArtifactsDb(boolean refresh){
        return getArtifactsDb(refresh, null);
    }

    /**
     * A null refreshLocalOnly counts as a full refresh. The local-only branch rebuilds from the
     * current list, so it needs an earlier load. It keeps every entry outside Favourites and
     * Private and re-adds those two areas from local state. Any failure is logged and rethrown as
     * RuntimeException.
     */
    private List<Artifact> getArtifactsDb(boolean refresh, Boolean refreshLocalOnly){
        if (artifactsDb ==null || refresh){
            try{
                if (refreshLocalOnly!=null && refreshLocalOnly){
                    List<Artifact> tmp=artifactsDb.stream().filter( item ->  {return !"Favourites".equals(item.getPrefix()) && !"Private".equals(item.getPrefix()); } ).collect(Collectors.toList());
                    tmp.add(Artifact.localArtifact("Favourites", null, ArtifactType.TREE_MARKER));
                    tmp.add(Artifact.localArtifact("Private", null, ArtifactType.TREE_MARKER));
                    getUserCollection(tmp);
                    Collections.sort(tmp, java.util.Comparator.comparing(Artifact::getPrefixAndFolder));
                    // drop entries with a null name or prefix
                    artifactsDb =    Collections.unmodifiableList(tmp.stream().filter(item -> {
                        return (item.getName() != null && item.getPrefix() != null);
                    }).collect(Collectors.toList()));
                }else{
                    // A full refresh fetches the whole artifact list from the backend, then
                    // appends the same local entries as the local-only branch.
                    List<Artifact> tmp =   Support.getClient().target(Support.getBackendServer()).path("/leet/artifacts2").request().get(new GenericType<List<Artifact>>() {});
                    tmp.add(Artifact.localArtifact("Favourites", null, ArtifactType.TREE_MARKER));
                    tmp.add(Artifact.localArtifact("Private", null, ArtifactType.TREE_MARKER));
                    getUserCollection(tmp);
                    Collections.sort(tmp, java.util.Comparator.comparing(Artifact::getPrefixAndFolder));
                    // drop entries with a null name or prefix, but keep everything under Favourites
                    artifactsDb =    Collections.unmodifiableList(tmp.stream().filter(item -> {
                        return (item.getName() != null && item.getPrefix() != null)||"Favourites".equals(item.getPrefix());
                    }).collect(Collectors.toList()));
                }
                // Published after every rebuild, local or remote, so all tree areas redraw from
                // the new list.
                MessagingService.getInstance().publish("refresh_tree", new RefreshTreeEvent(new Support.TREE_AREAS[]{Support.TREE_AREAS.ALL}));
            }catch (Exception e){
                LOGGER.error("Unable to parse localdb", e);
                throw new RuntimeException(e);
            }
        }
        // When no refresh is asked for and a list is already loaded, the cached list is returned
        // without any backend call.
        return artifactsDb;
    }

    /**
     * Creates location.getPath()+"Favourites/"+name in each existing work location where it is
     * missing; no separator is inserted after getPath().
     */
    private void createPrivateDir(String name){
        for (WorkLocation location:userService.getLocations()){
            File path = new File(location.getPath() + "Favourites/" + name);
            if (location.asFile().exists() && !path.exists()){
                ExecutorUtil.executeSilently(()->{
                   FileUtils.forceMkdir(path);
                });
                LOGGER.info("Created " + path);
            }
        }
    }

    /**
     * Appends entries to tmp. First comes one PRIVATE entry under "Private" for each of slots 0 to
     * 2 that PrivateFoldersService reports as existing. Then comes one USER_COLLECTION entry under
     * "Favourites" per user collection, with its id, checksum and ownership flag.
     */
    private void getUserCollection(List<Artifact> tmp){
        PrivateFoldersService privateFolders=PrivateFoldersService.getInstance();
        for(int i=0;(i<3);i++){
            if(privateFolders.exists(i)){
                tmp.add(Artifact.privateArtifact("Private", privateFolders.getFolderById(i).getName(), ArtifactType.PRIVATE, i));
                createPrivateDir(privateFolders.getFolderById(i).getName());
            }
        }
        for(ContentCollection collection:contentCollectionService.getCollections(ContentCollectionEnum.USER_COLLECTION)){
            tmp.add(Artifact.userCollectionArtifact("Favourites", collection.getName(),
                    ArtifactType.USER_COLLECTION, collection.getId(), collection.getChecksum(), collection.getMine()));
            // Folder creation runs in the background, so callers get the list before the folders
            // exist. The isInside check skips collection names that would resolve outside
            // Favourites, e.g. "../x".
            ExecutorUtil.executeAsync(()->{
                for (WorkLocation location:userService.getLocations()){
                    File path = new File(location.getPath() + "Favourites/" + collection.getName());
                    File favourites = new File(location.getPath() + "Favourites");
                    if (location.asFile().exists() && !path.exists() && isInside(favourites, path)){
                        FileUtils.forceMkdir(path);
                        LOGGER.info("Created " + path);
                    }
                }
            });
        }
    }

    @Message(type = "refresh_artifacts_event")
    public void ___refreshArtifactEvent(Boolean refreshLocalArtifactsOnly){
        LOGGER.info("Refresh artifacts event");
        getArtifactsDb(true, refreshLocalArtifactsOnly);
    }

    @Message(type = "refresh_user_collection")
    public void ___consumeRefreshUseCollection(RefreshUserCollectionThenForwardToInstall reload){
        // Drops only the USER_COLLECTION entries and appends fresh ones from getUserCollection. It
        // sorts case-insensitively on prefix plus folder rather than by getPrefixAndFolder, and
        // publishes no tree refresh.
        List<Artifact> tmp=artifactsDb.stream().filter(item -> {return item.getType()!= ArtifactType.USER_COLLECTION;}).collect(Collectors.toList());
        getUserCollection(tmp);
        Collections.sort(tmp, (first, second) -> (first.getPrefix() + first.getFolder() ).toLowerCase()
                .compareTo((second.getPrefix() + second.getFolder()).toLowerCase()));
        artifactsDb =    Collections.unmodifiableList(tmp);

        // The reloaded collection is matched by name; when it is found, installation is handed on
        // through download_user_content together with the items to delete.
        Optional<Artifact> artifact=artifactsDb.stream().filter(item -> reload.getArtifact().getName().equals(item.getName())).findFirst();
        if (artifact.isPresent()){
            MessagingService.getInstance().publish("download_user_content", new DownloadUserCollectionEvent(artifact.get(), reload.getItemsToDelete()));
            LOGGER.info("Sending an event to installService for {}", artifact.get().getName());
        }
    }

    /**
     * The id is matched against getName(); a miss throws IllegalStateException.
     */
    public Artifact getDBEntryById(String id){
        Iterator<Artifact> iterator= getArtifactsDb().iterator();
        while (iterator.hasNext()){
            Artifact entry=iterator.next();
            if (id.equals(entry.getName())){
                return entry;
            }
        }
        throw new IllegalStateException("Entry ["+id+"] not found");
    }


    /**
     * Each entry's oldFolder holds comma-separated former folder names: "A,B" tries to move
     * location/A and location/B into location/prefix/folder.
     */
    public void  assertCorrectTargetFolderNames(File location){
        Iterator<Artifact> iterator = getArtifactsDb().iterator();
        while (iterator.hasNext()) {
            Artifact entry=iterator.next();
            if (entry.getOldFolder()!=null){
                String[] dirs=StringUtils.split(entry.getOldFolder(), ",");
                for(String dir:dirs){
                    executeNameChange(location, dir, entry);
                }
            }
        }
    }

    public File resolveDB(File location, Artifact entry){
        return resolveDB(LocationAndArchiveStatus.builder().location(location).isInstalled(true).build(), entry);
    }

    /**
     * The path is built by string concatenation: location, then the db folder path, the artifact
     * name and the db suffix. Any separators must therefore come from the PathService values.
     */
    public File resolveDB(LocationAndArchiveStatus location, Artifact entry){
        File base=location.getLocation();
        return new File(base.getAbsolutePath()+pathService.getDbFolderPath()+entry.getName()+pathService.getDbSuffix());
    }

    /**
     * The db file holds a JSON array of version strings, and its first element is taken as the
     * installed version. A missing or unreadable file, bad JSON or an empty array all yield null.
     */
    public String getLatestVersion(File db){
        try{
            ObjectMapper mapper=JsonPersistService.getInstance().getObjectMapper();
            CollectionLikeType constructCollectionLikeType=mapper.getTypeFactory().constructCollectionLikeType(List.class,String.class);
            List<String> versions=(List<String>)mapper.readValue(FileUtils.readFileToString(db), constructCollectionLikeType);
            return versions.get(0);
        }catch(Exception e){
            return null;
        }
    }

    public boolean needsUpdate(File base, Artifact entry) throws Exception{
        return needsUpdate(LocationAndArchiveStatus.builder().location(base).isInstalled(true).build(), entry);
    }

    /**
     * User collections compare the installed checksum with the entry's, and remote artifacts
     * compare the installed version with the entry version. Private folders, when reachable,
     * compare the copy stored at the location with the folder's own checksum. Any other entry
     * never needs an update, and a non-numeric stored checksum throws NumberFormatException.
     */
    public boolean needsUpdate(LocationAndArchiveStatus base, Artifact entry){
        if (Support.isUserCollection(entry)){
            return !Support.getChecksumFromUserCollection(base, entry).equals(entry.getUserCollectionChecksum());
        }else if (Support.isRemoteArtifact(entry)){
            return Support.isNewerVersionAvailable(entry.getName(), getLatestVersion(resolveDB(base, entry)), entry.getVersion());
        }else if (Support.isPrivateDir(entry) && isPrivateDirAvailable(entry.getPrivateDirId())){
            return Long.valueOf(getPrivateFolderChksumLocation(base, entry.getPrivateDirId())).longValue() != getChecksumFromPrivateFolder(entry.getPrivateDirId());
        }
        return false;
    }

    /**
     * A user collection counts as installed when its checksum is non-zero, and a remote artifact
     * needs both its db file and its installation folder. A private folder needs a stored checksum
     * other than the default "0" and its folder under location/Private. Any exception is read as
     * not installed.
     */
    public boolean isInstalled(LocationAndArchiveStatus locationAndStatus, Artifact entry){
        if (Support.isUserCollection(entry)){
            return (Support.getChecksumFromUserCollection(locationAndStatus, entry)!=0);
        }else if(Support.isRemoteArtifact(entry)){
            File base=locationAndStatus.getLocation();
            return new File(base.getAbsolutePath()+pathService.getDbFolderPath()+entry.getName()+pathService.getDbSuffix()).exists() &&
                    new File(base.getAbsolutePath()+"/" +entry.getAbsoluteInstallationPath()).exists();
        }else if (Support.isPrivateDir(entry) && isPrivateDirAvailable(entry.getPrivateDirId())){
            try{
                String content=getPrivateFolderChksumLocation(locationAndStatus, entry.getPrivateDirId());
                return !content.equals("0") &&
                        getPrivateDirForLocation(locationAndStatus, entry).exists();
            }catch(Exception e){
                return false;
            }
        }
        return false;
    }

    /**
     * Reads location/.db/chksum_<id>, returning "0" when there is no value, which isInstalled
     * treats as not installed.
     */
    public String getPrivateFolderChksumLocation(LocationAndArchiveStatus base, int privateFolderId){
       File dir=LocalStorageUtil.getSubdirOrFile(base.getLocation(), ".db");
       return LocalStorageUtil.getFileContent(dir, "chksum_"+privateFolderId , "0");
    }

    /**
     * Indices other than 0 to 2 are ignored here, while the getter below throws for them.
     */
    private void setPrivateFolderExists(int i, boolean val){
        if (i==0){
            privateFolderExists0=val;
        }else if (i==1){
            privateFolderExists1=val;
        }else if (i==2){
            privateFolderExists2=val;
        }
    }

    private boolean getPrivateFolderExists(int i) {
        if (i==0){
            return privateFolderExists0;
        }else if (i==1){
            return privateFolderExists1;
        }else if (i==2){
            return privateFolderExists2;
        }
        throw new IllegalArgumentException("Invalid index "+i);
    }

    /**
     * Reuses the cached existence flag for up to 10 seconds per slot. Checked at t=1000 ms, a call
     * at 9000 ms uses the cache and one at 12000 ms rechecks the disk. An unconfigured slot
     * returns false without touching the cache, so it is rechecked on each call. An index outside
     * 0 to 2 is never cached and throws at the end unless exists reports it missing.
     */
    public boolean isPrivateDirAvailable(int i){
        long localFolderCache=-1;
        if (i==0){
            localFolderCache=localFolderCache0;
        }else if (i==1){
            localFolderCache=localFolderCache1;
        }else if (i==2){
            localFolderCache=localFolderCache2;
        }
        if (localFolderCache+10000 < (System.currentTimeMillis()) || localFolderCache==-1 ){
            PrivateFoldersService privateFoldersService=PrivateFoldersService.getInstance();
            if (!privateFoldersService.exists(i)){
                return false;
            }
            // A null path still stamps the time, which caches "not available" for the next 10
            // seconds.
            String path=privateFoldersService.getFolderById(i).asString();
            if (path !=null){
                setPrivateFolderExists(i,new File(path).exists());
                if (i==0){
                    localFolderCache0=System.currentTimeMillis();
                }else if (i==1){
                    localFolderCache1=System.currentTimeMillis();
                }else if (i==2){
                    localFolderCache2=System.currentTimeMillis();
                }

            }else{
                if (i==0){
                    localFolderCache0=System.currentTimeMillis();
                }else if (i==1){
                    localFolderCache1=System.currentTimeMillis();
                }else if (i==2){
                    localFolderCache2=System.currentTimeMillis();
                }
                setPrivateFolderExists(i,false);
            }


        }
        return getPrivateFolderExists(i);
    }

    public boolean isInstalled(File location, Artifact entry){
        return isInstalled(LocationAndArchiveStatus.builder().location(location).isInstalled(true).build(), entry);
    }

    /**
     * Reads the checksum that updateChecksumInPrivateFolder(int) stored in the private folder's
     * .db/chksum, or "0" when it is absent.
     */
    public long getChecksumFromPrivateFolder(int privateDirId){
        PrivateFolder folder=PrivateFoldersService.getInstance().getFolderById(privateDirId);
        return Long.valueOf(LocalStorageUtil.getFileContent(LocalStorageUtil.getSubdirOrFile(folder.getPath(), ".db"), "chksum", "0"));
    }

    public void updateChecksumInPrivateFolder(){
        // Recomputes the checksums of slots 0 to 2 in the background, then redraws the archive
        // areas of both trees. Exceptions are caught and logged inside the task.
        ExecutorUtil.executeAsyncWithRetry(()->{
            try{
                IntStream.of(0,1,2).forEach(item->updateChecksumInPrivateFolder(item));
                MessagingService.getInstance().publish("refresh_tree", RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.ARCHIVES));
            }catch(Exception e){
                LOGGER.error("Unable to update checksum",e);
            }
            return null;
        },1);
    }

    /**
     * Skips slots with no configured folder. Otherwise it stores a checksum computed over the
     * folder path into the folder's .db/chksum, the value that is later copied to installations
     * and compared by needsUpdate.
     */
    public void updateChecksumInPrivateFolder(int id) {
        PrivateFoldersService privateFoldersService=PrivateFoldersService.getInstance();
        if (!privateFoldersService.exists(id)){
            return;
        }
        long chksum= Support.getCheckSum(privateFoldersService.getFolderById(id).asString());
        LocalStorageUtil.storeFileContent(LocalStorageUtil.getSubdirOrFile(privateFoldersService.getFolderById(id).asString(), ".db"), "chksum", String.valueOf(chksum));
    }

    /**
     * Copies the private folder's current checksum into location/.db/chksum_<id>, which makes
     * needsUpdate false for that folder until the folder checksum changes again.
     */
    public void updateChecksumInInstallation(LocationAndArchiveStatus locationAndStatus, int privateDirId){
        File dbFolder=LocalStorageUtil.getSubdirOrFile(locationAndStatus.getLocation(), ".db");
        LocalStorageUtil.storeFileContent(dbFolder, "chksum_"+privateDirId, String.valueOf(getChecksumFromPrivateFolder(privateDirId)));
    }

    /**
     * Removes the artifact's version db file under base; any failure, such as a missing file, is
     * ignored.
     */
    public void deleteDb(File base, Artifact entry) {
        try{
            FileUtils.forceDelete(new File(base.getAbsolutePath() + pathService.getDbFolderPath() + entry.getName() + pathService.getDbSuffix()));
        }catch(Exception e){
            //ignore
        }
    }
}
