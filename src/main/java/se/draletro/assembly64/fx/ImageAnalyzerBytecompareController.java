/*
 * Shows a hex and character dump of a local block of bytes next to the matching block from a
 * reference image downloaded from the server. Any 8-byte row that differs on either side is
 * prefixed with `MISMATCH_PREFIX`. `getFile` picks which artifact to fetch (the parent when one is
 * set) and reuses a copy in the temp folder until it passes the age check. `init` takes the chunk
 * for the given sector, either from one file inside a disk-image container or from the raw file.
 * It then links the scroll position of all four text areas.
 */
package se.draletro.assembly64.fx;

import droid64.d64.DiskImage;

import droidext.StringConsoleStream;

import java.io.File;
import java.nio.file.Files;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.preserve.ChecksumResponseEntry;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.util.LocalStorageUtil;
import se.draletro.assembly64.util.PreserveCheck;

public class ImageAnalyzerBytecompareController extends BaseGuiController {

    /**
     * Placed before every dump row that contains at least one differing byte.
     */
    public static final String MISMATCH_PREFIX = "*** ";
    @FXML
    private TextArea localBytes;
    @FXML
    private TextArea remoteBytes;
    @FXML
    private TextArea localBytesAscii;
    @FXML
    private TextArea remoteBytesAscii;
    
    /**
     * Both null and 0 mean "no parent", so the entry itself is used.
     */
    private static Integer getParentId(ChecksumResponseEntry entry) {
        return entry.getParent() != null && !entry.getParent().equals(Integer.valueOf(0)) ? entry.getParent() : null;
    }

    /**
     * When the entry has a parent, the parent's info is fetched and that artifact is downloaded
     * instead. The file is named after `getImageName` in the temp folder and downloaded only if
     * missing after the age check.
     */
    public static File getFile(ChecksumResponseEntry bestEntry) {
        try {
            ChecksumResponseEntry tmp = bestEntry;

            Integer parentId = getParentId(bestEntry);

            if (parentId != null) {
                tmp = SearchService.getInstance().getItemEntryInfo(parentId);
            }

            final File targetFile = new File(PathService.getInstance().getTmpFolderAsString() + tmp.getImageName());

            if (targetFile.exists()) {
                // A cached copy older than the limit of 1000*60*60 = 3,600,000 is deleted, so the
                // download below replaces it.
                LocalStorageUtil.deleteFileIfTooOld(targetFile, 1000 * 60 * 60);
            }

            if (!targetFile.exists()) {
                DownloadArtifactsService.getInstance().downloadTo2(targetFile, tmp.getId());
            }

            return targetFile;
        } catch (Exception e) {
            // Every failure is wrapped unchecked; `init` catches it and shows an error dialog.
            throw new RuntimeException(e);
        }
    }

