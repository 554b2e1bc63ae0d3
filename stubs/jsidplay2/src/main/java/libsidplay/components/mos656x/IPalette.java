// Local replacement for jSIDPlay2's palette settings API used by the program.
package libsidplay.components.mos656x;

public interface IPalette {

    void setBrightness(float brightness);

    void setContrast(float contrast);

    void setGamma(float gamma);

    void setSaturation(float saturation);

    void setPhaseShift(float phaseShift);

    void setOffset(float offset);

    void setTint(float tint);

    void setLuminanceC(float luminanceC);

    void setDotCreep(float dotCreep);
}
