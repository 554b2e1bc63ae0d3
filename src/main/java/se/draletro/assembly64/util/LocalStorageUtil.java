package se.draletro.assembly64.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.Artifact;

/**
 * Utility for local storage.
 */
public class LocalStorageUtil {
  private static Logger LOGGER = LoggerFactory.getLogger(LocalStorageUtil.class);

  /**
   * File exists in base path?
   *
   * @param base dir.
   * @param name name to check.
   * @return true if it exists.
   */
  public static boolean fileExists(File base, String name) {
    // Joins with "/" unconditionally, using base as text through its toString.
    return new File(base + "/" + name).exists();
  }

  /**
   * Get a file in the indicated directory.
   *
   * @param base base path.
   * @param dir the subdir/file.
   * @return the file.
   */
  public static File getSubdirOrFile(String base, String dir) {
    // Adds the separator only when base lacks a trailing "/", so "a/" and "a" both give "a/dir".
    return new File(base.endsWith("/") ? base + dir : base + "/" + dir);
  }

  /**
   * Get a file in the indicated directory.
   *
   * @param base base path.
   * @param dir the subdir/file.
   * @return the file.
   */
  public static File getSubdirOrFile(File base, String dir) {
    return getSubdirOrFile(base.getAbsolutePath(), dir);
  }

  /**
   * Get file for a certain artifact entry.
   *
   * @param base base file.
   * @param entry artifact entry.
   * @return the file.
   */
  public static File getSubdirOrFile(File base, Artifact entry) {
    // The installation path is appended to base as text, not resolved on its own.
    return getSubdirOrFile(base.getAbsolutePath(), entry.getAbsoluteInstallationPath());
  }

  /**
   * Create directory.
   *
   * @param base the base (must have been created before).
   * @param dir name on new directory, can have further path elements.
   * @return the created file.
   * @throws IOException if we can´t create directory.
   */
  public static File createDir(File base, String dir) throws IOException {
    return createDir(base.getAbsolutePath(), dir);
  }

  /**
   * Create a new directory and return a File reference to it.
   *
   * @param base base part of the path, must exist.
   * @param dir subdir, does not have to exist
   * @return the created file.
   * @throws IOException if we can´t create the path.
   */
  public static File createDir(String base, String dir) throws IOException {
    // forceMkdir creates any missing parents. A path that already exists is returned untouched,
    // whatever its type.
    File f = getSubdirOrFile(base, dir);
    if (!f.exists()) {
      FileUtils.forceMkdir(f);
    }
    return f;
  }

  /**
   * Create directory.
   *
   * @param dir the dir to create (may also exist).
   * @return the created dir as a file.
   * @throws IOException if we can´t create directory.
   */
  public static File createDir(String dir) throws IOException {
    return createDir(new File(dir));
  }

  /**
   * Create directory.
   *
   * @param dir the dir to create (may also exist).
   * @return the created dir as a file.
   * @throws IOException if we can´t create directory.
   */
  public static File createDir(File dir) throws IOException {
    if (!dir.exists()) {
      FileUtils.forceMkdir(dir);
    }
    return dir;
  }