    /**
     * `sector` indexes the chunk array of the reference file; an index out of range throws and
     * ends in the error dialog.
     */
    public void init(byte[] bytes, ChecksumResponseEntry bestEntry, Integer sector) {
        try {
            // Prints the local bytes without markers first, so they are still shown if the
            // reference lookup below fails.
            printBytesInTextArea(this.localBytes, this.localBytesAscii, bytes, null);

            if (bestEntry != null) {
                File targetFile = ImageAnalyzerBytecompareController.getFile(bestEntry);

                // The file number is used only when the target is a disk-image container.
                final int fileNum = bestEntry.getFilenum();
                
                this.localBytes.clear();

                byte[][] checkSumsChunks = null;

                if (PreserveCheck.isImagesContainer(targetFile.getAbsolutePath())) {
                    final StringConsoleStream consoleStream = new StringConsoleStream();
                    DiskImage diskImage = DiskImage.getDiskImage(targetFile, consoleStream);

                    // The directory and BAM are read before `getFileData`, which looks up the file
                    // by its number.
                    diskImage.readDirectory();
                    diskImage.readBAM();

                    byte[] fileData = diskImage.getFileData(fileNum);

                    checkSumsChunks = PreserveCheck.getCheckSumsChunks(fileData, false);

                    // Each side is compared against the other, so both dumps mark the same rows,
                    // and a length difference marks rows on the longer side.
                    printBytesInTextArea(this.localBytes, this.localBytesAscii, bytes, checkSumsChunks[sector]);
                    printBytesInTextArea(this.remoteBytes, this.remoteBytesAscii, checkSumsChunks[sector], bytes);
                } else {
                    checkSumsChunks = PreserveCheck.getCheckSumsChunks(Files.readAllBytes(targetFile.toPath()), false);

                    printBytesInTextArea(this.localBytes, this.localBytesAscii, bytes, checkSumsChunks[sector]);
                    printBytesInTextArea(this.remoteBytes, this.remoteBytesAscii, checkSumsChunks[sector], bytes);
                }
            } else {
                // With no reference entry, the bytes are compared with themselves, so no row is
                // marked and the remote areas stay empty.
                printBytesInTextArea(this.localBytes, this.localBytesAscii, bytes, bytes);
            }
        } catch (Exception e) {
            // After a failure the scroll listeners below are still registered.
            GenericMessageDialogController.withErrorProps("Ooopss", "Unable to open the bytecompare!").show();
        }
        
        // Each of the four areas pushes its scroll offset to the other three. Setting a property
        // to its current value does not fire a change, so the updates don't loop.
        this.localBytes.scrollTopProperty().addListener((obs, oldVal, newVal) -> {
            this.remoteBytes.scrollTopProperty().setValue(newVal);
            this.localBytesAscii.scrollTopProperty().setValue(newVal);
            this.remoteBytesAscii.scrollTopProperty().setValue(newVal);
        });
        
        this.remoteBytes.scrollTopProperty().addListener((obs, oldVal, newVal) -> {
            this.localBytes.scrollTopProperty().setValue(newVal);
            this.localBytesAscii.scrollTopProperty().setValue(newVal);
            this.remoteBytesAscii.scrollTopProperty().setValue(newVal);
        });
        
        this.remoteBytesAscii.scrollTopProperty().addListener((obs, oldVal, newVal) -> {
            this.localBytes.scrollTopProperty().setValue(newVal);
            this.localBytesAscii.scrollTopProperty().setValue(newVal);
            this.remoteBytes.scrollTopProperty().setValue(newVal);
        });
        
        this.localBytesAscii.scrollTopProperty().addListener((obs, oldVal, newVal) -> {
            this.localBytes.scrollTopProperty().setValue(newVal);
            this.remoteBytes.scrollTopProperty().setValue(newVal);
            this.remoteBytesAscii.scrollTopProperty().setValue(newVal);
        });
    }

    /**
     * Writes 8 bytes per row as two-digit upper-case hex separated by spaces, and writes a
     * character row to the second area. With `ref` {41,0B} and `bytes` {41,0A}, the second byte
     * differs, so the partial row is written as "*** 41 0A ". A null `ref` marks nothing.
     */
    private void printBytesInTextArea(TextArea textArea, TextArea textAreaAscii, byte[] bytes, byte[] ref) {
        StringBuilder builder = new StringBuilder();
        StringBuilder builderAscii = new StringBuilder();
        
        int ctr = 0;
        boolean diff = false;
        StringBuffer row = new StringBuffer();
        StringBuffer rowAscii = new StringBuffer();
        
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            
            // A `ref` shorter than `bytes` counts as a mismatch for the extra bytes; bytes in
            // `ref` beyond the end of `bytes` are never checked.
            if (ref != null && (i > ref.length - 1 || ref[i] != b)) {
                diff = true;
            }
            
            // `toUnsignedInt` turns -1 into 255, giving "FF", and the pad turns 0x0A's "a" into
            // "0A".
            String hexStr = StringUtils.leftPad(Integer.toHexString(Byte.toUnsignedInt(b)), 2, "0").toUpperCase();
            
            row.append(hexStr);
            // The hex is parsed back to its 0–255 value and cast to a char, so control values such
            // as 0x0A are written raw into the character area.
            rowAscii.append(" " + (char) Integer.parseInt(hexStr, 16));
            
            // The eighth byte raises `ctr` to 8 and flushes the row, so full rows get no trailing
            // space.
            if(++ctr > 7) {
                if (diff) {
                    builder.append(MISMATCH_PREFIX + row.toString() + "\n");
                } else {
                    builder.append(row.toString() + "\n");
                }
                
                ctr = 0;
                // The mismatch flag is reset with each row, so marks apply per row only.
                diff = false;
                row = new StringBuffer();
                
                builderAscii.append(rowAscii.toString() + "\n");
                rowAscii = new StringBuffer();
            } else {
                row.append(" ");
            }
        }
        
        // A partial last row, when the length is not a multiple of 8, is appended without a
        // newline and keeps its trailing space.
        String remains = row.toString();
        String remainsAscii = rowAscii.toString();
        
        if (remains.length() > 0) {
            if (diff) {
                builder.append(MISMATCH_PREFIX + remains);
            } else {
                builder.append(remains);
            }
            
            builderAscii.append(remainsAscii);
        }
        
        textArea.setText(builder.toString());
        textAreaAscii.setText(builderAscii.toString());
    }

}
