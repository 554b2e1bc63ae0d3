/*
 * A base node holding the shared display and identity data: an image view, a TYPE tag, a name, a
 * file path, a node value, a tree path, an id and a file flag. Every field is final and copied
 * from a ParentBuilder in the constructor, so a node's references are fixed once built. Each
 * subclass pairs with its own ParentBuilder subclass, and each concrete Builder passes its own
 * Class so that every setter returns that concrete builder and chains can mix base and subclass
 * setters in any order. toString returns getName(), which subclasses override to change the
 * display text.
 */
package se.draletro.assembly64.model.tree;

import java.io.Serializable;

import javafx.scene.image.ImageView;

public class TreeBaseParent<B extends TreeBaseParent<B>> implements Serializable {
    /**
     * Transient, so Java serialization skips it and a deserialized node has a null image view
     * while the other fields are restored.
     */
    private transient final ImageView imageView;
    private final TYPE type;
    private final String name;
    private final String filePath;
    private final String nodeValue;
    private final String treePath;
    private final Long id;
    /**
     * Boxed, so it is null when never set. isFile() returns it as is, and a caller that unboxes it
     * into a boolean then gets NullPointerException.
     */
    private final Boolean isFile;

    protected <B extends ParentBuilder<B>> TreeBaseParent(B builder){
        this.imageView = builder.imageView;
        this.type = builder.type;
        this.name = builder.name;
        this.nodeValue = builder.nodeValue;
        this.id = builder.id;
        this.treePath = builder.treePath;
        this.filePath = builder.filePath;
        this.isFile = builder.isFile;
    }

    public Boolean isFile() {
        return this.isFile;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getNodeValue() {
        return nodeValue;
    }

    public Long getId() {
        return id;
    }

    public int getIdAsInt() {
        // Throws NullPointerException when id is null. intValue keeps only the low 32 bits, so
        // 4294967297L becomes 1.
        return this.getId().intValue();
    }

    public String getName() {
        return name;
    }

    public String getTreePath() {
        return treePath;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TYPE getType() {
        return type;
    }

    /**
     * Set through type(...) on the builder. Nothing here checks it against the node's class, so
     * the class and the TYPE are chosen independently by the caller.
     */
    public enum TYPE {
        ROOT,
        LOCAL_FOLDER_ROOT,
        PRIVATE_FOLDER,
        PRIVATE_FOLDER_FILE,
        CREATED_IMAGES_ROOT,
        INSTALLATION_ROOT,
        INSTALLATION,
        INSTALLATION_LEAF,
        INSTALLATION_ARTIFACT,
        ULTIMATE_ROOT,
        ULTIMATE_DEVICE,
        ULTIMATE_FTP_FOLDER,
        ULTIMATE_FTP_FILE,
        DRAGDROPITEM,
        SYSTEM_FILE,
        SYSTEM_FOLDER,
        LATEST_ROOT,
        LATEST_ITEM,
        LATEST_ITEM_FILE,
        PUBLIC_COLLECTION_ROOT,
        PUBLIC_COLLECTION,
        EMULATORS_ROOT,
        EMULATOR,
        USER_COLLECTION_ROOT,
        USER_COLLECTION,
        COLLECTION_ITEM,
        COLLECTION_ITEM_FILE,
        COLLECTION_GROUPING_NAME,
        EXTERNAL_FILE,
        NULL,
        SIDIFY_PROVIDER_FOLDER,
        SIDIFY_PROVIDER_CATEGORY_FOLDER,
        SIDIFY_PROVIDER_FILE,
        SIDIFY_FOLDER,
        SIDIFY_PLAYLIST,
        SIDIFY_PUBLIC_PLAYLIST,
        SIDIFY_TRACK
    }

    protected abstract static class ParentBuilder<B extends ParentBuilder<B>>{
        /**
         * Each concrete builder passes its own class here. builderClass.cast(this) then returns
         * the same object typed as that builder, and it would throw ClassCastException if the
         * class passed were not one this builder is an instance of.
         */
        protected final Class<B> builderClass;

        protected ImageView imageView;
        protected TYPE type;
        protected String name;
        protected String filePath;
        protected String nodeValue;
        protected String treePath;
        protected Long id;
        protected Boolean isFile;

        protected ParentBuilder(Class<B> builderClass){
            this.builderClass = builderClass;
        }

        public B id(Long id) {
            this.id = id;
            return builderClass.cast(this);
        }

        public B imageView(ImageView imageView){
            this.imageView = imageView;
            return builderClass.cast(this);
        }

        public B type(TYPE type){
            this.type = type;
            return builderClass.cast(this);
        }

        public B treePath(String treePath){
            this.treePath = treePath;
            return builderClass.cast(this);
        }

        public B isFile(Boolean isFile){
            this.isFile = isFile;
            return builderClass.cast(this);
        }

        public B filePath(String filePath){
            this.filePath = filePath;
            return builderClass.cast(this);
        }

        public B name(String name){
            this.name = name;
            return builderClass.cast(this);
        }

        public B nodeValue(String nodeValue){
            this.nodeValue = nodeValue;
            return builderClass.cast(this);
        }

        /**
         * Abstract so that each subclass's Builder makes its own node type and fills in derived
         * fields, such as the node value, at build time.
         */
        public abstract TreeBaseParent build();
    }

    public static class Builder extends ParentBuilder<Builder>{

        public Builder() {
            super(Builder.class);
        }

        @Override
        public TreeBaseParent build() {
            // Makes a plain node with only the shared fields and derives nothing, so nodeValue is
            // whatever the chain set, or null.
            return new TreeBaseParent(this);
        }
    }

    @Override
    public String toString() {
        // Dispatches to getName(), so a subclass that overrides getName changes its display text
        // without overriding toString.
        return getName();
    }

}
