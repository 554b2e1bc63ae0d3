/*
 * Watches a folder chosen in settings and sends newly dropped .d64, .prg and .sid files to the
 * primary online Ultimate device. Once start is called, a polling thread checks once per second
 * for the newest unmarked file. When that file's modification time is newer than
 * lastTouchedTimestamp, it is run or mounted according to its extension. After that, every
 * unmarked file in the folder is renamed with a ___deployed or ___failed marker. Files already
 * present when polling starts or the folder changes are marked without being sent, and stop ends
 * the loop and discards the singleton.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.exception.NoUltimateDeviceOnlineException;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.util.ExecutorUtil;

public class Ultimate64FileDeployService {

    public static final String AUTOSTART_U64_DEPLOYER = "u64_autodeployer";
    public static final String AUTORUN_DEPLOYED_FILES = "u64_autorun";
    /**
     * The folder path is stored UTF-8 encoded through Support and read back decoded.
     */
    private static final String SCAN_STORAGE_KEY = "u64_scannerdir_utf8";
    private static Ultimate64FileDeployService ultimate64FileDeployService;
    private static Logger LOGGER = LoggerFactory.getLogger(Ultimate64FileDeployService.class);
    private String scanningDir = null;
    /**
     * Modification time of the last file acted on. It is reset to 0 after each rename pass.
     */
    private AtomicLong lastTouchedTimestamp;
    private AtomicBoolean running;
    private U64Service u64Service;
    private Consumer<String> loggingConsumer;
    private SettingsService settingsService;

    private Ultimate64FileDeployService() {
        settingsService = SettingsService.getInstance();
        u64Service = U64Service.getInstance();
        lastTouchedTimestamp = new AtomicLong();


    }

    /**
     * Starts polling only when the autostart setting is true; it defaults to false.
     */
    public static void bootstrapService() {
        Ultimate64FileDeployService instance = getInstance();
        if (instance.getAutoStart()) {
            LOGGER.info("Bootstrapping deployservice");
            instance.start();
        }
    }

    /**
     * running and scanningDir are set here rather than in the constructor. After stop clears the
     * field, the next call builds a fresh, stopped instance.
     */
    public static Ultimate64FileDeployService getInstance() {
        if (ultimate64FileDeployService == null) {
            ultimate64FileDeployService = new Ultimate64FileDeployService();
            ultimate64FileDeployService.running = new AtomicBoolean(false);
            ultimate64FileDeployService.scanningDir = ultimate64FileDeployService.getScanDir();

        }
        return ultimate64FileDeployService;
    }

    public Boolean getAutoStart() {
        return settingsService.getSettingBoolean(AUTOSTART_U64_DEPLOYER, false);
    }

    public void setAutostart(Boolean value) {
        LOGGER.info("Setting autostart to {}", value);
        settingsService.addSetting(AUTOSTART_U64_DEPLOYER, value);
    }

    public Boolean getMountAndRun() {
        return settingsService.getSettingBoolean(AUTORUN_DEPLOYED_FILES, true);
    }

    public void setMountAndRun(Boolean value) {
        LOGGER.info("Setting mountandrun to {}", value);
        settingsService.addSetting(AUTORUN_DEPLOYED_FILES, value);

    }

    public void setLogging(Consumer<String> loggingConsumer) {
        if (loggingConsumer != null) {
            LOGGER.info("Registering a loggingconsumer");
            this.loggingConsumer = loggingConsumer;
        } else {
            LOGGER.info("Unregister loggingConsumer");
            this.loggingConsumer = null;
        }
    }

    public String getScanDir() {
        return settingsService.getSettingUtf8Decoded(SCAN_STORAGE_KEY);

    }

    /**
     * Marks every pending file in the new folder as deployed, so files already there are not sent.
     */
    public void setScanDir(String dir) {
        this.scanningDir = dir;
        SettingsService.getInstance().addSetting(SCAN_STORAGE_KEY, Support.encodeToUtf8BytesString(dir));
        LOGGER.info("Setting scandir to {}", this.scanningDir);

        moveFilesToDeployedState(false);
    }

    private void log(String txt) {
        if (loggingConsumer != null) {
            loggingConsumer.accept(txt);
        }
        LOGGER.info(txt);
    }


    public void start() {

        // compareAndSet makes a second start a no-op while the loop is running.
        if (running.compareAndSet(false, true)) {
            LOGGER.info("Starting ultimate64 deployer");
            // Existing files are marked first, so only files that arrive afterwards are deployed.
            moveFilesToDeployedState(false);

            ExecutorUtil.executeAsync(() -> {
                while (running.get()) {
                    Thread.sleep(1000);
                    File latestFile = getTheNewestFile();
                    if (latestFile != null) {
                        // Example: a new file with modification time 5000 while the timestamp is 0
                        // is deployed, and the timestamp becomes 5000 until the rename pass resets
                        // it.
                        if (latestFile.lastModified() > lastTouchedTimestamp.get()) {
                            lastTouchedTimestamp.set(latestFile.lastModified());
                            try {
                                U64Device primaryDeviceOnline = U64Service.getInstance().getPrimaryDeviceOnline();
                                // Matching is case-insensitive. Anything other than .sid or .prg,
                                // which the filter limits to .d64, is mounted.
                                if (latestFile.getName().toLowerCase().endsWith(".sid")) {
                                    primaryDeviceOnline.getU64Operations().runSid(latestFile, 0);
                                } else if (latestFile.getName().toLowerCase().endsWith(".prg")) {
                                    primaryDeviceOnline.getU64Operations().sendResetAndAndRunFile(primaryDeviceOnline, latestFile);

                                } else {
                                    primaryDeviceOnline.getU64Operations().mountInU64(latestFile, true);
                                }
                                log(String.format("Successfully deployed %s in %s", latestFile.getName(), primaryDeviceOnline.getNameOrIp()));

                                ExecutorUtil.sleep(500);
                                // Every pending file gets the ___deployed marker, not only the one
                                // just sent.
                                moveFilesToDeployedState(false);
                            } catch (NoUltimateDeviceOnlineException e) {
                                log(String.format("No Ultimate present, unable to deploy %s", latestFile.getName()));
                                // Marking as ___failed removes the files from the filter, so they
                                // are not retried.
                                moveFilesToDeployedState(true);
                            } catch (Exception e) {
                                log("Unexpected error occured during deploy");
                                log(ExceptionUtils.getStackTrace(e));
                                moveFilesToDeployedState(true);
                            }
                        }
                    }
                }
                LOGGER.info("Closing deploythread");
            });

        } else {
            LOGGER.info("Deployservice already running");
        }

    }

    /**
     * The polling thread exits after its current pass. The next getInstance builds a new, stopped
     * instance.
     */
    public void stop() {
        LOGGER.info("Stopping deployservice");
        running.set(false);
        ultimate64FileDeployService = null;

    }

    /**
     * Returns the newest unmarked file by modification time, or null when no folder is set or no
     * file matches. Each call also deletes marked files whose creation time is more than 48 hours
     * (172,800,000 ms) old.
     */
    public File getTheNewestFile() {
        if (StringUtils.isEmpty(scanningDir)) {
            return null;
        }
        File theNewestFile = null;
        File scanDir = new File(scanningDir);

        File[] files = scanDir.listFiles((dir, name) -> {
            // The extension test uses the lowercased name, while the marker test is
            // case-sensitive.
            return FilenameUtils.isExtension(name.toLowerCase(), new String[]{"d64", "prg", "sid"}) && !StringUtils.containsAny(name, "___deployed", "___failed");

        });
        if (files != null && files.length > 0) {
            /** The newest file comes first **/
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            theNewestFile = files[0];
        }

        File[] deployedFiles = scanDir.listFiles((dir, name) -> {
            return FilenameUtils.isExtension(name.toLowerCase(), new String[]{"d64", "prg", "sid"}) && StringUtils.containsAny(name, "___deployed", "___failed");
        });
        if (deployedFiles == null) {
            return theNewestFile;
        }
        for (File f : deployedFiles) {
            try {
                BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                long age = System.currentTimeMillis() - attr.creationTime().toMillis();
                if (age > (48 * 60 * 60 * 1000)) {
                    File tmp = f;
                    FileUtils.deleteQuietly(tmp);
                    LOGGER.info("Deleted " + tmp.getAbsolutePath());
                }

            } catch (IOException ioe) {
                LOGGER.error("Unable to walk files", ioe);
            }
        }

        return theNewestFile;
    }

    private void moveFilesToDeployedState(boolean deployFailed) {
        if (scanningDir == null) {
            return;
        }
        File scanDir = new File(scanningDir);
        if (!scanDir.exists()) {
            return;
        }

        File[] files = scanDir.listFiles((dir, name) -> FilenameUtils.isExtension(name.toLowerCase(), new String[]{"d64", "prg", "sid"}) && !StringUtils.containsAny(name, "___deployed", "___failed"));
        if (files == null) {
            return;
        }
        for (File f : files) {
            int len = f.getName().length();
            // The filter guarantees a three-letter extension, so the last four characters are the
            // dot and extension. Example: game.prg becomes game___deployed.prg.
            String end = f.getName().substring(f.getName().length() - 4);
            try {
                String name = f.getParentFile().getAbsolutePath() + "/" + f.getName().substring(0, len - 4) + (deployFailed ? "___failed" : "___deployed") + end;
                File target = new File(name);
                // An existing file with the target name is removed first, since moveFile fails
                // when the destination exists.
                FileUtils.deleteQuietly(target);
                FileUtils.moveFile(f, target);
                LOGGER.info("Moved file {}", name);
            } catch (Exception e) {
                LOGGER.error("Error moving file {}", f, e);
            }
        }

        // Reset so the next dropped file counts as newer whatever its modification time.
        lastTouchedTimestamp.set(0);

    }

}
