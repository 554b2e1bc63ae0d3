/*
 * Key/value string settings kept in a ConcurrentHashMap loaded from a JSON file in the db folder.
 * Each change that alters the map writes a deep-cloned snapshot of the whole map. The write runs
 * in the background by default, or through ExecutorUtil.executeSilently when sync is requested.
 * persistLock lets only one write run at a time, across all instances.
 */
package se.draletro.assembly64.service;

import com.fasterxml.jackson.databind.type.MapType;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.LocalStorageUtil;

public class SettingsService {

    private static Logger LOGGER = LoggerFactory.getLogger(SettingsService.class);

    private static SettingsService instance;
    private static MapType constructMapType;
    /**
     * Static, so writes queued from any thread are serialized against the same file.
     */
    private static Object persistLock = new Object();
    private PathService pathService;
    private ConcurrentHashMap<String, String> settingsDb;
    private JsonPersistService jsonPersistService;


    private SettingsService() {

        this.pathService = PathService.getInstance();
        this.jsonPersistService = JsonPersistService.getInstance();

        // map type used when reading the local settings db
        constructMapType = jsonPersistService.getObjectMapper().getTypeFactory().constructMapType(ConcurrentHashMap.class, String.class, String.class);

        // If the file cannot be read or parsed, it is deleted and loaded again. A fresh file is
        // then created holding only delete_tmpfiles=true.
        try {
            this.getLocalDB();
        } catch (Exception e) {
            // delete the settings file on any error and start over
            this.deleteDbFile();
            this.getLocalDB();
        }


    }

    /**
     * Synchronized, so concurrent first calls cannot build two instances and load the file twice.
     */
    public synchronized static SettingsService getInstance() {
        if (instance == null) {
            instance = new SettingsService();
        }
        return instance;
    }


    /**
     * Returns a new map, so the caller can iterate it while settings keep changing.
     */
    public Map<String, String> getSettingSubset(final String prefix) {
        return this.settingsDb.entrySet().stream().filter(item -> item.getKey().startsWith(prefix)).collect(Collectors.toMap(item -> item.getKey(), item -> item.getValue()));
    }

    public Boolean hasLocalDBSetting(final String key) {
        return settingsDb.containsKey(key);
    }

    public Boolean getSettingBoolean(String key) {
        String setting = this.getSetting(key);
        return setting != null && setting.equalsIgnoreCase("true");
    }

    /**
     * A missing key is stored with the default first and then read back. So the default is
     * persisted, and null behaves like false.
     */
    public Boolean getSettingBoolean(String key, Boolean def) {
        String setting = this.getSetting(key);
        if (setting == null) {
            this.addSetting(key, def);
            return this.getSettingBoolean(key);
        }
        return setting.equalsIgnoreCase("true");
    }

    /**
     * The default is stored as text. A stored value that is not an integer throws
     * NumberFormatException.
     */
    public Integer getSettingInteger(String key, Integer defaultValue) {
        return Integer.valueOf(this.getSetting(key, String.valueOf(defaultValue)));
    }

    public String getSetting(String key) {
        return settingsDb.get(key);
    }

    /**
     * Reading a missing key persists its default as a side effect.
     */
    public String getSetting(String key, String defaultValue) {
        String val = settingsDb.get(key);
        if (val == null) {
            this.addSetting(key, defaultValue);
            return defaultValue;
        }

        return val;
    }

    public String getSettingUtf8Decoded(String key) {
        return Support.decodeUtf8BytesStringToString(this.getLocalDB().get(key));
    }

    public void deleteSetting(String key) {
        this.deleteSetting(key, false);
    }

    public void deleteSetting(String key, boolean sync) {
        if (this.settingsDb.containsKey(key)) {
            this.settingsDb.remove(key);
            // The clone is a deep copy, so later changes cannot alter what a pending background
            // write saves.
            this.storeSettings(SerializationUtils.clone(this.settingsDb), sync);
        }
    }

    public void addSetting(String key, Boolean value) {
        this.addSetting(key, value.toString());
    }

    public void addSetting(String key, Integer value) {
        this.addSetting(key, value.toString());
    }

    public void addSetting(String key, String value) {
        this.addSetting(key, value, false);
    }

    public void addSetting(String key, String value, boolean sync) {
        String val = settingsDb.get(key);
        // This amounts to "missing, or different". A write is skipped when the value is unchanged.
        // A null value fails, because ConcurrentHashMap rejects null values.
        if (val != null && !val.equals(value) || val == null) {
            settingsDb.put(key, value);
            this.storeSettings(SerializationUtils.clone(this.settingsDb), sync);
        }
    }

    public void deleteSettingsWithPrefix(final String prefix) {
        // The write always runs in the background and happens even if nothing matched.
        this.settingsDb.entrySet().removeIf(item -> item.getKey().startsWith(prefix));
        this.storeSettings(SerializationUtils.clone(this.settingsDb));
    }


    public void storeSettings(ConcurrentHashMap<String, String> db) {
        this.storeSettings(db, false);
    }

    public void storeSettings(ConcurrentHashMap<String, String> db, boolean sync) {
        NonReturningTask task = () -> {
            synchronized (persistLock) {
                try {
                    // The target file is resolved through LocalStorageUtil for every write. A
                    // failure is logged and rethrown inside the task.
                    jsonPersistService.store(db, LocalStorageUtil.getSubdirOrFile(pathService.getDbFolder(), pathService.getSettings()));
                } catch (Exception e) {
                    LOGGER.error("Unable to store localdb", e);
                    throw new RuntimeException(e);
                }
            }
        };
        if (sync) {
            ExecutorUtil.executeSilently(task);
        } else {
            ExecutorUtil.executeAsync(task);
        }
    }

    private File getLocalDBFile() throws IOException {
        // The folder string and the settings name are joined without adding a separator.
        File file = new File(pathService.getDbFolderAsString() + pathService.getSettings());
        if (!file.exists()) {
            // A new file is seeded with one setting so that it parses as a JSON object.
            file.createNewFile();
            FileUtils.writeStringToFile(file, "{\"delete_tmpfiles\":\"true\"}");
        }
        return file;
    }

    private void deleteDbFile() {
        FileUtils.deleteQuietly(new File(pathService.getDbFolderAsString() + pathService.getSettings()));
    }

    /**
     * Reads the file only while the map is still null, and later calls return the cached map.
     * Errors come back as RuntimeException, which the constructor uses to trigger its
     * delete-and-retry.
     */
    private Map<String, String> getLocalDB() {
        try {
            if (this.settingsDb == null) {
                this.settingsDb = this.jsonPersistService.getObjectMapper().readValue(FileUtils.readFileToString(this.getLocalDBFile()).getBytes(), constructMapType);
            }
            return settingsDb;
        } catch (Exception e) {
            LOGGER.error("Unable to get localdb", e);
            throw new RuntimeException(e);
        }
    }

}
