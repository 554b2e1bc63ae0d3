/*
 * Keeps the user's playlists and the public playlists in memory, mirrors them to JSON files in the
 * SID folder, and reconciles them with a backend collection service. Building the single instance
 * starts two background tasks. One compares server and local checksums and downloads any changed
 * playlist track lists. The other fetches the current track-info version, downloads that file if
 * it is not on disk, and loads it into a lookup cache. Each mutating call sends its change to the
 * collection service and passes the response to storePlaylistData, which rewrites the checksum,
 * info and track files, updates the in-memory fields and signals "playlist_modified". Track lists
 * are loaded lazily, from memory, then disk, then server, and kept in playlistSongs.
 */
package se.draletro.assembly64.service;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import libsidplay.sidtune.MD5Method;
import libsidplay.sidtune.SidTune;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.SidifySupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.ContentCollectionChecksum;
import se.draletro.assembly64.model.ContentCollectionData;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.PlaylistOperation;
import se.draletro.assembly64.model.SidFileInfo;
import se.draletro.assembly64.model.SidifyChartItem;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.model.sidify.SidifyTrackData;
import se.draletro.assembly64.util.ExecutorUtil;

public class PlaylistService {

    public static final String CHARTS = "charts";
    /**
     * HIT and CHART are the last path segment under leet/contentcollections/sidify, used by
     * registerHit and getCharts.
     */
    public static final String HIT = "hit";
    public static final String CHART = "chart";

    /**
     * Segment shared by every backend URL built in this class, including the trackinfo version and
     * content requests in the constructor.
     */
    private static final String SIDIFY = "sidify";

    private static Logger LOGGER = LoggerFactory.getLogger(PlaylistService.class);

    /**
     * Created eagerly when the class loads, so both background tasks in the constructor start the
     * first time the class is used.
     */
    private static PlaylistService instance = new PlaylistService();

    private PathService pathService;

    private SettingsService settingsService;

    private JsonPersistService jsonPersistService;

    private ContentCollectionService contentCollectionService;

    /**
     * Own playlists sorted by lower-case name. It stays null until synchronizePlaylists or
     * getLocalAndIfFailFromServerPlaylistInfo fills it, and it is replaced by each
     * storePlaylistData call. Temporary entries added by registerFakePlaylist live only here;
     * flushPlaylistInfo and getPlaylistsInfo drop them.
     */
    private List<PlaylistInfo> playlists;

    /**
     * Null until getPublicPlaylists fetches from the server or storePlaylistData takes the list
     * from a response.
     */
    private List<PlaylistInfo> publicPlaylists;

    /**
     * Track lists by playlist id. Filled lazily by getTracksForPlaylist and overwritten by
     * storePlaylistData and registerFakePlaylist. synchronizePlaylists rewrites track files but
     * does not touch this map.
     */
    private Map<Long, List<SidifyTrack>> playlistSongs = new HashMap<>();

    /**
     * Replaced as a whole by refreshLengthFile on a background thread; volatile makes the new map
     * visible to getSidFileInfo callers. Keys are the first ';' field of each line, looked up with
     * a tune's MD5 content digest.
     */
    private volatile Map<String, SidFileInfo> songlengthCache;

    /**
     * The two tasks run independently of each other and of callers, so playlists can still be null
     * and the length cache empty right after getInstance returns.
     */
    private PlaylistService() {
        pathService = PathService.getInstance();
        jsonPersistService = JsonPersistService.getInstance();
        settingsService = SettingsService.getInstance();
        contentCollectionService = ContentCollectionService.getInstance();
        songlengthCache = new HashMap<>();

        ExecutorUtil.executeAsync(() -> {
            synchronizePlaylists();
        });
        ExecutorUtil.executeAsync(() -> {
            try {
                // The server's version number names the local file. Version 42, for example, maps
                // to playlistlengthsubs_42.txt, so a new version triggers a download while a known
                // one reuses the file on disk.
                Integer currentVersionOfLengthFile =
                        Support.getClient().target(Support.getBackendServer()).path("leet")
                                .path("contentcollections").path(SIDIFY).path("trackinfo").path("version").request()
                                .get(Integer.class);

                File playlistfile = resolvePlaylistLengthFile(currentVersionOfLengthFile);

                String content = null;
                // The full content is requested only when no file for this version exists yet.
                if (!playlistfile.exists()) {
                    content =
                            Support.getClient().target(Support.getBackendServer()).path("leet")
                                    .path("contentcollections")
                                    .path(SIDIFY)
                                    .path("trackinfo").request().get(String.class);
                    FileUtils.writeStringToFile(playlistfile, content);

                    // Deletes files whose name starts with playlistlengthsubs_ and is not the current
                    // version's name. It runs only after a new download.
                    FileUtils.listFiles(new File(pathService.getSidFolderAsString()), new String[]{"txt"}, false).stream()
                            .filter(item -> item.getName().startsWith("playlistlengthsubs_") &&
                                    !item.getName().equals("playlistlengthsubs_" + currentVersionOfLengthFile + ".txt"))
                            .forEach(FileUtils::deleteQuietly);
                }
                // Runs on every start, with or without a download, and loads whichever file
                // getLatestVersionOfPlaylistLengthFile selects.
                refreshLengthFile();
                LOGGER.info("Fetched and stored lengthfile, current version {}", currentVersionOfLengthFile);
            } catch (Exception e) {
                LOGGER.error("Error while resolving files", e);
            }
        });
    }

