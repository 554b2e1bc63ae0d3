/*
 * Device identity as reported by the device: product, firmware, FPGA and core versions, the caller
 * string and a uid. All are mapped from snake_case JSON, and unknown fields are ignored. U64Device
 * starts with an unresolved instance and replaces it once real info is known.
 */
package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record U64DeviceInfo(
        @JsonProperty("product") String product,
        @JsonProperty("firmware_version") String firmwareVersion,
        @JsonProperty("fpga_version") String fpgaVersion,
        @JsonProperty("core_version") String coreVersion,
        @JsonProperty("your_string") String callerId,
        @JsonProperty("uid") String uid
) {

    private static final String ULTIMATE_64 = "Ultimate 64";

    /**
     * Fills every version field with "n/a" and uses the given value, an IP address in U64Device,
     * as the uid.
     */
    public static U64DeviceInfo ofUnresolved(String uid) {
        return new U64DeviceInfo(
                "Ultimate",
                "n/a",
                "n/a",
                "n/a",
                "n/a",
                uid
        );
    }

    public String getGuiName() {
        // Returns the same icon prefix whatever the product is.
        return "u64-elite";
    }

    public boolean isUltimate64() {
        // A substring test: any product containing "Ultimate 64" matches, and a null product gives
        // false.
        return product != null && product.contains(ULTIMATE_64);
    }

    @JsonProperty("product")
    public String product() {
        return product;
    }

    @JsonProperty("firmware_version")
    public String firmwareVersion() {
        return firmwareVersion;
    }

    @JsonProperty("fpga_version")
    public String fpgaVersion() {
        return fpgaVersion;
    }

    @JsonProperty("core_version")
    public String coreVersion() {
        return coreVersion;
    }

    @JsonProperty("your_string")
    public String callerId() {
        return callerId;
    }

    @JsonProperty("uid")
    public String uid() {
        return uid;
    }
}
