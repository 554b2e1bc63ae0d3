/*
 * A node type that adds no fields of its own, so it differs from TreeBaseParent only by its class
 * and builder. Its toString returns the base name.
 */
package se.draletro.assembly64.model.tree;

public class TopLevelCategoryTreeType extends TreeBaseParent {

    protected <B extends TopLevelTreeTypeBuilder<B>> TopLevelCategoryTreeType(B builder) {
        super(builder);
    }

    /**
     * An empty intermediate builder that keeps the same self-typed pattern as the other node
     * builders.
     */
    protected abstract static class TopLevelTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {

        protected TopLevelTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends TopLevelTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        @Override
        public TopLevelCategoryTreeType build() {
            return new TopLevelCategoryTreeType(this);
        }
    }

    @Override
    public String toString() {
        return super.getName();
    }
}
