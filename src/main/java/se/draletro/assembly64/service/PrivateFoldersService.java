/*
 * Keeps up to `MAX_FOLDERS` private folder paths in the single setting `privatedir`, joined with
 * "|". The constructor and each change rebuild the in-memory `PrivateFolder` list from that
 * setting. Each add or delete writes the new joined string back, reloads the list and publishes
 * `refresh_artifacts_event`. Folders are identified by their index in the stored string.
 */
package se.draletro.assembly64.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.model.PrivateFolder;

public class PrivateFoldersService {
    private static final PrivateFoldersService instance = new PrivateFoldersService();

    public static final int MAX_FOLDERS = 3;
    private static final String PRIVATE_DIR_ID = "privatedir";
    private static final String DELIMITER = "|";

    private SettingsService settingsService = SettingsService.getInstance();

    private List<PrivateFolder> folders;

    public static PrivateFoldersService getInstance() {
        return instance;
    }

    private PrivateFoldersService() {
        initFolders();
    }


    /**
     * Splits the stored value, for example "a|b", into two `PrivateFolder` objects. A missing or
     * empty setting gives an empty list. More than three entries throws
     * `IllegalArgumentException`.
     */
    private void initFolders() {
        String setting = settingsService.getSetting(PRIVATE_DIR_ID);
        if (StringUtils.isNotEmpty(setting)) {
            String[] foldersArray = getFoldersSplitted(setting);
            if (foldersArray.length > MAX_FOLDERS) {throw new IllegalArgumentException("Too many folders");}
            folders = Arrays.stream(foldersArray).map(PrivateFolder::new).collect(Collectors.toList());
        } else {
            folders = new ArrayList<>();
        }
    }

    /**
     * The id is a list index, so it must be below the folder count.
     */
    public boolean exists(int id) {
        return assertFolder(id) && folders.get(id) != null;
    }

    private boolean assertFolder(int id) {
        return folders.size() > id;
    }

    public PrivateFolder getFolderById(int id) {
        if (assertFolder(id)) {
            return folders.get(id);
        }
        return null;
    }

    public void addFolder(String path) {
        if (settingsService.hasLocalDBSetting(PRIVATE_DIR_ID)) {
            String currentVal = settingsService.getSetting(PRIVATE_DIR_ID);
            // A path already present among the stored folders is not added again.
            if (!getFoldersAsList(currentVal).contains(path)) {
                // `removeStart` drops a leading "|". For example, an empty stored value joined
                // with "x" gives "|x", which becomes "x".
                settingsService.addSetting(PRIVATE_DIR_ID, StringUtils.removeStart((currentVal + DELIMITER + path), "|"));
            }
        } else {
            settingsService.addSetting(PRIVATE_DIR_ID, StringUtils.removeStart((path), "|"));
        }

        // Reloading here keeps `folders` in step with the setting just written.
        initFolders();
        MessagingService.getInstance().publish("refresh_artifacts_event", true);
    }

    /**
     * The position is an index into the stored list. An index out of range makes `List.remove`
     * throw before anything is saved.
     */
    public void deleteFolderAtPosition(int position) {
        List<String> currentValAsList = getFoldersAsList(settingsService.getSetting(PRIVATE_DIR_ID));
        currentValAsList.remove(position);
        settingsService.addSetting(PRIVATE_DIR_ID, currentValAsList.stream().collect(Collectors.joining(DELIMITER)));
        initFolders();
        MessagingService.getInstance().publish("refresh_artifacts_event", true);
    }

    private String[] getFoldersSplitted(String val) {
        // `split` takes a regular expression, where a bare "|" means alternation, so the delimiter
        // is escaped to split on the literal character.
        return val.split("\\" + DELIMITER);
    }

    private List<String> getFoldersAsList(String val) {
        return Arrays.stream(getFoldersSplitted(val)).collect(Collectors.toList());
    }

    /**
     * Returns the live internal list, which is replaced on every reload.
     */
    public List<PrivateFolder> getFolders() {
        return folders;
    }
}
