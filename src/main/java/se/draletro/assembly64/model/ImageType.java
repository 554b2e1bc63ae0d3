/*
 * Lists the disk, tape, program, SID, binary and cartridge image formats.
 */
package se.draletro.assembly64.model;

import org.apache.commons.lang3.StringUtils;

public enum ImageType {
    D64,
    T64,
    D71,
    D81,
    PRG,
    TAP,
    SID,
    BIN,
    G64,
    CRT;

    /**
     * capitalize only upper-cases the first character, so for every constant here the text equals
     * name(): "D64" stays "D64".
     */
    @Override
    public String toString() {
        return StringUtils.capitalize(name());
    }
}
