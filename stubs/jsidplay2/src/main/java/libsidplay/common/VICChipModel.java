// Local replacement for jSIDPlay2's VIC chip model API used by the program.
package libsidplay.common;

public enum VICChipModel {
    MOS6567R8, MOS6569R3
}
