/*
 * Holds per-song play lengths for a SID file, parsed from a split record by of or, through
 * ofNotFound, one song of the configured sid_length with null id and name.
 */
package se.draletro.assembly64.model;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.service.SettingsService;

public class SidFileInfo {

    private String id;
    private String name;
    private int[] songLenghts;

    private SidFileInfo() {
    }

    /**
     * Element 0 is the id, element 2 the name, element 1 is skipped, and every element from 3 on
     * is parsed as an int length, so a 5-element record yields 2 lengths; a non-numeric entry
     * throws NumberFormatException.
     */
    private SidFileInfo(String[] data) {
        id = data[0];
        name = data[2];
        songLenghts = new int[data.length - 3];
        for (int i = 3; i <= data.length - 1; i++) {
            songLenghts[i - 3] = Integer.valueOf(data[i]);
        }
    }

    public static SidFileInfo of(String[] data) {
        return new SidFileInfo(data);
    }

    public static SidFileInfo ofNotFound() {
        var tmp = new SidFileInfo();
        tmp.songLenghts = new int[1];
        tmp.songLenghts[0] = SettingsService.getInstance().getSettingInteger("sid_length", Support.DEFAULT_SID_LENGTH_VAL);
        return tmp;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int[] getSongLenghts() {
        return songLenghts;
    }

    public int getSonglengthForTrack(int i) {
        return getSongLenghts()[i];
    }

    public int getNofSongs() {
        return songLenghts.length;
    }

    public int getNofTracks() {
        return songLenghts.length;
    }
}