    public static PlaylistService getInstance() {
        return instance;
    }

    /**
     * Called once, from the constructor's background task. For the private and the public list
     * separately, a checksum mismatch refetches the info list from the server and re-downloads
     * each changed or unknown playlist's tracks before the info file is rewritten. The checksum
     * file is written only when at least one side differed, and the playlists field is loaded at
     * the end.
     */
    private void synchronizePlaylists() {

        ContentCollectionChecksum serverChecksums = contentCollectionService.getChecksums(ContentCollectionEnum.PLAYLIST);
        ContentCollectionChecksum localChecksums = getChecksumsFromLocal();

        try {
            // An empty list counts the same as an unreadable file, so a user with no saved
            // playlists takes this path on every start.
            if (getPlaylistInfoFromLocal().size() == 0) {
                throw new Assembly64Exception(ErrorCode.CORRUPT_FILE);
            }
            LOGGER.info("Local playlistInfo is valid");
        } catch (Assembly64Exception e) {
            // Replaces the stored checksums with the bootstrap values, so both comparisons below
            // use those instead of what was on disk.
            localChecksums = ContentCollectionChecksum.bootstrapChecksum();
            LOGGER.info("Local playlistinfo was invalid, force refresh");
        }
        try {
            // Checked independently of the private list. A failure here also resets the private
            // checksums, because both share localChecksums.
            if (getPublicPlaylistInfoFromLocal().size() == 0) {
                throw new Assembly64Exception(ErrorCode.CORRUPT_FILE);
            }
            LOGGER.info("Local publicPlaylistInfo is valid");
        } catch (Assembly64Exception e) {
            localChecksums = ContentCollectionChecksum.bootstrapChecksum();
            LOGGER.info("Local publicPlaylistInfo was invalid, force refresh");
        }
        boolean flushChecksumFile = false;
        if (!serverChecksums.getPrivateList().equals(localChecksums.getPrivateList())) {
            flushChecksumFile = true;
            LOGGER.info("Checksum mismatch, fetching from server local: {}, server {}", localChecksums.getPrivateList(),
                    serverChecksums.getPrivateList());
            List<PlaylistInfo> playlistInfoFromServer = getPlaylistsFromServer();
            List<PlaylistInfo> playlistInfoFromLocal = getPlaylistInfoFromLocalSafe();

            // Only entries whose getMine is true get their tracks refetched here. The other
            // entries are still written to playlist.json below, but their track files are left
            // untouched.
            playlistInfoFromServer.stream().filter(PlaylistInfo::getMine).forEach(serverPlaylist -> {
                Optional<PlaylistInfo> matchedPlaylist =
                        playlistInfoFromLocal.stream().filter(localPlaylist -> localPlaylist.getId().equals(serverPlaylist.getId())).findFirst();
                // A fetch is needed when no local entry shares the id or the checksums differ. For
                // example, local id 7 with "a" against server id 7 with "b" refetches, and server
                // id 9 absent locally is fetched.
                boolean fetchPlaylist = false;
                if (matchedPlaylist.isPresent()) {
                    if (!matchedPlaylist.get().getChecksum().equals(serverPlaylist.getChecksum())) {
                        fetchPlaylist = true;
                    }
                } else {
                    fetchPlaylist = true;
                }
                if (fetchPlaylist) {
                    getTracksForPlaylistFromServerAndFlush(serverPlaylist);
                    LOGGER.info("Fetched playlist {} from server", serverPlaylist.getId());
                }
            });
            // Written after the track files, and without temporary entries, from the server list
            // rather than the local one.
            flushPlaylistInfo(playlistInfoFromServer);
            LOGGER.info("Flushed playlistInfo with fresh data");
        }
        if (!serverChecksums.getPublicList().equals(localChecksums.getPublicList())) {
            flushChecksumFile = true;
            LOGGER.info("Checksum mismatch on public, fetching from server local: {}, server {}", localChecksums.getPublicList(),
                    serverChecksums.getPublicList());
            List<PlaylistInfo> publicPlaylistInfoFromServer = getPublicPlaylistsFromServer();
            List<PlaylistInfo> publicPlaylistInfoFromLocal = getPublicPlaylistInfoFromLocalSafe();

            // Unlike the private branch, every public playlist is considered, whatever its getMine
            // value.
            publicPlaylistInfoFromServer.stream().forEach(serverPlaylist -> {
                Optional<PlaylistInfo> matchedPlaylist =
                        publicPlaylistInfoFromLocal.stream().filter(localPlaylist -> localPlaylist.getId().equals(serverPlaylist.getId())).findFirst();
                boolean fetchPlaylist = false;
                if (matchedPlaylist.isPresent()) {
                    if (!matchedPlaylist.get().getChecksum().equals(serverPlaylist.getChecksum())) {
                        fetchPlaylist = true;
                    }
                } else {
                    fetchPlaylist = true;
                }
                if (fetchPlaylist) {
                    getTracksForPlaylistFromServerAndFlush(serverPlaylist);
                    LOGGER.info("Fetched public playlist {} from server", serverPlaylist.getId());
                }
            });
            flushPublicPlaylistsInfo(publicPlaylistInfoFromServer);
            LOGGER.info("Flushed public playlistInfo with fresh data");
        }
        // The checksums are written last. If a fetch above throws, the old checksums remain and
        // the mismatch is detected again on the next start.
        if (flushChecksumFile) {
            flushChecksums(serverChecksums);
        } else {
            LOGGER.info("All checksums in order");
        }
        // playlists is normally still null here, so this reads the freshly written playlist.json
        // (falling back to the server) and keeps a copy without temporary entries.
        playlists = getPlaylistsInfo();
    }

