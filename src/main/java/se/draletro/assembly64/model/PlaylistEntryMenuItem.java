/*
 * JavaFX MenuItem that carries one or more SidifyTrack entries alongside its label. The
 * single-track constructor wraps the track in a new list, while the list constructor keeps the
 * given list itself.
 */
package se.draletro.assembly64.model;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.MenuItem;

/**
 * Menu item holding one or more {@link SidifyTrack}'s.
 */
public class PlaylistEntryMenuItem extends MenuItem {
    private List<SidifyTrack> sidifyTrack;

    public PlaylistEntryMenuItem(String name, SidifyTrack sidifyTrack) {
        super(name);
        this.sidifyTrack = new ArrayList<>();
        this.sidifyTrack.add(sidifyTrack);
    }
    public PlaylistEntryMenuItem(String name, List<SidifyTrack> sidifyTrack) {
        super(name);
        this.sidifyTrack = sidifyTrack;
    }
    public SidifyTrack getPlaylistEntry() {
        // Returns the first entry and throws IndexOutOfBoundsException when the list is empty.
        return sidifyTrack.get(0);
    }

    public List<SidifyTrack> getPlaylistEntries() {
        return sidifyTrack;
    }
}
