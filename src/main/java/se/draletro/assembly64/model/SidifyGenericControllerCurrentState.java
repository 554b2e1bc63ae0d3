/*
 * Immutable snapshot of a controller's playback state: the current track and its counter, two
 * flags, a file, a content key and two optional strings, all fixed in the constructor and only
 * read back through getters.
 */
package se.draletro.assembly64.model;

import java.io.File;

import se.draletro.assembly64.model.sidify.SidifyTrackData;

public class SidifyGenericControllerCurrentState {

    private SidifyTrackData currentTrack;
    /**
     * Boxed so it can be null, unlike the two boolean flags.
     */
    private Integer currentTrackCounter;
    private boolean continuePlaying;
    private boolean startOverride;
    private File file;
    private ContentKey contentKey;
    private String injectTitle;
    private String artistIfUnresolvedFromMeta;

    /**
     * Arguments are positional: the two booleans and the two trailing Strings sit side by side, so
     * swapping either pair still compiles.
     */
    public SidifyGenericControllerCurrentState(SidifyTrackData currentTrack, Integer currentTrackCounter, boolean continuePlaying, boolean startOverride, File file, ContentKey contentKey, String injectTitle, String artistIfUnresolvedFromMeta) {
        this.currentTrack = currentTrack;
        this.currentTrackCounter = currentTrackCounter;
        this.continuePlaying = continuePlaying;
        this.startOverride = startOverride;
        this.file = file;
        this.contentKey = contentKey;
        this.injectTitle = injectTitle;
        this.artistIfUnresolvedFromMeta = artistIfUnresolvedFromMeta;
    }

    public SidifyTrackData getCurrentTrack() {
        return currentTrack;
    }

    public Integer getCurrentTrackCounter() {
        return currentTrackCounter;
    }

    public boolean isContinuePlaying() {
        return continuePlaying;
    }

    public boolean isStartOverride() {
        return startOverride;
    }

    public File getFile() {
        return file;
    }

    public ContentKey getContentKey() {
        return contentKey;
    }

    public String getInjectTitle() {
        return injectTitle;
    }

    public String getArtistIfUnresolvedFromMeta() {
        return artistIfUnresolvedFromMeta;
    }
}