    private void flushChecksums(ContentCollectionChecksum checksums) {
        jsonPersistService.store(checksums, resolveLocalChecksumsFile());
        LOGGER.info("Flushed checksums");
    }

    private void flushPlaylistInfo(List<PlaylistInfo> playlistInfo) {
        // Temporary playlists created by registerFakePlaylist are never persisted.
        List<PlaylistInfo> itemsToFLush = playlistInfo.stream().filter(item -> !item.getTemporary()).collect(Collectors.toList());
        jsonPersistService.store(itemsToFLush, resolvePlaylistInfoFilename());
        LOGGER.info("Flushed playlists");
    }

    /**
     * Writes whatever the publicPlaylists field holds at call time.
     */
    private void flushPublicPlaylistsInfo() {
        flushPublicPlaylistsInfo(publicPlaylists);
    }

    private void flushPublicPlaylistsInfo(List<PlaylistInfo> playlistInfo) {
        jsonPersistService.store(playlistInfo, resolvePublicPlaylistInfoFilename());
        LOGGER.info("Flushed public playlists");
    }

    /**
     * One file per playlist, named playlist_<id>.json; id 12, for example, gives playlist_12.json.
     */
    private void flushTracksForPlaylist(Long playlistId, List<SidifyTrack> songs) {
        jsonPersistService.store(songs, resolvePlaylistFilename(playlistId));
        LOGGER.info("Stored playlist {}", playlistId);
    }

    /**
     * Returns a new list with temporary entries removed; the cached playlists list itself keeps
     * them.
     */
    public List<PlaylistInfo> getPlaylistsInfo() throws RuntimeException {
        return getLocalAndIfFailFromServerPlaylistInfo().stream()
                .filter(item -> !item.getTemporary()).collect(Collectors.toList());
    }

    public List<PlaylistInfo> getLocalAndIfFailFromServerPlaylistInfo() {
        // A non-empty cached list is returned as is. An empty one triggers a reload on every call.
        if (playlists == null || playlists.size() == 0) {
            List<PlaylistInfo> playlistsLocalOrServer = null;
            try {
                LOGGER.info("Fetching playlistinfo locally");
                // Any local read failure, including the CORRUPT_FILE thrown by
                // getPlaylistInfoFromLocal, falls back to the server. That server result is cached
                // in memory but not written to disk here.
                playlistsLocalOrServer = getPlaylistInfoFromLocal();
            } catch (Exception e) {
                LOGGER.info("Backupplan, fetching playlistinfo from server");
                playlistsLocalOrServer = getPlaylistsFromServer();
            }
            playlists = playlistsLocalOrServer;
        }
        return playlists;
    }

