/*
 * A node tied to a CategoryMapping and, optionally, a collection id. build() adds nothing to what
 * the chain supplied, so nodeValue stays whatever the caller passed. toString shows the mapping's
 * grouping name rather than the inherited name.
 */
package se.draletro.assembly64.model.tree;

import se.draletro.assembly64.model.CategoryMapping;

public class GroupingNameTreeType extends TreeBaseParent {
    private final CategoryMapping categoryMapping;
    /**
     * Boxed, so a node built without collectionId(...) reports null rather than zero.
     */
    private final Long collectionId;

    protected <B extends GroupingNameTreeTypeBuilder<B>> GroupingNameTreeType(B builder) {
        super(builder);
        this.categoryMapping = builder.categoryMapping;
        this.collectionId = builder.collectionId;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public CategoryMapping getCategoryMapping() {
        return categoryMapping;
    }

    protected abstract static class GroupingNameTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected CategoryMapping categoryMapping;
        protected Long collectionId;

        protected GroupingNameTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B categoryMapping(CategoryMapping categoryMapping) {
            this.categoryMapping = categoryMapping;
            return builderClass.cast(this);
        }

        public B collectionId(Long collectionId) {
            this.collectionId = collectionId;
            return builderClass.cast(this);
        }

    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends GroupingNameTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        @Override
        public GroupingNameTreeType build() {
            return new GroupingNameTreeType(this);
        }
    }

    @Override
    public String toString() {
        return this.categoryMapping.getGroupingName();
    }
}
