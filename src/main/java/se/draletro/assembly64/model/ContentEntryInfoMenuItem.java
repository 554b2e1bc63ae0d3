/*
 * JavaFX menu item that carries groups of content entries, so whoever handles its action can read
 * the nested lists back through getContentEntries.
 */
package se.draletro.assembly64.model;

import java.util.List;

import javafx.scene.control.MenuItem;

public class ContentEntryInfoMenuItem extends MenuItem {
    private List<List<ContentEntry>> contentEntries;
    public ContentEntryInfoMenuItem(String name, List<List<ContentEntry>> contentEntries) {
        super(name);
        this.contentEntries = contentEntries;
    }

    public List<List<ContentEntry>> getContentEntries() {
        return contentEntries;
    }
}
