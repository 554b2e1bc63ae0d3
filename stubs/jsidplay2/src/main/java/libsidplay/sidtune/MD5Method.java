// Local replacement for jSIDPlay2's tune digest API used by the program.
package libsidplay.sidtune;

public enum MD5Method {
    /** MD5 of the whole file, as lowercase hex (the song-length key of HVSC #68 and later). */
    MD5_CONTENTS
}
