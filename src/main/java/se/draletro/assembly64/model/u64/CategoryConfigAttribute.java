package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.util.Map;

public class CategoryConfigAttribute {

    Map<String, String> items;

    /**
     * Writes the map entries as top-level JSON fields, not under "items".
     */
    @JsonAnyGetter
    public Map<String, String> getItems() {
        return items;
    }
}
