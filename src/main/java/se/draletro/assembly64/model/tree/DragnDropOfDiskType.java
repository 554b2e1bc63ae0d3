/*
 * Tree node for an item dragged from a disk image or another file. It holds the file path,
 * optionally the number and name of one entry on the disk, the disk's total entry count, an
 * arbitrary source object and an already read CbmFile with its bytes. The is-methods classify the
 * path by file type through Support, while isPrg and isCbmFile only test whether the entry number
 * or the read pair were set. getCbmFileFromDiskImage reads the entry from the image on disk each
 * time it is called instead of using the stored pair.
 */
package se.draletro.assembly64.model.tree;

import droid64.d64.CbmException;
import droid64.d64.CbmFile;
import droid64.d64.DiskImage;

import droidext.ExtDroidUtils;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.Support;

public class DragnDropOfDiskType extends TreeBaseParent implements Serializable {

    private final File path;

    private final Integer itemOnDisk;
    private final String itemOnDiskName;
    /**
     * Pair of the disk directory entry and its file contents. A null value means nothing was read
     * in advance, which isCbmFile reports.
     */
    private final Pair<CbmFile, byte[]> cbmFile;

    private final Integer totalFilesOnDisk;
    /**
     * Untyped reference kept as given; no method in this class reads it apart from its getter.
     */
    private final Object source;

    protected <B extends DragnDropOfDiskTypeBuilder<B>> DragnDropOfDiskType(B builder) {
        super(builder);
        this.path = builder.path;
        this.itemOnDisk = builder.itemOnDisk;
        this.itemOnDiskName = builder.itemOnDiskName;
        this.totalFilesOnDisk = builder.totalFilesOnDisk;
        this.source = builder.source;
        this.cbmFile = builder.cbmFile;
    }

    public Object getSource() {
        return source;
    }

    public File getPath() {
        return path;
    }

    public Integer getItemOnDisk() {
        return itemOnDisk;
    }

    public String getItemOnDiskName() {
        return itemOnDiskName;
    }

    public boolean isSid(){
        return Support.isFileSid(path);
    }
    public boolean isD64(){
        // The d64 check goes through the generic type test with an extension string, unlike the
        // other checks, which have their own Support helpers.
        return Support.isFileOfType(path, "d64");
    }
    public boolean isCrt(){
        return Support.isFileCrt(path);
    }
    public boolean isPrgContainer(){
        return Support.isFilePrgContainer(path);
    }
    public Integer getTotalFilesOnDisk() {
        return totalFilesOnDisk;
    }
    public Pair<CbmFile, byte[]> getCbmFile() { return cbmFile; }

    /**
     * Reports whether an entry number was set, not what type the file is. For example, a d64 path
     * with itemOnDisk 3 gives true.
     */
    public boolean isPrg(){
        return itemOnDisk != null;
    }

    public boolean isCbmFile(){
        return cbmFile != null;
    }

    /**
     * Opens the image at path on every call and reads both the directory entry and the file data
     * by itemOnDisk, so itemOnDisk must refer to an entry on that disk. A CbmException is rethrown
     * unchecked as a RuntimeException.
     */
    public Pair<CbmFile, byte[]> getCbmFileFromDiskImage() {
        try {
            DiskImage diskImage =  ExtDroidUtils.openDiskImage(path);
            return Pair.of(diskImage.getCbmFile(getItemOnDisk()), diskImage.getFileData(itemOnDisk));
        } catch (CbmException e) {
            throw new RuntimeException(e);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    protected static abstract class DragnDropOfDiskTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {

        protected File path;
        protected Integer itemOnDisk;
        protected String itemOnDiskName;
        protected Pair<CbmFile, byte[]> cbmFile;

        protected Integer totalFilesOnDisk;
        protected Object source;

        protected DragnDropOfDiskTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B cbmFile(Pair<CbmFile, byte[]> cbmFile) {
            this.cbmFile = cbmFile;
            return (B)this.builderClass.cast(this);
        }

        public B path(File path) {
            this.path = path;
            return (B)this.builderClass.cast(this);
        }

        public B source(Object source) {
            this.source = source;
            return (B)this.builderClass.cast(this);
        }

        public B itemOnDisk(Integer itemOnDisk) {
            this.itemOnDisk = itemOnDisk;
            return (B)this.builderClass.cast(this);
        }
        public B itemOnDiskName(String itemOnDiskName) {
            this.itemOnDiskName = itemOnDiskName;
            return (B)this.builderClass.cast(this);
        }
        public B totalFilesOnDisk(Integer totalFilesOnDisk) {
            this.totalFilesOnDisk = totalFilesOnDisk;
            return (B)this.builderClass.cast(this);
        }
    }
    public static class Builder extends DragnDropOfDiskTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }
        public DragnDropOfDiskType build() {
            return new DragnDropOfDiskType(this);
        }
    }
}
