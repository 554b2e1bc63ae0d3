/*
 * JavaFX menu item that carries one content entry, letting whoever handles the item's action get
 * back the entry it was built for.
 */
package se.draletro.assembly64.model;

import javafx.scene.control.MenuItem;

public class ContentEntryMenuItem extends MenuItem {
    private ContentEntry contentEntry;
    public ContentEntryMenuItem(String name, ContentEntry contentEntry) {
        super(name);
        this.contentEntry = contentEntry;
    }

    public ContentEntry getContentEntry() {
        return contentEntry;
    }
}
