/*
 * Wraps a SidifyCategoryProvider as a node. toString shows the provider's name while getName()
 * still returns the builder's name, so the two can differ for the same node.
 */
package se.draletro.assembly64.model.tree;

import se.draletro.assembly64.model.sidify.SidifyCategoryProvider;

public class SidifyProviderTreeType extends TreeBaseParent {

    private final SidifyCategoryProvider sidifyCategoryProvider;

    protected <B extends SidifyProviderTreeTypeBuilder<B>> SidifyProviderTreeType(B builder) {
        super(builder);
        this.sidifyCategoryProvider = builder.sidifyCategoryProvider;
    }

    public SidifyCategoryProvider getSidifyCategoryProvider() {
        return sidifyCategoryProvider;
    }

    protected abstract static class SidifyProviderTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected SidifyCategoryProvider sidifyCategoryProvider;

        protected SidifyProviderTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B sidifyCategoryProvider(SidifyCategoryProvider sidifyCategoryProvider) {
            this.sidifyCategoryProvider = sidifyCategoryProvider;
            return builderClass.cast(this);
        }

    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends SidifyProviderTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        @Override
        public SidifyProviderTreeType build() {
            return new SidifyProviderTreeType(this);
        }
    }

    @Override
    public String toString() {
        // A node built without sidifyCategoryProvider throws NullPointerException here.
        return sidifyCategoryProvider.getName();
    }
}