  /**
   * get a file´s content as a String.
   *
   * @param dir parent dir.
   * @param file file to read.
   * @param defaultContent if file is empty, use this content and write to disk.
   * @return the file content.
   */
  public static String getFileContent(File dir, String file, String defaultContent) {
    // An empty file, including one just created by getFile, is filled with defaultContent, and
    // that content is returned. Any failure is rethrown unchecked.
    try {
      File f = getFile(dir, file);
      String content = FileUtils.readFileToString(f, Charset.forName("UTF-8"));
      if (content.length() == 0) {
        FileUtils.writeStringToFile(f, defaultContent);
        return defaultContent;
      }
      return content;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * store file content.
   *
   * @param dir parent dir.
   * @param file file to write.
   * @param content content to store.
   */
  public static void storeFileContent(File dir, String file, String content) {
    try {
      FileUtils.writeStringToFile(getFile(dir, file), content);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get a file, creating it and its parent dir if missing.
   *
   * @param dir parent dir.
   * @param file file name.
   * @return the file.
   */
  public static File getFile(File dir, String file) {
    try {
      // Makes sure dir exists first, then creates an empty file if it is missing, so reading a new
      // file sees no content.
      File f = new File(Support.getAndfixPathAsString(createDir(dir)) + "/" + file);
      if (!f.exists()) {
        f.createNewFile();
      }
      return f;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Create the base dir if it does not exist; file and content are not used.
   *
   * @param dir base dir.
   * @param file file name.
   * @param content content.
   * @throws IOException if we can´t create the dir.
   */
  public static void createFile(File dir, String file, String content) throws IOException {
    if (!dir.exists()) {
      FileUtils.forceMkdir(dir);
    }
  }


  /**
   * Delete directory.
   *
   * @param dirName base dir.
   * @param dir the sub dir to delete.
   * @throws IOException if we can´t delete.
   */
  public static void deleteDir(String dirName, String dir) throws IOException {
    File f = getSubdirOrFile(dirName, dir);
    deleteFile(f);
  }

  /**
   * Store file.
   *
   * @param file the file to create.
   * @param content the content to write.
   * @throws IOException if we can´t create the file.
   */
  public static void storeFile(File file, String content) throws IOException {
    FileUtils.writeStringToFile(file, content);
  }

  /**
   * Delete a file given a filename, on the calling thread.
   *
   * @param fileName name of file (path also).
   */
  public static void deleteFile(String fileName) {
    LocalStorageUtil.deleteFile(new File(fileName));
  }

  /**
   * Delete file async or not.
   *
   * @param fileName name of file.
   * @param spawn if true, spawn a thread to delete, else delete on this thread.
   */
  public static void deleteFile(String fileName, boolean spawn) {
    LocalStorageUtil.deleteFile(new File(fileName), spawn);
  }

  /**
   * Delete a file given a File, on the calling thread.
   *
   * @param file file to delete.
   */
  public static void deleteFile(File file) {
    deleteFile(file, false);
  }

  /**
   * Delete a file or dir, with our without subdirs/files.
   *
   * @param file file/dir to delete.
   * @param spawnThread if true, spawn thread, else do it directly.
   */
  public static void deleteFile(File file, boolean spawnThread) {
    // deleteQuietly never throws and handles both files and whole directory trees. With
    // spawnThread the call returns before deletion finishes, so callers can't rely on the file
    // being gone.
    Runnable r = () -> FileUtils.deleteQuietly(file);
    if (spawnThread) {
      Support.getExecutor().execute(r);
    } else {
      r.run();
    }
  }

  /**
   * Create a dir and add digits until we find an unused name.
   *
   * @param path the path to a dir including dirname.
   */
  public static void createDirAddDigitIfExists(String path) {
    // Tries suffixes 1 to 7 after stripping a trailing "/". If "out/x" exists, "out/x1" is tried
    // next, and so on. Only the last path level is created, and after seven taken names it throws
    // IllegalStateException.
    File f = new File(path);
    if (f.exists()) {
      String dirWithDigitAtEnd = null;
      for (int ctr = 1; ctr < 8; ctr++) {
        dirWithDigitAtEnd = (StringUtils.removeEnd(path, "/") + ctr);
        File newDir = new File(dirWithDigitAtEnd);
        if (!newDir.exists()) {
          newDir.mkdir();
          return;
        }
      }
      throw new IllegalStateException("Unable to create with digitsuffix:" + path);
    } else {
      f.mkdir();
    }
  }

  /**
   * Delete a file if it´s too old since its creation.
   *
   * @param file  file to possibly delete.
   * @param maxAge age in millis that can´t be exceeded.
   */
  public static void deleteFileIfTooOld(File file, int maxAge) {
    try {
      // Age counts from creation time. Where the file system has no creation time, the JDK returns
      // an implementation-specific value. maxAge is an int of millis, so the largest limit is
      // about 24.8 days. A missing file or unreadable attributes throw unchecked.
      BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
      long age = System.currentTimeMillis() - attr.creationTime().toMillis();
      if (age > maxAge) {
        FileUtils.deleteQuietly(file);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Delete old files from a certain path.
   *
   * @param path the path to clean up in.
   * @param minAge min age to be kept.
   */
  public static void deleteOldFiles(String path, final int minAge) {
    // A null suffix means no file is skipped.
    deleteOldFiles(path, minAge, null);
  }

  /**
   * Delete old files from a certain path.
   *
   * @param path the path to clean up in.
   * @param minAgeDays min age to be kept.
   * @param skipEndingWith skip files ending with this.
   */
  public static void deleteOldFiles(String path, final int minAgeDays, String skipEndingWith) {
    // The cast to long comes before the multiply because 30 days is 2,592,000,000 ms, which is
    // beyond int range.
    final long minAgeMillis = (long) minAgeDays * 24 * 3600000;

    // A missing path is a no-op.
    if (new File(path).exists()) {
      try (Stream<Path> stream = Files.walk(Paths.get(path))) {

        // Walks recursively and deletes only regular files, so directories remain even when
        // emptied. A failure on one file is logged and the walk goes on.
        stream
            .filter(candidate -> Files.isRegularFile(candidate))
            .filter(item -> (skipEndingWith == null ? true : !item.toFile().getName().endsWith(skipEndingWith)))
            .forEach(item -> {
          try {
            BasicFileAttributes attr = Files.readAttributes(item, BasicFileAttributes.class);
            long age = System.currentTimeMillis() - attr.creationTime().toMillis();
            // Files exactly minAgeMillis old are kept.
            if (age > minAgeMillis) {
              File tmp = item.toFile();
              FileUtils.deleteQuietly(tmp);
              LOGGER.info("Deleted " + tmp.getAbsolutePath() + " " + age + " " + minAgeMillis);
            }
          } catch (IOException ioe) {
            LOGGER.error("Unable to walk files", ioe);
          }
        });
      } catch (Exception e) {
        LOGGER.error("Unable to walk files.", e);
      }
    }
  }
}
