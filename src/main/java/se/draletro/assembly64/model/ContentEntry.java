/*
 * Wraps one content path for JSON exchange, where the path travels under the JSON name "path" and
 * unknown fields are ignored. The attached SidifyTrack is held only in memory, and @JsonIgnore on
 * its getter keeps it out of JSON.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentEntry {
    private String pathId;

    private Long id;

    private SidifyTrack fullPlaylistInfo;

    public ContentEntry() {
    }

    public ContentEntry(final String pathId) {
        this.pathId = pathId;
    }

    @JsonIgnore
    public SidifyTrack getFullPlaylistInfo() {
        return fullPlaylistInfo;
    }

    public void setFullPlaylistInfo(SidifyTrack fullPlaylistInfo) {
        this.fullPlaylistInfo = fullPlaylistInfo;
    }

    @JsonGetter("path")
    public String getPathId() {
        return pathId;
    }

    @JsonSetter("path")
    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the raw path. This is null for an entry made with the no-arg constructor and not yet
     * filled by Jackson.
     */
    @Override
    public String toString() {
        return pathId;
    }
}
