// Local replacement for jSIDPlay2's audio format API used by the program.
package sidplay.audio;

public class AudioConfig {

    private final int frameRate, channels, bufferFrames;

    public AudioConfig(int frameRate, int channels, int bufferFrames) {
        this.frameRate = frameRate;
        this.channels = channels;
        this.bufferFrames = bufferFrames;
    }

    public int getFrameRate() { return frameRate; }

    public int getChannels() { return channels; }

    public int getBufferFrames() { return bufferFrames; }
}
