/*
 * Tree node for a folder tied to an Artifact. It carries the folder path, whether it is the root,
 * whether it needs an update, two package depths and whether files inside may be modified. All
 * values are final and copied from a self-typed builder, so a change means building a new node.
 * ArtifactFolderBuilder receives the concrete builder class and casts itself to it in each setter,
 * so chained calls keep the subclass type and subclass builders can reuse these setters.
 */
package se.draletro.assembly64.model.tree;

import java.io.File;
import java.io.Serializable;

import se.draletro.assembly64.model.Artifact;

public class ArtifactFolder extends TreeBaseParent implements Serializable {

    private final boolean root;
    private final File path;
    private final boolean needsUpdate;
    private final Integer packageDepth;
    private final Integer currentPackageDepth;
    private final Artifact artifact;
    private final boolean filesInFolderModifieable;

    /**
     * The bound on ArtifactFolderBuilder lets any subclass builder feed this constructor through
     * super.
     */
    protected <B extends ArtifactFolderBuilder<B>> ArtifactFolder(B builder) {
        super(builder);
        this.root = builder.root;
        this.path = builder.path;
        this.needsUpdate = builder.needsUpdate;
        this.packageDepth = builder.packageDepth;
        this.currentPackageDepth = builder.currentPackageDepth;
        this.artifact = builder.artifact;
        this.filesInFolderModifieable = builder.filesInFolderModifieable;
    }

    public boolean isFilesInFolderModifieable() {
        return filesInFolderModifieable;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public boolean getNeedsUpdate() {
        return needsUpdate;
    }

    public boolean getRoot() {
        return root;
    }
    public File getPath() {
        return path;
    }
    public Integer getCurrentPackageDepth() {
        return currentPackageDepth;
    }
    public Integer getPackageDepth() {
        return packageDepth;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    protected static abstract class ArtifactFolderBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        /**
         * Boolean options default to false when not set, while the depth fields and the artifact
         * stay null, so getPackageDepth and getCurrentPackageDepth may return null.
         */
        protected boolean root;
        protected File path;
        protected boolean needsUpdate;
        protected Integer packageDepth;
        protected Integer currentPackageDepth;
        protected Artifact artifact;
        protected boolean filesInFolderModifieable;

        protected ArtifactFolderBuilder(Class<B> builderClass) {
            super(builderClass);
        }
        public B root(boolean root) {
            this.root = root;
            // The cast goes through the class object given to the constructor, which is meant to
            // be the concrete builder type B. A subclass that passes a different class fails here
            // with a ClassCastException.
            return (B)this.builderClass.cast(this);
        }
        public B path(File path) {
            this.path = path;
            return (B)this.builderClass.cast(this);
        }
        public B needsUpdate(boolean needsUpdate) {
            this.needsUpdate = needsUpdate;
            return (B)this.builderClass.cast(this);
        }
        public B filesInFolderModifieable(boolean filesInFolderModifieable) {
            this.filesInFolderModifieable = filesInFolderModifieable;
            return (B)this.builderClass.cast(this);
        }

        public B currentPackageDepth(Integer currentPackageDepth) {
            this.currentPackageDepth = currentPackageDepth;
            return (B)this.builderClass.cast(this);
        }
        public B packageDepth(Integer packageDepth) {
            this.packageDepth = packageDepth;
            return (B)this.builderClass.cast(this);
        }
        public B artifact(Artifact artifact) {
            this.artifact = artifact;
            return (B)this.builderClass.cast(this);
        }
    }

    /**
     * Concrete builder that supplies its own class to the generic parent, so the setters return
     * Builder.
     */
    public static class Builder extends ArtifactFolderBuilder<Builder> {
        public Builder() {
            super(Builder.class);
        }

        public ArtifactFolder build() {
            return new ArtifactFolder(this);
        }
    }

}
