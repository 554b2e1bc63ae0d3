// Local stand-in for jSIDPlay2's sound output API used by the program: plays silence, or nothing without a sound device.
package sidplay.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class JavaSound {

    private ByteBuffer buffer;
    private SourceDataLine line;

    /** 16-bit signed little-endian PCM; a null info means the default mixer. No device is no error. */
    public void open(AudioConfig config, Mixer.Info info) throws LineUnavailableException {
        buffer = ByteBuffer.allocate(config.getBufferFrames() * 2 * config.getChannels()).order(ByteOrder.LITTLE_ENDIAN);
        AudioFormat format = new AudioFormat(config.getFrameRate(), 16, config.getChannels(), true, false);
        try {
            line = AudioSystem.getSourceDataLine(format, info);
            line.open(format, buffer.capacity());
            line.start();
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            line = null;
        }
    }

    public ByteBuffer buffer() {
        return buffer;
    }

    /** Writes as many bytes of silence as the buffer holds (position), or nothing without a line. */
    public void write() throws InterruptedException {
        if (line != null) {
            line.write(new byte[buffer.position()], 0, buffer.position());
        }
    }

    public void close() {
        if (line != null) {
            line.close();
        }
    }
}
