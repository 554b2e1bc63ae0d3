// Local replacement of the backend: the REST API under /leet (JDK HttpServer + Jackson) with its state kept in memory.
package stubs.servers.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import se.draletro.assembly64.util.PreserveCheck;
import stubs.servers.chat.ChatUsers;

/**
 * Serves an in-memory REST API over the JDK HttpServer: exchange wraps each request in a Req (path
 * segments, query map, body, and the user whose stored token matches the email and token headers),
 * and route drops the leading leet segment and tries each handler group in turn until one gives
 * non-null. A Fail or AqlException becomes a JSON error whose code is also the HTTP status, NONE
 * an empty 200, a Raw goes out as built and anything else as JSON. The image links that metadata
 * builds use the baseUrl that start sets.
 */
public class Backend implements ChatUsers {

    /** Session headers that Support.getClient() adds to every backend request. */
    public static final String EMAIL_HEADER = "email", TOKEN_HEADER = "token";
    private static final int MAX_COLLECTIONS = 20;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final ObjectMapper mapper = new ObjectMapper();
    private final AtomicLong ids = new AtomicLong(100);
    private final AtomicLong checksums = new AtomicLong(1);
    public final Catalogue catalogue = new Catalogue();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final List<Collection> collections = Collections.synchronizedList(new ArrayList<>());
    private final List<ObjectNode> news = Collections.synchronizedList(new ArrayList<>());
    private final Map<Long, byte[]> newsImages = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> donations = new ArrayList<>();
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> sidHits = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> sidTracks = new ConcurrentHashMap<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final List<Preservation> preservation = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> preserved = ConcurrentHashMap.newKeySet();
    private final List<ObjectNode> guybrush = Collections.synchronizedList(new ArrayList<>());
    private final Map<Long, byte[]> guybrushFiles = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> guybrushImages = new ConcurrentHashMap<>();
    private final Set<String> admins;
    private volatile String platformVersion = "6.85";
    private HttpServer server;
    private String baseUrl;
    private FileHost fileHost;
    /** Set by LocalServers: ask the chat server to push news-request / refreshtree-request. */
    public Runnable onNewsChanged = () -> {}, onNewContent = () -> {};

    static class User {
        long id;
        String email, hash, token, alias, avatarName;
        boolean premium, online;
        byte[] avatar;
        List<String> features = List.of();
        ObjectNode settings;
    }

    static class Collection {
        long id, checksum;
        String type, name, owner;
        boolean publicList;
        final List<ObjectNode> items = new ArrayList<>();
        final Set<String> followers = new LinkedHashSet<>();
    }

    static class Preservation {
        long id;
        String submitter, status, handledBy, note, path, lastUpdated, binaryRemoved = "N";
        byte[] binary;
    }

    /** Thrown to answer with an ErrorMessage; the HTTP status is the error code. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    record Raw(int status, String type, byte[] data, Map<String, String> headers) {}

    public Backend() {
        admins = Arrays.stream(System.getProperty("backend.admins", "").split(",")).map(s -> s.trim().toLowerCase()).collect(Collectors.toSet());
        donations.add(Map.of("name", "Retro Fan", "date", 20240112L));
        donations.add(Map.of("name", "Chip Lover", "date", 20240305L));
        donations.add(Map.of("name", "Bit Keeper", "date", 20240621L));
        addNews("Welcome", "The local catalogue is online", "Games, demos and music are ready to browse.");
        addNews("New demo", "Ocean Waves by Lunar Crew", "Released at Northern Party 2023.");
        Collection top = new Collection();
        top.id = ids.incrementAndGet();
        top.type = "PL";
        top.name = "Staff picks";
        top.owner = "staff@localhost";
        top.publicList = true;
        top.checksum = checksums.incrementAndGet();
        catalogue.withSids(18).forEach(r -> r.files.keySet().forEach(f -> top.items.add(item(r, f))));
        collections.add(top);
        User staff = new User();
        staff.id = 1;
        staff.email = top.owner;
        staff.alias = "Staff";
        users.put(staff.email, staff);
        addPreservation("anna@example.org", "PE", "cave_runner_original.d64", Catalogue.d64("CAVE RUNNER", "OR", "CAVE RUNNER", Catalogue.prg("ORIGINAL")));
        addPreservation("bert@example.org", "PR", "moon_digger_tape.d64", Catalogue.d64("MOON DIGGER", "TP", "MOON DIGGER", Catalogue.prg("TAPE VERSION")));
        addPreservation("anna@example.org", "RJ", "broken.d64", Catalogue.d64("BROKEN", "XX", "BROKEN", Catalogue.prg("BROKEN")));
        addPreservation("carl@example.org", "NS", "homebrew.d64", Catalogue.d64("HOMEBREW", "HB", "HOMEBREW", Catalogue.prg("NON SCENE")));
        preservation.get(1).handledBy = "bert@example.org";
        addGuybrush(1L, "Disk Toolkit", "Tools to copy and repair disks", "Arcadia Bytes", "Pilot", "toolkit.prg", Catalogue.prg("DISK TOOLKIT"));
        addGuybrush(2L, "Music Notes", "A guide to the SID chip", "Lunar Crew", "Beat", "notes.txt", "Three voices, four waveforms.".getBytes());
    }

    // ------------------------------------------------------------------ lifecycle and test hooks

    public void start(String host, int port, FileHost fileHost) throws Exception {
        this.fileHost = fileHost;
        baseUrl = "http://" + host + ":" + port;
        if (fileHost != null) {
            fileHost.publish(catalogue);
        }
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Only tests call this: the backend itself answers every user unpaid. */
    public void setPremium(String email, boolean premium) {
        users.get(email.toLowerCase()).premium = premium;
    }

    /** Only tests call this: the version that platform info reports (the client is 6.85). */
    public void setPlatformVersion(String version) {
        platformVersion = version;
    }

    /** Adds a release to the catalogue (a new artifact version with a delta) and tells the clients. */
    public Catalogue.Release addRelease(String id, int category, String name, String group, String handle, int year, Map<String, byte[]> files) throws Exception {
        Catalogue.Release r = catalogue.addRelease(id, category, name, group, handle, year, files);
        if (fileHost != null) {
            fileHost.publish(catalogue);
        }
        onNewContent.run();
        return r;
    }

    @Override
    public Long login(String email, String session) {
        User u = email == null ? null : users.get(email.toLowerCase());
        return u == null || u.token == null || !u.token.equals(session) ? null : u.id;
    }

