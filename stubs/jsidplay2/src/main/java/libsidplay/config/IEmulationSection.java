// Local replacement for jSIDPlay2's emulation settings API used by the program.
package libsidplay.config;

import libsidplay.common.CPUClock;
import libsidplay.common.ChipModel;

public interface IEmulationSection {

    void setUserSidModel(ChipModel model);

    void setDefaultSidModel(ChipModel model);

    CPUClock getDefaultClockSpeed();
}
