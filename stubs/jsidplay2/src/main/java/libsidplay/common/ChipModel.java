// Local replacement for jSIDPlay2's SID chip model API used by the program.
package libsidplay.common;

public enum ChipModel {
    AUTO, MOS6581, MOS8580
}
