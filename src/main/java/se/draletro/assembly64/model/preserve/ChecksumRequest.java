/*
 * Carries a checksum lookup made of an integer key, the checksum text, a flag for exact matching
 * and a name. Instances are assembled through the Builder, and when Jackson serializes one only
 * the non-null fields appear, so optional values such as exactMatch can simply be left unset.
 */
package se.draletro.assembly64.model.preserve;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class ChecksumRequest {
    private Integer key;
    private String checksum;
    private Boolean exactMatch;
    private String name;



    /**
     * Leaves every field null; since it is not public, ordinary callers create instances through a
     * builder instead.
     */
    protected ChecksumRequest() {
    }

    private ChecksumRequest(Builder builder) {
        key = builder.key;
        checksum = builder.checksum;
        exactMatch = builder.exactMatch;
        name = builder.name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns a builder preloaded with all four values of copy, ready to have some of them
     * replaced before build().
     */
    public static Builder newBuilder(ChecksumRequest copy) {
        Builder builder = new Builder();
        builder.key = copy.getKey();
        builder.checksum = copy.getChecksum();
        builder.exactMatch = copy.getExactMatch();
        builder.name = copy.getName();
        return builder;
    }

    public Boolean getExactMatch() {
        return exactMatch;
    }

    public String getChecksum() {
        return checksum;
    }



    public Integer getKey() {
        return key;
    }

    /**
     * Same as newBuilder(): each call returns a new, empty builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    /**
     * Its methods carry no Jackson annotations; each only stores its value and returns this so
     * calls can be chained before build().
     */
    public static final class Builder {
        private Integer key;
        private String checksum;
        private Boolean exactMatch;
        private String name;

        private Builder() {
        }

        public Builder key(Integer val) {
            key = val;
            return this;
        }

        public Builder checksum(String val) {
            checksum = val;
            return this;
        }

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder exactMatch(Boolean val) {
            exactMatch = val;
            return this;
        }

        public ChecksumRequest build() {
            return new ChecksumRequest(this);
        }
    }
}
