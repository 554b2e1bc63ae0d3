/*
 * Holds one immutable entry: id, category code, name, description, release and update strings,
 * handle, group and a list of GuybrushItem files. Jackson reads it through the nested Builder and
 * writes it through the getters, leaving out null fields. Callers either start from newBuilder()
 * or copy an existing entry with newBuilder(copy), change some fields and call build(). The only
 * logic beyond plain accessors is getCategoryAsString, which turns the numeric category into text
 * using the categories held by GuybrushService's shared instance.
 */
package se.draletro.assembly64.model.guybrush;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import se.draletro.assembly64.model.KeyVal;
import se.draletro.assembly64.service.GuybrushService;

@JsonDeserialize(builder = GuybrushEntry.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GuybrushEntry {

    private final Long id;
    private final Long category;
    private final String name;
    private final String description;
    private final String released;
    private final String updated;
    private final String handle;
    private final String group;
    private final List<GuybrushItem> files;

    /**
     * Copies every builder field, so changing or reusing the builder after build() does not alter
     * entries already made, though the files list object is shared between them.
     */
    private GuybrushEntry(GuybrushEntry.Builder builder) {
        category = builder.category;
        id = builder.id;
        name = builder.name;
        description = builder.description;
        released = builder.released;
        group = builder.group;
        handle = builder.handle;
        files = builder.files;
        updated = builder.updated;
    }

    public static GuybrushEntry.Builder newBuilder() {
        return new GuybrushEntry.Builder();
    }

    /**
     * Starts a builder preset with all nine values of copy, so newBuilder(entry).name("x").build()
     * yields an entry that differs only in name; both entries refer to the same files list.
     */
    public static GuybrushEntry.Builder newBuilder(GuybrushEntry copy) {
        GuybrushEntry.Builder builder = new GuybrushEntry.Builder();
        builder.category = copy.getCategory();
        builder.id = copy.getId();
        builder.group = copy.getGroup();
        builder.handle = copy.getHandle();
        builder.files = copy.getFiles();
        builder.name = copy.getName();
        builder.description = copy.getDescription();
        builder.released = copy.getReleased();
        builder.updated = copy.getUpdated();
        return builder;
    }

    /**
     * Streams GuybrushService.getInstance().getCategories() and returns the value of the first
     * KeyVal whose key equals this entry's category; if none matches, findFirst().get() throws
     * NoSuchElementException. Because it is a public getter, Jackson also writes it when
     * serializing an entry, so serialization performs this lookup.
     */
    public String getCategoryAsString() {
        return (String) ((KeyVal) GuybrushService.getInstance().getCategories().stream().filter(item -> item.getKey().equals(category)).findFirst().get()).getVal();
    }

    public Long getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getReleased() {
        return released;
    }

    public String getUpdated() {
        return updated;
    }

    public Long getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public String getHandle() {
        return handle;
    }

    public List<GuybrushItem> getFiles() {
        return files;
    }

    /**
     * Mutable, chainable holder for the entry's fields; each setter returns this, and any field
     * left unset stays null in the built entry.
     */
    public static final class Builder {
        private Long id;
        private Long category;
        private String name;
        private String description;
        private String released;
        private String group;
        private String handle;
        private String updated;
        private List<GuybrushItem> files;

        private Builder() {
        }


        @JsonProperty
        public Builder category(Long val) {
            category = val;
            return this;
        }

        @JsonProperty
        public Builder id(Long val) {
            id = val;
            return this;
        }

        @JsonProperty
        public Builder name(String val) {
            name = val;
            return this;
        }

        @JsonProperty
        public Builder handle(String val) {
            handle = val;
            return this;
        }

        @JsonProperty
        public Builder group(String val) {
            group = val;
            return this;
        }

        @JsonProperty
        public Builder description(String val) {
            description = val;
            return this;
        }

        @JsonProperty
        public Builder released(String val) {
            released = val;
            return this;
        }

        @JsonProperty
        public Builder updated(String val) {
            updated = val;
            return this;
        }

        @JsonProperty
        public Builder files(List<GuybrushItem> val) {
            files = val;
            return this;
        }

        public GuybrushEntry build() {
            return new GuybrushEntry(this);
        }
    }

}
