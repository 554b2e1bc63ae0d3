/*
 * Describes one entry for a response: its id, image name, category as both name and numeric id,
 * and its list of EntryInfoEntry items. It is built once through the Builder and exposes only
 * getters, which Jackson uses when writing it, omitting null fields.
 */
package se.draletro.assembly64.model.preserve;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EntryInfoResponse {

    private String id;
    private String imageName;
    private String categoryName;
    private Integer categoryId;
    private List<EntryInfoEntry> items;


    public String getCategoryName() {
        return categoryName;
    }

    public String getImageName() {
        return imageName;
    }

    public String getId() {
        return id;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public List<EntryInfoEntry> getItems() {
        return items;
    }

    /**
     * Takes each builder value as it is; the items list is the builder's own list object, so later
     * changes to that list are visible through getItems().
     */
    private EntryInfoResponse(Builder builder) {
        id = builder.id;
        imageName = builder.imageName;
        categoryName = builder.categoryName;
        categoryId = builder.categoryId;
        items = builder.items;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Chainable builder and the only way to create the response, since the constructor is private;
     * values never set stay null and are then left out of the JSON.
     */
    public static final class Builder {
        private String id;
        private String imageName;
        private String categoryName;
        private Integer categoryId;
        private List<EntryInfoEntry> items;

        private Builder() {
        }

        public Builder id(String val) {
            id = val;
            return this;
        }

        public Builder imageName(String val) {
            imageName = val;
            return this;
        }

        public Builder categoryName(String val) {
            categoryName = val;
            return this;
        }

        public Builder categoryId(Integer val) {
            categoryId = val;
            return this;
        }

        public Builder items(List<EntryInfoEntry> val) {
            items = val;
            return this;
        }

        public EntryInfoResponse build() {
            return new EntryInfoResponse(this);
        }
    }
}