    public List<PlaylistInfo> getPlaylistInfoFromLocalSafe() {
        File playlistInfoLocal = resolvePlaylistInfoFilename();
        try {
            // On failure the local file is deleted before a second read through
            // getPlaylistInfoFromLocal. An exception from that second read is not caught here.
            return getPlaylistInfoFromLocal();
        } catch (Exception e) {
            LOGGER.error("Unable to get local playlistInfo");
            FileUtils.deleteQuietly(playlistInfoLocal);
            LOGGER.info("Flushing new...");
            return getPlaylistInfoFromLocal();
        }
    }

    /**
     * Any read or parse error becomes an Assembly64Exception with CORRUPT_FILE. The returned list
     * is sorted in place by lower-case name.
     */
    private List<PlaylistInfo> getPlaylistInfoFromLocal() {
        try {
            List<PlaylistInfo> playlistInfoLocal =
                    jsonPersistService.readList(PlaylistInfo.class, resolvePlaylistInfoFilename());
            playlistInfoLocal.sort(Comparator.comparing(PlaylistInfo::getNameLowerCase));
            return playlistInfoLocal;
        } catch (Exception e) {
            throw new Assembly64Exception(ErrorCode.CORRUPT_FILE);
        }
    }

    private List<PlaylistInfo> getPublicPlaylistInfoFromLocalSafe() {
        File publicPlaylistInfoLocal = resolvePublicPlaylistInfoFilename();
        try {
            // Unlike the private variant, the result is not sorted. An exception from the second
            // read after the delete propagates unconverted.
            return jsonPersistService.readList(PlaylistInfo.class, publicPlaylistInfoLocal);
        } catch (Exception e) {
            LOGGER.error("Unable to get local playlistInfo");
            FileUtils.deleteQuietly(publicPlaylistInfoLocal);
            LOGGER.info("Flushed new one");
            return jsonPersistService.readList(PlaylistInfo.class, publicPlaylistInfoLocal);
        }
    }

    private List<PlaylistInfo> getPublicPlaylistInfoFromLocal() {
        try {
            // Wraps any failure as CORRUPT_FILE, which synchronizePlaylists treats like an empty
            // list.
            return jsonPersistService.readList(PlaylistInfo.class, resolvePublicPlaylistInfoFilename());
        } catch (Exception e) {
            throw new Assembly64Exception(ErrorCode.CORRUPT_FILE);
        }
    }

    /**
     * Same name pattern as resolvePlaylistFilename, playlist_<id>.json, taken from the
     * PlaylistInfo's id.
     */
    private File resolveLocalPlaylistInfoFilename(PlaylistInfo playlistInfo) {
        return new File(pathService.getSidFolderAsString() + "/playlist_" + playlistInfo.getId() + ".json");
    }

    private File resolvePublicPlaylistInfoFilename() {
        return new File(pathService.getSidFolderAsString() + "/playlist_public.json");
    }

    private File resolvePlaylistInfoFilename() {
        return new File(pathService.getSidFolderAsString() + "/playlist.json");
    }

    private File resolveLocalChecksumsFile() {
        return new File(pathService.getSidFolderAsString() + "/localChecksums.json");
    }

    /**
     * A missing or unreadable checksum file is replaced on disk by bootstrap values, and those
     * same values are returned.
     */
    private ContentCollectionChecksum getChecksumsFromLocal() {
        File localChecksumsFile = resolveLocalChecksumsFile();
        try {
            return jsonPersistService.readObject(ContentCollectionChecksum.class, localChecksumsFile);
        } catch (Exception e) {
            ContentCollectionChecksum bootstrappedChecksum = ContentCollectionChecksum.bootstrapChecksum();
            jsonPersistService.store(bootstrappedChecksum, localChecksumsFile);
            return bootstrappedChecksum;
        }
    }

    /**
     * Version 42, for example, gives playlistlengthsubs_42.txt, the name the cleanup in the
     * constructor keeps.
     */
    private File resolvePlaylistLengthFile(Integer currVersion) {
        return new File(pathService.getSidFolderAsString() + "/playlistlengthsubs_" + currVersion + ".txt");
    }

