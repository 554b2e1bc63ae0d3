/*
 * Static helpers shared across the client, never instantiated. The worker pool and two REST
 * clients are built on first use into volatile fields under double-checked locking on the class.
 * The main client's request filter reads the session field on every request, so putSessionInfo
 * takes effect without rebuilding the client. Long work is handed to the pool, and results reach
 * the user through Platform.runLater and flash notifications. Tree refreshes and cache clearing
 * are announced on the messaging service instead of touching the tree directly. The remaining
 * helpers mostly convert paths, file names, CBM directory bytes, version strings and checksums,
 * and copy between playlist and track model types.
 */
package se.draletro.assembly64;

import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.ext.ContextResolver;
import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import se.draletro.assembly64.fx.GenericMessageDialogController;
import se.draletro.assembly64.fx.Main;
import se.draletro.assembly64.fx.MainTreeUtil;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.ArtifactType;
import se.draletro.assembly64.model.ContentCollection;
import se.draletro.assembly64.model.ContentCollectionInfo;
import se.draletro.assembly64.model.ContentCollectionItem;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.DragDropHolder;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.LocationAndArchiveStatus;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.SidifyChartItem;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.model.preserve.ChecksumResponseEntry;
import se.draletro.assembly64.model.sidify.SidifyTrackData;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.tree.ArtifactFolder;
import se.draletro.assembly64.model.tree.DragnDropOfDiskType;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.ExecuteFileService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.JsonPersistService;
import se.draletro.assembly64.service.MessageQueues;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.SidCreationService;
import se.draletro.assembly64.service.UnzipService;
import se.draletro.assembly64.trie.DirectoryTree;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.LocalStorageUtil;
import se.draletro.assembly64.util.PreserveCheck;
import se.draletro.assembly64.util.ReadResourceFromDisk;

/**
 * Shared helpers of the client: addresses, REST clients, session, worker pool, tree and file helpers.
 */
public class Support {

    private static final Logger LOGGER = LoggerFactory.getLogger(Support.class);

    public enum JOB_TYPE { ARTIFACT_JOB, U64_FTP, SIDIFY_FTP, FTP_FILES, AUTO_UPGRADE }

    public enum TREES { LEFT, RIGHT, BOTH }

    public enum TREE_AREAS { ALL, ARCHIVES, EMULATORS, FAVOURITES, PUBLIC_COLLECTIONS, PRIVATE_DIRS, LATEST, IMAGES, U64 }

    public enum FILE_ACTION { DOWNLOAD, TMPDOWNLOAD }

    public enum UpgradeOptions { DOWNLOAD, UPGRADE, LATER }

    /**
     * Each constant carries its lowercase text; fromString maps such text back to a constant.
     */
    public enum EXTRACT_STYLE {
        ORIGINAL("original"), UPPERCASE("uppercase"), LOWERCASE("lowercase");

        private final String style;

        EXTRACT_STYLE(String style) {
            this.style = style;
        }

        public String getStyle() {
            return style;
        }

        /**
         * Matching ignores case, so "Uppercase" gives UPPERCASE; null or unknown text such as
         * "mixed" falls back to ORIGINAL instead of failing.
         */
        public static EXTRACT_STYLE fromString(String s) {
            return Arrays.stream(values()).filter(v -> v.style.equalsIgnoreCase(s)).findFirst().orElse(ORIGINAL);
        }
    }

    /** The logged-in user's session, as stored by {@link #putSessionInfo(String, String)}. */
    public static final class SessionInfo {
        /**
         * Token and email are final and putSessionInfo replaces the whole object, so a reader
         * always gets a pair from the same session.
         */
        private final String token;
        private final String email;

        /**
         * Private, so putSessionInfo is the only way to create a session.
         */
        private SessionInfo(String token, String email) {
            this.token = token;
            this.email = email;
        }

        public String getToken() {
            return token;
        }

        public String getEmail() {
            return email;
        }
    }

    /**
     * Platform line separator; readResource joins resource lines with it.
     */
    public static final String NEWLINE = System.lineSeparator();
    /**
     * Standard FTP control port.
     */
    public static final Integer FTP_PORT = 21;
    public static final int DEFAULT_SID_LENGTH_VAL = 180;
    public static final String[] VALID_FILE_TYPES_FOR_CONTENT = DirectoryTree.VALID_FILETYPES;
    /**
     * Format under which registerAndInitDragnDrop stores its DragDropHolder; drop targets must
     * read the content with this same DataFormat instance.
     */
    public static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");
    /**
     * Y_SHIFT, U_SHIFT, K_SHIFT, L_SHIFT and J_SHIFT use the meta modifier; R_SHIFT, T_SHIFT and
     * B_SHIFT use shift.
     */
    public static final KeyCombination Y_SHIFT = new KeyCodeCombination(KeyCode.Y, KeyCombination.META_DOWN);
    public static final KeyCombination U_SHIFT = new KeyCodeCombination(KeyCode.U, KeyCombination.META_DOWN);
    public static final KeyCombination K_SHIFT = new KeyCodeCombination(KeyCode.K, KeyCombination.META_DOWN);
    public static final KeyCombination L_SHIFT = new KeyCodeCombination(KeyCode.L, KeyCombination.META_DOWN);
    public static final KeyCombination J_SHIFT = new KeyCodeCombination(KeyCode.J, KeyCombination.META_DOWN);
    public static final KeyCombination R_SHIFT = new KeyCodeCombination(KeyCode.R, KeyCombination.SHIFT_DOWN);
    public static final KeyCombination T_SHIFT = new KeyCodeCombination(KeyCode.T, KeyCombination.SHIFT_DOWN);
    public static final KeyCombination B_SHIFT = new KeyCodeCombination(KeyCode.B, KeyCombination.SHIFT_DOWN);
    /** A folder or file name of 1-32 characters without characters that are invalid in file names. */
    public static final Validation standardFoldernameWithLength32 = text -> text != null && text.length() >= 1
            && text.length() <= 32 && !StringUtils.containsAny(text, "/\\:*?\"<>|") && text.chars().noneMatch(Character::isISOControl);

