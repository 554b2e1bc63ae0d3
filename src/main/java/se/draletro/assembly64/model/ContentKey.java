/*
 * Identifier for a piece of content, built only through the nested Builder or the create
 * shortcuts, and turned into string keys by joining category and item id. The name and group
 * getters substitute "n/a" for missing values. newBuilder(copy) starts a builder from an existing
 * key, so one field can be changed and a new key built while the original stays as it was.
 */
package se.draletro.assembly64.model;

public class ContentKey {
    private Long id;
    private String itemId;
    private Integer categoryId;
    private String fileId;
    private String defaultName;
    private String defaultGroup;


    private ContentKey(Builder builder) {
        this.id = builder.id;
        this.itemId = builder.itemId;
        this.categoryId = builder.categoryId;
        this.fileId = builder.fileId;
        this.defaultName = builder.defaultName;
        this.defaultGroup = builder.defaultGroup;
    }

    public Long getId() {
        return id;
    }

    /**
     * Both default getters return "n/a" instead of null, so callers can show them without null
     * checks.
     */
    public String getDefaultGroup() {
        return defaultGroup == null ? "n/a" : defaultGroup;
    }

    public String getDefaultName() {
        return defaultName == null ? "n/a" : defaultName;
    }

    public String getItemId() {
        return itemId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getFileId() {
        return fileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Despite the parameter name, the value goes into itemId and fileId stays null. For example,
     * create("abc", 5).buildKeyOfIdAndCategory() gives "abc_5".
     */
    public static ContentKey create(final String fileId, final Integer categoryId) {
        return newBuilder().itemId(fileId).categoryId(categoryId).build();
    }

    public static ContentKey create(final String itemId, final Integer categoryId, final String fileId) {
        return newBuilder().itemId(itemId).categoryId(categoryId).fileId(fileId).build();
    }

    /**
     * Sentinel key with a fixed placeholder item id and category -999, which real content keys can
     * be compared against.
     */
    public static ContentKey createNoContentFound() {
        return newBuilder().itemId("xxxxxxxxxxx").categoryId(-999).build();
    }

    /**
     * Copies through the getters, so a null name or group reaches the builder as "n/a". The
     * rebuilt key then stores "n/a" as a real value and can no longer tell it apart from a missing
     * one.
     */
    public static Builder newBuilder(final ContentKey copy) {
        Builder builder = new Builder();
        builder.id = copy.getId();
        builder.itemId = copy.getItemId();
        builder.categoryId = copy.getCategoryId();
        builder.fileId = copy.getFileId();
        builder.defaultName = copy.getDefaultName();
        builder.defaultGroup = copy.getDefaultGroup();
        return builder;
    }

    public static final class Builder {
        private Long id;
        private String itemId;
        private Integer categoryId;
        private String fileId;
        private String defaultName;
        private String defaultGroup;

        private Builder() {
        }

        public Builder id(Long val) {
            id = val;
            return this;
        }

        public Builder itemId(String val) {
            itemId = val;
            return this;
        }

        public Builder categoryId(Integer val) {
            categoryId = val;
            return this;
        }

        public Builder fileId(String val) {
            fileId = val;
            return this;
        }

        public Builder defaultName(String val) {
            defaultName = val;
            return this;
        }

        public Builder defaultGroup(String val) {
            defaultGroup = val;
            return this;
        }

        public ContentKey build() {
            return new ContentKey(this);
        }
    }

    /**
     * Category comes first here. Item "abc" with category 5 gives "5_abc.json", and a null part is
     * written as "null".
     */
    public String buildKeyAsDotJson() {
        return getCategoryId() + "_" + getItemId() + ".json";
    }

    /**
     * Item comes first, the reverse of buildKeyAsDotJson. Item "abc" with category 5 gives
     * "abc_5".
     */
    public String buildKeyOfIdAndCategory() {
        return this.itemId + "_" + this.categoryId;
    }



}
