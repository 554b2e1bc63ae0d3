// Local replacement for jSIDPlay2's configuration API used by the program: settings kept in memory, no ini file.
package sidplay.ini;

import libsidplay.common.CPUClock;
import libsidplay.common.ChipModel;
import libsidplay.config.IAudioSection;
import libsidplay.config.IEmulationSection;
import libsidplay.config.ISidPlay2Section;

/**
 * Keeps one object for each settings section per IniConfig and hands the same object back on every
 * getter call; the setters only store values that no getter here returns, and the picture and
 * clock getters give fixed numbers.
 */
public class IniConfig {

    private final Sidplay2Section sidplay2Section = new Sidplay2Section();
    private final EmulationSection emulationSection = new EmulationSection();
    private final AudioSection audioSection = new AudioSection();

    /** The flag is ignored: nothing is read from or written to disk. */
    public IniConfig(boolean createIfNotExists) {
    }

    public static IniConfig getDefault() {
        return new IniConfig(false);
    }

    public ISidPlay2Section getSidplay2Section() {
        return sidplay2Section;
    }

    public IEmulationSection getEmulationSection() {
        return emulationSection;
    }

    public IAudioSection getAudioSection() {
        return audioSection;
    }

    private static class Sidplay2Section implements ISidPlay2Section {
        private boolean loop;
        private double defaultPlayLength, fadeInTime, fadeOutTime;

        public void setLoop(boolean loop) { this.loop = loop; }

        public void setDefaultPlayLength(double seconds) { defaultPlayLength = seconds; }

        public void setFadeInTime(double seconds) { fadeInTime = seconds; }

        public void setFadeOutTime(double seconds) { fadeOutTime = seconds; }

        public float getBrightness() { return 0f; }

        public float getContrast() { return 1f; }

        public float getGamma() { return 2f; }

        public float getSaturation() { return 0.5f; }

        public float getPhaseShift() { return -15f; }

        public float getOffset() { return 1f; }

        public float getTint() { return 0f; }

        public float getBlur() { return 0.5f; }

        public float getBleed() { return 0.5f; }
    }

    private static class EmulationSection implements IEmulationSection {
        private ChipModel userSidModel, defaultSidModel = ChipModel.AUTO;

        public void setUserSidModel(ChipModel model) { userSidModel = model; }

        public void setDefaultSidModel(ChipModel model) { defaultSidModel = model; }

        public CPUClock getDefaultClockSpeed() { return CPUClock.PAL; }
    }

    private static class AudioSection implements IAudioSection {
        private int bufferSize;
        private float mainVolume;

        public void setBufferSize(int bufferSize) { this.bufferSize = bufferSize; }

        public void setMainVolume(float volume) { mainVolume = volume; }
    }
}
