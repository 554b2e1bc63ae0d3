/*
 * Holds one preservation record: id, submitter, checksum, status, handler, note, file path,
 * binary-removed text and last-update time, all fixed once built. Jackson deserializes it through
 * the nested Builder, whose class carries the ignore-unknown and non-null settings. getName
 * derives a file name from the stored path.
 */
package se.draletro.assembly64.model.preserve;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PreservationItem.Builder.class)
public class PreservationItem {
    private Long id;
    private String submitter;
    private String checksum;
    private String status;
    private String handledBy;
    private String note;
    private String path;
    private String binaryRemoved;
    private String lastUpdated;

    private PreservationItem(PreservationItem.Builder builder) {
        id = builder.id;
        submitter = builder.submitter;
        checksum = builder.checksum;
        status = builder.status;
        handledBy = builder.handledBy;
        note = builder.note;
        path = builder.path;
        binaryRemoved = builder.binaryRemoved;
        lastUpdated = builder.lastUpdated;
    }

    public static PreservationItem.Builder newBuilder() {
        return new PreservationItem.Builder();
    }

    /**
     * Returns a builder preset with all nine values of copy; the order of these assignments has no
     * effect, as each sets a separate field.
     */
    public static PreservationItem.Builder newBuilder(PreservationItem copy) {
        PreservationItem.Builder builder = new PreservationItem.Builder();
        builder.id = copy.getId();
        builder.submitter = copy.getSubmitter();
        builder.status = copy.getStatus();
        builder.handledBy = copy.getHandledBy();
        builder.note = copy.getNote();
        builder.path = copy.getPath();
        builder.checksum = copy.getChecksum();
        builder.binaryRemoved = copy.getBinaryRemoved();
        builder.lastUpdated = copy.getLastUpdated();
        return builder;
    }


    public String getPath() {
        return path;
    }

    public Long getId() {
        return id;
    }

    public String getHandledBy() {
        return handledBy;
    }

    public String getNote() {
        return note;
    }

    public String getStatus() {
        return status;
    }

    public String getSubmitter() {
        return submitter;
    }

    public String getBinaryRemoved() {
        return binaryRemoved;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * Returns the part of the path after its last '/': "games/a/demo.d64" gives "demo.d64". A path
     * without '/' makes lastIndexOf return -1, so the index becomes 0 and the whole path is
     * returned; a path ending in '/' gives an empty string, and a null path throws
     * NullPointerException. As a public getter it also appears as name when Jackson writes the
     * item.
     */
    public String getName() {
        return getPath().substring(getPath().lastIndexOf("/") + 1);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Builder {
        private Long id;
        private String submitter;
        private String checksum;
        private String status;
        private String handledBy;
        private String note;
        private String path;
        private String binaryRemoved;
        private String lastUpdated;

        private Builder() {
        }


        @JsonProperty
        public Builder id(Long val) {
            id = val;
            return this;
        }

        @JsonProperty
        public Builder submitter(String val) {
            submitter = val;
            return this;
        }

        @JsonProperty
        public Builder status(String val) {
            status = val;
            return this;
        }

        @JsonProperty
        public Builder handledBy(String val) {
            handledBy = val;
            return this;
        }

        @JsonProperty
        public Builder note(String val) {
            note = val;
            return this;
        }

        @JsonProperty
        public Builder path(String val) {
            path = val;
            return this;
        }

        @JsonProperty
        public Builder binaryRemoved(String val) {
            binaryRemoved = val;
            return this;
        }

        @JsonProperty
        public Builder lastUpdated(String val) {
            lastUpdated = val;
            return this;
        }

        @JsonProperty
        public Builder checksum(String val) {
            checksum = val;
            return this;
        }


        public PreservationItem build() {
            return new PreservationItem(this);
        }
    }

}
