/*
 * Holds a platform version string and a force flag, filled in from JSON or from "version;force"
 * text through of. isNewerAvailable compares the stored version with a client version as numbers.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlatformInfo {
    private String version;
    private Boolean force;

    public PlatformInfo() {
        // Default constructor
    }
    
    public static PlatformInfo of(String data) {
        // Splits on ";" and keeps only the first two tokens.
        var tokens = data.split(";");
        if (tokens.length == 1) {
            // With no ";", force defaults to TRUE, so "2.5" gives version "2.5" and force true.
            return new PlatformInfo(tokens[0], Boolean.TRUE);
        }
        // Boolean.valueOf is true only for "true" in any case, so "2.5;yes" gives force false.
        return new PlatformInfo(tokens[0], Boolean.valueOf(tokens[1]));
    }
    
    public PlatformInfo(String version, Boolean force) {
        this.version = version;
        this.force = force;
    }

    public Boolean getForce() {
        return force;
    }

    public String getVersion() {
        return version;
    }
    
    public boolean isNewerAvailable(String clientVersion) {
        // Both strings are parsed as floats, so "1.10" equals "1.1" and ranks below "1.9", and a
        // non-numeric string throws NumberFormatException.
        return Float.valueOf(version).floatValue() > Float.valueOf(clientVersion).floatValue();
    }
}
