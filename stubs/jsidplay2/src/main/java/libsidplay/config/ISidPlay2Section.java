// Local replacement for jSIDPlay2's player settings API used by the program.
package libsidplay.config;

public interface ISidPlay2Section {

    void setLoop(boolean loop);

    void setDefaultPlayLength(double seconds);

    void setFadeInTime(double seconds);

    void setFadeOutTime(double seconds);

    float getBrightness();

    float getContrast();

    float getGamma();

    float getSaturation();

    float getPhaseShift();

    float getOffset();

    float getTint();

    float getBlur();

    float getBleed();
}
