package se.draletro.assembly64.model.u64;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One Ultimate config item: its current value and the allowed values (null for a free-form item).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentAndValues {

    private String current;
    private List<String> values;

    public CurrentAndValues() {
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
