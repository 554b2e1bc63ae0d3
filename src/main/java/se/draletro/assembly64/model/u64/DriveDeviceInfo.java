/*
 * The state of one drive as sent by the device, mapped from snake_case JSON names. Properties that
 * are not listed are ignored. Partitions arrive as a list of id/path pairs.
 */
package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DriveDeviceInfo(
        Boolean enabled,
        @JsonProperty("bus_id") Integer busId,
        String type,
        String rom,
        @JsonProperty("image_file") String imageFile,
        @JsonProperty("image_path") String imagePath,
        @JsonProperty("last_error") String lastError,
        @JsonProperty("partitions") List<U64Partition> partitions
) {
    /**
     * These explicit accessors repeat the JSON names, so serializing the record writes the same
     * snake_case keys that reading accepts.
     */
    @JsonProperty("bus_id")
    public Integer busId() {
        return busId;
    }

    @JsonProperty("image_file")
    public String imageFile() {
        return imageFile;
    }

    @JsonProperty("image_path")
    public String imagePath() {
        return imagePath;
    }

    @JsonProperty("last_error")
    public String lastError() {
        return lastError;
    }

    @JsonProperty("partitions")
    public List<U64Partition> partitions() {
        return partitions;
    }
}
