/*
 * Client-side access to the backend search and preservation endpoints, plus a local search
 * history. The singleton is built eagerly and loads one JSON file, splitting its entries into
 * simple and AQL lists. Every history change rebuilds a snapshot of both lists and rewrites the
 * whole file in the background. Category mappings and AQL presets are fetched once and cached.
 * Preservation checks hash a local file through PreserveCheck, then post or put checksum requests
 * to the backend.
 */
package se.draletro.assembly64.service;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.CategoryMapping;
import se.draletro.assembly64.model.Chart;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.Preset;
import se.draletro.assembly64.model.SavedSearch;
import se.draletro.assembly64.model.SearchResponse;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.model.preserve.ChecksumRequest;
import se.draletro.assembly64.model.preserve.ChecksumResponse;
import se.draletro.assembly64.model.preserve.ChecksumResponseEntry;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.HttpUtil;
import se.draletro.assembly64.util.ListUtil;
import se.draletro.assembly64.util.PreserveCheck;

public class SearchService {

    public static final String ANY = "***";
    public static final String YES = "Y";
    public static final int MAX_ENTRIES_FOR_LATEST_SEARCH = 30;
    public static final int NOF_DAYS_FOR_LATEST = 7;

    private static SearchService instance = new SearchService();

    private Map<Integer, CategoryMapping> categoryMapping;
    private List<Preset> presets;

    private File searchPhrasesHistoryFile;
    private List<SavedSearch> searchPhrasesHistory;
    private List<SavedSearch> searchAqlHistory;
    private JsonPersistService jsonPersistService = JsonPersistService.getInstance();
    /**
     * Holds the newest snapshot built by storeHistory. Because it is volatile, a background write
     * that runs late still persists the latest lists, not the ones current when it was queued.
     */
    private volatile List<SavedSearch> pendingHistory;

    private SearchService() {
        this.searchPhrasesHistoryFile = new File(PathService.getInstance().getDbFolder() + "/searchHistory2.json");
        if (this.searchPhrasesHistoryFile.exists()) {
            try {
                List<SavedSearch> tmp = jsonPersistService.readList(SavedSearch.class, this.searchPhrasesHistoryFile);
                // Both lists come from one file, so saving always writes them together. An
                // unreadable file leaves both lists empty, and the next save overwrites it.
                this.searchPhrasesHistory = tmp.stream().filter(item -> item.getSearchType().equals(SavedSearch.TYPE.SIMPLE)).collect(Collectors.toList());
                this.searchAqlHistory = tmp.stream().filter(item -> item.getSearchType().equals(SavedSearch.TYPE.AQL)).collect(Collectors.toList());

            } catch (Exception e) {
                this.searchPhrasesHistory = new ArrayList<>();
                this.searchAqlHistory = new ArrayList<>();
            }
        } else {
            this.searchPhrasesHistory = new ArrayList<>();
            this.searchAqlHistory = new ArrayList<>();
        }
    }

    public static SearchService getInstance() {
        return instance;
    }

    /**
     * Only AQL entries are removed by name. The history is stored again for either type.
     */
    public void deleteSavedSearch(SavedSearch.TYPE type, final String name) {
        if (type == SavedSearch.TYPE.AQL) {
            this.searchAqlHistory.removeIf(item -> name.equals(item.getName()));
        }
        this.storeHistory();
    }

    /**
     * Matches names case-insensitively. Any type other than AQL throws.
     */
    public boolean searchExist(String searchName, SavedSearch.TYPE type) {
        if (type == SavedSearch.TYPE.AQL) {
            return searchAqlHistory.stream().filter(item -> searchName.equalsIgnoreCase(item.getName())).findAny().isPresent();
        }
        throw new RuntimeException("INVALID type " + type.name());
    }

    /**
     * The phrase is lowercased before the duplicate check, so "Turrican" and "turrican" leave one
     * entry. That entry is moved to the front, then the list goes through ListUtil.subList with a
     * limit of 5.
     */
    public SavedSearch addToSearchHistorySimple(String searchPhrase) {
        String searchPhraseLower = searchPhrase.toLowerCase();
        this.searchPhrasesHistory.removeIf(item -> searchPhraseLower.equals(item.getTitle()));

        SavedSearch savedSearch = SavedSearch.ofSimpleSearch(searchPhraseLower);
        this.searchPhrasesHistory.add(0, savedSearch);

        this.searchPhrasesHistory = ListUtil.subList(this.searchPhrasesHistory, 5);
        this.storeHistory();

        return savedSearch;
    }

    public SavedSearch addToSearchAql(SavedSearch savedSearch) {
        // Same-named searches are replaced, with names compared case-insensitively, and the new
        // one goes first.
        this.searchAqlHistory.removeIf(item -> savedSearch.getName().equalsIgnoreCase(item.getName()));
        this.searchAqlHistory.add(0, savedSearch);
        this.searchAqlHistory = ListUtil.subList(this.searchAqlHistory, 5);
        this.storeHistory();
        return savedSearch;
    }

