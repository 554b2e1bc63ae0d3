/*
 * Fetches Sidify category providers and entry lists from the backend server with synchronous
 * JAX-RS GET requests, decoding each JSON response into a list of model objects. Every request
 * path starts with "leet/sidify". The two entry queries add category, level and an optional prefix
 * as path segments, and they differ only in an extra "all" segment.
 */
package se.draletro.assembly64.service;

import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.GenericType;

import java.util.List;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.sidify.SidifyCategoryProvider;
import se.draletro.assembly64.model.sidify.SidifyEntryInfo;

public class SidifyService {

    public static final String ALL = "all";

    private static final String SIDIFY = "sidify";

    private static final String PROVIDERS = "providers";

    private static final String ENTRIES = "entries";

    private static SidifyService instance;

    public static SidifyService getInstance() {
        if (instance == null) {
            instance = new SidifyService();
        }
        return instance;
    }

    public List<SidifyCategoryProvider> getProviders() {
        // The anonymous GenericType subclass keeps the List element type available at runtime so
        // the response can be decoded into a typed list.
        return Support.getClient().target(Support.getBackendServer())
            .path("leet")
            .path(SIDIFY)
            .path(PROVIDERS)
            .request()
            .get(new GenericType<List<SidifyCategoryProvider>>() {
            });
    }

    public List<SidifyEntryInfo> getEntries(Integer category, int level) {
        return getEntries(category, level, null);
    }

    /**
     * Builds leet/sidify/entries/{category}/{level}, plus /{prefix} when one is given. For
     * example, category 3, level 1 and prefix "a" give leet/sidify/entries/3/1/a. A null category
     * becomes the literal segment "null" through String.valueOf.
     */
    public List<SidifyEntryInfo> getEntries(Integer category, int level, String prefix) {
        WebTarget webTarget = Support.getClient().target(Support.getBackendServer())
            .path("leet")
            .path(SIDIFY)
            .path(ENTRIES)
            .path(String.valueOf(category))
            .path(String.valueOf(level));
        if (prefix != null) {
            // WebTarget is immutable and path returns a new target, so the result has to be
            // reassigned.
            webTarget = webTarget.path(prefix);
        }
        return webTarget.request()
            .get(new GenericType<List<SidifyEntryInfo>>() {
            });
    }

    /**
     * Uses the same segments as getEntries with "all" placed before "entries", for example
     * leet/sidify/all/entries/3/1.
     */
    public List<SidifyEntryInfo> getAllEntries(Integer category, int level, String prefix) {
        WebTarget webTarget = Support.getClient().target(Support.getBackendServer())
            .path("leet")
            .path(SIDIFY)
            .path(ALL)
            .path(ENTRIES)
            .path(String.valueOf(category))
            .path(String.valueOf(level));
        if (prefix != null) {
            webTarget = webTarget.path(prefix);
        }
        return webTarget.request()
            .get(new GenericType<List<SidifyEntryInfo>>() {
            });
    }

}
