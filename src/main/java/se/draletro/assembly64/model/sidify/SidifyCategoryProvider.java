/*
 * Jackson-bound holder pairing a provider name with its list of CategoryMapping entries. Unknown
 * JSON properties are ignored on reading, and null fields are left out when the object is written.
 */
package se.draletro.assembly64.model.sidify;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import se.draletro.assembly64.model.CategoryMapping;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SidifyCategoryProvider {

    private String name;
    private List<CategoryMapping> categories;

    /**
     * No-argument constructor lets Jackson create the object before filling it through the
     * setters.
     */
    public SidifyCategoryProvider( ){

    }

    public void setCategories(List<CategoryMapping> categories) {
        this.categories = categories;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CategoryMapping> getCategories() {
        return categories;
    }

    public String getName() {
        return name;
    }
}
