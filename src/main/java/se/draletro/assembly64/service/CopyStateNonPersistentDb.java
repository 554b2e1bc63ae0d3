/*
 * Holds an in-memory copy of the settings whose keys start with "installation_", taken from
 * SettingsService, and serves MainTreeExpandedStateDB reads and writes against that copy only. A
 * read of a missing key stores the supplied default first.
 */
package se.draletro.assembly64.service;

import java.util.Map;

public class CopyStateNonPersistentDb implements MainTreeExpandedStateDB {

    private static CopyStateNonPersistentDb instance = new CopyStateNonPersistentDb();
    private Map<String, String> values;
    private boolean dbCopied = false;

    public static CopyStateNonPersistentDb getInstance() {
        return instance;
    }

    public boolean isDbCopied() {
        return dbCopied;
    }

    /**
     * The constructor loads the copy and then resets the flag, so the first later copyDb call
     * replaces the map with a fresh subset; calls after that do nothing.
     */
    private CopyStateNonPersistentDb() {
        copyDb();
        dbCopied = false;
    }

    public void copyDb() {
        if (!dbCopied) {
            values = SettingsService.getInstance().getSettingSubset("installation_");
            dbCopied = true;
        }
    }

    @Override
    public void addSetting(String key, boolean value) {
        values.put(key, Boolean.toString(value));
    }

    @Override
    public boolean getSetting(String key, boolean defaultIfNotFound) {
        if (values.containsKey(key)) {
            return Boolean.valueOf(values.get(key));
        } else {
            addSetting(key, defaultIfNotFound);
            return defaultIfNotFound;
        }
    }

    @Override
    public boolean hasSetting(String key) {
        return values.containsKey(key);
    }

}