    /**
     * Header names under which the request filter built in getClient sends the session.
     */
    private static final String SESSION_HEADER_EMAIL = "email";
    private static final String SESSION_HEADER_TOKEN = "token";
    /**
     * These lists are compared against ext(), which lowercases, so every entry must be lowercase
     * to ever match.
     */
    private static final String[] VICE_TYPES = {"d64", "d71", "d81", "g64", "t64", "tap", "prg", "p00", "crt", "x64"};
    private static final String[] TEXT_TYPES = {"txt", "nfo", "diz", "me", "1st", "asm", "s", "md", "log"};
    private static final String[] ULTIMATE_TYPES = {"prg", "d64", "d71", "d81", "g64", "sid", "crt"};
    private static final String[] ICON_TYPES = {"sid", "prg", "d64", "d71", "d81", "g64", "t64", "tap", "crt", "p00"};
    /**
     * Values that isFieldResolved treats as missing; they are matched after trimming and ignoring
     * case.
     */
    private static final String[] UNRESOLVED = {"n/a", "<?>", "?", "unknown"};

    /**
     * Created on first use; volatile lets the double-checked locking in the getters publish fully
     * built objects to other threads.
     */
    private static volatile ExecutorService executor;
    private static volatile Client client;
    private static volatile Client u64Client;
    /**
     * Replaced whole by putSessionInfo and read without locking; null until the first call.
     */
    private static volatile SessionInfo sessionInfo;
    /**
     * Volatile so a write on one thread is seen by readers on any other.
     */
    private static volatile boolean searchActive = false;

    private Support() {
    }

    // ---------------------------------------------------------------- addresses, clients, session

    public static String getBackendServer() {
        // Read from the backend.url property with a built-in default; one trailing slash is
        // removed so the session filter and callers can append "/" without doubling it.
        return StringUtils.removeEnd(System.getProperty("backend.url", "https://backend.example"), "/");
    }

    public static String getChatServer() {
        // Unless chat.host is set, this is the host part of the backend address, without scheme or
        // port.
        return System.getProperty("chat.host", URI.create(getBackendServer()).getHost());
    }

    /** The shared REST client; the session goes as headers only to requests under the backend address. */
    public static Client getClient() {
        // The first check avoids locking once the client exists; the second, under the lock, stops
        // two threads from both building one.
        if (client == null) {
            synchronized (Support.class) {
                if (client == null) {
                    ClientRequestFilter sessionFilter = ctx -> {
                        // Read once into a local so the email and token sent come from the same
                        // session even if it is replaced during the request.
                        SessionInfo session = sessionInfo;
                        // Only requests to the backend get the headers; the added "/" keeps a
                        // longer host name that merely starts with the backend address from
                        // matching. Without a session nothing is added.
                        if (session != null && ctx.getUri().toString().startsWith(getBackendServer() + "/")) {
                            ctx.getHeaders().putSingle(SESSION_HEADER_EMAIL, session.getEmail());
                            ctx.getHeaders().putSingle(SESSION_HEADER_TOKEN, session.getToken());
                        }
                    };
                    // 10 s to connect; a read timeout of 0 means Jersey waits for the response
                    // without limit.
                    client = newClient(10000, 0).register(sessionFilter);
                }
            }
        }
        return client;
    }

    /** Client for probing and quick commands to an Ultimate device that may be offline. */
    public static Client getU64Client() {
        if (u64Client == null) {
            synchronized (Support.class) {
                if (u64Client == null) {
                    // 1 s connect and 3 s read timeouts make calls to an offline device fail fast;
                    // no session filter is registered, so session headers never go to the device.
                    u64Client = newClient(1000, 3000);
                }
            }
        }
        return u64Client;
    }

    /**
     * Builds a Jersey client that reads and writes JSON with the application's shared
     * ObjectMapper, handed over through a ContextResolver, and accepts multipart bodies; both
     * timeouts are in milliseconds.
     */
    private static Client newClient(int connectTimeout, int readTimeout) {
        ObjectMapper mapper = JsonPersistService.getInstance().getObjectMapper();
        return ClientBuilder.newBuilder()
                .property(ClientProperties.CONNECT_TIMEOUT, connectTimeout)
                .property(ClientProperties.READ_TIMEOUT, readTimeout)
                .register(JacksonFeature.class)
                .register(new ContextResolver<ObjectMapper>() {
                    @Override
                    public ObjectMapper getContext(Class<?> type) {
                        return mapper;
                    }
                })
                .register(MultiPartFeature.class)
                .build();
    }

    public static SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public static void putSessionInfo(String token, String email) {
        // Takes effect on the next request of the shared client, since its filter reads this field
        // per request.
        sessionInfo = new SessionInfo(token, email);
    }

    public static boolean isDevMode() {
        // True only when the system property dev equals "true", ignoring case; absent or any other
        // value gives false.
        return Boolean.getBoolean("dev");
    }