    @Override
    public Map<String, Object> profile(long id) {
        User u = users.values().stream().filter(x -> x.id == id).findFirst().orElseThrow();
        Map<String, Object> m = new HashMap<>();
        m.put("alias", u.settings.path("anonymous").asBoolean() ? "" : u.alias);
        m.put("avatar", u.avatarName);
        m.put("broadcastLogin", u.settings.path("broadcastLogin").asBoolean(true));
        return m;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void exchange(HttpExchange ex) {
        String path = ex.getRequestURI().getRawPath();
        try (ex) {
            Object result;
            try {
                result = route(new Req(ex));
            } catch (Fail f) {
                result = new Raw(f.code, "application/json", mapper.writeValueAsBytes(Map.of("errorCode", f.code,
                        "timestamp", System.currentTimeMillis(), "path", path)), Map.of());
            } catch (Catalogue.AqlException a) {
                result = new Raw(a.code, "application/json", mapper.writeValueAsBytes(Map.of("errorCode", a.code,
                        "timestamp", System.currentTimeMillis(), "path", path)), Map.of());
            }
            Raw raw = result instanceof Raw r ? r
                    : result == null ? new Raw(200, "text/plain", new byte[0], Map.of())
                    : new Raw(200, "application/json", mapper.writeValueAsBytes(result), Map.of());
            ex.getResponseHeaders().set("Content-Type", raw.type());
            raw.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(raw.status(), raw.data().length == 0 ? -1 : raw.data().length);
            ex.getResponseBody().write(raw.data());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        }
    }

    class Req {
        final String method;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final User user;
        List<String> params = new ArrayList<>();

        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    String[] p = kv.split("=", 2);
                    query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
            }
            body = ex.getRequestBody().readAllBytes();
            String email = ex.getRequestHeaders().getFirst(EMAIL_HEADER), token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
            User u = email == null ? null : users.get(email.toLowerCase());
            user = u != null && u.token != null && u.token.equals(token) ? u : null;
        }

