/*
 * Holds an error reply read from JSON: an error code, a timestamp and a path. Jackson builds it
 * through the nested Builder named in @JsonDeserialize, which is also the only way other code can
 * create one. Once built, the values are read-only, and any field missing from the JSON stays
 * null.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ErrorMessage.Builder.class)
public class ErrorMessage {

    private Integer errorCode;
    private Long timestamp;
    private String path;

    /**
     * Private, so every instance has to come from Builder.build.
     */
    private ErrorMessage(Builder builder) {
        this.errorCode = builder.errorCode;
        this.timestamp = builder.timestamp;
        this.path = builder.path;
    }

    public String getPath() {
        return path;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * ignoreUnknown lets JSON with extra fields still deserialize, since fields that have no
     * builder method are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Builder {
        private Integer errorCode;
        private Long timestamp;
        private String path;

        private Builder() {
        }

        @JsonProperty
        public Builder errorCode(Integer val) {
            errorCode = val;
            return this;
        }

        @JsonProperty
        public Builder timestamp(Long val) {
            timestamp = val;
            return this;
        }

        @JsonProperty
        public Builder path(String val) {
            path = val;
            return this;
        }

        public ErrorMessage build() {
            return new ErrorMessage(this);
        }
    }
}
