/*
 * Describes one file of an entry by id, file name and description, unchangeable once built.
 * Jackson deserializes it through the nested Builder and serializes it through the getters,
 * omitting null fields.
 */
package se.draletro.assembly64.model.guybrush;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = GuybrushItem.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GuybrushItem {

    private Long id;
    private String file;
    private String descr;

    private GuybrushItem(Builder builder) {
        id = builder.id;
        file = builder.file;
        descr = builder.descr;
    }

    public Long getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    public String getDescr() {
        return descr;
    }

    public static GuybrushItem.Builder newBuilder() {
        return new GuybrushItem.Builder();
    }

    /**
     * Returns a builder preloaded with copy's three values, so a caller can change one of them and
     * build a new item while the original stays as it was.
     */
    public static GuybrushItem.Builder newBuilder(GuybrushItem copy) {
        GuybrushItem.Builder builder = new GuybrushItem.Builder();
        builder.id = copy.getId();
        builder.file = copy.getFile();
        builder.descr = copy.getDescr();
        return builder;
    }

    public static final class Builder {
        private Long id;
        private String file;
        private String descr;

        private Builder() {
        }

        @JsonProperty
        public Builder id(Long val) {
            id = val;
            return this;
        }

        @JsonProperty
        public Builder file(String val) {
            file = val;
            return this;
        }

        @JsonProperty
        public Builder descr(String val) {
            descr = val;
            return this;
        }

        public GuybrushItem build() {
            return new GuybrushItem(this);
        }
    }

}
