/*
 * Immutable snapshot of player state handed to SidifyPlayerEventConsumer: the play state and
 * repeat mode, the SID file and parsed tune, track and subtrack positions with their totals, and
 * timing counters. All values are fixed in the constructor and only read back through getters, so
 * each change of state needs a new event object.
 */
package se.draletro.assembly64.model.sidify;

import java.io.File;
import java.util.List;

import libsidplay.sidtune.SidTune;

public class SidifyPlayerEvent {

    public enum PlayState {
        PLAY,PAUSE,STOP

    }

    /**
     * Each constant carries an int code, so the mode can be stored or passed as a number and
     * mapped back with getMode(int).
     */
    public enum RepeatMode {
        NONE(0),LIST(1),SONG(2);

        private int mode;

        RepeatMode(int mode){
            this.mode =mode;
        }

        public int getMode() {
            return mode;
        }

        /**
         * Turns a stored code back into a constant. Any value outside 0 to 2, for example 7 or -1,
         * falls back to NONE rather than failing.
         */
        public static RepeatMode getMode(int mode){
            switch (mode){
                case 0: return NONE;
                case 1: return LIST;
                case 2: return SONG;
                default: return NONE;
            }
        }
    }

    private PlayState playState;
    private RepeatMode repeatMode;
    private File sidFile;
    private SidTune sidTune;
    private int track;
    private int subtrack;
    private int totalSubTracks;
    private int totalTracks;
    private int trackLength;
    private int played;
    private int remaining;

    private List<SidifyTrackData> sidifyTrackData;
    private SidifyStateInfo stateInfo;

    /**
     * The argument order differs from the field order: totalTracks comes before subtrack, and
     * trackLength comes after played and remaining. Positional calls must follow this order,
     * because all three counters are plain ints and a swap would compile without error.
     */
    public SidifyPlayerEvent(PlayState playState, File sidFile, SidTune sidTune, int track, int totalTracks, int subtrack, int totalSubTracks, int played, int remaining, int trackLength,
                             RepeatMode repeatMode,
                             List<SidifyTrackData> sidifyTrackData,
                             SidifyStateInfo stateInfo
    ){
        this.playState = playState;
        this.repeatMode = repeatMode;
        this.sidFile =sidFile;
        this.sidTune = sidTune;
        this.track = track;
        this.totalTracks = totalTracks;
        this.subtrack =subtrack;
        this.totalSubTracks = totalSubTracks;
        this.played = played;
        this.remaining = remaining;
        this.trackLength = trackLength;

        this.sidifyTrackData = sidifyTrackData;
        this.stateInfo =stateInfo;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public File getSidFile() {
        return sidFile;
    }

    public SidTune getSidTune() {
        return sidTune;
    }

    public int getTrack() {
        return track;
    }

    public int getTotalSubTracks() {
        return totalSubTracks;
    }

    public int getTrackLength() {
        return trackLength;
    }

    public int getPlayed() {
        return played;
    }

    public int getRemaining() {
        return remaining;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public SidifyStateInfo getStateInfo() {
        return stateInfo;
    }

}
