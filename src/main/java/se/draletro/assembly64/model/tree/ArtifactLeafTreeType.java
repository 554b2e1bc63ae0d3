/*
 * Tree leaf for an Artifact identified by a leaf key, with a needs-update flag and a supplier that
 * gives the text shown by toString. If no supplier is set, the constructor creates one that reads
 * the artifact's folder each time it runs. The builder uses the same self-typed pattern as the
 * other tree nodes, returning the concrete builder from each setter.
 */
package se.draletro.assembly64.model.tree;

import java.util.function.Supplier;

import se.draletro.assembly64.model.Artifact;

public class ArtifactLeafTreeType extends TreeBaseParent {

    private final Artifact artifact;
    private final String leafKey;
    private final Supplier<String> nameSupplier;
    private final boolean needsUpdate;

    protected <B extends ArtifactLeafTreeTypeBuilder<B>> ArtifactLeafTreeType(B builder) {
        super(builder);
        this.artifact = builder.artifact;
        this.leafKey = builder.leafKey;
        this.needsUpdate = builder.needsUpdate;

        // The default supplier calls getArtifact() only when it is invoked, not here, so the
        // folder is read when the node is displayed.
        this.nameSupplier = builder.nameSupplier != null ? builder.nameSupplier : () -> getArtifact().getFolder();
    }
    public boolean getNeedsUpdate() {
        return needsUpdate;
    }
    public Artifact getArtifact() {
        return artifact;
    }
    public String getLeafKey() {
        return leafKey;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    protected static abstract class ArtifactLeafTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected Integer id;
        protected Artifact artifact;
        protected String leafKey;
        protected Supplier<String> nameSupplier;
        protected boolean needsUpdate;

        protected ArtifactLeafTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }
        public B artifact(Artifact artifact) {
            this.artifact = artifact;
            return (B)this.builderClass.cast(this);
        }

        public B leafKey(String leafKey) {
            this.leafKey = leafKey;
            return (B)this.builderClass.cast(this);
        }

        public B nameSupplier(Supplier<String> nameSupplier) {
            this.nameSupplier = nameSupplier;
            return (B)this.builderClass.cast(this);
        }

        public B needsUpdate(boolean needsUpdate) {
            this.needsUpdate = needsUpdate;
            return (B)this.builderClass.cast(this);
        }

    }
    public static class Builder extends ArtifactLeafTreeTypeBuilder<Builder> {
        public Builder() {
            super(Builder.class);
        }
        public ArtifactLeafTreeType build() {
            return new ArtifactLeafTreeType(this);
        }
    }

    /**
     * With no artifact the node falls back to the parent's text. This keeps the default supplier
     * from running on a null artifact, and a supplied nameSupplier is skipped in that case as
     * well.
     */
    @Override
    public String toString() {
        return artifact != null ? nameSupplier.get() : super.toString();
    }
}
