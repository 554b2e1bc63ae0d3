// Local replacement for jSIDPlay2's VIC colour mapping API used by the program (maps colour nibbles to ARGB).
package libsidplay.components.mos656x;

import java.util.function.Consumer;

import libsidplay.common.VICChipModel;

public class PALEmulation {

    /** Pepto's PAL VIC-II colours, index 0-15, as RGB. */
    private static final int[] PEPTO = { 0x000000, 0xFFFFFF, 0x68372B, 0x70A4B2, 0x6F3D86, 0x588D43, 0x352879, 0xB8C76F,
            0x6F4F25, 0x433900, 0x9A6759, 0x444444, 0x6C6C6C, 0x9AD284, 0x6C5EB5, 0x959595 };

    private final Palette palette = new Palette();
    private final int[] argb = new int[16];
    private boolean palEmulationEnable;

    public PALEmulation(VICChipModel chipModel) {
        updatePalette();
    }

    public void setPalEmulationEnable(boolean palEmulationEnable) {
        this.palEmulationEnable = palEmulationEnable;
    }

    public IPalette getPalette() {
        return palette;
    }

    /**
     * Rebuilds the 16 ARGB colours from Pepto's table. Saturation scales the distance from the luma
     * (0.5 keeps it), contrast scales the distance from mid grey (1 keeps it) and brightness adds a
     * fraction of full scale (0 keeps it), so the default settings give Pepto's colours unchanged.
     */
    public void updatePalette() {
        for (int i = 0; i < 16; i++) {
            int[] c = { PEPTO[i] >> 16 & 0xFF, PEPTO[i] >> 8 & 0xFF, PEPTO[i] & 0xFF };
            double luma = 0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2];
            int rgb = 0;
            for (int v : c) {
                double x = luma + (v - luma) * palette.saturation / 0.5;
                x = 128 + (x - 128) * palette.contrast + palette.brightness * 255;
                rgb = rgb << 8 | (int) Math.round(Math.max(0, Math.min(255, x)));
            }
            argb[i] = 0xFF000000 | rgb;
        }
    }

    /** One palette serves every raster line, so there is nothing to switch per line. */
    public void determineCurrentPalette(int rasterY, boolean isFrameStart) {
    }

    /** Emits the 8 pixels packed as 4-bit colour indexes in the int, most significant nibble first. */
    public void drawPixels(int graphicsDataBuffer, Consumer<Integer> pixelConsumer) {
        for (int shift = 28; shift >= 0; shift -= 4) {
            pixelConsumer.accept(argb[graphicsDataBuffer >>> shift & 0x0F]);
        }
    }

    private static class Palette implements IPalette {
        private float brightness, contrast = 1, gamma, saturation = 0.5f, phaseShift, offset, tint, luminanceC, dotCreep;

        public void setBrightness(float brightness) { this.brightness = brightness; }

        public void setContrast(float contrast) { this.contrast = contrast; }

        public void setGamma(float gamma) { this.gamma = gamma; }

        public void setSaturation(float saturation) { this.saturation = saturation; }

        public void setPhaseShift(float phaseShift) { this.phaseShift = phaseShift; }

        public void setOffset(float offset) { this.offset = offset; }

        public void setTint(float tint) { this.tint = tint; }

        public void setLuminanceC(float luminanceC) { this.luminanceC = luminanceC; }

        public void setDotCreep(float dotCreep) { this.dotCreep = dotCreep; }
    }
}