    /**
     * Runs async and rewrites the whole file from the latest snapshot of both lists.
     */
    private void storeHistory() {
        // The snapshot is copied on the caller's thread so the writer never iterates lists that
        // are still being changed.
        List<SavedSearch> snapshot = new ArrayList<>();
        snapshot.addAll(this.searchPhrasesHistory);
        snapshot.addAll(this.searchAqlHistory);
        this.pendingHistory = snapshot;
        ExecutorUtil.executeAsync(() -> {
            // Locking on the file object means at most one write to the history file runs at a
            // time.
            synchronized (this.searchPhrasesHistoryFile) {
                final List<SavedSearch> all = this.pendingHistory;

                ExecutorUtil.executeSilently(() -> JsonPersistService.getInstance().store(all, this.searchPhrasesHistoryFile));
            }
        });
    }

    /**
     * Returns the live list, not a copy. Changes the caller makes affect the service state but are
     * not saved until storeHistory runs.
     */
    public List<SavedSearch> getSearchHistory(SavedSearch.TYPE type) {
        if (type == SavedSearch.TYPE.SIMPLE) {
            return this.searchPhrasesHistory;
        }
        return this.searchAqlHistory;
    }

    /**
     * Only the simple history is cleared. Saved AQL searches stay in memory and in the file.
     */
    public void clearSearchHistory() {
        this.searchPhrasesHistory.clear();
        this.storeHistory();
    }

    public Map<Integer, CategoryMapping> getCategoryMapping() {
        if (categoryMapping == null) {
            // Fetched on first use only and keyed by id. Collectors.toMap throws
            // IllegalStateException if the backend returns two mappings with the same id.
            categoryMapping = Support.getClient().target(Support.getBackendServer())
                    .path("/leet/search/categories")
                    .request()
                    .get(new GenericType<List<CategoryMapping>>() {
                    })
                    .stream()
                    .collect(Collectors.toMap(item -> item.getId(), item -> item));
        }
        return this.categoryMapping;
    }

    /**
     * Matches the preset type case-insensitively. An unknown type raises AQL_ERROR.
     */
    public Preset getPreset(String type) {
        return getPresets().stream()
                .filter(item -> type.equalsIgnoreCase(item.type()))
                .findFirst()
                .orElseThrow(() -> new Assembly64Exception(ErrorCode.AQL_ERROR));
    }

    private List<Preset> getPresets() {
        if (this.presets == null) {
            this.presets = Support.getClient().target(Support.getBackendServer())
                    .path("leet")
                    .path("search")
                    .path("aql")
                    .path("presets")
                    .request()
                    .get(new GenericType<List<Preset>>() {
                    });
        }
        return this.presets;

    }

