// Local stand-in for jSIDPlay2's VIC API used by the program: a frame with its border and ARGB pixels.
package libsidplay.components.mos656x;

import java.nio.IntBuffer;

public interface VIC {

    int getBorderWidth();

    int getBorderHeight();

    IntBuffer getPixels();
}
