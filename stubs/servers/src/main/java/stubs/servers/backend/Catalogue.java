// Local replacement of the backend's release catalogue: releases and their files (D64, PRG, PSID), categories, presets, AQL search and artifact packages.
package stubs.servers.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import droid64.d64.CbmFile;
import droid64.d64.D64;
import droid64.d64.DiskImage;
import droid64.gui.ConsoleStream;

public class Catalogue {

    public record Category(int id, String name, String description, String type, String groupingName,
                           List<Integer> levels, String prefix, String folder) {}

    public record FileRef(Release release, String path) {}

    public static class Release {
        public String id, name, group, handle, country, event, subcat, repo;
        public int category, rating, year, version;
        public double siteRating;
        public LocalDate released;
        public Instant updated;
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, Integer> fileIds = new LinkedHashMap<>();
    }

    /** An AQL fault, carrying the client's ErrorCode number (460 - 463). */
    public static class AqlException extends RuntimeException {
        public final int code;

        AqlException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final List<Category> categories = List.of(
            new Category(0, "Games", "CSDb games", "games", "Games", List.of(), "CSDB", "Games"),
            new Category(1, "Demos", "CSDb demos", "demos", "Demos", List.of(), "CSDB", "Demos"),
            new Category(2, "Music", "CSDb music", "music", "Music", List.of(), "CSDB", "Music"),
            new Category(18, "HVSC", "High Voltage SID Collection", "sid", "HVSC", List.of(1, 2), "HVSC", "C64Music"));
    public final List<Release> releases = new CopyOnWriteArrayList<>();
    public final Map<Integer, FileRef> files = new LinkedHashMap<>();
    /** Song lengths in seconds per tune MD5. */
    public final Map<String, int[]> songLengths = new LinkedHashMap<>();
    public int version = 2;

    public Catalogue() {
        game(rel("g1001", 0, "Pixel Quest", "Arcadia Bytes", "Pilot", "Sweden", "", 1986, 8, 2, 2, "game"));
        game(rel("g1002", 0, "Moon Digger", "Lunar Soft", "Digger", "Norway", "", 1988, 6, 40, 1, "game"));
        game(rel("g1003", 0, "Cave Runner", "Arcadia Bytes", "Rocky", "Finland", "", 1991, 7, 100, 1, "crack"));
        Release d1 = rel("d2001", 1, "Ocean Waves", "Lunar Crew", "Wave", "Germany", "Northern Party 2023", 2023, 9, 1, 2, "demo");
        addFile(d1, "ocean_waves.d64", d64("OCEAN WAVES", "LC", "OCEAN WAVES", prg("OCEAN WAVES BY LUNAR CREW")));
        Release d2 = rel("d2002", 1, "Raster Dreams", "Pixel Union", "Scroll", "Denmark", "Autumn Compo 1992", 1992, 7, 200, 1, "demo");
        addFile(d2, "raster_dreams_side1.d64", d64("RASTER DREAMS 1", "PU", "RASTER DREAMS", prg("RASTER DREAMS PART 1")));
        addFile(d2, "raster_dreams_side2.d64", d64("RASTER DREAMS 2", "PU", "PART TWO", prg("RASTER DREAMS PART 2")));
        Release m1 = rel("m3001", 2, "Summer Tunes", "Lunar Crew", "Beat", "Germany", "Northern Party 2023", 2022, 8, 3, 2, "music");
        addSid(m1, "summer_tune.sid", "Summer Tune", "Beat", "2022 Lunar Crew", 3);
        Release m2 = rel("m3002", 2, "Chip Ballads", "Pixel Union", "Harmony", "Denmark", "", 1990, 6, 300, 1, "music");
        addSid(m2, "ballad_one.sid", "Ballad One", "Harmony", "1990 Pixel Union", 1);
        addSid(m2, "ballad_two.sid", "Ballad Two", "Harmony", "1990 Pixel Union", 2);
        hvsc("h4001", "Tiny Loop", "Andersson, Lars", 1987, 2, 5, 1);
        hvsc("h4002", "Sunset Drive", "Andersson, Lars", 1989, 3, 50, 1);
        hvsc("h4003", "Bass Attack", "Berg, Kim", 1992, 1, 4, 2);
        hvsc("h4004", "Frozen Lake", "Carter, Sam", 1995, 2, 120, 1);
    }

