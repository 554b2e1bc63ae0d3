/*
 * Binds the version string of the device's version answer, plus the errors array from U64Response.
 * The version stays null when the field is absent.
 */
package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of GET /v1/version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class U64VersionResponse extends U64Response {

    private String version;

    public U64VersionResponse() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
