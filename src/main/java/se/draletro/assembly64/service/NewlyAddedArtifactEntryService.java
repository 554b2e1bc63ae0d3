/*
 * Tracks which library paths were added recently by storing a CRC32 checksum of each lowercased
 * path prefix with the time it was registered. The map is loaded at construction from a
 * semicolon-separated text file in the db folder. registerPath adds to it, a scheduled task prunes
 * it, and each change is followed by an asynchronous rewrite of the file. isPathNew hashes the
 * queried path the same way and looks up the checksum of the full path.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.util.ExecutorUtil;

public class NewlyAddedArtifactEntryService {
   private static Logger LOGGER = LoggerFactory.getLogger(NewlyAddedArtifactEntryService.class);
   private static final NewlyAddedArtifactEntryService instance = new NewlyAddedArtifactEntryService();
   /**
    * Maps a path-prefix checksum to its registration time in epoch milliseconds. It is a
    * ConcurrentHashMap because the scheduled cleanup, registerPath and async flushes can all touch
    * it at the same time.
    */
   private volatile Map<Long, Long> db;
   private PathService pathService;
   private SettingsService localDb;
   private File newContentDb;
   /**
    * Shared by every checksum calculation and reset before each prefix, so each value it gives
    * reflects only one prefix.
    */
   private static Checksum crc32;

   public static NewlyAddedArtifactEntryService getInstance() {
      return instance;
   }

   private NewlyAddedArtifactEntryService() {
      crc32 = new CRC32();
      pathService = PathService.getInstance();
      localDb = SettingsService.getInstance();
      newContentDb = new File(PathService.getInstance().getDbFolderAsString() + "newContentDb.txt");

      // The file is created empty on first run so that loadDb reads zero rows.
      if (!newContentDb.exists()) {
         ExecutorUtil.executeSilently(() -> FileUtils.write(newContentDb, ""));
      }
      db = loadDb();
      // Periodic cleanup keeps only entries newer than the configured day count, removes the older
      // ones in place and persists the map. With the default 7 days, a timestamp must exceed now minus
      // 604,800,000 ms. Entries with a null value are dropped.
      ScheduledTaskRegistry.getInstance().register(() -> {
         boolean changed = db.entrySet().removeIf(item -> !(item.getValue() != null && item.getValue() > System.currentTimeMillis() - Support.converDaysToMillis(getDaysContentIsMarkedAsNew())));
         flushDb(db);
         if (changed) {
            LOGGER.info("NewlyAddedDb changed, refreshing tree");
            Support.refreshTree();
         }
      });
   }

   public int getDaysContentIsMarkedAsNew() {
      return localDb.getSettingInteger("contentMarkedAsNew", 7);
   }

   /**
    * Runs later on the executor and replaces the whole file with one "checksum;timestamp" line per
    * entry. It serialises the map as it is when the task runs, not as it was when flushDb was
    * called.
    */
   private void flushDb(Map<Long, Long> currentDb) {
      ExecutorUtil.executeAsync(() -> {
         List<String> data = currentDb.entrySet().stream().map(item -> String.valueOf(item.getKey()) + ";" + String.valueOf(item.getValue()))
               .collect(Collectors.toList());
         FileUtils.writeLines(newContentDb, data);
         LOGGER.info("Flushed the db ({} entries)", currentDb.size());
      });
   }

   /**
    * If the file cannot be read, or any row, including a blank one, does not parse as two longs,
    * everything is discarded and an empty map is returned.
    */
   private Map<Long, Long> loadDb() {
      try {
         List<String> data = FileUtils.readLines(newContentDb);
         Map<Long, Long> pathAndTime = new ConcurrentHashMap<Long, Long>();
         for (String row : data) {
            String[] checksumAndTimestamp = row.split(";");
            pathAndTime.put(Long.valueOf(checksumAndTimestamp[0]), Long.valueOf(checksumAndTimestamp[1]));
         }
         return pathAndTime;
      } catch (Exception e) {
         e.printStackTrace();
         return new ConcurrentHashMap<>();
      }
   }

   // One checksum per cumulative path prefix, the last one covers the whole path
   private List<Long> calculateChecksums(String rawPath) {
      List<Long> tmpList = new ArrayList<>();
      String path = Support.fixUnixPath(rawPath);
      // A path without a leading slash loses everything up to and including its first slash, taken
      // from the raw input rather than the fixed path.
      if (!path.startsWith("/")) {
         path = StringUtils.substringAfter(rawPath, "/");
      }
      path = StringUtils.removeStart(path, "/");
      // Prefixes are joined without separators, so a path that reads "games/arcade" here yields
      // the checksums of "games" and "gamesarcade". The bytes use the platform default charset.
      String[] parts = path.toLowerCase().split("/");
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < parts.length; i++) {
         crc32.reset();
         byte[] pathAsBytes = builder.append(parts[i]).toString().getBytes();
         crc32.update(pathAsBytes, 0, pathAsBytes.length);
         tmpList.add(Long.valueOf(crc32.getValue()));
      }
      return tmpList;
   }

   /**
    * Every prefix of each path gets the current time, so the parent folders of a new item are also
    * reported as new. The file is flushed once, after the whole list is processed.
    */
   public void registerPath(List<String> paths) {
      for (String path : paths) {
         List<Long> checksums = calculateChecksums(StringUtils.prependIfMissing(path.toLowerCase(), "/"));
         for (Long checksum : checksums) {
            db.put(checksum, Long.valueOf(System.currentTimeMillis()));
         }
      }
      flushDb(db);
   }

   /**
    * Only the checksum of the complete path is looked up. An exception, for example from a null
    * path, is logged and treated as not new.
    */
   public boolean isPathNew(String path) {
      try {
         List<Long> checksums = calculateChecksums(path);
         return db.containsKey(checksums.get(checksums.size() - 1));
      } catch (Exception e) {
         LOGGER.error("Exception occured", e);
         return false;
      }
   }
}