    private Release rel(String id, int category, String name, String group, String handle, String country, String event,
                        int year, int rating, int daysAgo, int version, String subcat) {
        Release r = new Release();
        r.id = id;
        r.category = category;
        r.name = name;
        r.group = group;
        r.handle = handle;
        r.country = country;
        r.event = event;
        r.year = year;
        r.rating = rating;
        r.siteRating = rating - 0.25;
        r.updated = Instant.now().minus(Duration.ofDays(daysAgo)).minus(Duration.ofHours(releases.size()));
        r.released = LocalDate.of(year, 1 + releases.size() % 12, 1 + releases.size());
        r.version = version;
        r.subcat = subcat;
        r.repo = category == 18 ? "hvsc" : "csdb";
        releases.add(r);
        return r;
    }

    private void game(Release r) {
        String slug = r.name.toLowerCase().replace(' ', '_');
        byte[] program = prg(r.name.toUpperCase() + " BY " + r.group.toUpperCase());
        addFile(r, slug + ".d64", d64(r.name.toUpperCase(), "AB", r.name.toUpperCase(), program));
        addFile(r, slug + ".prg", program);
    }

    private void hvsc(String id, String title, String composer, int year, int songs, int daysAgo, int version) {
        Release r = rel(id, 18, title, "", composer, "", "", year, 5 + songs, daysAgo, version, "tune");
        addSid(r, title.replace(' ', '_') + ".sid", title, composer, year + " " + composer, songs);
    }

    private void addSid(Release r, String path, String title, String author, String released, int songs) {
        byte[] sid = psid(title, author, released, songs);
        int[] lengths = new int[songs];
        for (int i = 0; i < songs; i++) {
            lengths[i] = 90 + 30 * i + 10 * (title.length() % 5);
        }
        songLengths.put(md5(sid), lengths);
        addFile(r, path, sid);
    }

    public synchronized void addFile(Release r, String path, byte[] data) {
        int id = files.size() + 1;
        r.files.put(path, data);
        r.fileIds.put(path, id);
        files.put(id, new FileRef(r, path));
    }

    /** Adds a release as a new catalogue (and artifact) version. */
    public synchronized Release addRelease(String id, int category, String name, String group, String handle, int year, Map<String, byte[]> content) {
        version++;
        Release r = rel(id, category, name, group, handle, "", "", year, 5, 0, version, category == 18 ? "tune" : "new");
        content.forEach((path, data) -> {
            if (path.toLowerCase().endsWith(".sid")) {
                songLengths.put(md5(data), new int[]{180});
            }
            addFile(r, path, data);
        });
        return r;
    }

    public Release find(String id) {
        return releases.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
    }

    public Category category(int id) {
        return categories.stream().filter(c -> c.id() == id).findFirst().orElse(null);
    }

    // ------------------------------------------------------------------ files

