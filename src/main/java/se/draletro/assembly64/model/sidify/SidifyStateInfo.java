/*
 * Mutable playback cursor over a list of SidifyTrackData: a current track index into the list plus
 * a subtrack number within that track, alongside playlist details and fallback name and group
 * strings. Instances come only from the Builder, whose copy form reuses the list and position of
 * an existing state. Moving to another track resets the subtrack to 0, while subtrack steps leave
 * the track alone.
 */
package se.draletro.assembly64.model.sidify;

import java.util.List;

import se.draletro.assembly64.model.PlaylistInfo;

public class SidifyStateInfo {

    private PlaylistInfo playlistInfo;
    private List<SidifyTrackData> sidifyTrackData;
    private Integer currentTrack;
    private Integer currentSubTrack;

    private Boolean singleFileView;

    private String nameIfUnresolved;
    private String groupIfUnresolved;

    private SidifyStateInfo(Builder builder) {
        this.playlistInfo = builder.playlistInfo;
        this.sidifyTrackData = builder.sidifyTrackData;
        this.currentTrack = builder.currentTrack;
        this.currentSubTrack = builder.currentSubTrack;
        this.singleFileView = builder.singleFileView;
        this.nameIfUnresolved = builder.nameIfUnresolved;
        this.groupIfUnresolved = builder.groupIfUnresolved;
    }


    public String getGroupIfUnresolved() {
        return groupIfUnresolved;
    }

    public String getNameIfUnresolved() {
        return nameIfUnresolved;
    }

    public Boolean getSingleFileView() {
        return singleFileView;
    }

    public PlaylistInfo getPlaylistInfo() {
        return playlistInfo;
    }

    public List<SidifyTrackData> getSidifyTrackData() {
        return sidifyTrackData;
    }

    /**
     * Reads the size of the list, so the track data list must be set before this or hasMoreTracks
     * is called.
     */
    public int getTotalTracks() {
        return sidifyTrackData.size();
    }

    /**
     * Uses currentTrack directly as the list index. With three tracks only 0 to 2 are valid, and
     * any other value makes List.get throw.
     */
    public SidifyTrackData getCurrentTrackData() {
        return sidifyTrackData.get(currentTrack);
    }

    public Integer getCurrentTrack() {
        return currentTrack;
    }

    public Integer getCurrentSubTrack() {
        return currentSubTrack;
    }

    public void setCurrentSubTrack(Integer currentSubTrack) {
        this.currentSubTrack = currentSubTrack;
    }

    /**
     * Selecting a track also rewinds to its first subtrack, index 0.
     */
    public void setCurrentTrack(Integer currentTrack) {
        this.currentTrack = currentTrack;
        this.currentSubTrack = 0;
    }

    /**
     * True while a later index exists. With three tracks, currentTrack 1 gives 1 < 2, true;
     * currentTrack 2 gives 2 < 2, false.
     */
    public boolean hasMoreTracks(){
        return currentTrack < getTotalTracks() - 1;
    }

    /**
     * Neither the step methods nor setCurrentTrack check bounds, so currentTrack can move outside
     * the list; hasMoreTracks tells whether a forward step stays inside it.
     */
    public void increaseCurrentTrack(){
        currentSubTrack = 0;

        currentTrack++;
    }
    public void increaseCurrentSubtrack(){
        currentSubTrack++;
    }

    public void decreaseCurrentSubtrack() {
        currentSubTrack--;
    }

    public void decreaseCurrentTrack() {
        currentSubTrack = 0;
        currentTrack--;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies the playlist, the same track data list reference and both position counters.
     * singleFileView, nameIfUnresolved and groupIfUnresolved are not copied and keep the Builder
     * defaults of false, null and null.
     */
    public static Builder newBuilder(SidifyStateInfo copy) {
        Builder builder = new Builder();
        builder.playlistInfo = copy.getPlaylistInfo();
        builder.sidifyTrackData = copy.getSidifyTrackData();
        builder.currentTrack = copy.getCurrentTrack();
        builder.currentSubTrack = copy.getCurrentSubTrack();
        return builder;
    }


    public static final class Builder {
        private PlaylistInfo playlistInfo;
        private List<SidifyTrackData> sidifyTrackData;
        /**
         * These defaults start a new state at the first track and first subtrack, outside
         * single-file view.
         */
        private Integer currentTrack = 0;
        private Integer currentSubTrack = 0;
        private Boolean singleFileView = false;
        private String nameIfUnresolved;
        private String groupIfUnresolved;

        private Builder() {
        }

        public Builder singleFileView(Boolean val) {
            singleFileView = val;
            return this;
        }

        public Builder nameIfUnresolved(String val) {
            nameIfUnresolved = val;
            return this;
        }

        public Builder groupIfUnresolved(String val) {
            groupIfUnresolved = val;
            return this;
        }

        public Builder playlistInfo(PlaylistInfo val) {
            playlistInfo = val;
            return this;
        }

        public Builder sidifyTrackData(List<SidifyTrackData> val) {
            sidifyTrackData = val;
            return this;
        }

        public Builder currentTrack(Integer val) {
            currentTrack = val;
            return this;
        }

        public Builder currentSubTrack(Integer val) {
            currentSubTrack = val;
            return this;
        }

        public SidifyStateInfo build() {
            return new SidifyStateInfo(this);
        }
    }
}
