/*
 * Models one entry in an FTP listing, either a file or a folder, as the value held by a JavaFX
 * tree. Each entry records its name, its absolute FTP path and the TreeItem of its parent, which
 * lets code walk back up the tree. Entries are built through the nested Builder and are fixed once
 * built.
 */
package se.draletro.assembly64.model;

import javafx.scene.control.TreeItem;

public class FtpEntry {

    public enum FTP_FILE_TYPE {
        FILE,
        FOLDER
    }

    private FTP_FILE_TYPE ftpFileType;
    private String name;
    private String absoluteFtpPath;
    /**
     * This is the parent's tree node rather than its FtpEntry, so the parent's own entry is
     * reached through TreeItem.getValue.
     */
    private TreeItem<FtpEntry> parent;

    private FtpEntry(Builder builder) {
        this.ftpFileType = builder.ftpFileType;
        this.name = builder.name;
        this.absoluteFtpPath = builder.absoluteFtpPath;
        this.parent = builder.parent;
    }

    public String getName() {
        return name;
    }

    public FTP_FILE_TYPE getFtpFileType() {
        return ftpFileType;
    }



    public String getAbsoluteFtpPath() {
        return absoluteFtpPath;
    }

    public TreeItem<FtpEntry> getParent() {
        return parent;
    }

    /**
     * A JavaFX tree cell with no custom factory shows its item's toString, so this makes the tree
     * show the bare name.
     */
    @Override
    public String toString() {
        return name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Starts a builder holding the copy's type, name and parent, for making a changed version of
     * an existing entry.
     */
    public static Builder newBuilder(FtpEntry copy) {
        Builder builder = new Builder();
        builder.ftpFileType = copy.getFtpFileType();
        builder.name = copy.getName();
        builder.parent = copy.getParent();
        return builder;
    }

    public static final class Builder {
        private FTP_FILE_TYPE ftpFileType;
        private String name;
        private String absoluteFtpPath;
        private TreeItem<FtpEntry> parent;

        private Builder() {
        }

        public Builder ftpFileType(FTP_FILE_TYPE val) {
            ftpFileType = val;
            return this;
        }

        public Builder parent(TreeItem<FtpEntry> val) {
            parent = val;
            return this;
        }

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder absoluteFtpPath(String val) {
            absoluteFtpPath = val;
            return this;
        }

        public FtpEntry build() {
            return new FtpEntry(this);
        }
    }
}