    /** A BASIC program at $0801: 10 PRINT"text". */
    public static byte[] prg(String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        int next = 0x0801 + t.length + 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0x01, 0x08, (byte) next, (byte) (next >> 8), 10, 0, (byte) 0x99, '"'});
        out.writeBytes(t);
        out.writeBytes(new byte[]{'"', 0, 0, 0});
        return out.toByteArray();
    }

    /** A 35-track D64 made by the droid64 replacement, holding one PRG file. */
    public static byte[] d64(String diskName, String diskId, String fileName, byte[] prg) {
        try {
            File image = File.createTempFile("catalogue", ".d64");
            try {
                DiskImage disk = new D64(new ConsoleStream());
                CbmFile file = new CbmFile(prg, 0);
                file.setName(fileName);
                disk.saveNewImage(image, diskName, diskId, false);
                if (!disk.saveFile(file, false, prg) || !disk.saveAs(image)) {
                    throw new IOException("Cannot write " + fileName + " to " + image);
                }
                return Files.readAllBytes(image.toPath());
            } finally {
                image.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PSID v2 tune whose init sets the volume and whose play routine returns. */
    public static byte[] psid(String title, String author, String released, int songs) {
        byte[] f = new byte[0x7C + 2 + 7];
        System.arraycopy("PSID".getBytes(StandardCharsets.US_ASCII), 0, f, 0, 4);
        f[5] = 2;
        f[7] = 0x7C;
        f[0x0A] = 0x10;
        f[0x0C] = 0x10;
        f[0x0D] = 0x06;
        f[0x0F] = (byte) songs;
        f[0x11] = 1;
        text(f, 0x16, title);
        text(f, 0x36, author);
        text(f, 0x56, released);
        f[0x77] = 0x14;
        byte[] code = {0x00, 0x10, (byte) 0xA9, 0x0F, (byte) 0x8D, 0x18, (byte) 0xD4, 0x60, 0x60};
        System.arraycopy(code, 0, f, 0x7C, code.length);
        return f;
    }

    private static void text(byte[] f, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, f, at, Math.min(31, b.length));
    }

    public static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] zip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue());
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ artifacts

    public String artifactBaseDir(Category c) {
        return "/artifacts/" + c.name().toLowerCase();
    }

    public String artifactFile(Category c) {
        return c.name().toLowerCase() + "-" + artifactVersion(c) + ".zip";
    }

    public String deltaFile(Category c, int v) {
        return c.name().toLowerCase() + "-delta-" + v + ".zip";
    }

    public int artifactVersion(Category c) {
        return releases.stream().filter(r -> r.category == c.id()).mapToInt(r -> r.version).max().orElse(1);
    }

    public List<Integer> deltaVersions(Category c) {
        return releases.stream().filter(r -> r.category == c.id() && r.version > 1).map(r -> r.version).distinct().sorted().toList();
    }

    /** Package content: folder/letter/release/file, or only the releases of one version for a delta. */
    public Map<String, byte[]> packageEntries(Category c, Integer onlyVersion) {
        Map<String, byte[]> entries = new TreeMap<>();
        releases.stream().filter(r -> r.category == c.id() && (onlyVersion == null || r.version == onlyVersion)).forEach(r -> {
            String dir = (c.id() == 18 ? r.handle : r.name).replaceAll("[^A-Za-z0-9]+", "_").replaceAll("_$", "");
            r.files.forEach((path, data) -> entries.put(c.folder() + "/" + dir.substring(0, 1).toUpperCase() + "/" + dir + "/" + path, data));
        });
        return entries;
    }

    // ------------------------------------------------------------------ presets and search

    public List<Map<String, Object>> presets() {
        List<Map<String, Object>> presets = new ArrayList<>();
        presets.add(preset("category", "Categories", categories.stream().map(c -> entry(c.id(), c.name().toLowerCase(), c.description())).toList()));
        presets.add(preset("repo", "Repositories", List.of(entry(1, "csdb", "CSDb"), entry(2, "hvsc", "HVSC"))));
        presets.add(preset("type", "File types", List.of(entry(1, "d64", "D64"), entry(2, "prg", "PRG"), entry(3, "sid", "SID"))));
        presets.add(preset("rating", "Rating", java.util.stream.IntStream.rangeClosed(1, 10).mapToObj(i -> entry(i, String.valueOf(i), i + " or better")).toList()));
        presets.add(preset("latest", "Latest", List.of(entry(1, "1day", "Last day"), entry(2, "7days", "Last week"),
                entry(3, "14days", "Last two weeks"), entry(4, "1month", "Last month"), entry(5, "1year", "Last year"))));
        presets.add(preset("subcat", "Sub categories", releases.stream().map(r -> r.subcat).distinct().sorted()
                .map(s -> entry(null, s, s)).toList()));
        presets.add(preset("date", "Year", releases.stream().map(r -> r.year).distinct().sorted()
                .map(y -> entry(y, String.valueOf(y), String.valueOf(y))).toList()));
        presets.add(preset("order", "Order", List.of(entry(1, "Ascending", "Ascending"), entry(2, "Descending", "Descending"))));
        presets.add(preset("sort", "Sort by", SORTS.keySet().stream().map(s -> entry(null, s, s)).toList()));
        return presets;
    }

    private static Map<String, Object> preset(String type, String description, List<Map<String, Object>> values) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("description", description);
        m.put("values", values);
        return m;
    }

    private static Map<String, Object> entry(Integer id, String aqlKey, String name) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("aqlKey", aqlKey);
        m.put("name", name);
        return m;
    }

    private static final Map<String, Comparator<Release>> SORTS = new LinkedHashMap<>();

    static {
        SORTS.put("name", Comparator.comparing(r -> r.name.toLowerCase()));
        SORTS.put("group", Comparator.comparing(r -> r.group.toLowerCase()));
        SORTS.put("handle", Comparator.comparing(r -> r.handle.toLowerCase()));
        SORTS.put("event", Comparator.comparing(r -> r.event.toLowerCase()));
        SORTS.put("rating", Comparator.comparingInt(r -> r.rating));
        SORTS.put("year", Comparator.comparingInt(r -> r.year));
        SORTS.put("released", Comparator.comparing(r -> r.released));
        SORTS.put("updated", Comparator.comparing(r -> r.updated));
    }

    private static final Pattern PERIOD = Pattern.compile("(\\d+)\\s*(days?|weeks?|months?|years?)");

    /** Runs an AQL query (empty: everything) and returns the matching releases sorted. */
    public List<Release> search(String aql) {
        Map<String, String> directives = new HashMap<>();
        Predicate<Release> filter = r -> true;
        if (aql != null && !aql.isBlank()) {
            Parser parser = new Parser(aql.trim(), directives);
            filter = parser.or();
            parser.skip();
            if (parser.p < parser.s.length()) {
                throw new AqlException(461, "Unexpected '" + parser.s.charAt(parser.p) + "'");
            }
        }
        String sort = directives.getOrDefault("sort", directives.containsKey("latest") || aql == null || aql.isBlank() ? "updated" : "name");
        boolean desc = directives.containsKey("order") ? directives.get("order").equals("desc") : sort.equals("updated");
        Comparator<Release> comparator = SORTS.get(sort).thenComparing(r -> r.id);
        return releases.stream().filter(filter).sorted(desc ? comparator.reversed() : comparator).collect(Collectors.toList());
    }

    private class Parser {
        final String s;
        final Map<String, String> directives;
        int p;

        Parser(String s, Map<String, String> directives) {
            this.s = s;
            this.directives = directives;
        }

        void skip() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
                p++;
            }
        }

        boolean at(char c) {
            skip();
            return p < s.length() && s.charAt(p) == c;
        }

        Predicate<Release> or() {
            Predicate<Release> left = and();
            while (at('|')) {
                p++;
                left = left.or(and());
            }
            return left;
        }

        Predicate<Release> and() {
            Predicate<Release> left = term();
            while (true) {
                if (at('&')) {
                    p++;
                } else if (p >= s.length() || at(')') || at('|')) {
                    return left;
                }
                left = left.and(term());
            }
        }

        Predicate<Release> term() {
            skip();
            if (p >= s.length()) {
                throw new AqlException(462, "Incomplete AQL");
            }
            char c = s.charAt(p);
            if (c == '(') {
                p++;
                Predicate<Release> inner = or();
                if (!at(')')) {
                    throw new AqlException(461, "Missing ')'");
                }
                p++;
                return inner;
            }
            if (!Character.isLetter(c)) {
                throw new AqlException(461, "Unexpected '" + c + "'");
            }
            int start = p;
            while (p < s.length() && Character.isLetter(s.charAt(p))) {
                p++;
            }
            String key = s.substring(start, p).toLowerCase();
            if (p >= s.length() || s.charAt(p) != ':') {
                throw new AqlException(462, "Missing ':' after " + key);
            }
            p++;
            String value;
            if (p < s.length() && s.charAt(p) == '"') {
                int end = s.indexOf('"', p + 1);
                if (end < 0) {
                    throw new AqlException(461, "Missing '\"'");
                }
                value = s.substring(p + 1, end);
                p = end + 1;
            } else {
                start = p;
                while (p < s.length() && " ()&|".indexOf(s.charAt(p)) < 0) {
                    p++;
                }
                value = s.substring(start, p);
            }
            if (value.isBlank()) {
                throw new AqlException(462, "No value for " + key);
            }
            return command(key, value.trim().toLowerCase());
        }

        Predicate<Release> command(String key, String value) {
            Set<String> values = Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toSet());
            switch (key) {
                case "name": return r -> r.name.toLowerCase().contains(value);
                case "group": return r -> r.group.toLowerCase().contains(value);
                case "handle": return r -> r.handle.toLowerCase().contains(value);
                case "event": return r -> r.event.toLowerCase().contains(value);
                case "repo": return r -> values.contains(r.repo);
                case "subcat": return r -> values.contains(r.subcat);
                case "type": return r -> r.files.keySet().stream().anyMatch(f -> values.contains(f.substring(f.lastIndexOf('.') + 1).toLowerCase()));
                case "category":
                    Set<Integer> ids = new HashSet<>();
                    for (String v : values) {
                        ids.add(categories.stream().filter(c -> c.name().equalsIgnoreCase(v) || c.type().equals(v) || String.valueOf(c.id()).equals(v))
                                .findFirst().orElseThrow(() -> new AqlException(460, "Unknown category " + v)).id());
                    }
                    return r -> ids.contains(r.category);
                case "rating":
                    int min = number(value);
                    return r -> r.rating >= min;
                case "date":
                case "year":
                    String[] range = value.split("-");
                    int from = number(range[0]), to = range.length > 1 ? number(range[1]) : from;
                    return r -> r.year >= from && r.year <= to;
                case "latest":
                    Matcher m = PERIOD.matcher(value);
                    if (!m.matches()) {
                        throw new AqlException(460, "Bad period " + value);
                    }
                    int n = Integer.parseInt(m.group(1));
                    int days = n * switch (m.group(2).charAt(0)) { case 'w' -> 7; case 'm' -> 30; case 'y' -> 365; default -> 1; };
                    Instant since = Instant.now().minus(Duration.ofDays(days));
                    directives.put("latest", value);
                    return r -> r.updated.isAfter(since);
                case "sort":
                    if (!SORTS.containsKey(value)) {
                        throw new AqlException(460, "Cannot sort by " + value);
                    }
                    directives.put("sort", value);
                    return r -> true;
                case "order":
                    if (!value.startsWith("asc") && !value.startsWith("desc")) {
                        throw new AqlException(460, "Bad order " + value);
                    }
                    directives.put("order", value.startsWith("asc") ? "asc" : "desc");
                    return r -> true;
                default:
                    throw new AqlException(463, "Unknown AQL command " + key);
            }
        }

        int number(String v) {
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new AqlException(460, "Not a number: " + v);
            }
        }
    }

    /** Folder key of a tune in the Sidify tree: the composer for HVSC, else the group. */
    public static String sidifyKey(Release r) {
        return r.category == 18 ? r.handle : r.group;
    }

    public List<Release> withSids(int category) {
        return releases.stream().filter(r -> r.category == category && r.files.keySet().stream().anyMatch(f -> f.endsWith(".sid")))
                .sorted(Comparator.comparing((Function<Release, String>) Catalogue::sidifyKey).thenComparing(r -> r.name)).toList();
    }
}
