// Local replacement for jSIDPlay2's mixer API used by the program.
package libsidplay.common;

public interface Mixer {

    void setVolume(int sidNum, float volume);
}
