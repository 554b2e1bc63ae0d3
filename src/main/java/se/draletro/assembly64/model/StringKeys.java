/*
 * Jackson-mapped wrapper around a list of string keys, built through the of factories; a null list
 * is left out when writing and unknown properties are ignored when reading.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StringKeys {

    private List<String> keys;

    protected StringKeys() {

    }

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public static StringKeys of(String key) {
        StringKeys instance = new StringKeys();
        List<String> tmpKeys = new ArrayList<>();
        tmpKeys.add(key);
        instance.setKeys(tmpKeys);
        return instance;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through.
     */
    public static StringKeys of(List<String> keys) {
        StringKeys instance = new StringKeys();
        instance.setKeys(keys);
        return instance;
    }
}
