/*
 * Carries an item id and a category id next to the shared node fields. Neither is checked at build
 * time, so values that were never set stay null. toString gives the same result as the base class.
 */
package se.draletro.assembly64.model.tree;

public class LatestReleaseTreeType extends TreeBaseParent {
    private final String itemId;
    /**
     * Integer rather than int, so an unset category stays null instead of becoming 0.
     */
    private final Integer categoryId;

    protected <B extends LatestReleaseTypeBuilder<B>> LatestReleaseTreeType(B builder) {
        super(builder);
        this.itemId = builder.itemId;
        this.categoryId = builder.categoryId;
    }

    public String getItemId() {
        return itemId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public static Builder newBuilder(){
        return new Builder();
    }

    protected abstract static class LatestReleaseTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected String itemId;
        protected Integer categoryId;

        protected LatestReleaseTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B itemId(String itemId){
            this.itemId = itemId;
            return builderClass.cast(this);
        }

        public B categoryId(Integer categoryId) {
            this.categoryId = categoryId;
            return builderClass.cast(this);
        }
    }

    public static class Builder extends LatestReleaseTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        @Override
        public LatestReleaseTreeType build() {
            return new LatestReleaseTreeType(this);
        }
    }

    @Override
    public String toString() {
        return super.getName();
    }
}
