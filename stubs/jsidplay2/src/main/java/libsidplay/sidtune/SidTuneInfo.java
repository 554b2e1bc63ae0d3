// Local replacement for jSIDPlay2's tune info API used by the program: the PSID/RSID header fields.
package libsidplay.sidtune;

import java.nio.charset.StandardCharsets;

import libsidplay.common.CPUClock;
import libsidplay.common.ChipModel;

public class SidTuneInfo {

    private final String title, author, released;
    private final int loadAddr, initAddr, playAddr, songs, startSong;
    private final long speed;
    private final CPUClock clockSpeed;
    private final ChipModel sidModel;
    private volatile int selectedSong;

    /** Header words are big-endian; a load address of 0 is taken little-endian from the first 2 data bytes. */
    SidTuneInfo(byte[] data, int dataOffset) {
        int load = word(data, 0x08);
        loadAddr = load != 0 ? load : (data[dataOffset] & 0xFF) | (data[dataOffset + 1] & 0xFF) << 8;
        initAddr = word(data, 0x0A) != 0 ? word(data, 0x0A) : loadAddr;
        playAddr = word(data, 0x0C);
        songs = word(data, 0x0E);
        startSong = word(data, 0x10);
        selectedSong = startSong;
        speed = (long) word(data, 0x12) << 16 | word(data, 0x14);
        title = text(data, 0x16);
        author = text(data, 0x36);
        released = text(data, 0x56);
        int flags = word(data, 0x04) >= 2 && dataOffset >= 0x7C ? word(data, 0x76) : 0;
        int clock = flags >> 2 & 3, model = flags >> 4 & 3;
        clockSpeed = clock == 1 ? CPUClock.PAL : clock == 2 ? CPUClock.NTSC : null;
        sidModel = model == 1 ? ChipModel.MOS6581 : model == 2 ? ChipModel.MOS8580 : ChipModel.AUTO;
    }

    static int word(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    private static String text(byte[] data, int offset) {
        int end = offset;
        while (end < offset + 32 && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
    }

    public String getTitle() { return title; }

    public String getAuthor() { return author; }

    public String getReleased() { return released; }

    public int getSongs() { return songs; }

    public int getStartSong() { return startSong; }

    public int getSelectedSong() { return selectedSong; }

    /** 1-based. */
    public void setSelectedSong(int song) { selectedSong = song; }

    /** 0 = vertical blank, 1 = CIA timer; songs above 32 share bit 31. */
    public int getSpeed(int song) { return (int) (speed >> Math.min(song - 1, 31) & 1); }

    /** PAL or NTSC when the header names only that one, else null. */
    public CPUClock getClockSpeed() { return clockSpeed; }

    /** MOS6581 or MOS8580 when the header names only that one, else AUTO. */
    public ChipModel getSidModel() { return sidModel; }

    public int getLoadAddr() { return loadAddr; }

    public int getInitAddr() { return initAddr; }

    public int getPlayAddr() { return playAddr; }
}
