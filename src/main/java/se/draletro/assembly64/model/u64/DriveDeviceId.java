/*
 * Holds one element of a drives list, where each element is a JSON object keyed by drive name.
 * Unknown properties land in a map through the any-setter. The same map is written back out as
 * top-level properties through the any-getter.
 */
package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveDeviceId {

    @JsonIgnore
    private Map<String, DriveDeviceInfo> driveIdMap;

    public DriveDeviceId() {
        this.driveIdMap = new HashMap<>();
    }

    @JsonAnyGetter
    public Map<String, DriveDeviceInfo> getDriveIdWithDriveInfo() {
        return driveIdMap;
    }

    @JsonAnySetter
    public void setDriveIdWithDriveInfo(String name, DriveDeviceInfo value) {
        driveIdMap.put(name, value);
    }

    public Pair<String, DriveDeviceInfo> getDriveDeviceInfo() {
        // Takes whichever entry the HashMap iterator yields first, so the result is only
        // predictable when the object held one drive. An empty map throws NoSuchElementException.
        Map.Entry<String, DriveDeviceInfo> item = driveIdMap.entrySet().iterator().next();
        return Pair.of(item.getKey(), item.getValue());
    }
}
