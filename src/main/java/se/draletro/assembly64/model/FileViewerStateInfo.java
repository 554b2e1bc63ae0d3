/*
 * Carries the state a file viewer is opened with: the artifact file, its content key and a
 * preserver-mode flag. Callers set these through the builder and then call build. Values are fixed
 * once built, and any field the builder was not given is null.
 */
package se.draletro.assembly64.model;

import se.draletro.assembly64.model.tree.ArtifactFile;

public class FileViewerStateInfo {

    private ArtifactFile artifactFile;
    private ContentKey contentKey;
    /**
     * A Boolean rather than a boolean, so it stays null when the builder never set it, and
     * unboxing it then throws.
     */
    private Boolean preserverMode;

    private FileViewerStateInfo(Builder builder) {
        this.artifactFile = builder.artifactFile;
        this.contentKey = builder.contentKey;
        this.preserverMode = builder.preserverMode;
    }

    public ArtifactFile getArtifactFile() {
        return artifactFile;
    }

    public ContentKey getContentKey() {
        return contentKey;
    }

    public Boolean getPreserverMode() {
        return preserverMode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private ArtifactFile artifactFile;
        private ContentKey contentKey;
        private Boolean preserverMode;

        private Builder() {
        }

        public Builder artifactFile(ArtifactFile val) {
            artifactFile = val;
            return this;
        }

        public Builder contentKey(ContentKey val) {
            contentKey = val;
            return this;
        }

        public Builder preserverMode(Boolean val) {
            preserverMode = val;
            return this;
        }

        public FileViewerStateInfo build() {
            return new FileViewerStateInfo(this);
        }
    }
}
