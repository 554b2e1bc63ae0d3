/*
 * Models an emulator the user has set up: its kind, the path to its program, its launch arguments,
 * a display name and a numeric id. Jackson builds instances through the no-arg constructor and
 * setters, and the getters marked @JsonIgnore are left out of the JSON. The nested TYPE enum ties
 * each kind to a lowercase id and says whether that kind accepts arguments. getRenderedName picks
 * the label shown for the emulator, preferring the display name and otherwise deriving one from
 * the path.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.Support;

public class Emulator {

    /**
     * Only NONE has allowArgs false; every other kind accepts launch arguments.
     */
    public enum TYPE {

        VICE("vice", true),
        HOXS("hoxs", true),
        NONE("none", false),
        C64DEBUGGER("c64debugger", true),
        DENISE("denise", true),
        VIRTUALC64("virtualc64", true),
        OTHER("other", true);

        private String id;
        private boolean allowArgs;

        TYPE(String id, boolean allowArgs) {
            this.id = id;
            this.allowArgs = allowArgs;
        }

        /**
         * Finds the constant whose id matches exactly, so "vice" gives VICE but "VICE" does not.
         * An unknown or null id leaves the stream empty, and Optional.get then throws
         * NoSuchElementException.
         */
        public static TYPE getTypeFromId(String id) {
            return Arrays.stream(values()).filter(item -> item.getId().equals(id)).findFirst().get();
        }

        public String getId() {
            return id;
        }

        public boolean isAllowArgs() {
            return allowArgs;
        }
    }

    private TYPE type;
    private String path;
    private String args;
    private String displayName;
    private int id;

    public Emulator() {
        // Used by jackson
    }

    /**
     * Emulators built here start with id -1. Ones read by Jackson keep the int default 0, because
     * the ignored getter keeps id out of the JSON.
     */
    public Emulator(TYPE type, String path, String args, String displayName) {
        this.type = type;
        this.path = path;
        this.args = args;
        this.displayName = displayName;
        this.id = -1;
    }

    @JsonIgnore
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    /**
     * Each isX check below calls type.equals, so it throws NullPointerException while type is
     * still null, as it is after the no-arg constructor until setType runs.
     */
    @JsonIgnore
    public boolean isC64Debugger() {
        return type.equals(TYPE.C64DEBUGGER);
    }

    @JsonIgnore
    public boolean isVirtualC64() {
        return type.equals(TYPE.VIRTUALC64);
    }

    @JsonIgnore
    public boolean isHoxs() {
        return type.equals(TYPE.HOXS);
    }

    @JsonIgnore
    public boolean isDenise() {
        return type.equals(TYPE.DENISE);
    }

    @JsonIgnore
    public boolean isVice() {
        return type.equals(TYPE.VICE);
    }

    @JsonIgnore
    public boolean isNone() {
        return type.equals(TYPE.NONE);
    }

    @JsonIgnore
    public boolean isOther() {
        return type.equals(TYPE.OTHER);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * A non-empty display name only has its first character upper-cased, so "vice" renders as
     * "Vice". A null or empty display name falls back to a name worked out from the path.
     */
    @JsonIgnore
    public String getRenderedName() {
        if (StringUtils.isNotEmpty(displayName)) {
            return StringUtils.capitalize(displayName);
        }

        return Support.getEmulatorDisplayName(getPath());
    }
}
