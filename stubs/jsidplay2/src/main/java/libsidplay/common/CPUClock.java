// Local replacement for jSIDPlay2's CPU clock API used by the program.
package libsidplay.common;

import libsidplay.config.IEmulationSection;
import libsidplay.sidtune.SidTune;

public enum CPUClock {
    PAL(985248.4, 63, 312), NTSC(1022727.14, 65, 263);

    private final double cpuFrequency;
    private final int cyclesPerLine;
    private final int linesPerFrame;

    CPUClock(double cpuFrequency, int cyclesPerLine, int linesPerFrame) {
        this.cpuFrequency = cpuFrequency;
        this.cyclesPerLine = cyclesPerLine;
        this.linesPerFrame = linesPerFrame;
    }

    /** The tune's own clock when its header says PAL or NTSC only, else the configured default. */
    public static CPUClock getCPUClock(IEmulationSection emulation, SidTune tune) {
        if (tune != null && tune.getInfo().getClockSpeed() != null) {
            return tune.getInfo().getClockSpeed();
        }
        return emulation.getDefaultClockSpeed();
    }

    /** Frames per second: PAL about 50.125 Hz, NTSC about 59.826 Hz. */
    public double getScreenRefresh() {
        return cpuFrequency / (cyclesPerLine * linesPerFrame);
    }
}
