/*
 * A category node holding a CategoryMapping, a depth level, item and file ids, and an artist.
 * toSidifyTrack turns the node into a new SidifyTrack, and toString formats the inherited name in
 * a way that depends on the level.
 */
package se.draletro.assembly64.model.tree;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.model.CategoryMapping;
import se.draletro.assembly64.model.SidifyTrack;

public class SidifyProviderCategoryTreeType extends TreeBaseParent {

    private final CategoryMapping category;
    /**
     * Depth of the node, which only toString reads. Level 0 is handled on its own, and every other
     * value shares one formatting.
     */
    private final int level;
    private final String itemId;
    private final String fileId;
    private final String artist;

    protected <B extends SidifyProviderCategoryTreeTypeBuilder<B>> SidifyProviderCategoryTreeType(B builder) {
        super(builder);
        this.category = builder.category;
        this.level = builder.level;
        this.itemId = builder.itemId;
        this.fileId = builder.fileId;
        this.artist = builder.artist;
    }

    public String getFileId() {
        return fileId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Builds a new SidifyTrack on each call from this node's id, the category's id, fileId and
     * itemId. Artist and level are not carried over. The category must be set, or this throws
     * NullPointerException.
     */
    public SidifyTrack toSidifyTrack(){
        SidifyTrack sidifyTrack = new SidifyTrack();
        sidifyTrack.setId(getId());
        sidifyTrack.setCategoryId(category.getId());
        sidifyTrack.setFileId(fileId);
        sidifyTrack.setItemId(itemId);
        return sidifyTrack;
    }

    public int getLevel() {
        return level;
    }

    public CategoryMapping getCategory() {
        return category;
    }

    protected abstract static class SidifyProviderCategoryTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected CategoryMapping category;
        protected String itemId;
        protected String fileId;
        protected String artist;
        /**
         * Primitive int, so level is 0 when level(...) is never called, and such a node gets the
         * level-0 formatting.
         */
        protected int level;

        protected SidifyProviderCategoryTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B category(CategoryMapping category) {
            this.category = category;
            return builderClass.cast(this);
        }

        public B level(int level) {
            this.level = level;
            return builderClass.cast(this);
        }

        public B itemId(String itemId) {
            this.itemId = itemId;
            return builderClass.cast(this);
        }

        public B artist(String artist) {
            this.artist = artist;
            return builderClass.cast(this);
        }

        public B fileId(String fileId) {
            this.fileId = fileId;
            return builderClass.cast(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends SidifyProviderCategoryTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        @Override
        public SidifyProviderCategoryTreeType build() {
            return new SidifyProviderCategoryTreeType(this);
        }
    }

    @Override
    public String toString() {
        // At level 0 only underscores become spaces: "HEAVY_METAL" becomes "HEAVY METAL". At any
        // other level the name is lower-cased, its first letter upper-cased, and then underscores
        // replaced: "HEAVY_METAL" becomes "heavy_metal", then "Heavy_metal", then "Heavy metal".
        // The StringUtils methods pass null through, so a null name gives null.
        return this.level==0 ? StringUtils.replace(getName(), "_", " ") :
                StringUtils.replace(StringUtils.capitalize(StringUtils.lowerCase(getName())), "_", " ");
    }
}