    /** The address where the Ultimate device sends its streams: setting local.address, else this machine's LAN IPv4. */
    public static String getMyIp() {
        // A blank setting counts as unset.
        String configured = System.getProperty("local.address");
        if (StringUtils.isNotBlank(configured)) {
            return configured;
        }
        try {
            // Picks the first interface, in the order the system lists them, that is up, not
            // loopback and not virtual, and takes its first site-local IPv4 address (10/8,
            // 172.16/12 or 192.168/16).
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual()) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
            // With no such address, uses what the local host name resolves to, which can itself be
            // a loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            LOGGER.error("Unable to resolve local address: {}", e.getMessage());
            // Any lookup failure ends in the loopback address, so the method never throws.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    // ---------------------------------------------------------------- threads

    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (Support.class) {
                if (executor == null) {
                    AtomicInteger counter = new AtomicInteger();
                    // A cached pool starts threads on demand without limit and ends idle ones
                    // after 60 s; daemon threads do not keep the JVM alive, and names run
                    // a64-worker-1, a64-worker-2 and so on.
                    executor = Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "a64-worker-" + counter.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
                }
            }
        }
        return executor;
    }

    public static void sleep(long millis) {
        ExecutorUtil.sleep(millis);
    }

    /** Runs the task; a failure is logged and shown as an error badge, never rethrown. */
    public static void executeRequestAndHandleExceptionInBadge(NonReturningTask task) {
        try {
            // Runs on the caller's thread; only the badge reports a failure.
            task.execute();
        } catch (Exception e) {
            LOGGER.error("Request failed", e);
            // Exceptions such as NullPointerException may carry no message, hence the fixed
            // fallback text.
            FlashNotificationSupport.flashNotificationTextError(e.getMessage() != null ? e.getMessage() : "Unable to reach Ultimate");
        }
    }

    /** Runs the task; a failure is logged and shown in an error dialog, never rethrown. */
    public static void executeRequestAndHandleExceptionInDialog(NonReturningTask task) {
        try {
            task.execute();
        } catch (Exception e) {
            LOGGER.error("Request failed", e);
            GenericMessageDialogController.withErrorProps("Request failed", "Msg:" + e.getMessage(), true).show();
        }
    }

    /** Runs the command on the worker pool with the wait cursor shown meanwhile. */
    public static void executeCommandAndEnableWorkicon(Runnable command) {
        // Requested before the task is queued; both cursor changes go through Platform.runLater,
        // so they reach the scene in this order.
        setWorkCursor(Cursor.WAIT);
        getExecutor().execute(() -> {
            try {
                // Any exception is caught here, so no failure escapes into the pool.
                command.run();
            } catch (Exception e) {
                LOGGER.error("Command failed", e);
                FlashNotificationSupport.flashNotificationTextError("Failed: " + e.getMessage());
            } finally {
                // In finally, so a failing command does not leave the wait cursor showing.
                setWorkCursor(Cursor.DEFAULT);
            }
        });
    }

    /**
     * Called from worker threads, so the change is queued to the FX thread; it is skipped while no
     * primary stage or scene exists yet.
     */
    private static void setWorkCursor(Cursor cursor) {
        Platform.runLater(() -> {
            Stage stage = getPrimaryStage();
            if (stage != null && stage.getScene() != null) {
                stage.getScene().setCursor(cursor);
            }
        });
    }

    // ---------------------------------------------------------------- tree

    public static void refreshTree() {
        MainTreeUtil.sendRefreshTreeEvent();
    }

    public static void refreshTree(TREE_AREAS... areas) {
        // Publishes on the "refresh_tree" queue an event for both trees limited to the given
        // areas; subscribers of that queue do the reload.
        MessagingService.getInstance().publish("refresh_tree", RefreshTreeEvent.refreshBothTreesForAreas(areas));
    }

    /** Plain membership: ALL matches only ALL. */
    public static boolean containsArea(TREE_AREAS area, TREE_AREAS... areas) {
        // A null array gives false; containsArea(ARCHIVES, ALL) is false because ALL is not
        // expanded.
        return areas != null && Arrays.asList(areas).contains(area);
    }

    public static String resolveInstallationExpandedKey(Long locationId) {
        // Expansion-state key of an installation: id 7 gives "installation_7", and a null id gives
        // "installation_null".
        return "installation_" + locationId;
    }

    public static String resolveLeafInInstallationExpandedKey(TreeBaseParent node) {
        // No node, no key.
        if (node == null) {
            return null;
        }
        if (node instanceof ArtifactFolder && ((ArtifactFolder) node).getPath() != null) {
            // A folder with a path uses it with backslashes turned into slashes: id 7 and
            // C:\games\x give "installation_7_C:/games/x", so Windows and Unix separators yield
            // the same key.
            return "installation_" + node.getId() + "_" + fixUnixPath(((ArtifactFolder) node).getPath().getPath());
        }
        // Other nodes use their tree path, or their name if that is null; with neither there is no
        // key.
        String path = node.getTreePath() != null ? node.getTreePath() : node.getName();
        return path == null ? null : "installation_" + node.getId() + "_" + path;
    }

    public static String resolveLeafInInstallationExpandedForInstallations(TreeBaseParent node) {
        // Installation nodes get the short key so it matches the one from
        // resolveInstallationExpandedKey.
        if (node != null && node.getType() == TreeBaseParent.TYPE.INSTALLATION) {
            return resolveInstallationExpandedKey(node.getId());
        }
        return resolveLeafInInstallationExpandedKey(node);
    }

    public static String resolveImageFromFiletype(String fileName) {
        String ext = ext(fileName);
        // "Game.D64" gives "tree-icon-d64.png"; "readme.txt" or a null name gives
        // "tree-entry.png".
        return StringUtils.equalsAny(ext, ICON_TYPES) ? "tree-icon-" + ext + ".png" : "tree-entry.png";
    }

    public static String resolveImageFromFiletype(File file) {
        return resolveImageFromFiletype(file == null ? null : file.getName());
    }

    /** Every regular file except hidden files and OS junk. */
    public static boolean isValidFileTypeToList(File f) {
        // Decided by name only: names starting with a dot, and Thumbs.db or desktop.ini in any
        // case, are rejected.
        String name = f.getName();
        return !name.startsWith(".") && !name.equalsIgnoreCase("Thumbs.db") && !name.equalsIgnoreCase("desktop.ini");
    }

    public static <T> List<T> itemLoList(T item) {
        // A mutable ArrayList, unlike List.of, so callers may add to it; a null item is allowed.
        List<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    // ---------------------------------------------------------------- drag and drop

    public static void registerAndInitDragnDrop(TreeCell<TreeBaseParent> cell, DragDropHolder holder) {
        // MOVE is the only transfer mode offered; a snapshot of the cell follows the pointer as
        // the drag image.
        Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
        db.setDragView(cell.snapshot(null, null));
        ClipboardContent content = new ClipboardContent();
        content.put(SERIALIZED_MIME_TYPE, holder);
        db.setContent(content);
    }

    public static DragnDropOfDiskType buildDragnDropDiskType(File file) {
        // Same as the two-argument form with no item on the disk named.
        return buildDragnDropDiskType(file, null);
    }

    public static DragnDropOfDiskType buildDragnDropDiskType(File file, String itemOnDiskName) {
        return DragnDropOfDiskType.newBuilder().type(TreeBaseParent.TYPE.DRAGDROPITEM).path(file).itemOnDiskName(itemOnDiskName).build();
    }

    // ---------------------------------------------------------------- sid, sidify, playlists

    /**
     * The local cache file of a track (it need not exist yet): "item_category_name.sid", where name
     * is the tune's own file name, which FTPService keeps when it sends the file to a device.
     */
    public static File getSid(SidifyTrack track) {
        // The folder string is joined directly, so it must end with a separator. Slashes are
        // removed from the tune's name and ".sid" is added unless any case of it is present: ids
        // 12 and 3 with "dir/Tune" give "12_3_dirTune.sid", while "Tune.SID" keeps its own suffix.
        return new File(PathService.getInstance().getSidFolderAsString() + track.getItemId() + "_" + track.getCategoryId() + "_"
                + StringUtils.appendIfMissingIgnoreCase(track.getFilename().replace("/", ""), ".sid"));
    }

    /** True when the file starts with a PSID or RSID header. */
    public static boolean isSid(File f) {
        // Null, missing files and directories give false without opening anything.
        if (f == null || !f.isFile()) {
            return false;
        }
        try (InputStream in = Files.newInputStream(f.toPath())) {
            // readNBytes returns fewer bytes for a file under 4 bytes long, which then fails the
            // comparison; only the exact uppercase tags match.
            String magic = new String(in.readNBytes(4), StandardCharsets.US_ASCII);
            return magic.equals("PSID") || magic.equals("RSID");
        } catch (Exception e) {
            // Any read error is treated as not a SID.
            return false;
        }
    }

    /**
     * Field-by-field copies between the two playlist models and between the track models; the
     * arguments are positional, so they must follow each constructor's parameter order.
     */
    public static PlaylistInfo transform(ContentCollection c) {
        return new PlaylistInfo(c.getName(), c.getId(), c.getChecksum(), c.getPublicList(), c.getMine(), c.getOwnerAlias(), c.getFollowers(), c.getCollectionType());
    }

    public static ContentCollection transform(PlaylistInfo p) {
        return new ContentCollection(p.getName(), p.getId(), p.getChecksum(), p.getPublicList(), p.getMine(), p.getOwnerAlias(), p.getFollowers(), p.getCollectionType());
    }

    public static SidifyTrack transform(ContentCollectionItem i) {
        return new SidifyTrack(i.getId(), i.getItemId(), i.getCategoryId(), i.getFileId(), i.getName(), i.getGroup(), i.getYear());
    }

    public static ContentCollectionItem transform(SidifyTrack t) {
        return new ContentCollectionItem(t.getId(), t.getItemId(), t.getCategoryId(), t.getFileId(), t.getName(), t.getGroup(), t.getYear());
    }

    public static ContentCollectionItem transform(SidifyTrackData d) {
        ContentKey key = d.getContentKey();
        // Item, category and file ids come from the track data's content key rather than from the
        // data object itself.
        return new ContentCollectionItem(d.getId(), key.getItemId(), key.getCategoryId(), key.getFileId(), d.getName(), d.getGroup(), d.getYear());
    }

    /** A chart row as a plain track; the chart's display name is not copied. */
    public static SidifyTrack transform(SidifyChartItem c) {
        return new SidifyTrack(c.getItemId(), c.getCategoryId(), c.getFileId());
    }

    public static SidifyTrack transformToTrack(SidifyTrackData d) {
        ContentKey key = d.getContentKey();
        return new SidifyTrack(d.getId(), key.getItemId(), key.getCategoryId(), key.getFileId(), d.getName(), d.getGroup(), d.getYear());
    }

    public static List<SidifyTrack> transformToTracks(List<SidifyTrackData> list) {
        // Collected into a mutable ArrayList, as in transformToTrackData.
        return list.stream().map(Support::transformToTrack).collect(Collectors.toCollection(ArrayList::new));
    }

    public static List<SidifyTrackData> transformToTrackData(List<SidifyTrack> tracks) {
        return tracks.stream().map(t -> SidifyTrackData.newBuilder()
                .fileProducer(() -> SidifySupport.downloadSid(t))
                .id(t.getId())
                .contentKey(ContentKey.create(t.getItemId(), t.getCategoryId(), t.getFileId()))
                .name(t.getName())
                .year(t.getYear())
                .group(t.getGroup())
                .build()).collect(Collectors.toCollection(ArrayList::new));
    }

    public static boolean isPlaylistMine(ContentCollectionInfo c) {
        // Boolean.TRUE.equals treats a null flag as false, as isPublicPlaylist does.
        return c != null && Boolean.TRUE.equals(c.getMine());
    }

    public static boolean isPublicPlaylist(ContentCollectionInfo c) {
        return c != null && Boolean.TRUE.equals(c.getPublicList());
    }

    public static boolean isPlaylistPublicAndNotMine(ContentCollectionInfo c) {
        // Public lists owned by someone else.
        return isPublicPlaylist(c) && !isPlaylistMine(c);
    }

    public static boolean isSearchActive() {
        return searchActive;
    }

    public static void setSearchActive(boolean active) {
        searchActive = active;
    }

    /** "commando_remix.sid" gives "Commando Remix". */
    public static String formatSidTitle(String name) {
        if (name == null) {
            return "";
        }
        // "  Last_Ninja.SID " is trimmed, loses ".SID" in any case, and has underscores turned
        // into spaces, giving "Last Ninja"; WordUtils.capitalize only raises first letters and
        // leaves the rest as given.
        String title = name.trim();
        if (title.toLowerCase().endsWith(".sid")) {
            title = title.substring(0, title.length() - 4).trim();
        }
        return WordUtils.capitalize(title.replace('_', ' '));
    }

    /** False for null, blank and the placeholders used for unknown values. */
    public static boolean isFieldResolved(String value) {
        // Trimmed before the lookup, so " N/A " is unresolved while "Unknown artist" counts as
        // resolved.
        return StringUtils.isNotBlank(value) && !StringUtils.equalsAnyIgnoreCase(value.trim(), UNRESOLVED);
    }

    public static void setText(Label label, String text) {
        GuiUtils2.setTextAndShow(text, label);
    }

    public static String convertSecToReadable(int seconds) {
        // Negative input is clamped to zero; 125 gives "2:05" and -5 gives "0:00".
        int s = Math.max(0, seconds);
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /** Random in [0, max]. */
    public static int getNextRandInt(int max) {
        // nextInt(max + 1) makes max itself reachable; zero or a negative max returns 0 without
        // using the generator.
        return max <= 0 ? 0 : ThreadLocalRandom.current().nextInt(max + 1);
    }

    /** The file prefix + highest number + suffix in the folder, or null. */
    public static File getMaxVersionOfFile(String folder, String prefix, String suffix) {
        // Keeps names with only digits between prefix and suffix: with "app-" and ".jar",
        // "app-10.jar" qualifies but "app-.jar" and "app-10b.jar" do not.
        File[] files = new File(folder).listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix)
                && name.length() > prefix.length() + suffix.length()
                && StringUtils.isNumeric(name.substring(prefix.length(), name.length() - suffix.length())));
        // listFiles gives null when the folder is missing or not a directory; an empty match list
        // ends in null below.
        if (files == null) {
            return null;
        }
        // Compared as BigInteger, not as text, so "app-10.jar" beats "app-9.jar" and long digit
        // runs cannot overflow.
        return Arrays.stream(files).max(Comparator.comparing(f -> new java.math.BigInteger(
                f.getName().substring(prefix.length(), f.getName().length() - suffix.length())))).orElse(null);
    }

    /** Asks for a D64 file and builds it from the tracks in the background. */
    public static void exportToD64Dialog(List<SidifyTrack> tracks) {
        // The file chooser must be shown on the FX thread, so the whole dialog is queued there.
        Platform.runLater(() -> {
            File target = GuiUtils2.fileChooserSaveFile(getPrimaryStage(), "Save D64", "exportd64dir",
                    new FileChooser.ExtensionFilter("D64", "*.d64"));
            if (target == null) {
                return;
            }
            // Downloading and building run on the worker pool so the FX thread is not blocked.
            getExecutor().execute(() -> {
                try {
                    // All tracks are fetched first; the D64 is only built from the downloaded
                    // files.
                    List<Pair<String, File>> sids = DownloadArtifactsService.getInstance().downloadSids(tracks);
                    SidCreationService.getInstance().createD64OutOfSids(sids,
                            SettingsService.getInstance().getSettingBoolean("createpsid", false), target.getAbsolutePath());
                    FlashNotificationSupport.flashNotificationTextOk("D64 was created");
                } catch (Exception e) {
                    LOGGER.error("Unable to create D64", e);
                    FlashNotificationSupport.flashNotificationTextError("Unable to create D64: " + e.getMessage());
                }
            });
        });
    }

    // ---------------------------------------------------------------- paths

    public static String getAndfixPathAsString(String path) {
        // Backslashes become slashes and one slash is added if missing: "C:\a\b" gives "C:/a/b/".
        return StringUtils.appendIfMissing(fixUnixPath(path), "/");
    }

    public static String getAndfixPathAsString(File f) {
        return getAndfixPathAsString(f.getAbsolutePath());
    }

    public static String appendPathIfMissing(File f) {
        // Unlike getAndfixPathAsString, the platform separators stay as they are; only a trailing
        // "/" is added.
        return StringUtils.appendIfMissing(f.getAbsolutePath(), "/");
    }

    public static String removeEndingSlash(String s) {
        // Removes one trailing slash only: "a//" gives "a/".
        return StringUtils.removeEnd(s, "/");
    }

    public static String fixUnixPath(String s) {
        // Null passes through.
        return s == null ? null : s.replace('\\', '/');
    }

    /** The UTF-8 bytes as comma-separated signed decimals, so any path survives as ASCII. */
    public static String encodeToUtf8BytesString(String s) {
        // "A/é" has UTF-8 bytes 65, 47, 0xC3, 0xA9, and Java bytes are signed, so it encodes as
        // "65,47,-61,-87".
        if (s == null) {
            return null;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A comma goes before every byte but the first; an empty string gives "".
            sb.append(sb.length() == 0 ? "" : ",").append(b);
        }
        return sb.toString();
    }

    public static String decodeUtf8BytesStringToString(String s) {
        if (s == null) {
            return null;
        }
        // Needed because "".split(",") gives one empty part, which would fail to parse.
        if (s.isEmpty()) {
            return "";
        }
        String[] parts = s.split(",");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each part must be a decimal in -128..127, as encodeToUtf8BytesString writes them;
            // any other text throws NumberFormatException.
            bytes[i] = Byte.parseByte(parts[i].trim());
        }
        // Rebuilds the string from its bytes, reversing the encoding.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- file types

    private static String ext(File f) {
        // A null file has the empty extension.
        return f == null ? "" : ext(f.getName());
    }

    private static String ext(String name) {
        // Null becomes "", so this never returns null; "a.tar.gz" gives "gz" and a name without a
        // dot gives "".
        return FilenameUtils.getExtension(StringUtils.defaultString(name)).toLowerCase();
    }

    public static boolean isFileOfType(File f, String ext) {
        // Both sides are compared ignoring case, so "SID" and "sid" are the same type.
        return ext(f).equalsIgnoreCase(ext);
    }

    public static boolean isFileSid(File f) {
        return isFileOfType(f, "sid");
    }

    public static boolean isFileCrt(File f) {
        return isFileOfType(f, "crt");
    }

    public static boolean isFilePrg(File f) {
        return isFileOfType(f, "prg");
    }

    public static boolean isFilePrgContainer(File f) {
        // Decided by PreserveCheck from the name alone; the file is not opened.
        return f != null && PreserveCheck.isImagesContainer(f.getName());
    }

    public static boolean isValidFileTypeForVice(String name) {
        // The String and File overloads differ only in where the extension comes from.
        return StringUtils.equalsAny(ext(name), VICE_TYPES);
    }

    public static boolean isValidFileTypeForVice(File f) {
        return StringUtils.equalsAny(ext(f), VICE_TYPES);
    }

    public static boolean isValidFileForSidPlayer(String name) {
        // Exact "sid" after lowercasing, so "TUNE.SID" passes.
        return ext(name).equals("sid");
    }

    public static boolean isValidFileTypeForTextViewer(File f) {
        return StringUtils.equalsAny(ext(f), TEXT_TYPES);
    }

    public static boolean isValidFileTypeForBroswser(File f) {
        // Same test as isFilePrgContainer.
        return isFilePrgContainer(f);
    }

    public static boolean isContentEntryOkToSendToUltimate(ContentEntry e) {
        // A null entry gives false; the extension is taken from the entry's path id.
        return e != null && StringUtils.equalsAny(ext(e.getPathId()), ULTIMATE_TYPES);
    }

    // ---------------------------------------------------------------- zip, dirs, file names, resources

    /** Extracts the zip into a folder beside it named like the zip without its extension and returns that folder. */
    public static File unpackZipToFolder(File zip) {
        // "games/foo.zip" goes into "games/foo"; the target folder name is the zip's base name.
        return unpackZipToFolder(zip, new File(zip.getParentFile(), FilenameUtils.getBaseName(zip.getName())));
    }

    public static File unpackZipToFolder(File zip, File targetFolder) {
        try {
            UnzipService.getInstance().extractZip(zip, targetFolder);
            return targetFolder;
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked with the zip named in the
            // message.
            throw new RuntimeException("Unable to unpack " + zip, e);
        }
    }

    public static void deleteDir(File dir) {
        LocalStorageUtil.deleteFile(dir);
    }

    /** A name valid on Windows, macOS and Linux. */
    public static String getValidFileName(String name) {
        // Characters invalid on some system become "_", then trailing dots and spaces are cut: "
        // a:b. " gives "a_b".
        String valid = StringUtils.defaultString(name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim().replaceAll("[. ]+$", "");
        // A name left empty, including null, becomes "_" so a file can still be created.
        return valid.isEmpty() ? "_" : valid;
    }

    /** Keeps letters, digits, '.', '_' and '-'; other runs become one '_'. */
    public static String formatToProperFilename(String name) {
        // Runs of other characters become one "_", runs of dots one ".": "a..b c!" gives "a.b_c_".
        String s = StringUtils.defaultString(name).replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("\\.{2,}", ".").replaceAll("_{2,}", "_");
        // Strips underscores at both ends, so "a.b_c_" ends as "a.b_c"; an all-symbol name can end
        // up empty.
        return StringUtils.strip(s, "_");
    }

    /** Lets the user pick a folder and copies the file into it. */
    public static void chooseDirAndSaveFile(File file) {
        // A cancelled chooser returns null and nothing is copied.
        File dir = GuiUtils2.dirChooser(getPrimaryStage(), "Save file", "savefiledir");
        if (dir != null) {
            saveFileToDir(file, dir);
        }
    }

    /** Copies the file into the chosen folder and tells the user how it went. */
    public static void saveFileToDir(File file, File dir) {
        try {
            // The copy keeps the file's own name inside the chosen folder.
            FileUtils.copyFileToDirectory(file, dir);
            FlashNotificationSupport.flashNotificationTextOk("Saved " + file.getName());
        } catch (Exception e) {
            LOGGER.error("Unable to save file", e);
            FlashNotificationSupport.flashNotificationTextError("Unable to save " + file.getName());
        }
    }

    public static String readResource(Class<?> clazz, String path) {
        // Lines are joined with the platform separator, without one after the last line.
        return String.join(NEWLINE, ReadResourceFromDisk.readResource(clazz, path));
    }

    public static String readStringResourceFromFile(String name, Class<?> clazz) {
        // The same as readResource with the arguments in the other order.
        return readResource(clazz, name);
    }

    /** The top-level classes of a package, from directories or jars on the class path. */
    public static Class<?>[] getClasses(String packageName) {
        try {
            // Checked failures from scanning or loading are rethrown unchecked.
            return findClasses(packageName);
        } catch (Exception e) {
            throw new RuntimeException("Unable to list classes of " + packageName, e);
        }
    }

    private static Class<?>[] findClasses(String packageName) throws Exception {
        // The thread's context class loader is preferred; the one that loaded Support is the
        // fallback.
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : Support.class.getClassLoader();
        String packagePath = packageName.replace('.', '/');
        // A sorted set, so a package split over several class path entries lists each name once,
        // in a stable order.
        Set<String> names = new java.util.TreeSet<>();
        for (URL url : Collections.list(loader.getResources(packagePath))) {
            // For a jar the connection gives the whole jar, so entries are filtered to this
            // package.
            if ("jar".equals(url.getProtocol())) {
                for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    String n = entry.getName();
                    // Only direct children: for package a.b, "a/b/C.class" gives "C", while
                    // "a/b/c/D.class" is in a subpackage and dropped.
                    if (n.startsWith(packagePath + "/") && n.endsWith(".class") && n.indexOf('/', packagePath.length() + 1) < 0) {
                        names.add(n.substring(packagePath.length() + 1, n.length() - 6));
                    }
                }
            } else {
                // Directories are listed without recursion, so subpackages are left out here too.
                File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".class"));
                for (File f : files == null ? new File[0] : files) {
                    names.add(f.getName().substring(0, f.getName().length() - 6));
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            // Names with "$" are nested or anonymous classes and are skipped.
            if (!name.contains("$")) {
                // Loaded with initialize false, so static initializers do not run during the scan.
                classes.add(Class.forName(packageName + "." + name, false, loader));
            }
        }
        return classes.toArray(new Class<?>[0]);
    }

    /** Empties the download caches and tells the tree to drop its cached artifacts. */
    public static void clearCache() {
        PathService paths = PathService.getInstance();
        // Each folder is cleaned on its own; a failure is logged and the others are still emptied.
        for (File dir : new File[]{paths.getImagesFolder(), paths.getMetaDataFolder(), paths.getAvatarFolder(), paths.getDownloadTmpFolder(), paths.getTmpDynFolder()}) {
            try {
                FileUtils.cleanDirectory(dir);
            } catch (Exception e) {
                LOGGER.warn("Unable to clean {}: {}", dir, e.getMessage());
            }
        }
        // Only .sid files leave the SID folder; anything else in it stays.
        File[] sids = paths.getSidFolder().listFiles((d, n) -> n.toLowerCase().endsWith(".sid"));
        for (File sid : sids == null ? new File[0] : sids) {
            FileUtils.deleteQuietly(sid);
        }
        // Sent after the files are gone, so listeners that reload find the empty caches.
        MessagingService.getInstance().sendSignal(MessageQueues.CLEAR_CACHED_ARTIFACTS_EVENT);
        FlashNotificationSupport.flashNotificationTextOk("Cache cleared");
    }

    // ---------------------------------------------------------------- d64 and emulators

    public static List<Pair<String, File>> prgsToListOfPair(List<File> prgs) {
        // Names are upper-cased, the usual case of names on a CBM disk.
        return prgs.stream().map(f -> Pair.of(f.getName().toUpperCase(), f)).collect(Collectors.toList());
    }

    /** The 16-byte CBM directory name, padded with shifted spaces. */
    public static byte[] convertToDirIntArray(String name) {
        // Unused positions stay 0xA0: "HELLO" fills 5 bytes and 11 bytes of padding; names over 16
        // characters are cut.
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 0xA0);
        String s = StringUtils.defaultString(name);
        for (int i = 0; i < Math.min(16, s.length()); i++) {
            // The char cast keeps only the low 8 bits, so characters above 255 lose their high
            // bits.
            bytes[i] = (byte) s.charAt(i);
        }
        return bytes;
    }

    public static String convertToFilename(byte[] nameAsBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : nameAsBytes) {
            // Reading stops at the first padding or zero byte, reversing convertToDirIntArray.
            if (b == (byte) 0xA0 || b == 0) {
                break;
            }
            // Masked with 0xFF so bytes above 127 map to chars 128-255 instead of negative values.
            sb.append((char) (b & 0xFF));
        }
        // Trailing plain spaces are removed as well.
        return StringUtils.stripEnd(sb.toString(), " ");
    }

    public static String getEmulatorDisplayName(String path) {
        // "C:\vice\bin\x64sc.exe" gives "x64sc"; a trailing slash is removed first, so
        // "/opt/vice/" gives "vice".
        return StringUtils.isBlank(path) ? "" : FilenameUtils.getBaseName(StringUtils.removeEnd(path.replace('\\', '/'), "/"));
    }

    // ---------------------------------------------------------------- artifacts

    public static boolean isUserCollection(Artifact a) {
        return a.getType() == ArtifactType.USER_COLLECTION;
    }

    public static boolean isRemoteArtifact(Artifact a) {
        return a.getType() == ArtifactType.REMOTE;
    }

    public static boolean isPrivateDir(Artifact a) {
        return a.getType() == ArtifactType.PRIVATE;
    }

    public static Long getChecksumFromUserCollection(WorkLocation loc, Artifact a) {
        // The location path is joined directly, so it must end with a separator; the other
        // overload joins with File(parent, child).
        return readChecksum(new File(loc.getPath() + "Favourites/" + a.getName() + "/.db/chksum"));
    }

    public static Long getChecksumFromUserCollection(LocationAndArchiveStatus loc, Artifact a) {
        return readChecksum(new File(loc.getLocation(), "Favourites/" + a.getName() + "/.db/chksum"));
    }

    private static Long readChecksum(File f) {
        try {
            // A missing file gives 0, and so does content that is not a number.
            return f.isFile() ? Long.valueOf(FileUtils.readFileToString(f, StandardCharsets.UTF_8).trim()) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** The digits of a version string as a number, 0 when there are none. */
    public static Integer getVersionAsInteger(String version) {
        // Only the digits are kept: "1.2.10" gives 1210 and "v3" gives 3.
        String digits = StringUtils.getDigits(version);
        try {
            // Too many digits for an int throw NumberFormatException, which also gives 0.
            return StringUtils.isEmpty(digits) ? 0 : Integer.valueOf(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isNewerVersionAvailable(String artifactName, String installedVersion, String availableVersion) {
        // Compares the digit numbers: installed "1.9" (19) against available "1.10" (110) reports
        // newer.
        boolean newer = getVersionAsInteger(availableVersion) > getVersionAsInteger(installedVersion);
        LOGGER.debug("{}: installed {}, available {}, newer {}", artifactName, installedVersion, availableVersion, newer);
        return newer;
    }

    /** CRC32 over the relative paths, sizes and modification times of all files below the folder, except .db. */
    public static long getCheckSum(String folderPath) {
        // A change in any file's size or modification time changes the result, while the content
        // itself is not read.
        Path root = new File(folderPath).toPath();
        CRC32 crc = new CRC32();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p))
                    .filter(rel -> !rel.getName(0).toString().equals(".db"))
                    .sorted()
                    .forEach(rel -> {
                        File f = root.resolve(rel).toFile();
                        // One line per file, path with forward slashes, so the same tree gives the
                        // same sum on Windows and Unix.
                        crc.update((fixUnixPath(rel.toString()) + "|" + f.length() + "|" + f.lastModified() + "\n").getBytes(StandardCharsets.UTF_8));
                    });
        } catch (Exception e) {
            // On an I/O error the value of the records fed so far is returned.
            LOGGER.error("Unable to compute checksum of {}: {}", folderPath, e.getMessage());
        }
        // A folder without files gives 0, the CRC32 of no data.
        return crc.getValue();
    }

    // ---------------------------------------------------------------- gui

    public static Stage getPrimaryStage() {
        return GlobalRepoService.getInstance().getPrimaryStage();
    }

    public static Main resolveApplicationController() {
        // Reads the controller stored under "applicationController"; the cast throws
        // ClassCastException if another type is stored there.
        return (Main) GlobalRepoService.getInstance().get("applicationController");
    }

    public static Main resolveMain() {
        Object main = GlobalRepoService.getInstance().getApplication();
        // The application object is preferred; the stored controller is the fallback.
        return main != null ? (Main) main : resolveApplicationController();
    }

    public static void addTextLimiter(TextField tf, int maxLength) {
        GuiUtils2.addTextLimiter(tf, maxLength);
    }

    public static Image copyImage(Image src) {
        // A new image filled from the source's pixel reader, with the size cut to whole pixels;
        // null gives null.
        return src == null ? null : new WritableImage(src.getPixelReader(), (int) src.getWidth(), (int) src.getHeight());
    }

    /** Key and mouse handling of a content-entry table of a search result. */
    public static void handle(KeyOrEnterEvent event, TableView<ContentEntry> table, SearchResultItem searchedItem, ContentEntryContainer container) {
        handle(event, table, searchedItem, container, null, null);
    }

    /** As the 4-argument form; key right moves the focus to the given file list instead of publishing a focus request. */
    public static void handle(KeyOrEnterEvent event, TableView<ContentEntry> table, SearchResultItem searchedItem, ContentEntryContainer container,
            Node items, AtomicBoolean fileviewerFocused) {
        // Cleared on every event so a menu built for an earlier selection never shows.
        table.setContextMenu(null);
        ContentEntry entry = table.getSelectionModel().getSelectedItem();
        // Without a search item no event is handled, not even a right click.
        if (searchedItem == null) {
            return;
        }
        // A right click builds a menu for the selected entry, or for the whole container when
        // nothing is selected.
        if (event.isRightClickEvent()) {
            ContextMenuBuilder builder = ContextMenuBuilder.newBuilder();
            if (entry != null) {
                MainTreeUtil.attachUltimateMenuForContentEntry(builder, searchedItem, entry);
            } else if (container != null) {
                MainTreeUtil.attachUltimateMenu(container, searchedItem, builder);
            }
            table.setContextMenu(builder.build());
            return;
        }
        // Every other event needs a selected entry.
        if (entry == null) {
            return;
        }
        // Key right moves focus to the file viewer: published as a request when no list is given,
        // else set directly and queued to the FX thread.
        if (event.isKeyRightEvent()) {
            if (items == null) {
                MessagingService.getInstance().publish("request_focus", "fileviewer");
            } else {
                fileviewerFocused.set(true);
                Platform.runLater(items::requestFocus);
            }
        } else if (event.isDoubleClickEvent() || event.isKeyEnterEvent()) {
            // Double click and Enter start the file on an emulator or the Ultimate.
            ExecuteFileService.getInstance().executeOnEmulatorOrUltimate(artifactFile(searchedItem, entry), false, true);
        } else if (event.isKeyShiftYUJKELvent()) {
            MainTreeUtil.executeOnUltimateOrEmulator(artifactFile(searchedItem, entry), event);
        } else if (event.isSingleClickEvent() || event.isKeyEvent()) {
            ArtifactFile file = artifactFile(searchedItem, entry);
            ContentKey contentKey = ContentKey.create(searchedItem.getItemId(), searchedItem.getCategoryId());
            // Shift-Enter skips the Charts layout and opens the file the usual way.
            if ("charts".equals(TentacleLayoutManager.getInstance().getActiveTabId()) && !event.isKeyShiftEnterEvent()) {
                // Inside Charts the file view or SID player opens below the charts.
                int index = table.getSelectionModel().getSelectedIndex();
                // The selected row index is passed along so the opened view knows its place in the
                // list.
                TentacleLayoutManager.getInstance().activateLayout("charts", isSid(file.getPath()) ? "charts-sidplayer" : "charts-fileview",
                        LayoutInjectContextBuilder.newBuilder().addInject("fileViewerData", file, contentKey, container, searchedItem)
                                .addInject("file", file.getPath(), contentKey).addInject("startOverride").addInject("contentEntries", container)
                                .addInject("searchResultItem", searchedItem).addInject("selectedIndex", index).build());
            } else {
                MainTreeUtil.executeFile(file, contentKey, event);
            }
        }
    }

    private static ArtifactFile artifactFile(SearchResultItem searchedItem, ContentEntry entry) {
        // Resolves the entry's file through MainTreeUtil and wraps it as an ArtifactFile.
        return ArtifactFile.toArtifactFile(MainTreeUtil.getFile(searchedItem, entry));
    }

    // ---------------------------------------------------------------- strings and small utilities

    public static String capitalizeFirstLetter(String s) {
        return StringUtils.capitalize(s);
    }

    public static String capitalizeFirstLetterSubstr(String s, int len) {
        // Cut first, then capitalized: ("hello world", 5) gives "Hello".
        return StringUtils.capitalize(StringUtils.left(s, len));
    }

    public static String escapeJson(String s) {
        return StringEscapeUtils.escapeJson(s);
    }

    /** URL-safe Base64 of the UTF-8 bytes, usable as a path segment. */
    public static String base64Encode(String s) {
        // Uses '-' and '_' in place of '+' and '/' and keeps '=' padding; null input throws
        // NullPointerException.
        return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Encodes a path segment (a space becomes %20). */
    public static String urlEncode(String s) {
        // URLEncoder writes a space as '+'; a literal '+' is already "%2B", so only spaces become
        // "%20".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static String booleanToYOrNo(Boolean b) {
        // Null counts as false.
        return Boolean.TRUE.equals(b) ? "y" : "n";
    }

    public static boolean isNumeric(String s) {
        // Digits only: no sign, decimal point or spaces, so "-1" and "1.5" are false.
        return StringUtils.isNotEmpty(s) && StringUtils.isNumeric(s);
    }

    public static String resolveName(String alias) {
        // Blank or null alias gives "Anonymous".
        return StringUtils.isBlank(alias) ? "Anonymous" : alias.trim();
    }

    public static long converDaysToMillis(int days) {
        // The long literal makes the product long: 30 days give 2,592,000,000 ms, more than an int
        // holds.
        return days * 86_400_000L;
    }

    public static String formatStringAfterExtractStyle(String s, EXTRACT_STYLE style) {
        // Null text or style returns the input unchanged.
        if (s == null || style == null) {
            return s;
        }
        switch (style) {
            case UPPERCASE:
                return s.toUpperCase();
            case LOWERCASE:
                return s.toLowerCase();
            // ORIGINAL keeps the text as it is.
            default:
                return s;
        }
    }

    public static boolean isValidAqlCommand(String s) {
        // Rejects blank text and the exact text "AQL command".
        return StringUtils.isNotBlank(s) && !"AQL command".equals(s);
    }

    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // Each call gets its own set, so one predicate serves one stream; keys a, b, a give true,
        // true, false. The concurrent set lets parallel streams share it.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    public static int getNextRand() {
        // Range 0 to Integer.MAX_VALUE - 1.
        return ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
    }

    public static int getNextRand(int max) {
        // Bound exclusive; nextInt throws IllegalArgumentException when max is not positive.
        return ThreadLocalRandom.current().nextInt(max);
    }

    /** Random in [min, max]. */
    public static int getNextRand(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    public static ContentKey buildKeyFromSearchResult(SearchResultItem s) {
        // Name and group of the search result become the key's defaults.
        return ContentKey.newBuilder().itemId(s.getItemId()).categoryId(s.getCategoryId()).defaultName(s.getName()).defaultGroup(s.getGroup()).build();
    }

    public static ContentKey buildKeyFromChecksumResponseEntry(ChecksumResponseEntry e) {
        // The entry's item category becomes the key's category id; no default group is set.
        return ContentKey.newBuilder().itemId(e.getItemId()).categoryId(e.getItemCategory()).defaultName(e.getName()).build();
    }

    /** Drops the result-row listeners of the previous AQL search. */
    public static void clearAqlConsumers() {
        // Removes every consumer of that queue, not only those of one search.
        MessagingService.getInstance().clearConsumersForQueue(MessageQueues.LATEST_ITEM_ENABLE_HIGHLIST_EVENT);
    }
}
