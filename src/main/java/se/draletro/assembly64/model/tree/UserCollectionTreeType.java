/*
 * A tree node for an entry in a user collection. It carries the ids that TreeHelper needs to
 * download either a single file (COLLECTION_ITEM_FILE) or a whole item as a zip (COLLECTION_ITEM).
 * Like the other node types, it is built through a generic builder that returns its own concrete
 * type from each setter.
 */
package se.draletro.assembly64.model.tree;

public class UserCollectionTreeType extends TreeBaseParent {
    /**
     * TreeHelper reads itemId and categoryId when it downloads. The collection id is not used
     * there.
     */
    private final Long collectionId;
    private final String itemId;
    private final Integer categoryId;

    protected <B extends UserCollectionTreeTypeBuilder<B>> UserCollectionTreeType(B builder) {
        super(builder);
        this.collectionId = builder.collectionId;
        this.itemId = builder.itemId;
        this.categoryId = builder.categoryId;
    }

    protected static abstract class UserCollectionTreeTypeBuilder<B extends ParentBuilder<B>>
            extends ParentBuilder<B> {
        protected Long collectionId;
        protected String itemId;
        protected Integer categoryId;

        protected UserCollectionTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B collectionId(Long collectionId) {
            this.collectionId = collectionId;
            // The cast keeps fluent chains typed as the concrete builder, even though the method
            // is declared in the abstract parent.
            return this.builderClass.cast(this);
        }

        public B itemId(String itemId) {
            this.itemId = itemId;
            return this.builderClass.cast(this);
        }

        public B categoryId(Integer categoryId) {
            this.categoryId = categoryId;
            return this.builderClass.cast(this);
        }
    }

    public static class Builder
            extends UserCollectionTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        public UserCollectionTreeType build() {
            return new UserCollectionTreeType(this);
        }
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public String getItemId() {
        return itemId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public static UserCollectionTreeType.Builder newBuilder() {
        return new UserCollectionTreeType.Builder();
    }

    @Override
    public String toString() {
        return super.getName();
    }
}
