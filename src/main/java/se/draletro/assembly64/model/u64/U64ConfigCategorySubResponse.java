/*
 * Keeps only one current-and-values entry out of a nested config response.
 */
package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class U64ConfigCategorySubResponse extends U64Response {

    @JsonIgnore
    private CurrentAndValues currentAndValue;

    @JsonAnySetter
    public void setItems(String name, Map<String, CurrentAndValues> items) {
        // Keeps the first value of the inner map. Each later property overwrites it, and an empty
        // inner map throws.
        this.currentAndValue = items.values().iterator().next();
    }

    public CurrentAndValues getCurrentAndValue() {
        return currentAndValue;
    }

}
