/*
 * Binds the category names of the configs answer on top of the errors array inherited from
 * U64Response.
 */
package se.draletro.assembly64.model.u64;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of GET /v1/configs: the names of the configuration categories.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class U64ConfigCategoriesResponse extends U64Response {

    private List<String> categories = new ArrayList<>();

    public U64ConfigCategoriesResponse() {
    }

    public List<String> getCategories() {
        return categories;
    }

    /**
     * A null from the JSON becomes an empty list, so getCategories never returns null.
     */
    public void setCategories(List<String> categories) {
        this.categories = categories == null ? new ArrayList<>() : categories;
    }
}
