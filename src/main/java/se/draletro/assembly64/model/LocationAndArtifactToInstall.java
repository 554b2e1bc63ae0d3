/*
 * Pairs an Artifact with the statuses of its locations, collected through Builder. The builder's
 * list becomes the instance's list. After construction, addLocationAndArchiveStatus appends to it
 * and raises a flag, which artifactsPostAdded reports once and then clears.
 */
package se.draletro.assembly64.model;

import java.util.ArrayList;
import java.util.List;

public class LocationAndArtifactToInstall {
    private Artifact artifact;
    private List<LocationAndArchiveStatus> locationsAndArchiveStatus;
    private boolean artifactsPostAdded;

    private LocationAndArtifactToInstall(Builder builder) {
        // Starts false even when the builder supplied entries; only later additions raise it.
        artifactsPostAdded = false;
        this.artifact = builder.artifact;
        this.locationsAndArchiveStatus = builder.locationsAndArchiveStatus;
    }

    /**
     * Leaves the list null, so addLocationAndArchiveStatus needs an instance made by the builder.
     */
    protected LocationAndArtifactToInstall() {
        // Do nothing
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public List<LocationAndArchiveStatus> getLocationsAndArchiveStatus() {
        return locationsAndArchiveStatus;
    }

    public void addLocationAndArchiveStatus(LocationAndArchiveStatus locationAndArchiveStatus) {
        artifactsPostAdded = true;
        this.locationsAndArchiveStatus.add(locationAndArchiveStatus);
    }

    public boolean artifactsPostAdded() {
        // Read and reset: two additions followed by two calls give true, then false.
        var tmp = artifactsPostAdded;
        artifactsPostAdded = false;
        return tmp;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Artifact artifact;
        private List<LocationAndArchiveStatus> locationsAndArchiveStatus;

        private Builder() {
            this.locationsAndArchiveStatus = new ArrayList<>();
        }

        public Builder artifact(Artifact artifact) {
            this.artifact = artifact;
            return this;
        }

        /**
         * Despite the plural name, each call appends one entry, so it is called once per location.
         */
        public Builder locationsAndArchiveStatus(LocationAndArchiveStatus locationsAndArchiveStatus) {
            this.locationsAndArchiveStatus.add(locationsAndArchiveStatus);
            return this;
        }

        public LocationAndArtifactToInstall build() {
            return new LocationAndArtifactToInstall(this);
        }
    }
}
