/*
 * Turns SID tunes into runnable C64 PRG files by running a psid64 converter as an external
 * process, and packs PRGs and SIDs into D64 images through D64Converter. The converter binary for
 * the current OS is copied from classpath resources into the temp folder on first use. Every
 * conversion goes through the private createPsid(String, File, int), which waits about a second
 * for the process and its output file. A fixed list of Sidplay64 player variants maps display
 * names to resources, and the one picked by the "sidplayer_id" setting can be added to images as
 * SIDPLAY64. Playlist export first downloads each track on a background thread, then converts them
 * all while updating a progress dialog.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.ProgressControllerDialog;
import se.draletro.assembly64.model.ArgumentBuilder;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class SidCreationService {

    /**
     * Directory name given to the selected Sidplay64 player when it is written into a D64 image.
     */
    public static final String SIDPLAY_64 = "SIDPLAY64";

    private static Logger LOGGER = LoggerFactory.getLogger(SidCreationService.class);

    private static SidCreationService instance;

    /**
     * Ordered pairs of display name and classpath resource of a player PRG. The list index is what
     * the "sidplayer_id" setting stores, so inserting or reordering entries changes which player
     * existing settings select. Entry 0, "None", has a null resource and means no player at all.
     */
    private List<Pair<String, String>> programs = new ArrayList<>();

    private SettingsService settingsService = SettingsService.getInstance();

    private DownloadArtifactsService downloadService = DownloadArtifactsService.getInstance();

    private PlatformInfoService platformInfoService = PlatformInfoService.getInstance();

    private SidCreationService() {
        programs = new ArrayList<>();
        programs.add(Pair.of("None", null));
        programs.add(Pair.of("Sidplay64 1541u2 cmd", "sidplay64-1541u2cmd.prg"));
        programs.add(Pair.of("Sidplay64 1541u Netdrive", "sidplay64-1541u-netdrive.prg"));
        programs.add(Pair.of("Sidplay64 Chameleon Normal", "sidplay64-chameleon-normal.prg"));
        programs.add(Pair.of("Sidplay64 Chameleon SD2IEC", "sidplay64-chameleon-sd2iec.prg"));
        programs.add(Pair.of("Sidplay64 IEC Cmd IDE64", "sidplay64-iec-cmd-ide64.prg"));
        programs.add(Pair.of("Sidplay64 Normal", "sidplay64-normal.prg"));
        programs.add(Pair.of("sidplay64 REU 1541u2 Cmd", "sidplay64-reu-1541u2cmd.prg"));
        programs.add(Pair.of("Sidplay64 REU 1541u Netdrive", "sidplay64-reu-1541u-netdrive.prg"));
        programs.add(Pair.of("Sidplay64 REU IEC Cmd IDE64", "sidplay64-reu-iec-cmd-ide64.prg"));
        programs.add(Pair.of("sidplay64 REU Normal", "sidplay64-reu-normal.prg"));
        programs.add(Pair.of("Sidplay64 REU SD2IEC", "sidplay64-reu-sd2iec.prg"));
        programs.add(Pair.of("Sidplay64 SD2IEC", "sidplay64-sd2iec.prg"));
        programs.add(Pair.of("Sidplay64 SFX 1541U2 Cmd", "sidplay64-sfx-1541u2cmd.prg"));
        programs.add(Pair.of("Sidplay64 SFX 1541U2 Netdrive", "sidplay64-sfx-1541u-netdrive.prg"));
        programs.add(Pair.of("Sidplay64 SFX IEC Cmd IDE64", "sidplay64-sfx-iec-cmd-ide64.prg"));
        programs.add(Pair.of("Sidplay64 SFX Normal", "sidplay64-sfx-normal.prg"));
        programs.add(Pair.of("Sidplay64 SFX REU 1541U2 Cmd", "sidplay64-sfx-reu-1541u2cmd.prg"));
        programs.add(Pair.of("Sidplay64 SFX REU 1541U Netdrive", "sidplay64-sfx-reu-1541u-netdrive.prg"));
        programs.add(Pair.of("Sidplay64 SFX REU IEC Cmd IDE64", "sidplay64-sfx-reu-iec-cmd-ide64.prg"));
        programs.add(Pair.of("Sidplay64 SFX REU normal", "sidplay64-sfx-reu-normal.prg"));
        programs.add(Pair.of("Sidplay64 SFX REU SD2IEC", "sidplay64-sfx-reu-sd2iec.prg"));
        programs.add(Pair.of("Sidplay64 SFX SD2IEC", "sidplay64-sfx-sd2iec.prg"));
    }

    public static SidCreationService getInstance() {
        if (instance == null) {
            instance = new SidCreationService();
        }
        return instance;
    }

    /**
     * Removes a zero-length leftover file so it can be written again.
     *
     * @param psidLocation
     */

    private static void deleteIfEmpty(File psidLocation) {
        if (psidLocation.exists() && psidLocation.length() == 0) {
            FileUtils.deleteQuietly(psidLocation);
        }
    }

    /**
     * Used on the POSIX platforms. An existing non-empty file is reused as is. Otherwise the file
     * is created empty with rwxrwxrwx so Runtime.exec can run it, and only then filled from the
     * classpath resource of the same name. Creating the file before copying is what attaches the
     * execute bits, because copying into a missing file would not set them.
     */
    private static void createPsidBinary(String binary, File psidLocation) throws IOException {
        FileUtils.forceMkdir(psidLocation.getParentFile());
        // A zero-length file left by an interrupted copy would otherwise pass the exists() check
        // below and never be refilled.
        deleteIfEmpty(psidLocation);
        if (!psidLocation.exists()) {
            Set<PosixFilePermission> ownerWritable = PosixFilePermissions.fromString("rwxrwxrwx");
            FileAttribute<?> permissions = PosixFilePermissions.asFileAttribute(ownerWritable);
            Files.createFile(psidLocation.toPath(), permissions);
            FileUtils.copyInputStreamToFile(Support.resolveMain().getClass().getResourceAsStream(binary), psidLocation);
        }
    }

    /**
     * Chooses the psid64 converter build for the running OS, extracts it into the temp folder on
     * first use and returns its location. The path is plain string concatenation, so the temp
     * folder string must end with a separator. An unrecognised OS throws IllegalStateException,
     * which createPsid turns into a false result.
     */
    public File getPsidPlayerAsFile() throws IOException {
        String binary;
        File psidLocation;

        if (platformInfoService.isWindows()) {
            //Windows
            binary = "psid64_13.exe";
            psidLocation = new File(PathService.getInstance().getTmpFolderAsString() + binary);
            deleteIfEmpty(psidLocation);

            // Windows needs no execute permission, so the binary is copied directly without the
            // POSIX permission step of createPsidBinary.
            if (!psidLocation.exists()) {
                FileUtils.copyInputStreamToFile(Support.resolveMain().getClass().getResourceAsStream(binary), psidLocation);
            }
        } else if (platformInfoService.isLinux()) {
            binary = "psid64_10_linux";
            psidLocation = new File(PathService.getInstance().getTmpFolderAsString() + binary);
            createPsidBinary(binary, psidLocation);
        } else if (platformInfoService.isApple()) {
            binary = platformInfoService.isAppleSilicon() ? "psid64_macos_silicon" : "psid64_macos_intel";
            psidLocation = new File(PathService.getInstance().getTmpFolderAsString() + binary);
            createPsidBinary(binary, psidLocation);
        } else {
            //Unknown
            throw new IllegalStateException("Unknwon platform");
        }
        return psidLocation;
    }

    /**
     * Writes the selected player to sidplay64.prg in the temp folder and returns it under the
     * SIDPLAY64 name. With "None" selected the bytes are null and a RuntimeException is raised.
     * The catch wraps that exception, like any write failure, in a second RuntimeException.
     */
    public Pair<String, File> getPreferrablePlayer() {
        try {
            byte[] playerAsBytes = getPreferredPlayerAsBytes();
            if (playerAsBytes == null) {
                throw new RuntimeException("Unable to get player");
            }

            File favvoPlayer = new File(PathService.getInstance().getTmpFolderAsString() + "sidplay64.prg");
            FileUtils.writeByteArrayToFile(favvoPlayer, getPreferredPlayerAsBytes());
            return Pair.of(SIDPLAY_64, favvoPlayer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Pair<String, String> getPreferredPlayer() {
        // Looks the player up by the index stored in "sidplayer_id", defaulting to 2, the
        // "Sidplay64 1541u Netdrive" entry. An index outside 0 to 22 makes List.get throw
        // IndexOutOfBoundsException.
        return getSidProgramsList().get(settingsService.getSettingInteger("sidplayer_id", 2));
    }

    public byte[] getPreferredPlayerAsBytes() {
        try {
            Pair<String, String> player = getPreferredPlayer();
            // The "None" entry has no resource, and null tells callers to leave the player out.
            if (player.getRight() == null) {
                return null;
            }
            // Any failure opening or reading the resource is printed and rethrown wrapped in a
            // RuntimeException by the outer catch.
            try (InputStream in = Support.resolveMain().getClass().getResourceAsStream(getPreferredPlayer().getRight())) {
                return IOUtils.toByteArray(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public List<Pair<String, String>> getSidProgramsList() {
        return programs;
    }

    /**
     * Creates PRGs outofSIDs and saves it to specified folder
     *
     * @param inFiles
     * @param targetDirectory
     */

    public void createPrgsOutOfSids(List<Pair<String, File>> inFiles, String targetDirectory) {
        // Each name is expected to end in a four-character extension, which is cut off: "Tune.sid"
        // with directory "/out" becomes "/out/Tune.prg". A name shorter than four characters
        // throws StringIndexOutOfBoundsException. A failed conversion only returns false, so the
        // loop carries on with the next file.
        for (Pair<String, File> item : inFiles) {
            String fileName = item.getLeft();
            createPsid(targetDirectory + "/" + fileName.substring(0, fileName.length() - 4) + ".prg", item.getRight());
        }
    }

    /**
     * Shows a progress dialog sized to the number of tracks, then does all work on a background
     * thread. Each track is downloaded first, then every track is converted into fullPath, and the
     * dialog is finished last.
     */
    public void createPrgsOfPlaylist(List<SidifyTrack> selectedItems, String fullPath) {
        CancelableTask cancelTask = CancelableTask.ofIsolatedTask();
        ProgressControllerDialog controller = (ProgressControllerDialog) GuiUtils2.showProgressBar(cancelTask, selectedItems.size(), fullPath, "Exporting SIDs", "Playlist exported to " + fullPath);
        ExecutorUtil.executeAsync(() -> {
            List<Pair<String, File>> items = selectedItems.stream()
                .map(item -> {
                    try {
                        // Download file if needed
                        downloadService.downloadTo(Support.getSid(item),
                            item.getItemId(),
                            item.getCategoryId(),
                            item.getFileId());
                        // Progress only advances for tracks downloaded without error. A failed
                        // track is still handed to the conversion below.
                        controller.increaseProgress();
                    } catch (Exception e) {
                        //Ignore issue so we can continue
                        LOGGER.error("Unable to download {}", e.getMessage());
                    }
                    // The .sid suffix is added when missing so the four-character cut in
                    // createPrgsOutOfSids removes it: "Intro" becomes "Intro.sid" and then
                    // "Intro.prg".
                    return Pair.of(StringUtils.appendIfMissing(item.getNameForExport(), ".sid"), Support.getSid(item));
                })
                .collect(Collectors.toList());
            createPrgsOutOfSids(items, fullPath);
            controller.progressDone();
        });
    }

    /**
     * Creates a D64 based on SIDs and option to add the SIDfile itself.
     * PSIDs will use the favorite Sidplay64 Player
     *
     * @param inFiles
     * @param createPsidsForEachSid
     * @param fullPath
     * @throws IOException
     */

    public File createD64OutOfSids(List<Pair<String, File>> inFiles, boolean createPsidsForEachSid, String fullPath) throws IOException {
        List<Pair<String, File>> d64Items = new ArrayList<>();

        // The player, if one is selected, is added first so it becomes the first entry of the
        // image. Example: with a player selected, two SIDs a.sid and b.sid and the option off, the
        // image gets SIDPLAY64, a.sid and b.sid.
        byte[] playerAsBytes = getPreferredPlayerAsBytes();
        if (playerAsBytes != null) {
            File favvoPlayer = new File(PathService.getInstance().getTmpFolderAsString() + "sidplay64.prg");
            FileUtils.writeByteArrayToFile(favvoPlayer, getPreferredPlayerAsBytes());
            d64Items.add(Pair.of(SIDPLAY_64, favvoPlayer));
        }

        for (Pair<String, File> item : inFiles) {
            // Get copy of names and sidfile
            String name = item.getLeft();
            File sidFile = item.getRight();
            // Calculate psid-name
            String filename = StringUtils.substring(FilenameUtils.removeExtension(name), 0, 16);
            // The temp file is prefixed with the current item count so SIDs sharing their first 16
            // characters do not overwrite each other. With a player present, the first SID writes
            // "1_Name.prg".
            String targetPrg = PathService.getInstance().getTmpFolderAsString() + d64Items.size() + "_" + filename + ".prg";
            // Create PSIDs only for a single SID or when the option is selected
            boolean psidCreatedOk = false;
            // Conversion runs for every SID only when the option is set, and always when there is
            // exactly one SID.
            if (createPsidsForEachSid || inFiles.size() == 1) {
                psidCreatedOk = createPsid(targetPrg, sidFile);
            }
            // Always add the sid itself as well
            File targetPrgAsFile = new File(targetPrg);
            // A failed conversion leaves just the SID itself in the image, with no error raised.
            if (psidCreatedOk) {
                d64Items.add(Pair.of(filename + ".prg", targetPrgAsFile));
            }
            d64Items.add(Pair.of(name, sidFile));
        }
        return D64Converter.createD64FromPrgs(d64Items, fullPath);
    }

    public File createPsidPrg(File sidFile) {
        return createPsidPrg(sidFile, 0);
    }

    /**
     * Converts one SID into a PRG in the temp folder, named after the first 16 characters of its
     * name, so a later SID with the same prefix overwrites this file. An initialSongNo of 0 or
     * less passes no start-song option to the converter.
     */
    public File createPsidPrg(File sidFile, int initialSongNo) {
        // Calculate psid-name
        String filename = StringUtils.substring(FilenameUtils.removeExtension(sidFile.getName()), 0, 16);
        String targetPrg = PathService.getInstance().getTmpFolderAsString() + filename + ".prg";
        if (!createPsid(targetPrg, sidFile, initialSongNo)) {
            throw new IllegalStateException("Unable to create PRG from " + sidFile.getName());
        }
        File targetPrgAsFile = new File(targetPrg);
        return targetPrgAsFile;
    }

    /**
     * Creates a D64 including all the PRGs
     */

    public File createPsidD64(List<File> sidFiles, File target) {
        // A failed conversion throws IllegalStateException from createPsidPrg.
        return D64Converter.createD64FromPrgList(sidFiles.stream()
            .map(item -> {
                File psidPrg = createPsidPrg(item, 0);
                return psidPrg;
            }).collect(Collectors.toList()), target);
    }

    /**
     * Wraps a single converted PRG in a D64. A failed conversion throws IllegalStateException from
     * createPsidPrg.
     */
    public File createPsidD64(File sidFile) {
        return D64Converter.createD64FromPrg(createPsidPrg(sidFile, 0));
    }

    /**
     * Converts to "assembly64.d64" in the temp folder, which holds the converter's PRG output
     * despite its extension. The boolean result is dropped. Because createPsid deletes the target
     * first, a failed conversion returns a File that does not exist.
     */
    public File createPsid(File sidFile) {
        File createdTarget = new File(PathService.getInstance().getTmpFolderAsString() + "assembly64.d64");
        createPsid(createdTarget, sidFile);
        return createdTarget;
    }

    public boolean createPsid(String targetPrg, File sidFile) {
        return createPsid(targetPrg, sidFile, 0);
    }

    public boolean createPsid(File targetPrg, File sidFile) {
        return createPsid(targetPrg.getAbsolutePath(), sidFile, 0);
    }

    /**
     * Skips only the bytes already buffered on stdout and stderr, so the call never blocks. This
     * keeps the converter from stalling on a full pipe while it is polled.
     */
    private static void discardOutput(Process process) throws IOException {
        InputStream out = process.getInputStream();
        InputStream err = process.getErrorStream();
        out.skip(out.available());
        err.skip(err.available());
    }

    /**
     * Returns true only when the converter exits and the output file exists within about one second. Any exception gives
     * false.
     */
    private boolean createPsid(String targetPrg, File sidFile, int initialSong) {
        boolean psidCreatedOk = false;
        try {
            File targetPrgFile = new File(targetPrg);
            // Deleting first makes the exists() checks below prove that this run wrote the file. A
            // leftover from an earlier run would otherwise count as success.
            FileUtils.deleteQuietly(targetPrgFile); //old one deleted!
            File psidLocation = getPsidPlayerAsFile();
            ArgumentBuilder.Builder psidArgs = ArgumentBuilder.newBuilder();

            // The command line is the converter path, -o, the target and the SID, followed by -i
            // and the song number only when the number is above 0. For song 3 the tail is "-i 3".
            psidArgs.addArgument(psidLocation.getAbsolutePath())
                .addArgument("-o")
                .addArgument(targetPrgFile.getAbsolutePath())
                .addArgument(sidFile.getAbsolutePath());

            if (initialSong > 0) {
                psidArgs
                    .addArgument("-i")
                    .addArgument(String.valueOf(initialSong));
            }

            // The process is polled until it exits; its exit code is never read and its output is discarded.
            Process process = Runtime.getRuntime().exec(psidArgs.build().getArguments());
            try {
                //The output may not be written yet; poll for it for a short while
                if (process.isAlive() || !targetPrgFile.exists()) {
                    // Up to 50 rounds of 20 ms, so roughly one second, waiting for both the
                    // process exit and the output file.
                    int ctr = 0;
                    while (ctr < 50) {
                        ctr++;
                        discardOutput(process);
                        if (!process.isAlive() && targetPrgFile.exists()) {
                            psidCreatedOk = true;
                            break;
                        }
                        Thread.sleep(20);
                    }
                    // Checks once more after the last sleep so an exit during the final 20 ms
                    // still counts.
                    if (!process.isAlive() && targetPrgFile.exists()) {
                        psidCreatedOk = true;
                    }
                    // Returning here still runs the finally block below.
                    return psidCreatedOk;
                } else {
                    // The converter had already exited and written the file at the first check.
                    psidCreatedOk = true;
                }
            } finally {
                // A converter still running after the wait is killed. All three process streams
                // are closed on every path so their handles are released.
                if (process.isAlive()) {
                    process.destroyForcibly();
                }
                IOUtils.closeQuietly(process.getOutputStream());
                IOUtils.closeQuietly(process.getInputStream());
                IOUtils.closeQuietly(process.getErrorStream());
            }
        } catch (Exception e) {
            // Any exception, including an unknown platform or a failed exec, reports false.
            psidCreatedOk = false;
        }
        return psidCreatedOk;
    }

}
