/*
 * Collects every unmatched top-level JSON object into a map keyed by its property name. Callers
 * that expect a single category then read its settings.
 */
package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class U64ConfigCategoryResponse extends U64Response {

    @JsonIgnore
    Map<String, Map<String, String>> items = new HashMap<>();;

    @JsonAnySetter
    public void setItems(String name, Map<String, String> items) {
        this.items.put(name, items);
    }

    public Map<String, String> getConfig() {
        // Throws unless exactly one entry was collected, and that includes the empty case. For
        // example, {"Cat":{"k":"v"}} returns {"k":"v"}.
        if(items.size() != 1 ) {
            throw new IllegalStateException("More than one config");
        }
        return items.entrySet().iterator().next().getValue();
    }
}
