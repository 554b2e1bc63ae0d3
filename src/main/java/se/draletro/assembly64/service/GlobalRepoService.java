/*
 * Holds process-wide application state in one map keyed by strings, reached through the lazily
 * created singleton from getInstance. Generic put, get and remove work next to typed accessors
 * that cast stored values for fixed keys such as the main application, primary stage, tab pane and
 * current layout. Casts are unchecked, so a value stored under a key with the wrong type fails
 * with a ClassCastException only when it is read.
 */
package se.draletro.assembly64.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import se.draletro.assembly64.model.SavedLayoutActivationInfo;
import se.draletro.assembly64.model.TentacleInjectContext;

public class GlobalRepoService {
    public static final String CURRENT_LAYOUT = "currentLayout";
    private static final String FROM_ID = "searchentryaccessedfrom";
    private static GlobalRepoService instance;
    private Map<String, Object> repository = new HashMap<>();
    private String clipboard;

    private GlobalRepoService() {
        repository = new HashMap<>();
    }

    public static GlobalRepoService getInstance() {
        if (instance == null) {
            instance = new GlobalRepoService();
        }

        return instance;
    }

    public static String getPaneMode() {
        return (String) getInstance().get("panemode");
    }

    public void put(String key, Object value) {
        repository.put(key, value);
    }
    
    /**
     * Returns the value that was stored, or null if the key was absent.
     */
    public Object remove(String key) {
    	Object o = repository.get(key);
    	repository.remove(key);
    	return o;
    }

    public Object get(String key) {
        return repository.get(key);
    }

    public String getAsString(String key) {
        return (String) get(key);
    }

    /**
     * Missing or null values are replaced by def, which is also stored, so later plain reads see
     * it: an absent "x" with def "a" returns "a" and stores "a".
     */
    public String getAsString(String key, String def) {
        Object val = get(key);

        if (val == null) {
            put(key, def);
            return def;
        } else {
            return (String) get(key);
        }
    }

    public Application getApplication() {
        return (Application) repository.get("mainApp");
    }

    /**
     * True only for non-null values, so a key mapped to null counts as absent.
     */
    public boolean contains(String key) {
        return repository.get(key) != null;
    }

    public boolean isImageSticky() {
        return getBoolean("sticky_image");
    }

    public void resetSticky() {
        repository.remove("sticky_image");
    }

    /**
     * Compares by reference with Boolean.TRUE: missing keys, non-Boolean values and any other
     * Boolean instance all give FALSE.
     */
    public Boolean getBoolean(String key) {
        Object val = get(key);

        if (val != null && (val instanceof Boolean && val == Boolean.TRUE)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public void setBoolean(String key, Boolean state) {
        put(key, state);
    }

    public Stage getPrimaryStage() {
        return (Stage) repository.get("primaryStage");
    }

    public String getCurrentLayout() {
        return (String) repository.get(CURRENT_LAYOUT);
    }

    public void setCurrentLayout(String currentLayout) {
        repository.put(CURRENT_LAYOUT, currentLayout);
    }

    public Pane getParentTabPane() {
        return (Pane) repository.get("tabPane");
    }

    public void putSavedLayoutActivationInfo(String id, SavedLayoutActivationInfo savedLayoutActivationInfo) {
        repository.put(id, savedLayoutActivationInfo);
    }

    /**
     * Returns null when the key is absent.
     */
    public SavedLayoutActivationInfo getSavedLayoutActivationInfo(String id) {
        return repository.containsKey(id) ? (SavedLayoutActivationInfo) repository.get(id) : null;
    }

    public List<TentacleInjectContext> getSavedLayoutActivationInfoContext(String id) {
        return repository.containsKey(id) ? ((SavedLayoutActivationInfo) repository.get(id)).getInjectContext() : null;
    }

    public String getAccessingSearchEntryFrom() {
        return repository.containsKey(FROM_ID) ? (String) repository.get(FROM_ID) : null;
    }

    public void setAccessingSearchEntryFrom(String id) {
        repository.put(FROM_ID, id);
    }


}
