/*
 * Resolves and creates the folder layout the application works in. Configuration files always go
 * in a per-user db folder under the home directory. The temporary, log and image folders sit under
 * a storage base, which is either the home directory or a custom location saved by the nested
 * settings class. Changing or deleting the custom location reruns resolveAndAssertLocalStorage,
 * which recomputes every working folder so that the getters return the new paths. The class also
 * migrates a work location's "db" folder to ".db".
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.util.ExecutorUtil;

public class PathService {
  private static final String SETTINGS = "settings.json";
  private static final String WORKLOCATIONS_NEW = "worklocations_new.json";
  private static final String EMULATORS = "emulators.json";
  private static final String APPNAME = "";
  /**
   * A relative fragment to append to a work location; it is separate from the per-user DB_FOLDER.
   */
  private static final String DB_FOLDER_PATH = "/.db/";
  private static final String DB_SUFFIX = "_db.json";

  private static Logger LOGGER = LoggerFactory.getLogger(PathService.class);

  private static PathService instance;

  private String USER_FOLDER_BASE = StringUtils
      .appendIfMissing(StringUtils.replace(System.getProperty("user.home"), "\\", "/"), "/");

  private String DB_FOLDER;

  private String TMP_FOLDER;

  private String TMPDYN_FOLDER;

  private String LOG_FOLDER;

  private String SID_FOLDER;

  private String METADATA_FOLDER;

  private String IMAGE_FOLDER;

  private String AVATAR_FOLDER;

  private String CREATES_IMAGES_FOLDER;

  private InternalSettingsForDownloadLocation internalSettingsForDownloadLocation;

  /**
   * DB_FOLDER must exist before the settings helper is built, because the custom location file
   * lives inside it and resolveAndAssertLocalStorage reads that file. With the base "/home/u/",
   * the db folder string is "/home/u//db/".
   */
  private PathService() {
    assertFolder(USER_FOLDER_BASE);
    DB_FOLDER = USER_FOLDER_BASE + "/db/";
    assertFolder(DB_FOLDER);
    internalSettingsForDownloadLocation = new InternalSettingsForDownloadLocation(DB_FOLDER);
    resolveAndAssertLocalStorage();
  }

  /**
   * Created lazily on the first call; every later caller gets that same instance.
   */
  public static PathService getInstance() {
    if (instance == null) {
      instance = new PathService();
    }
    return instance;
  }

  /**
   * Falls back to the home base when no valid custom location is saved, and the result always ends
   * with a slash.
   */
  public String getCustomStorageLocation() {
    String customStorageLocation = internalSettingsForDownloadLocation.getCustomStorageLocation();
    return StringUtils
        .appendIfMissing(customStorageLocation == null ? "" + USER_FOLDER_BASE : customStorageLocation, "/");
  }

  /**
   * storeLocation throws IllegalArgumentException for a path that is not an existing directory,
   * and then the folders and the notification are left untouched. On success, the working folders
   * are rebuilt under the new base at once, while the file write happens asynchronously.
   */
  public void setCustomStorageLocation(String customStorageLocation) {
    internalSettingsForDownloadLocation.storeLocation(StringUtils.appendIfMissing(customStorageLocation, "/"));
    resolveAndAssertLocalStorage();
    LOGGER.info("Setting new customstorage {}", customStorageLocation);
    FlashNotificationSupport.flashNotificationTextOk("Using " + customStorageLocation + " as storage");
  }

  /**
   * Clears both the saved file and the in-memory value, so the folders fall back to the home base.
   */
  public void deleteCustomConfig() {
    internalSettingsForDownloadLocation.deleteConfig();
    resolveAndAssertLocalStorage();
    FlashNotificationSupport.flashNotificationTextOk("Using " + getCustomStorageLocation() + " as storage");
  }

  public void resolveAndAssertLocalStorage() {
    String location = internalSettingsForDownloadLocation.getCustomStorageLocation();
    if (location == null) {
      location = USER_FOLDER_BASE;
    }
    LOGGER.info("Base {}", location);
    assertFolders(location);
  }

  /**
   * Each call overwrites every folder field, including the static download folder, with paths
   * under the given base. Because forceMkdir creates missing parents, the nested folders do not
   * depend on the order of these calls.
   */
  private void assertFolders(String baseFolder) {
    TMP_FOLDER = assertFolder(baseFolder + "/tmp/");
    LOG_FOLDER = assertFolder(baseFolder + "/log/");
    CREATES_IMAGES_FOLDER = assertFolder(baseFolder + "/created-images/");
    TMPDYN_FOLDER = assertFolder(baseFolder + "/tmp/dyn/");
    SID_FOLDER = assertFolder(baseFolder + "/tmp/sids/");
    METADATA_FOLDER = assertFolder(baseFolder + "/tmp/metadata/");
    IMAGE_FOLDER = assertFolder(baseFolder + "/tmp/images/");
    AVATAR_FOLDER = assertFolder(baseFolder + "/tmp/avatar/");
    TMP_DOWNLOAD_FOLDER = assertFolder(baseFolder + "/tmp/download/");
  }

  /**
   * Returns its argument unchanged, so a caller can create a folder and store its path in one
   * step.
   */
  private String assertFolder(String folder) {
    ExecutorUtil.executeSilently(() -> FileUtils.forceMkdir(new File(folder)));
    return folder;
  }

  /**
   * When only the old "db" folder exists, it is moved to ".db"; when both exist, the old one is
   * deleted and ".db" is kept. Nothing happens if the location does not exist, and any failure is
   * rethrown as a RuntimeException.
   */
  public void renameDbFolder(WorkLocation location) {
    try {
      if (location.exists()) {
        File target = new File(location.getPath() + "/.db");
        File src = new File(location.getPath() + "/db");
        if (target.exists()) {
          if (src.exists()) {
            FileUtils.deleteQuietly(src);
          }
        } else {
          if (src.exists()) {
            FileUtils.moveDirectory(src, target);
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getDbSuffix() {
    return DB_SUFFIX;
  }

  public String getDbFolderPath() {
    return DB_FOLDER_PATH;
  }

  public String getSettings() {
    return SETTINGS;
  }

  public File getWorkLocationsFile() {
    return new File(DB_FOLDER + WORKLOCATIONS_NEW);
  }

  public File getEmulatorsFile() {
    return new File(DB_FOLDER + EMULATORS);
  }

  public String getSidFolderAsString() {
    return SID_FOLDER;
  }

  public File getSidFolder() {
    return new File(getSidFolderAsString());
  }

  public String getMetaDataFolderAsString() {
    return METADATA_FOLDER;
  }

  public File getMetaDataFolder() {
    return new File(getMetaDataFolderAsString());
  }

  public String getImagesFolderAsString() {
    return IMAGE_FOLDER;
  }

  public File getImagesFolder() {
    return new File(getImagesFolderAsString());
  }

  public String getAvatarFolderAsString() {
    return AVATAR_FOLDER;
  }

  public String getCreatedImagesFolderAsString() {
    return CREATES_IMAGES_FOLDER;
  }

  public File getCreatedImagesFolder() {
    return new File(getCreatedImagesFolderAsString());
  }

  public String getLogFolder() {
    return LOG_FOLDER;
  }

  public String getTmpFolderAsString() {
    return TMP_FOLDER;
  }

  public String getTmpDynFolderAsString() {
    return TMPDYN_FOLDER;
  }

  private String getUserHomeFolderAsString() {
    return USER_FOLDER_BASE;
  }

  public String getDbFolderAsString() {
    return DB_FOLDER;
  }

  private static String TMP_DOWNLOAD_FOLDER;

  public String getDownloadTmpFolderAsString() {
    return TMP_DOWNLOAD_FOLDER;
  }

  public File getDownloadTmpFolder() {
    return new File(getDownloadTmpFolderAsString());
  }

  public File getTmpFolder() {
    return new File(getTmpFolderAsString());
  }

  public File getAvatarFolder() {
    return new File(getAvatarFolderAsString());
  }

  public File getTmpDynFolder() {
    return new File(getTmpDynFolderAsString());
  }

  public File getDbFolder() {
    return new File(getDbFolderAsString());
  }

  /**
   * Keeps the custom storage location both in memory and in a customStorageLocation.db file in the
   * db folder. persistLock makes the asynchronous file write and deleteConfig run one at a time.
   */
  private static final class InternalSettingsForDownloadLocation {
    private File userTmpFile;
    private String userDir;
    private Object persistLock = new Object();

    private InternalSettingsForDownloadLocation(String dbFolderPath) {
      userTmpFile = new File(dbFolderPath + "/customStorageLocation.db");
    }

    public void deleteConfig() {
      synchronized (persistLock) {
        FileUtils.deleteQuietly(userTmpFile);
        userDir = null;
      }
    }

    /**
     * The in-memory value is set before the asynchronous write, so reads see the new location at
     * once, even if the write fails later.
     */
    public void storeLocation(String location) {
      File configDir = new File(location);
      if (configDir.exists() && configDir.isDirectory()) {
        userDir = location;
        ExecutorUtil.executeAsync(() -> {
          synchronized (persistLock) {
            try {
              FileUtils.writeStringToFile(userTmpFile, location);
            } catch (IOException ioe) {
              LOGGER.error("Unable to store configfile {}", userTmpFile.getAbsolutePath(), ioe);
              throw new RuntimeException("Unable to store file", ioe);
            }
          }
        });
      } else {
        throw new IllegalArgumentException("Dir " + location + " is not valid");
      }
    }

    /**
     * The in-memory value wins. Otherwise the file is read on every call, and its content is
     * returned only if that path still exists; in all other cases the result is null.
     */
    public String getCustomStorageLocation() {
      if (userDir != null) {
        return userDir;
      }
      if (userTmpFile != null && userTmpFile.exists()) {
        try {
          String fileContent = FileUtils.readFileToString(userTmpFile);
          File tmp = new File(fileContent);
          return tmp.exists() ? fileContent : null;
        } catch (IOException ioe) {
          LOGGER.error("Unable to read file {}", userTmpFile.getAbsolutePath(), ioe);
          return null;
        }
      } else {
        LOGGER.info("No userdefined location specified");
        return null;
      }
    }
  }
}
