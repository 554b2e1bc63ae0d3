/*
 * Holds a location File, an installed flag and an id, set once through Builder; only the installed
 * flag can change afterwards, through setInstalled. Builder fills in false for the flag, so a
 * built instance never starts with a null flag unless null is passed in explicitly.
 */
package se.draletro.assembly64.model;

import java.io.File;

public class LocationAndArchiveStatus {
    private File location;
    private Boolean isInstalled;
    private Long id;

    private LocationAndArchiveStatus(Builder builder) {
        location = builder.location;
        isInstalled = builder.isInstalled;
        id = builder.id;
    }

    /**
     * Unlike the builder path, this leaves isInstalled null as well as location and id.
     */
    protected LocationAndArchiveStatus() {
        // Do nothing
    }

    public Long getId() {
        return id;
    }

    public Boolean getIsInstalled() {
        return isInstalled;
    }

    public File getLocation() {
        return location;
    }

    public void setInstalled(Boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private File location;
        private Boolean isInstalled;
        private Long id;

        private Builder() {
            // The default means an unset flag reads as FALSE; location and id stay null unless
            // set.
            isInstalled = Boolean.FALSE;
        }

        public Builder location(File location) {
            this.location = location;
            return this;
        }

        public Builder isInstalled(Boolean isInstalled) {
            this.isInstalled = isInstalled;
            return this;
        }

        public Builder id(Long id) {
            this.id = id;
            return this;
        }
        
        public LocationAndArchiveStatus build() {
            return new LocationAndArchiveStatus(this);
        }
    }
}
