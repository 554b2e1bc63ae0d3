/*
 * Holds the list of content entries exchanged as JSON under the property name contentEntry,
 * ignoring unknown fields.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentEntryContainer {
    private List<ContentEntry> contentEntry;

    public ContentEntryContainer() {
    }

    /**
     * Whatever initEntries is, this starts with an empty mutable ArrayList. The no-arg constructor
     * leaves the list null until Jackson fills it.
     */
    public ContentEntryContainer(boolean initEntries) {
        contentEntry = new ArrayList<>();
    }

    public ContentEntryContainer(List<ContentEntry> contentEntry) {
        this.contentEntry = contentEntry;
    }

    public List<ContentEntry> getContentEntry() {
        return contentEntry;
    }

}
