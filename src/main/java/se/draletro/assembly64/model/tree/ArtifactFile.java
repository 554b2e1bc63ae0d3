/*
 * Tree node for a single file, holding its path and a flag that says whether it may be modified.
 * ArtifactFileBuilder is self-typed: it receives the concrete builder class, so each setter
 * returns that subclass and a subclass builder can extend it and still chain calls. toArtifactFile
 * wraps a File with the flag set, defaulting to not modifiable.
 */
package se.draletro.assembly64.model.tree;

import java.io.File;
import java.io.Serializable;

public class ArtifactFile extends TreeBaseParent implements Serializable {

    private final File path;
    private final boolean modifieable;

    public static ArtifactFile toArtifactFile(File file, boolean modifieable){
        return ArtifactFile.newBuilder()
                .path(file)
                .modifieable(modifieable)
                .build();
    }
    public static ArtifactFile toArtifactFile(File file){
        return toArtifactFile(file, false);
    }

    /**
     * The builder keeps modifieable as a Boolean that is unboxed here. It must be set before
     * build, or this constructor throws a NullPointerException.
     */
    protected <B extends ArtifactFileBuilder<B>> ArtifactFile(B builder) {
        super(builder);
        this.path = builder.path;
        this.modifieable = builder.modifieable;
    }

    public File getPath() {
        return path;
    }

    public boolean isModifieable() {
        return modifieable;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    protected static abstract class ArtifactFileBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected File path;
        protected Boolean modifieable;

        protected ArtifactFileBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B path(File path) {
            this.path = path;
            return (B)this.builderClass.cast(this);
        }

        public B modifieable(boolean modifieable) {
            this.modifieable = modifieable;
            return (B)this.builderClass.cast(this);
        }
    }

    public static class Builder extends ArtifactFileBuilder<Builder> {
        public Builder() {
            super(Builder.class);
        }

        public ArtifactFile build() {
            return new ArtifactFile(this);
        }
    }
}
