// Local replacement for jSIDPlay2's audio settings API used by the program.
package libsidplay.config;

public interface IAudioSection {

    void setBufferSize(int bufferSize);

    void setMainVolume(float volume);
}
