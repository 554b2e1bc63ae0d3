// Local replacement for jSIDPlay2's video output API used by the program.
package sidplay.audio;

import libsidplay.components.mos656x.VIC;

public interface VideoDriver {

    void accept(VIC vic);
}
