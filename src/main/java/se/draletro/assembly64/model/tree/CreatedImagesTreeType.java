/*
 * Tree node for a root folder of created images, holding only that File. Its builder,
 * EmulatorTreeTypeBuilder, is self-typed: it receives the concrete builder class and returns it
 * from root(), so chained calls keep the Builder type.
 */
package se.draletro.assembly64.model.tree;

import java.io.File;

public class CreatedImagesTreeType extends TreeBaseParent {

    private final File root;

    protected <B extends EmulatorTreeTypeBuilder<B>> CreatedImagesTreeType(B builder) {
        super(builder);
        this.root = builder.root;
    }

    public File getRoot() {
        return root;
    }
    public static Builder newBuilder() {
        return new Builder();
    }

    protected static abstract class EmulatorTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected File root;

        protected EmulatorTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }
        public B root(File root) {
            this.root = root;
            return (B)this.builderClass.cast(this);
        }
    }
    /**
     * Passes its own class to the generic parent so that root() returns Builder and build() can be
     * chained after it.
     */
    public static class Builder extends EmulatorTreeTypeBuilder<Builder> {
        public Builder() {
            super(Builder.class);
        }
        public CreatedImagesTreeType build() {
            return new CreatedImagesTreeType(this);
        }
    }
}