    public ChecksumResponseEntry getItemEntryInfo(Integer id) {
        try {
            // The id is URL-encoded as UTF-8, and a null id becomes the path segment "null". Any
            // failure comes back wrapped in a RuntimeException.
            return Support.getClient().target(Support.getBackendServer())
                    .path("/leet/preservation/metadata/" + URLEncoder.encode(String.valueOf(id), "UTF-8"))
                    .request()
                    .get(ChecksumResponseEntry.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public SearchResultItem getItemInfo(String id, Integer category) {
        try {
            // The one-argument URLEncoder.encode uses the platform default charset, unlike the
            // UTF-8 encoding in getItemEntryInfo.
            return Support.getClient().target(Support.getBackendServer())
                    .path("/leet/search/meta/" + URLEncoder.encode(id) + "/" + category)
                    .request()
                    .get(SearchResultItem.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public ContentEntryContainer getSearchItems(String key, Integer category) {
        try {
            return Support.getClient().target(Support.getBackendServer())
                    .path("/leet/search/entries/" + Support.urlEncode(key) + "/" + category)
                    .request()
                    .get(ContentEntryContainer.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public List<Chart> getCharts() {
        return Support.getClient().target(Support.getBackendServer())
                .path("/leet/charts")
                .request()
                .get()
                .readEntity(new GenericType<List<Chart>>() {
                });
    }

    /**
     * Builds the AQL query from free text. Null or "" sends no query parameter. "fairlight"
     * becomes group:"fairlight". Text containing a colon, such as "year:1985", is sent as written.
     * The request goes to /leet/search/aql/{offset}/{limit}.
     */
    public List<SearchResultItem> getNextLatestItems(int offset, int limit, String tmpCriteria) {
        final String c;
        String criteria = tmpCriteria == null || tmpCriteria.length() == 0 ? null : tmpCriteria;
        if (criteria != null) {
            if (criteria.contains(":")) {
                c = criteria;
            } else {
                c = "group:\"" + criteria + "\"";
            }
        } else {
            c = "";
        }
        WebTarget webTarget = Support.getClient().target(Support.getBackendServer())
                .path("leet").path("search").path("aql")
                .path(String.valueOf(offset)).path(String.valueOf(limit));

        if (StringUtils.isNotEmpty(c)) {
            webTarget = webTarget.queryParam("query", c.stripLeading());
        }

        Response r = webTarget.request().header("Content-Type", "application/json").get();
        try {
            // A non-2xx status becomes an Assembly64Exception whose code is derived from the HTTP
            // status. The finally block closes the response on both paths.
            if (!r.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                throw new Assembly64Exception(ErrorCode.toErrorCode(r.getStatus()));
            }
            return r.readEntity(new GenericType<List<SearchResultItem>>() {
            });
        } finally {
            r.close();
        }
    }

    public List<SearchResultItem> findLast7DaysMax30Hits() {
        Response response = null;
        try {
            // Offset 0 and limit 30 with "latest:7days" match MAX_ENTRIES_FOR_LATEST_SEARCH and
            // NOF_DAYS_FOR_LATEST.
            WebTarget path = Support.getClient().target(Support.getBackendServer())
                    .path("leet")
                    .path("search")
                    .path("aql")
                    .path("0")
                    .path("30")
                    .queryParam("query", "(latest:7days & order:desc)");

            response = path.request()
                    .header("Content-Type", "application/json")
                    .get();

            if (!HttpUtil.isOkResponse(response)) {
                throw new RuntimeException("Unknown");
            }

            // The optional "start" and "stop" headers are parsed as longs, and a missing header
            // becomes null. Non-numeric header text throws NumberFormatException.
            String pStart = response.getHeaderString("start");
            String pStop = response.getHeaderString("stop");

            return ListUtil.subList(new SearchResponse(
                    response.readEntity(new GenericType<List<SearchResultItem>>() {
                    }),
                    pStart != null ? Long.valueOf(pStart) : null,
                    pStop != null ? Long.valueOf(pStop) : null).getResultItems(), 30);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * When a match is found, the key is built from the first entry of the first response only.
     */
    public Optional<ContentKey> retrieveContentKeyForFile(File target) {
        List<ChecksumResponse> checksumResponse = checkIfPreserved(target);
        return ChecksumResponse.matchFound(checksumResponse)
                ? Optional.of(Support.buildKeyFromChecksumResponseEntry(checksumResponse.get(0).getEntries().get(0)))
                : Optional.empty();
    }


    public List<ChecksumResponse> checkIfPreserved(File target) {
        try {
            // The whole file is read into memory. Whether PreserveCheck treats it as an image
            // container is decided from its path.
            final String containerChecksums = PreserveCheck.getCheckSumsAsString(Files.readAllBytes(target.toPath()), PreserveCheck.isImagesContainer(target.getAbsolutePath()));
            final List<ChecksumRequest> containerChecksumRequest = new ArrayList<>();
            // A single exact-match request with key 0 carries the file's combined checksum string.
            containerChecksumRequest.add(ChecksumRequest.builder()
                    .exactMatch(true)
                    .key(0)
                    .checksum(containerChecksums)
                    .build());

            return checkIfPreserved(containerChecksumRequest);

        } catch (Exception e) {
            // Any failure, whether reading, hashing or the HTTP call, is reported only as
            // RUNTIME_ERROR.
            throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
        }
    }

    public List<ChecksumResponse> checkIfPreserved(List<ChecksumRequest> entries) {
        return Support.getClient().target(Support.getBackendServer())
                .path("/leet/preservation/examine")
                .request()
                .post(Entity.json(entries), new GenericType<List<ChecksumResponse>>() {
                });
    }

    /**
     * Builds the same single request as checkIfPreserved(File) without sending it. The returned
     * list is immutable.
     */
    public List<ChecksumRequest> buildChecksums(final File file) {
        try {

            return List.of(ChecksumRequest.builder()
                    .exactMatch(true)
                    .key(0)
                    .checksum(PreserveCheck.getCheckSumsAsString(Files.readAllBytes(file.toPath()), PreserveCheck.isImagesContainer(file.getAbsolutePath())))
                    .build());

        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    public ContentKey getContentKeyFromPreserveCheck(final List<ChecksumRequest> entries) {
        return null;
    }


    /**
     * Returns true only for a 2xx status and always closes the response.
     */
    public boolean updateAsPreserved(final List<ChecksumRequest> requests) {
        Response r = Support.getClient().target(Support.getBackendServer())
                .path("/leet/preservation/registerpreserved/multi")
                .request()
                .header("Content-Type", "application/json")
                .put(Entity.json(requests));
        try {
            return r.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL;
        } finally {
            r.close();
        }
    }

}
