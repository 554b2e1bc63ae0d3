/*
 * Holds a drives list, where each element maps one drive name to its DriveDeviceInfo.
 */
package se.draletro.assembly64.model.u64;

import java.util.List;

public class U64DrivesResponse extends U64Response {

    private List<DriveDeviceId> drives;

    public List<DriveDeviceId> getDrives() {
        return drives;
    }

    public void setDrives(List<DriveDeviceId> drives) {
        this.drives = drives;
    }
}
