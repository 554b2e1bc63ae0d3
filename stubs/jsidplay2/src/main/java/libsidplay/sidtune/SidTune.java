// Local replacement for jSIDPlay2's tune API used by the program: loads PSID/RSID files (HVSC SID file format).
package libsidplay.sidtune;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class SidTune {

    private final byte[] fileData;
    private final SidTuneInfo info;

    private SidTune(byte[] fileData, SidTuneInfo info) {
        this.fileData = fileData;
        this.info = info;
    }

    public static SidTune load(File file) throws IOException, SidTuneError {
        return load(Files.readAllBytes(file.toPath()));
    }

    /** Throws SidTuneError only for bad magic, a header longer than the data or no C64 data. */
    public static SidTune load(byte[] data) throws SidTuneError {
        if (data.length < 0x76) {
            throw new SidTuneError("Too short for a PSID/RSID header");
        }
        String magic = new String(data, 0, 4, StandardCharsets.ISO_8859_1);
        if (!magic.equals("PSID") && !magic.equals("RSID")) {
            throw new SidTuneError("No PSID/RSID magic");
        }
        int dataOffset = SidTuneInfo.word(data, 0x06);
        int loadAddress = SidTuneInfo.word(data, 0x08);
        if (dataOffset < 0x76 || data.length < dataOffset + (loadAddress == 0 ? 3 : 1)) {
            throw new SidTuneError("Header offset " + dataOffset + " leaves no C64 data in " + data.length + " bytes");
        }
        return new SidTune(data, new SidTuneInfo(data, dataOffset));
    }

    public SidTuneInfo getInfo() {
        return info;
    }

    /** MD5_CONTENTS: the MD5 of every byte of the file as loaded, in lowercase hex. */
    public String getMD5Digest(MD5Method method) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(fileData));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
