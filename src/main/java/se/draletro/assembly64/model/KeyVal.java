package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Used for various key/val combos with generics
 *
 * @param <T> The Key type
 * @param <S> The val type
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class KeyVal<T, S> {
    /**
     * Unknown JSON properties are ignored, and null fields are left out of the serialized JSON.
     */
    private T key;
    private S val;
    /**
     * Not set by either constructor. It is filled only through setType or deserialization.
     */
    private String type;

    public KeyVal() {
        // Do nothing
    }

    public KeyVal(T key, S val) {
        this.key = key;
        this.val = val;
    }

    public void setVal(S val) {
        this.val = val;
    }

    public void setKey(T key) {
        this.key = key;
    }

    public S getVal() {
        return val;
    }

    public T getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Shows only the value, so val must be set before this is called.
     */
    @Override
    public String toString() {
        return val.toString();
    }
}
