/*
 * Describes a work location by a filesystem path, an encoded form of that path, a name and an
 * optional id, where a null id marks a new archive. Jackson builds it through Builder from name,
 * id and encodedPath, and writes it back using only getEncodedPath and getName, so the plain path
 * travels in JSON only in encoded form.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.Support;

@JsonDeserialize(builder = WorkLocation.Builder.class)
public class WorkLocation {

    private Long id;
    private String encodedPath;
    private String path;
    private String name;

    private WorkLocation(Builder builder) {
        id = builder.id;
        encodedPath = builder.encodedPath;
        path = builder.path;
        name = builder.name;
    }


    public String getEncodedPath() {
        return encodedPath;
    }

    @JsonIgnore
    public String getPath() {
        return path;
    }

    @JsonIgnore
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Setting an id through setId turns this into an existing archive.
     */
    @JsonIgnore
    public boolean isNewArchive(){
        return id==null;
    }

    @JsonIgnore
    public boolean isExistingArchive(){
        return !isNewArchive();
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the path when name is null or empty.
     */
    @JsonIgnore
    public String getDisplayName() {
        return StringUtils.isNotEmpty(name) ? name : path;
    }

    @JsonIgnore
    public File asFile(){
        return new File(path);
    }

    @JsonIgnore
    public boolean exists(){
        return asFile().exists();
    }

    /**
     * Always marked installed, whatever exists reports.
     */
    @JsonIgnore
    public LocationAndArchiveStatus toLocationAndInstallation(){
        return LocationAndArchiveStatus.builder()
                .location(asFile())
                .isInstalled(true)
                .id(getId())
                .build();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies fields directly, bypassing the normalising setters, so path and encodedPath stay
     * exactly as they were in the copy.
     */
    public static Builder newBuilder(WorkLocation copy) {
        Builder builder = new Builder();
        builder.id = copy.getId();
        builder.encodedPath = copy.getEncodedPath();
        builder.path = copy.getPath();
        builder.name = copy.getName();
        return builder;
    }

    @JsonIgnoreProperties(ignoreUnknown = true, value = { })
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Builder {
        private Long id;
        private String encodedPath;
        private String path;
        private String name;

        private Builder() {
        }

        @JsonProperty
        public Builder name(String val) {
            name = val;
            return this;
        }


        @JsonProperty
        public Builder id(Long val) {
            id = val;
            return this;
        }

        // Normalises the path first and encodes the normalised form, keeping both fields in step;
        // whichever of path and encodedPath is called last decides both.
        @JsonIgnore
        public Builder path(String val){
            path = Support.getAndfixPathAsString(val);
            encodedPath = Support.encodeToUtf8BytesString(path);
            return this;
        }

        // Decodes and normalises for path but stores the given string unchanged, so encodedPath
        // may not equal an encoding of the normalised path.
        @JsonProperty
        public Builder encodedPath(String val){
            path = Support.getAndfixPathAsString(Support.decodeUtf8BytesStringToString(val));
            encodedPath = val;
            return this;
        }

        public WorkLocation build() {
            return new WorkLocation(this);
        }
    }
}