    /**
     * Fills a new map and replaces the cache only after reading, so lookups made during the read
     * see the previous entries. Each line is split on ';' and keyed by its first field, and a later line with
     * the same key overwrites an earlier one. For example, "k1;a;b" is stored under "k1" built
     * from all three parts. With no length file present, the cache stays empty.
     */
    private void refreshLengthFile() {
        try {
            Map<String, SidFileInfo> newCache = new HashMap<>();
            File playlistfile = getLatestVersionOfPlaylistLengthFile();
            if (playlistfile != null) {
                LOGGER.info("Reading lengthfile " + playlistfile.getAbsolutePath());
                for (String line : FileUtils.readLines(playlistfile)) {
                    String[] parts = line.split(";");
                    newCache.put(parts[0], SidFileInfo.of(parts));
                }
            }
            songlengthCache = newCache;
        } catch (Exception e) {
            // Wrapped unchecked so the constructor's task catches and logs it; songlengthCache is
            // not reassigned on failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocking GET. The anonymous GenericType subclass keeps the element type
     * List<SidifyChartItem>, so the JSON array is read into chart items.
     */
    public List<SidifyChartItem> getCharts() {
        return Support.getClient().target(Support.getBackendServer()).path("leet")
                .path("contentcollections").path(SIDIFY).path(CHART).request()
                .get(new GenericType<List<SidifyChartItem>>() {
                });
    }

    /**
     * Fire-and-forget POST on a background thread. The response status is not checked, and nothing
     * is returned to the caller.
     */
    public void registerHit(SidifyTrack sidifyTrack) {
        ExecutorUtil.executeAsync(() -> {
            Support.getClient().target(Support.getBackendServer()).path("leet")
                    .path("contentcollections").path(SIDIFY).path(HIT).request().post(Entity.json(sidifyTrack));
        });
    }

    /**
     * Adds the entry to playlists and its tracks to playlistSongs only, so getTracksForPlaylist
     * returns them without disk or server. getPlaylistById and playlistExistById see it, while
     * getPlaylistsInfo and the info file do not.
     */
    public PlaylistInfo registerFakePlaylist(List<SidifyTrack> createdPlaylist, Long fakeId, String name) {
        PlaylistInfo tmpPlaylist = new PlaylistInfo();
        tmpPlaylist.setId(fakeId);
        tmpPlaylist.setName(name);
        tmpPlaylist.setTemporary(true);
        playlists.add(tmpPlaylist);
        playlistSongs.put(tmpPlaylist.getId(), createdPlaylist);
        return tmpPlaylist;
    }

    public boolean playlistExistById(Long id) {
        // Searches the in-memory list, including temporary entries; Objects.equals also matches a
        // null id against a null argument.
        return playlists.stream().filter(item -> Objects.equals(item.getId(), id)).findFirst().isPresent();
    }

    /**
     * Builds one entry per track in playlist order. The lambda captures each track, so its SID is
     * downloaded only when the file producer is invoked, not here.
     */
    public List<SidifyTrackData> fetchSidFileProducerList(PlaylistInfo playlistInfo) {
        List<SidifyTrackData> sidifyTrackData = new ArrayList<>();
        for(SidifyTrack track : getTracksForPlaylist(playlistInfo)) {
            sidifyTrackData.add(SidifyTrackData.newBuilder().fileProducer(() -> SidifySupport.downloadSid(track))
                    .id(track.getId())
                    .contentKey(ContentKey.create(track.getItemId(), track.getCategoryId(), track.getFileId()))
                    .name(track.getName())
                    .year(track.getYear())
                    .group(track.getGroup())
                    .build());
        }
        return sidifyTrackData;
    }

    /**
     * Lookup order is the cache, then playlist_<id>.json, then the server, which also writes that
     * file. Once cached, the list is served from memory until storePlaylistData replaces it.
     */
    public List<SidifyTrack> getTracksForPlaylist(PlaylistInfo playlistInfo) {
        boolean songLoaded = playlistSongs.containsKey(playlistInfo.getId());
        if (!songLoaded) {
            File playlistFile = resolvePlaylistFilename(playlistInfo.getId());
            List<SidifyTrack> playlistEntries = null;
            if(playlistFile.exists()) {
                playlistEntries = jsonPersistService.readList(SidifyTrack.class, playlistFile);
                LOGGER.info("Loaded cached playlist {}", playlistInfo.getId());
            } else {
                playlistEntries = getTracksForPlaylistFromServerAndFlush(playlistInfo);
                LOGGER.info("Flushing fetched playlist {}", playlistInfo.getId());
            }

            playlistSongs.put(playlistInfo.getId(), playlistEntries);
            return playlistEntries;
        }
        return playlistSongs.get(playlistInfo.getId());
    }

    /**
     * The file is written before the list is returned, so later getTracksForPlaylist calls find it
     * on disk.
     */
    private List<SidifyTrack> getTracksForPlaylistFromServerAndFlush(PlaylistInfo playlistInfo) {
        List<SidifyTrack> tracksForPlaylistFromServer = getTracksForPlaylistFromServer(playlistInfo);
        flushTracksForPlaylist(playlistInfo.getId(), tracksForPlaylistFromServer);
        return tracksForPlaylistFromServer;
    }

    /**
     * Each collection entry is turned into a SidifyTrack by Support.transform, in the order the
     * service returns them.
     */
    private List<SidifyTrack> getTracksForPlaylistFromServer(PlaylistInfo playlistInfo) {
        return contentCollectionService.getCollection(playlistInfo.getId()).stream()
                .map(Support::transform)
                .collect(Collectors.toList());
    }

    /**
     * A missing file throws on purpose to reach the catch. There, and on any read error, an empty
     * list is written to the file and returned.
     */
    private List<SidifyTrack> readTracks(PlaylistInfo playlistInfo) {
        File playlistFile = resolveLocalPlaylistInfoFilename(playlistInfo);
        try {
            if (!playlistFile.exists()) {
                LOGGER.info("Generate new playlist for " + playlistInfo.getId());
                throw new RuntimeException();
            }
            return jsonPersistService.readList(SidifyTrack.class, playlistFile);
        } catch (Exception e) {
            LOGGER.info("Generating new playlist for {}", playlistInfo.getId());
            List<SidifyTrack> emptyList = new ArrayList<>();
            jsonPersistService.store(emptyList, playlistFile);
            return emptyList;

        }
    }

    private File resolvePlaylistFilename(Long playlistId) {
        return new File(pathService.getSidFolderAsString() + "/playlist_"+playlistId+".json");
    }

    /**
     * Writes the checksums, the public info and the private info from the response, then replaces
     * the in-memory lists. The operation decides whether the playlist's track list is stored, or
     * removed together with its file. The signal at the end is sent for every operation.
     */
    private void storePlaylistData(ContentCollectionData contentCollectionData, PlaylistOperation operation) {
        flushChecksums(contentCollectionData.getChecksum());
        flushPublicPlaylistsInfo(contentCollectionData.getPublicCollections());
        flushPlaylistInfo(contentCollectionData.getCollections());

        // Update data in service
        playlists = contentCollectionData.getCollections();
        // Sorts the response's own list in place, after it has been written to disk in the order
        // received.
        playlists.sort(Comparator.comparing(PlaylistInfo::getNameLowerCase));
        publicPlaylists = contentCollectionData.getPublicCollections();
        // These operations return the affected playlist's full track list, which replaces both its
        // file and its cache entry.
        if (operation.equals(PlaylistOperation.CREATE_PLAYLIST) ||
                operation.equals(PlaylistOperation.ADD_SONGS) ||
                operation.equals(PlaylistOperation.DELETE_SONGS) ||
                operation.equals(PlaylistOperation.MOVE_SONG) ||
                operation.equals(PlaylistOperation.SET_PLAYLIST_ORDER) ||
                operation.equals(PlaylistOperation.COPY_PLAYLIST) ||
                operation.equals(PlaylistOperation.SUBSCRIBE_TO_LIST)
        ) {
            flushTracksForPlaylist(contentCollectionData.getPlaylistId(), contentCollectionData.getTracks());
            playlistSongs.put(contentCollectionData.getPlaylistId(), contentCollectionData.getTracks());
            LOGGER.info("Updated playlist {}", contentCollectionData.getPlaylistId());
        } else if (operation.equals(PlaylistOperation.DELETE_PLAYLIST) ||
            operation.equals(PlaylistOperation.UNSUBSCRIBE_TO_LIST)) {
            // Removed from memory only. playlist.json was written above from the response's list
            // as it came.
            playlists.removeIf(item -> item.getId().equals(contentCollectionData.getPlaylistId()));
            playlistSongs.remove(contentCollectionData.getPlaylistId());
            FileUtils.deleteQuietly(resolvePlaylistFilename(contentCollectionData.getPlaylistId()));
            LOGGER.info("Deleted playlist {}", contentCollectionData.getPlaylistId());
        } else if (operation.equals(PlaylistOperation.SUBSCRIBE_TO_LIST)) {
            FlashNotificationSupport.flashNotificationTextOk("Subscribed to list");
        } else if (operation.equals(PlaylistOperation.UNSUBSCRIBE_TO_LIST)) {
            FlashNotificationSupport.flashNotificationTextOk("Unsubscribed to list");
        }
        // Sent after all files and fields are updated, so listeners reading this service see the
        // new state.
        MessagingService.getInstance().sendSignal("playlist_modified");
    }

    /**
     * getPlaylistById calls Optional.get, so a response id missing from the refreshed list throws
     * NoSuchElementException.
     */
    public PlaylistInfo createPlaylist(String name, Boolean publicCollection) {
        ContentCollectionData responseData = contentCollectionService.createCollection(name, publicCollection, ContentCollectionEnum.PLAYLIST);
        storePlaylistData(responseData, PlaylistOperation.UPDATE_PLAYLIST);
        return getPlaylistById(responseData.getPlaylistId());
    }

    public PlaylistInfo alterPlaylist(Long id, String name, Boolean publicCollection) {
        ContentCollectionData responseData = contentCollectionService.alterCollection(id, name, publicCollection);
        storePlaylistData(responseData, PlaylistOperation.CREATE_PLAYLIST);
        return getPlaylistById(responseData.getPlaylistId());
    }

    /**
     * Returns the raw response; the in-memory entry, cached tracks and track file are removed by
     * storePlaylistData.
     */
    public ContentCollectionData deletePlaylist(PlaylistInfo playlistInfo) {
        ContentCollectionData contentCollectionData = contentCollectionService.deleteCollection(playlistInfo.getId());
        storePlaylistData(contentCollectionData, PlaylistOperation.DELETE_PLAYLIST);
        return contentCollectionData;
    }

    /**
     * Same flow as addSongs but starts from SidifyTrackData, converted through a different
     * Support.transform overload.
     */
    public ContentCollectionData addSongsByTrackData(PlaylistInfo playlistInfo, List<SidifyTrackData> entries) {
        ContentCollectionData contentCollectionData =
                contentCollectionService.addToCollection(playlistInfo.getId(),
                        entries.stream().map(Support::transform).collect(Collectors.toList()));
        storePlaylistData(contentCollectionData, PlaylistOperation.ADD_SONGS);
        return contentCollectionData;
    }

    public ContentCollectionData addSongs(PlaylistInfo playlistInfo, List<SidifyTrack> entries) {
        ContentCollectionData contentCollectionData =
                contentCollectionService.addToCollection(playlistInfo.getId(),
                        entries.stream().map(Support::transform).collect(Collectors.toList()));
        storePlaylistData(contentCollectionData, PlaylistOperation.ADD_SONGS);
        return contentCollectionData;
    }

    /**
     * Wraps the single song in a list so it goes through the same server call and
     * storePlaylistData path as addSongs.
     */
    public ContentCollectionData addSong(PlaylistInfo playlist, SidifyTrack song) {
        List<SidifyTrack> songs = new ArrayList<>();
        songs.add(song);
        return addSongs(playlist, songs);
    }

    /**
     * Wraps the single track in a list and sends it through deleteSongs.
     */
    public ContentCollectionData deleteSong(PlaylistInfo playlistInfo, SidifyTrack sidifyTrack) {
        List<SidifyTrack> entries = new ArrayList<>();
        entries.add(sidifyTrack);
        return deleteSongs(playlistInfo, entries);
    }

    public ContentCollectionData deleteSongs(PlaylistInfo playlistInfo, List<SidifyTrack> entries) {
        ContentCollectionData contentCollectionData =
                contentCollectionService.deleteFromCollection(playlistInfo.getId(),
                        entries.stream().map(Support::transform).collect(Collectors.toList()));
        storePlaylistData(contentCollectionData, PlaylistOperation.DELETE_SONGS);
        return contentCollectionData;
    }

    /**
     * Returns a fresh sorted list without touching the publicPlaylists field or any file.
     */
    public List<PlaylistInfo> getPublicPlaylistsFromServer() {
        List<PlaylistInfo> publicPlaylists =
                contentCollectionService.getPublicCollections(ContentCollectionEnum.PLAYLIST).stream()
                        .map(Support::transform)
                        .collect(Collectors.toList());
        publicPlaylists.sort(Comparator.comparing(PlaylistInfo::getNameLowerCase));
        return publicPlaylists;
    }

    /**
     * Own playlists straight from the server, sorted by lower-case name; neither the playlists
     * field nor playlist.json is changed.
     */
    public List<PlaylistInfo> getPlaylistsFromServer() {
        List<PlaylistInfo> publicPlaylists =
                contentCollectionService.getCollections(ContentCollectionEnum.PLAYLIST).stream()
                        .map(Support::transform)
                        .collect(Collectors.toList());
        publicPlaylists.sort(Comparator.comparing(PlaylistInfo::getNameLowerCase));
        return publicPlaylists;
    }

    public ContentCollectionData subscribeToPlaylist(PlaylistInfo playlistInfo) {
        ContentCollectionData contentCollectionData =
                contentCollectionService.subscribeToCollection(playlistInfo.getId());
        storePlaylistData(contentCollectionData, PlaylistOperation.SUBSCRIBE_TO_LIST);
        return contentCollectionData;
    }

    public ContentCollectionData unsubscribeToPlaylist(PlaylistInfo playlistInfo) {
        ContentCollectionData contentCollectionData =
                contentCollectionService.unsubscribeToCollection(playlistInfo.getId());
        storePlaylistData(contentCollectionData, PlaylistOperation.UNSUBSCRIBE_TO_LIST);
        return contentCollectionData;
    }

    /**
     * The response's playlist id decides which track list storePlaylistData stores.
     */
    public ContentCollectionData copyPlaylist(PlaylistInfo fromPlaylistInfo, PlaylistInfo toPlaylistInfo) {
        ContentCollectionData contentCollectionData =
                contentCollectionService.copyCollection(fromPlaylistInfo.getId(), toPlaylistInfo.getId());
        storePlaylistData(contentCollectionData, PlaylistOperation.COPY_PLAYLIST);
        return contentCollectionData;
    }

    /**
     * The target position is passed through unchanged, and the reordered list from the response
     * replaces the cached one.
     */
    public ContentCollectionData moveSongInList(PlaylistInfo playlistInfo, SidifyTrack entry, long to) {
        ContentCollectionData contentCollectionData =
                contentCollectionService.moveContentInList(playlistInfo.getId(), Support.transform(entry), to);
        storePlaylistData(contentCollectionData, PlaylistOperation.MOVE_SONG);
        return contentCollectionData;
    }

    public ContentCollectionData setPlaylistOrder(PlaylistInfo playlistInfo, List<SidifyTrack> playlist) {
        ContentCollectionData contentCollectionData =
                contentCollectionService.orderCollection(playlistInfo.getId(), playlist.stream()
                        .map(Support::transform).collect(Collectors.toList()));
        storePlaylistData(contentCollectionData, PlaylistOperation.SET_PLAYLIST_ORDER);
        return contentCollectionData;
    }

    public PlaylistInfo getPlaylistById(Long playlistId) {
        // Includes temporary playlists. An unknown id makes Optional.get throw
        // NoSuchElementException, and a null playlists throws NullPointerException.
        return playlists.stream().filter(item -> item.getId().equals(playlistId)).findFirst().get();
    }

    public List<PlaylistInfo> getPublicNonSubscribedPlaylists() {
        // Keeps public playlists whose id is not among the user's non-temporary ones. For example,
        // own ids {1,2} and public ids {2,3} give only playlist 3.
        Set<Long> myIds = getPlaylistsInfo().stream().map(PlaylistInfo::getId).collect(Collectors.toSet());
        return getPublicPlaylists().stream().filter(item -> !myIds.contains(item.getId())).collect(Collectors.toList());
    }

    public SidFileInfo getSidFileInfo(SidTune sidTune) {
        // The key is the tune's MD5 over its contents. Until the background task has loaded the
        // length file, every lookup misses and returns ofNotFound.
        SidFileInfo entry = songlengthCache.get(sidTune.getMD5Digest(MD5Method.MD5_CONTENTS));
        if (entry != null) {
            return entry;
        }
        return SidFileInfo.ofNotFound();
    }

    public PlaylistInfo getPlaylistForSong(SidifyTrack song) {
        // Linear scan in list order that loads each playlist's tracks on the way, possibly from
        // disk or the server. It returns the first playlist holding a track with an equal id, or
        // null.
        for(PlaylistInfo playlist : playlists) {
            List<SidifyTrack> songList = getTracksForPlaylist(playlist);
            for (SidifyTrack entry : songList) {
                if (entry.getId().equals(song.getId())) {
                    return playlist;
                }
            }
        }
        return null;
    }

    public List<PlaylistInfo> getPublicPlaylists() {
        // Fetched from the server once, then written to playlist_public.json; later calls return
        // the cached list.
        if (publicPlaylists == null) {
            publicPlaylists = getPublicPlaylistsFromServer();
            flushPublicPlaylistsInfo();
        }
        return publicPlaylists;
    }


    private File getLatestVersionOfPlaylistLengthFile() {
        // May return null when no matching file exists; refreshLengthFile then leaves the cache
        // empty.
        return Support.getMaxVersionOfFile(pathService.getSidFolderAsString(), "playlistlengthsubs_", ".txt");
    }

}