        /** Matches "METHOD a/b/*" where * is one segment and ** the (non-empty) rest; fills params. */
        boolean is(String pattern) {
            String[] p = pattern.split(" ", 2);
            if (!p[0].equals(method)) {
                return false;
            }
            String[] parts = p[1].split("/");
            List<String> found = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("**") && segs.size() > i) {
                    found.add(String.join("/", segs.subList(i, segs.size())));
                    params = found;
                    return true;
                }
                if (i >= segs.size() || !(parts[i].equals("*") || parts[i].equals(segs.get(i)))) {
                    return false;
                }
                if (parts[i].equals("*")) {
                    found.add(segs.get(i));
                }
            }
            if (parts.length != segs.size()) {
                return false;
            }
            params = found;
            return true;
        }

        String p(int i) {
            return params.get(i);
        }

        long id(int i) {
            try {
                return Long.parseLong(params.get(i));
            } catch (NumberFormatException e) {
                throw new Fail(445);
            }
        }

        User me() {
            if (user == null) {
                throw new Fail(421);
            }
            return user;
        }

        JsonNode json() throws Exception {
            return body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
        }

        String text() {
            String t = new String(body, StandardCharsets.UTF_8).trim();
            return t.length() > 1 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
        }
    }

    private static Raw bytes(String type, byte[] data, Map<String, String> headers) {
        return new Raw(200, type, data, headers);
    }

    private static Raw text(String s) {
        return bytes("text/plain", s.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static String b64(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        }
    }

    private static byte[] png(Color color, int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ routes

    private Object route(Req q) throws Exception {
        if (q.is("GET assembly/missing-content.png")) {
            return bytes("image/png", png(Color.DARK_GRAY, 320, 200), Map.of());
        }
        if (q.is("GET img/*")) {
            return bytes("image/png", png(new Color(q.p(0).hashCode() & 0xFFFFFF), 384, 272), Map.of());
        }
        if (q.segs.isEmpty() || !q.segs.get(0).equals("leet")) {
            throw new Fail(434);
        }
        q.segs.remove(0);
        Object answer;
        if ((answer = user(q)) != null || (answer = search(q)) != null || (answer = collections(q)) != null
                || (answer = sidify(q)) != null || (answer = news(q)) != null || (answer = preservation(q)) != null
                || (answer = guybrush(q)) != null) {
            return answer == NONE ? null : answer;
        }
        throw new Fail(434);
    }

    /** Marks a handled request with an empty 200 answer. */
    private static final Object NONE = new Object();

    private Object user(Req q) throws Exception {
        if (q.is("GET platforminfo/*")) {
            return Map.of("version", platformVersion, "force", false);
        }
        if (q.is("GET user/login/*/*")) {
            User u = users.get(q.p(0).toLowerCase());
            if (u == null || u.hash == null) {
                throw new Fail(422);
            }
            if (!u.hash.equals(q.p(1))) {
                throw new Fail(420);
            }
            return login(u);
        }
        if (q.is("GET user/tokenlogin/*/*")) {
            User u = users.get(q.p(0).toLowerCase());
            if (u == null || u.hash == null) {
                throw new Fail(422);
            }
            if (u.token == null) {
                throw new Fail(421);
            }
            return login(u, u.token);
        }
        if (q.is("GET user/register/*/*")) {
            String email = q.p(0).toLowerCase();
            if (!email.contains("@") || q.p(1).isBlank()) {
                throw new Fail(436);
            }
            if (users.containsKey(email)) {
                throw new Fail(423);
            }
            User u = new User();
            u.id = ids.incrementAndGet();
            u.email = email;
            u.hash = q.p(1);
            u.alias = email.substring(0, email.indexOf('@'));
            u.features = admins.contains(email) ? List.of("u64", "admin", "preserver") : List.of("u64");
            u.settings = mapper.createObjectNode().put("anonymous", false).put("name", u.alias).put("country", "").put("broadcastLogin", true);
            users.put(email, u);
            return NONE;
        }
        if (q.is("GET user/forgotpassword/*")) {
            if (!users.containsKey(q.p(0).toLowerCase())) {
                throw new Fail(422);
            }
            return text("Instructions to reset the password were sent to " + q.p(0));
        }
        if (q.is("GET user/logout")) {
            if (q.user != null) {
                q.user.token = null;
                q.user.online = false;
            }
            return NONE;
        }
        if (q.is("GET user/settings")) {
            return q.me().settings;
        }
        if (q.is("POST user/settings")) {
            JsonNode s = q.json();
            ObjectNode settings = q.me().settings;
            for (String key : List.of("anonymous", "name", "country", "broadcastLogin")) {
                if (s.has(key)) {
                    settings.set(key, s.get(key));
                }
            }
            return NONE;
        }
        if (q.is("POST user/feedback")) {
            feedback.add(q.me().email + ": " + new String(q.body, StandardCharsets.UTF_8));
            return NONE;
        }
        if (q.is("GET user/usersonline")) {
            return users.values().stream().filter(u -> u.online).count();
        }
        if (q.is("GET user/backers")) {
            // Each name ends in ';' and the list in a line end, the last part that the client's split leaves out.
            return text(donations.stream().map(d -> (String) d.get("name")).collect(Collectors.joining(";", "", ";\n")));
        }
        if (q.is("GET user/donations")) {
            return donations;
        }
        if (q.is("GET user/news")) {
            return text(visibleNews().stream().findFirst().map(n -> n.get("header").asText()).orElse(""));
        }
        if (q.is("GET user/aliasforpublicplaylists")) {
            return text(q.me().alias);
        }
        if (q.is("POST user/aliasforpublicplaylists")) {
            String alias = q.text();
            if (alias.isBlank() || alias.length() > 32) {
                throw new Fail(436);
            }
            q.me().alias = alias;
            return NONE;
        }
        if (q.is("PUT user/avatar/*")) {
            User u = q.me();
            if (q.body.length == 0) {
                throw new Fail(430);
            }
            if (q.body.length > 1_000_000) {
                throw new Fail(427);
            }
            String name = b64(q.p(0));
            u.avatar = q.body;
            u.avatarName = u.id + "_" + checksums.incrementAndGet() + name.substring(Math.max(0, name.lastIndexOf('.')));
            return NONE;
        }
        if (q.is("GET user/avatar/name/*")) {
            return text(avatarOwner(q.id(0)).avatarName);
        }
        if (q.is("GET user/avatar/*")) {
            User u = avatarOwner(q.id(0));
            return bytes("application/octet-stream", u.avatar, Map.of("filename", u.avatarName));
        }
        if (q.is("GET artifacts2")) {
            return artifacts();
        }
        if (q.is("GET metadata/*/*")) {
            return metadata(release(q.p(0)));
        }
        return null;
    }

    private Map<String, Object> login(User u) {
        return login(u, UUID.randomUUID().toString().replace("-", ""));
    }

    /** A token login resumes the current session, so a refused second instance leaves the first one logged in. */
    private Map<String, Object> login(User u, String token) {
        u.token = token;
        u.online = true;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("token", u.token);
        m.put("premium", u.premium);
        m.put("heroModeActive", true);
        m.put("features", u.features);
        return m;
    }

    private User avatarOwner(long id) {
        return users.values().stream().filter(u -> u.id == id && u.avatar != null).findFirst().orElseThrow(() -> new Fail(428));
    }

    private List<Map<String, Object>> artifacts() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Catalogue.Category c : catalogue.categories) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", String.valueOf(c.id()));
            a.put("type", "REMOTE");
            a.put("name", c.name());
            a.put("folder", c.folder());
            a.put("prefix", c.prefix());
            a.put("version", String.valueOf(catalogue.artifactVersion(c)));
            a.put("baseDir", catalogue.artifactBaseDir(c));
            a.put("file", catalogue.artifactFile(c));
            a.put("oldFolder", c.folder());
            a.put("createDelta", true);
            a.put("dynamicImport", false);
            a.put("deltas", catalogue.deltaVersions(c).stream().map(v -> Map.of("version", String.valueOf(v), "file", catalogue.deltaFile(c, v))).toList());
            a.put("entries", catalogue.packageEntries(c, null).size());
            a.put("description", c.description() + "|" + catalogue.releases.stream().filter(r -> r.category == c.id()).count() + " releases");
            a.put("hero", false);
            a.put("privateDirId", 0);
            a.put("packageDepth", 2);
            list.add(a);
        }
        return list;
    }

    private Catalogue.Release release(String id) {
        Catalogue.Release r = catalogue.find(id);
        if (r == null) {
            throw new Fail(434);
        }
        return r;
    }

    private Map<String, Object> metadata(Catalogue.Release r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", r.name);
        m.put("group", r.group);
        m.put("event", r.event);
        m.put("eventType", r.event.isEmpty() ? null : "Party");
        m.put("releaseDate", r.released.toString());
        m.put("rating", String.valueOf(r.siteRating));
        m.put("place", r.event.isEmpty() ? null : String.valueOf(1 + r.rating % 3));
        m.put("images", List.of(baseUrl + "/img/" + r.id + "_" + r.category + ".png"));
        return m;
    }

    // ------------------------------------------------------------------ search, downloads, charts

    private Map<String, Object> resultItem(Catalogue.Release r, User user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.id);
        m.put("name", r.name);
        m.put("category", r.category);
        m.put("group", r.group);
        m.put("handle", r.handle);
        m.put("country", r.country);
        m.put("event", r.event);
        m.put("updated", STAMP.format(LocalDateTime.ofInstant(r.updated, java.time.ZoneId.systemDefault())));
        m.put("released", r.released.toString());
        m.put("rating", r.rating);
        m.put("year", r.year);
        m.put("siteRating", r.siteRating);
        String in = user == null ? "" : collectionNames(user, r.id).stream().collect(Collectors.joining(", "));
        m.put("partOfCollection", in.isEmpty() ? null : in);
        return m;
    }

    private List<Map<String, Object>> categoryMaps(Integer only) {
        return catalogue.categories.stream().filter(c -> only == null || c.id() == only).map(c -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id());
            m.put("name", c.name());
            m.put("description", c.description());
            m.put("type", c.type());
            m.put("groupingName", c.groupingName());
            m.put("availableDownloadAllLevels", c.levels());
            return m;
        }).toList();
    }

    private Object search(Req q) throws Exception {
        if (q.is("GET search/categories")) {
            return categoryMaps(null);
        }
        if (q.is("GET search/aql/presets")) {
            return catalogue.presets();
        }
        if (q.is("GET search/aql/*/*")) {
            int offset = (int) q.id(0), limit = (int) q.id(1);
            List<Catalogue.Release> all = catalogue.search(q.query.get("query"));
            List<Map<String, Object>> page = all.stream().skip(offset).limit(limit).map(r -> resultItem(r, q.user)).toList();
            return new Raw(200, "application/json", mapper.writeValueAsBytes(page),
                    Map.of("start", String.valueOf(offset), "stop", String.valueOf(offset + page.size())));
        }
        if (q.is("GET search/meta/*/*")) {
            return resultItem(release(q.p(0)), q.user);
        }
        if (q.is("GET search/entries/*/*")) {
            Catalogue.Release r = release(q.p(0));
            return Map.of("contentEntry", r.files.keySet().stream().map(f -> Map.of("path", f, "id", (long) r.fileIds.get(f))).toList());
        }
        if (q.is("GET charts")) {
            List<Map<String, Object>> charts = new ArrayList<>();
            // Six release charts, as the client shows: most downloaded and top rated for each release category.
            Comparator<Catalogue.Release> byDownloads = Comparator.comparing((Catalogue.Release r) -> downloads.getOrDefault(r.id, 0)).thenComparing(r -> r.rating);
            Comparator<Catalogue.Release> byRating = Comparator.comparing((Catalogue.Release r) -> r.rating).thenComparing(r -> downloads.getOrDefault(r.id, 0));
            for (Catalogue.Category c : catalogue.categories.stream().filter(c -> !"sid".equals(c.type())).toList()) {
                for (Map.Entry<String, Comparator<Catalogue.Release>> order : List.of(Map.entry("Most downloaded ", byDownloads), Map.entry("Top rated ", byRating))) {
                    List<Map<String, Object>> top = catalogue.releases.stream().filter(r -> r.category == c.id())
                            .sorted(order.getValue().reversed()).limit(10).map(r -> resultItem(r, q.user)).toList();
                    charts.add(Map.of("name", order.getKey() + c.name().toLowerCase(), "entries", top));
                }
            }
            return charts;
        }
        if (q.is("GET search/bin/*")) {
            Catalogue.FileRef f = catalogue.files.get((int) q.id(0));
            if (f == null) {
                throw new Fail(434);
            }
            return download(f.release(), f.path());
        }
        if (q.is("GET search/bin/*/*/**")) {
            Catalogue.Release r = release(q.p(0));
            String file = q.p(2);
            if (file.equals("na")) {
                if (r.files.size() != 1) {
                    throw new Fail(426);
                }
                file = r.files.keySet().iterator().next();
            }
            if (!r.files.containsKey(file)) {
                throw new Fail(434);
            }
            return download(r, file);
        }
        if (q.is("GET search/zip/*/*")) {
            Catalogue.Release r = release(q.p(0));
            downloads.merge(r.id, 1, Integer::sum);
            return bytes("application/zip", Catalogue.zip(r.files), Map.of("filename", r.id + ".zip"));
        }
        return null;
    }

    private Raw download(Catalogue.Release r, String file) {
        downloads.merge(r.id, 1, Integer::sum);
        return bytes("application/octet-stream", r.files.get(file), Map.of("filename", file));
    }

    // ------------------------------------------------------------------ content collections

    private ObjectNode item(Catalogue.Release r, String file) {
        ObjectNode n = mapper.createObjectNode();
        n.put("id", ids.incrementAndGet());
        n.put("itemId", r.id);
        n.put("categoryId", r.category);
        n.put("fileId", file);
        n.put("name", file != null && file.endsWith(".sid") ? r.name : file == null ? r.name : file);
        n.put("year", String.valueOf(r.year));
        n.put("group", r.group.isEmpty() ? r.handle : r.group);
        return n;
    }

    private Collection collection(long id) {
        synchronized (collections) {
            return collections.stream().filter(c -> c.id == id).findFirst().orElseThrow(() -> new Fail(433));
        }
    }

    private Collection owned(long id, User u) {
        Collection c = collection(id);
        if (!c.owner.equals(u.email)) {
            throw new Fail(433);
        }
        return c;
    }

    private List<Collection> mine(User u, String type) {
        synchronized (collections) {
            return collections.stream().filter(c -> c.type.equals(type) && (c.owner.equals(u.email) || c.followers.contains(u.email))).toList();
        }
    }

    private List<Collection> publicOnes(String type) {
        synchronized (collections) {
            return collections.stream().filter(c -> c.type.equals(type) && c.publicList).toList();
        }
    }

    private List<String> collectionNames(User u, String itemId) {
        List<String> names = new ArrayList<>();
        for (String type : List.of("UC", "PL")) {
            mine(u, type).stream().filter(c -> c.items.stream().anyMatch(i -> i.path("itemId").asText().equals(itemId))).forEach(c -> names.add(c.name));
        }
        return names;
    }

    private Map<String, Object> info(Collection c, User u, boolean playlistInfo) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", c.name);
        m.put("id", c.id);
        m.put("checksum", c.checksum);
        m.put("publicList", c.publicList);
        m.put("mine", c.owner.equals(u.email));
        m.put("followers", c.followers.size());
        User owner = users.get(c.owner);
        m.put("ownerAlias", owner == null ? c.owner : owner.alias);
        if (playlistInfo) {
            m.put("temporary", false);
        }
        m.put("collectionType", c.type.equals("PL") ? "PLAYLIST" : "USER_COLLECTION");
        return m;
    }

    private static long sum(List<Collection> list) {
        long s = 17;
        for (Collection c : list) {
            s = s * 31 + c.id * 7 + c.checksum;
        }
        return s;
    }

    private Map<String, Object> data(User u, String type, Collection target) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("checksum", Map.of("publicList", sum(publicOnes(type)), "privateList", sum(mine(u, type))));
        m.put("collections", mine(u, type).stream().map(c -> info(c, u, true)).toList());
        m.put("publicCollections", publicOnes(type).stream().map(c -> info(c, u, true)).toList());
        m.put("tracks", target == null ? List.of() : items(target));
        m.put("playlistId", target == null ? null : target.id);
        m.put("collectionType", type.equals("PL") ? "PLAYLIST" : "USER_COLLECTION");
        return m;
    }

    /** The items as they are read: each with its release's name, group and year from the catalogue. */
    private List<ObjectNode> items(Collection c) {
        return List.copyOf(c.items).stream().map(i -> {
            ObjectNode n = i.deepCopy();
            Catalogue.Release r = catalogue.find(i.path("itemId").asText());
            if (r != null) {
                String file = i.hasNonNull("fileId") ? i.get("fileId").asText() : null;
                n.put("name", file == null || file.endsWith(".sid") ? r.name : file);
                n.put("year", String.valueOf(r.year));
                n.put("group", r.group.isEmpty() ? r.handle : r.group);
            }
            return n;
        }).toList();
    }

    private Map<String, Object> changed(Collection c, User u) {
        c.checksum = checksums.incrementAndGet();
        if (c.type.equals("UC") && c.publicList) {
            onNewContent.run();
        }
        return data(u, c.type, c);
    }

    private static String type(String t) {
        if (!t.equals("PL") && !t.equals("UC")) {
            throw new Fail(438);
        }
        return t;
    }

    private Object collections(Req q) throws Exception {
        if (q.segs.isEmpty() || !q.segs.get(0).equals("contentcollections") || (q.segs.size() > 1 && q.segs.get(1).equals("sidify"))) {
            return null;
        }
        User u = q.me();
        if (q.is("GET contentcollections/type/*")) {
            return mine(u, type(q.p(0))).stream().map(c -> info(c, u, false)).toList();
        }
        if (q.is("GET contentcollections/type/*/public")) {
            return publicOnes(type(q.p(0))).stream().map(c -> info(c, u, false)).toList();
        }
        if (q.is("GET contentcollections/*/checksum")) {
            String t = type(q.p(0));
            return Map.of("publicList", sum(publicOnes(t)), "privateList", sum(mine(u, t)));
        }
        if (q.is("GET contentcollections/id/*")) {
            Collection c = collection(q.id(0));
            if (!c.publicList && !c.owner.equals(u.email)) {
                throw new Fail(433);
            }
            return items(c);
        }
        if (q.is("GET contentcollections/collectionitems")) {
            Set<String> itemIds = new TreeSet<>();
            for (String t : List.of("UC", "PL")) {
                mine(u, t).forEach(c -> c.items.forEach(i -> itemIds.add(i.path("itemId").asText())));
            }
            return itemIds;
        }
        if (q.is("GET contentcollections/collectionnames/*")) {
            return collectionNames(u, q.p(0).replace('+', ' '));
        }
        if (q.is("GET contentcollections/info/*")) {
            return info(collection(q.id(0)), u, false);
        }
        if (q.is("PUT contentcollections/item/*/move/*/*")) {
            Collection c = owned(q.id(0), u);
            long entry = q.id(1);
            int to = (int) q.id(2);
            synchronized (c) {
                ObjectNode n = c.items.stream().filter(i -> i.path("id").asLong() == entry).findFirst().orElseThrow(() -> new Fail(434));
                c.items.remove(n);
                c.items.add(Math.max(0, Math.min(to, c.items.size())), n);
            }
            return changed(c, u);
        }
        if (q.is("PUT contentcollections/item/*")) {
            Collection c = owned(q.id(0), u);
            synchronized (c) {
                for (JsonNode in : q.json()) {
                    boolean present = c.items.stream().anyMatch(i -> i.path("itemId").asText().equals(in.path("itemId").asText())
                            && i.path("fileId").asText("").equals(in.path("fileId").asText("")));
                    if (!present) {
                        ObjectNode n = mapper.createObjectNode();
                        n.put("id", ids.incrementAndGet());
                        for (String k : List.of("itemId", "categoryId", "fileId", "name", "year", "group")) {
                            if (in.hasNonNull(k)) {
                                n.set(k, in.get(k));
                            }
                        }
                        c.items.add(n);
                    }
                }
            }
            return changed(c, u);
        }
        if (q.is("POST contentcollections/item/*/batch")) {
            Collection c = owned(q.id(0), u);
            synchronized (c) {
                for (JsonNode in : q.json()) {
                    c.items.removeIf(i -> in.hasNonNull("id") ? i.path("id").asLong() == in.get("id").asLong()
                            : i.path("itemId").asText().equals(in.path("itemId").asText()) && i.path("fileId").asText("").equals(in.path("fileId").asText("")));
                }
            }
            return changed(c, u);
        }
        if (q.is("PUT contentcollections/*/subscribe") || q.is("DELETE contentcollections/*/subscribe")) {
            Collection c = collection(q.id(0));
            if (q.method.equals("PUT")) {
                if (!c.publicList || c.owner.equals(u.email)) {
                    throw new Fail(436);
                }
                c.followers.add(u.email);
            } else {
                c.followers.remove(u.email);
            }
            return data(u, c.type, c);
        }
        if (q.is("PUT contentcollections/*/*/copy")) {
            Collection from = collection(q.id(0)), to = owned(q.id(1), u);
            synchronized (to) {
                for (ObjectNode i : List.copyOf(from.items)) {
                    ObjectNode n = i.deepCopy();
                    n.put("id", ids.incrementAndGet());
                    to.items.add(n);
                }
            }
            return changed(to, u);
        }
        if (q.is("POST contentcollections/*/order")) {
            Collection c = owned(q.id(0), u);
            synchronized (c) {
                List<Long> order = new ArrayList<>();
                q.json().forEach(n -> order.add(n.asLong()));
                c.items.sort(Comparator.comparing(i -> {
                    int at = order.indexOf(i.path("id").asLong());
                    return at < 0 ? Integer.MAX_VALUE : at;
                }));
            }
            return changed(c, u);
        }
        if (q.is("DELETE contentcollections/id/*")) {
            Collection c = owned(q.id(0), u);
            collections.remove(c);
            Map<String, Object> d = data(u, c.type, null);
            d.put("playlistId", c.id);
            if (c.type.equals("UC") && c.publicList) {
                onNewContent.run();
            }
            return d;
        }
        if (q.is("PUT contentcollections/*/*/*")) {
            String t = type(q.p(0));
            if (q.p(1).isBlank()) {
                throw new Fail(436);
            }
            if (collections.stream().filter(c -> c.type.equals(t) && c.owner.equals(u.email)).count() >= MAX_COLLECTIONS) {
                throw new Fail(435);
            }
            Collection c = new Collection();
            c.id = ids.incrementAndGet();
            c.type = t;
            c.name = q.p(1);
            c.owner = u.email;
            c.publicList = Boolean.parseBoolean(q.p(2));
            collections.add(c);
            return changed(c, u);
        }
        if (q.is("POST contentcollections/*/*/*")) {
            Collection c = owned(q.id(0), u);
            if (q.p(1).isBlank()) {
                throw new Fail(436);
            }
            c.name = q.p(1);
            c.publicList = Boolean.parseBoolean(q.p(2));
            return changed(c, u);
        }
        return null;
    }

    // ------------------------------------------------------------------ Sidify

    private static String trackKey(JsonNode t) {
        return t.path("itemId").asText() + "|" + t.path("categoryId").asText() + "|" + t.path("fileId").asText();
    }

    private Object sidify(Req q) throws Exception {
        if (q.is("GET contentcollections/sidify/trackinfo/version")) {
            return catalogue.version * 1000 + catalogue.songLengths.size();
        }
        if (q.is("GET contentcollections/sidify/trackinfo")) {
            StringBuilder out = new StringBuilder();
            for (Catalogue.Release r : catalogue.releases) {
                r.files.forEach((path, data) -> {
                    int[] lengths = path.endsWith(".sid") ? catalogue.songLengths.get(Catalogue.md5(data)) : null;
                    if (lengths != null) {
                        out.append(Catalogue.md5(data)).append(';').append(r.id).append('/').append(path).append(';').append(r.name);
                        Arrays.stream(lengths).forEach(l -> out.append(';').append(l));
                        out.append('\n');
                    }
                });
            }
            return text(out.toString());
        }
        if (q.is("POST contentcollections/sidify/hit")) {
            JsonNode t = q.json();
            if (t.hasNonNull("itemId")) {
                if (!t.hasNonNull("fileId")) {
                    Catalogue.Release r = catalogue.find(t.path("itemId").asText());
                    List<String> sids = r == null ? List.of() : r.files.keySet().stream().filter(f -> f.endsWith(".sid")).toList();
                    if (sids.size() == 1) {
                        ((ObjectNode) t).put("fileId", sids.get(0));
                    }
                }
                sidHits.merge(trackKey(t), 1, Integer::sum);
                sidTracks.putIfAbsent(trackKey(t), (ObjectNode) t);
            }
            return NONE;
        }
        if (q.is("GET contentcollections/sidify/chart")) {
            return sidHits.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(50).map(e -> {
                JsonNode t = sidTracks.get(e.getKey());
                Catalogue.Release r = catalogue.find(t.path("itemId").asText());
                ObjectNode n = mapper.createObjectNode();
                n.set("id", t.get("id"));
                n.put("itemId", t.path("itemId").asText());
                n.put("categoryId", t.path("categoryId").asInt());
                n.put("fileId", t.path("fileId").asText(null));
                n.put("name", r != null ? r.name : t.path("name").asText(null));
                n.put("year", r != null ? String.valueOf(r.year) : t.path("year").asText(null));
                n.put("group", r != null ? (r.group.isEmpty() ? r.handle : r.group) : t.path("group").asText(null));
                n.put("hits", e.getValue());
                return n;
            }).toList();
        }
        if (q.is("GET sidify/providers")) {
            return List.of(Map.of("name", "HVSC", "categories", categoryMaps(18)), Map.of("name", "CSDb", "categories", categoryMaps(2)));
        }
        if (q.is("GET sidify/entries/*/*") || q.is("GET sidify/entries/*/*/*")) {
            int category = (int) q.id(0), level = (int) q.id(1);
            String prefix = q.params.size() > 2 ? q.p(2) : null;
            List<Catalogue.Release> tunes = catalogue.withSids(category);
            if (level == 0) {
                return tunes.stream().map(r -> Catalogue.sidifyKey(r).substring(0, 1).toUpperCase()).distinct().map(n -> Map.of("name", n)).toList();
            }
            if (level == 1) {
                return tunes.stream().map(Catalogue::sidifyKey).filter(k -> prefix == null || k.toUpperCase().startsWith(prefix.toUpperCase()))
                        .distinct().map(n -> Map.of("name", n)).toList();
            }
            return sidEntries(tunes.stream().filter(r -> prefix == null || Catalogue.sidifyKey(r).equals(prefix)).toList());
        }
        if (q.is("GET sidify/all/entries/*/*") || q.is("GET sidify/all/entries/*/*/*")) {
            int level = (int) q.id(1);
            String prefix = q.params.size() > 2 ? q.p(2) : null;
            return sidEntries(catalogue.withSids((int) q.id(0)).stream().filter(r -> prefix == null
                    || (level <= 1 ? Catalogue.sidifyKey(r).toUpperCase().startsWith(prefix.toUpperCase()) : Catalogue.sidifyKey(r).equals(prefix))).toList());
        }
        return null;
    }

    private List<Map<String, Object>> sidEntries(List<Catalogue.Release> tunes) {
        List<Map<String, Object>> list = new ArrayList<>();
        tunes.forEach(r -> r.files.keySet().stream().filter(f -> f.endsWith(".sid"))
                .forEach(f -> list.add(Map.of("id", r.id, "fileId", f, "category", r.category, "name", r.name))));
        return list;
    }

    // ------------------------------------------------------------------ news

    private void addNews(String header, String ingress, String text) {
        ObjectNode n = mapper.createObjectNode();
        long id = ids.incrementAndGet();
        n.put("id", id).put("header", header).put("ingress", ingress).put("text", text).put("visible", "Y")
                .put("imageVersion", 0L).put("sortOrder", id).put("imagePosition", "LEFT").put("imageScaling", "N")
                .put("postCreated", LocalDate.now().toString());
        news.add(n);
    }

    private List<ObjectNode> visibleNews() {
        synchronized (news) {
            return news.stream().filter(n -> "Y".equalsIgnoreCase(n.path("visible").asText()))
                    .sorted(Comparator.comparingLong((ObjectNode n) -> n.path("sortOrder").asLong()).reversed()).toList();
        }
    }

    private ObjectNode newsItem(long id) {
        synchronized (news) {
            return news.stream().filter(n -> n.path("id").asLong() == id).findFirst().orElseThrow(() -> new Fail(434));
        }
    }

    private void admin(Req q) {
        if (!q.me().features.contains("admin")) {
            throw new Fail(403);
        }
    }

    private Object news(Req q) throws Exception {
        if (q.is("GET news")) {
            return visibleNews();
        }
        if (q.is("GET news/all")) {
            admin(q);
            synchronized (news) {
                return news.stream().sorted(Comparator.comparingLong((ObjectNode n) -> n.path("sortOrder").asLong()).reversed()).toList();
            }
        }
        if (q.is("GET news/image/*")) {
            byte[] image = newsImages.get(q.id(0));
            return bytes("image/png", image == null ? new byte[0] : image, Map.of());
        }
        if (q.is("PUT news")) {
            admin(q);
            JsonNode in = q.json();
            ObjectNode n;
            if (in.hasNonNull("id")) {
                n = newsItem(in.get("id").asLong());
            } else {
                long id = ids.incrementAndGet();
                n = mapper.createObjectNode().put("id", id).put("visible", "Y").put("imageVersion", 0L).put("sortOrder", id)
                        .put("imagePosition", "LEFT").put("imageScaling", "N").put("postCreated", LocalDate.now().toString());
                news.add(n);
            }
            for (String k : List.of("header", "ingress", "text", "visible", "imagePosition", "imageScaling")) {
                if (in.hasNonNull(k)) {
                    n.set(k, in.get(k));
                }
            }
            onNewsChanged.run();
            return n;
        }
        if (q.is("POST news/image/*")) {
            admin(q);
            ObjectNode n = newsItem(q.id(0));
            newsImages.put(q.id(0), q.body);
            n.put("imageVersion", n.path("imageVersion").asLong() + 1);
            onNewsChanged.run();
            return NONE;
        }
        if (q.is("DELETE news/*")) {
            admin(q);
            news.remove(newsItem(q.id(0)));
            newsImages.remove(q.id(0));
            onNewsChanged.run();
            return NONE;
        }
        if (q.is("POST news/move/*/*/*")) {
            admin(q);
            ObjectNode source = newsItem(q.id(0)), target = newsItem(q.id(1));
            long order = target.path("sortOrder").asLong();
            boolean up = q.p(2).equalsIgnoreCase("y");
            synchronized (news) {
                for (ObjectNode n : news) {
                    long o = n.path("sortOrder").asLong();
                    if (n != source && (up ? o > order : o >= order)) {
                        n.put("sortOrder", o + 2);
                    }
                }
                source.put("sortOrder", up ? order + 1 : order + 1);
                if (!up) {
                    target.put("sortOrder", order + 2);
                }
            }
            onNewsChanged.run();
            return NONE;
        }
        return null;
    }

    // ------------------------------------------------------------------ preservation

    private void addPreservation(String submitter, String status, String path, byte[] binary) {
        Preservation p = new Preservation();
        p.id = ids.incrementAndGet();
        p.submitter = submitter;
        p.status = status;
        p.path = path;
        p.binary = binary;
        p.note = "";
        p.lastUpdated = STAMP.format(LocalDateTime.now());
        preservation.add(p);
    }

    private Map<String, Object> preservationItem(Preservation p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("submitter", p.submitter);
        m.put("checksum", checksum(p.path, p.binary));
        m.put("status", p.status);
        m.put("handledBy", p.handledBy);
        m.put("note", p.note);
        m.put("path", p.path);
        m.put("binaryRemoved", p.binaryRemoved);
        m.put("lastUpdated", p.lastUpdated);
        return m;
    }

    private static String checksum(String path, byte[] data) {
        return PreserveCheck.getCheckSumsAsString(data, PreserveCheck.isImagesContainer(path));
    }

    private Map<String, Object> checksumEntry(int id) {
        Catalogue.FileRef f = catalogue.files.get(id);
        if (f == null) {
            throw new Fail(434);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("parent", 0);
        m.put("itemId", f.release().id);
        m.put("itemCategory", f.release().category);
        m.put("name", f.release().name);
        m.put("imageName", f.path());
        m.put("filenum", 0);
        m.put("checksum", checksum(f.path(), f.release().files.get(f.path())));
        return m;
    }

    private Preservation preservationItem(long id) {
        synchronized (preservation) {
            return preservation.stream().filter(p -> p.id == id).findFirst().orElseThrow(() -> new Fail(434));
        }
    }

    private Object preservation(Req q) throws Exception {
        if (q.is("PUT preservation/upload/*")) {
            if (q.body.length == 0) {
                throw new Fail(429);
            }
            addPreservation(q.me().email, "PE", b64(q.p(0)), q.body);
            return new Raw(204, "text/plain", new byte[0], Map.of());
        }
        if (q.is("GET preservation/find/*/*")) {
            User u = q.me();
            Set<String> statuses = new HashSet<>();
            Map<String, String> flags = Map.of("showPending", "PE", "showProcessing", "AC", "showPreserved", "PR", "showRejected", "RJ", "showNonScene", "NS");
            flags.forEach((flag, status) -> {
                if ("y".equalsIgnoreCase(q.query.get(flag))) {
                    statuses.add(status);
                }
            });
            boolean onlyMine = "y".equalsIgnoreCase(q.query.get("onlyMine"));
            String filter = q.query.getOrDefault("filter", "").toLowerCase();
            synchronized (preservation) {
                return preservation.stream().filter(p -> statuses.contains(p.status) && (!onlyMine || p.submitter.equals(u.email))
                                && (p.path + " " + p.submitter + " " + p.note).toLowerCase().contains(filter))
                        .filter(p -> p.id > q.id(0)).sorted(Comparator.comparingLong((Preservation p) -> p.id))
                        .limit(q.id(1)).map(this::preservationItem).toList();
            }
        }
        if (q.is("PUT preservation/update/item")) {
            User u = q.me();
            if (!u.features.contains("preserver")) {
                throw new Fail(403);
            }
            JsonNode in = q.json();
            Preservation p = preservationItem(in.path("id").asLong());
            if (in.hasNonNull("status")) {
                p.status = in.get("status").asText();
            }
            if (in.hasNonNull("note")) {
                p.note = in.get("note").asText();
            }
            p.handledBy = in.hasNonNull("handledBy") ? u.email.toLowerCase() : null;
            p.lastUpdated = STAMP.format(LocalDateTime.now());
            if (p.status.equals("PR")) {
                preserved.add(checksum(p.path, p.binary));
            }
            return NONE;
        }
        if (q.is("GET preservation/top")) {
            String me = q.me().email;
            List<Map<String, Object>> top = new ArrayList<>();
            synchronized (preservation) {
                preservation.stream().filter(p -> p.submitter.equals(me)).collect(Collectors.groupingBy(p -> p.status, TreeMap::new, Collectors.counting()))
                        .forEach((k, v) -> top.add(Map.of("key", k, "val", v.intValue(), "type", "individual")));
                preservation.stream().collect(Collectors.groupingBy(p -> p.submitter, TreeMap::new, Collectors.counting())).entrySet().stream()
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .forEach(e -> top.add(Map.of("key", e.getKey(), "val", e.getValue().intValue(), "type", "submitter")));
                preservation.stream().filter(p -> p.handledBy != null).collect(Collectors.groupingBy(p -> p.handledBy, TreeMap::new, Collectors.counting())).entrySet().stream()
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .forEach(e -> top.add(Map.of("key", e.getKey(), "val", e.getValue().intValue(), "type", "preserver")));
            }
            return top;
        }
        if (q.is("GET preservation/binary/item/*")) {
            Preservation p = preservationItem(q.id(0));
            if (p.binary == null) {
                throw new Fail(434);
            }
            return bytes("application/octet-stream", p.binary, Map.of("filename", p.path));
        }
        if (q.is("GET preservation/metadata/*")) {
            return checksumEntry((int) q.id(0));
        }
        if (q.is("POST preservation/examine")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (JsonNode in : q.json()) {
                String sum = in.path("checksum").asText();
                List<String> parts = Arrays.asList(sum.split(","));
                boolean exact = in.path("exactMatch").asBoolean(false);
                List<Map<String, Object>> entries = new ArrayList<>();
                for (Integer id : catalogue.files.keySet()) {
                    Map<String, Object> e = checksumEntry(id);
                    String candidate = (String) e.get("checksum");
                    String[] own = candidate.split(",");
                    long same = java.util.stream.IntStream.range(0, Math.min(own.length, parts.size())).filter(i -> own[i].equals(parts.get(i))).count();
                    if (exact ? candidate.equals(sum) : same >= 4) {
                        entries.add(e);
                    }
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", in.path("key").asInt());
                m.put("checksum", sum);
                m.put("preserved", entries.stream().anyMatch(e -> sum.equals(e.get("checksum"))) || preserved.contains(sum));
                m.put("entries", entries);
                out.add(m);
            }
            return out;
        }
        if (q.is("PUT preservation/registerpreserved/multi")) {
            q.me();
            q.json().forEach(in -> preserved.add(in.path("checksum").asText()));
            return NONE;
        }
        return null;
    }

    // ------------------------------------------------------------------ Guybrush

    private void addGuybrush(Long category, String name, String description, String group, String handle, String file, byte[] data) {
        ObjectNode e = mapper.createObjectNode();
        e.put("id", ids.incrementAndGet()).put("category", category).put("name", name).put("description", description)
                .put("released", LocalDate.now().minusYears(1).toString()).put("updated", LocalDate.now().toString())
                .put("handle", handle).put("group", group);
        long fileId = ids.incrementAndGet();
        e.putArray("files").addObject().put("id", fileId).put("file", file).put("descr", description);
        guybrushFiles.put(fileId, data);
        guybrush.add(e);
    }

    private ObjectNode guybrushEntry(long id) {
        synchronized (guybrush) {
            return guybrush.stream().filter(e -> e.path("id").asLong() == id).findFirst().orElseThrow(() -> new Fail(434));
        }
    }

    private Object guybrush(Req q) throws Exception {
        if (q.is("GET guybrush/categories")) {
            return List.of(Map.of("key", 0L, "val", "Uncategorized"), Map.of("key", 1L, "val", "Tools"), Map.of("key", 2L, "val", "Documents"), Map.of("key", 3L, "val", "Graphics"));
        }
        if (q.is("GET guybrush/entry/search")) {
            String name = q.query.getOrDefault("name", "").toLowerCase();
            synchronized (guybrush) {
                return guybrush.stream().filter(e -> e.path("name").asText().toLowerCase().contains(name)).toList();
            }
        }
        if (q.is("GET guybrush/entry/*")) {
            return guybrushEntry(q.id(0));
        }
        if (q.is("PUT guybrush/entry")) {
            q.me();
            JsonNode in = q.json();
            ObjectNode e;
            if (in.hasNonNull("id")) {
                e = guybrushEntry(in.get("id").asLong());
            } else {
                e = mapper.createObjectNode().put("id", ids.incrementAndGet()).put("released", LocalDate.now().toString());
                e.putArray("files");
                guybrush.add(e);
            }
            for (String k : List.of("category", "name", "description", "released", "handle", "group")) {
                if (in.hasNonNull(k)) {
                    e.set(k, in.get(k));
                }
            }
            e.put("updated", LocalDate.now().toString());
            return e;
        }
        if (q.is("DELETE guybrush/entry/*")) {
            q.me();
            ObjectNode e = guybrushEntry(q.id(0));
            e.path("files").forEach(f -> guybrushFiles.remove(f.path("id").asLong()));
            guybrush.remove(e);
            return NONE;
        }
        if (q.is("DELETE guybrush/entry/*/*")) {
            q.me();
            ObjectNode e = guybrushEntry(q.id(0));
            long fileId = q.id(1);
            com.fasterxml.jackson.databind.node.ArrayNode files = (com.fasterxml.jackson.databind.node.ArrayNode) e.withArray("files");
            for (int i = files.size() - 1; i >= 0; i--) {
                if (files.get(i).path("id").asLong() == fileId) {
                    files.remove(i);
                }
            }
            guybrushFiles.remove(fileId);
            return NONE;
        }
        if (q.is("PUT guybrush/item/*/*")) {
            q.me();
            ObjectNode e = guybrushEntry(q.id(0));
            long fileId = ids.incrementAndGet();
            String name = b64(q.p(1));
            e.withArray("files").addObject().put("id", fileId).put("file", name).put("descr", name);
            guybrushFiles.put(fileId, q.body);
            return NONE;
        }
        if (q.is("PUT guybrush/image/*/*")) {
            q.me();
            guybrushEntry(q.id(0));
            guybrushImages.put(q.id(0), q.body);
            return NONE;
        }
        if (q.is("GET guybrush/image/*")) {
            byte[] image = guybrushImages.get(q.id(0));
            if (image == null) {
                throw new Fail(431);
            }
            return bytes("image/png", image, Map.of());
        }
        if (q.is("GET guybrush/binary/entry/*")) {
            ObjectNode e = guybrushEntry(q.id(0));
            Map<String, byte[]> entries = new LinkedHashMap<>();
            e.path("files").forEach(f -> entries.put(e.path("id").asText() + "/" + f.path("file").asText(), guybrushFiles.getOrDefault(f.path("id").asLong(), new byte[0])));
            return bytes("application/zip", Catalogue.zip(entries), Map.of("filename", e.path("id").asText() + ".zip"));
        }
        return null;
    }
}
