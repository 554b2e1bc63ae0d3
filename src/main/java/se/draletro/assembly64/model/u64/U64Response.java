package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Base of every Ultimate REST answer: the "errors" list, never null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class U64Response {

    private String[] errors = new String[0];

    public U64Response() {
    }

    public String[] getErrors() {
        return errors;
    }

    public void setErrors(String[] errors) {
        this.errors = errors == null ? new String[0] : errors;
    }
}
