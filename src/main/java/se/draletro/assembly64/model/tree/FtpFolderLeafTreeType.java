/*
 * Describes a folder on a U64Device, reached by an absolute FTP path. Unlike the file variant, the
 * path goes into the node value only at build(), which joins the device's name or IP with the
 * path. The two variants share nothing but TreeBaseParent, so changes to one are not seen by the
 * other.
 */
package se.draletro.assembly64.model.tree;

import se.draletro.assembly64.model.u64.U64Device;

public class FtpFolderLeafTreeType extends TreeBaseParent {

    private final String absoluteFtpPath;
    private final U64Device u64;

    protected <B extends FtpLeafTreeTypeBuilder<B>> FtpFolderLeafTreeType(B builder) {
        super(builder);
        this.absoluteFtpPath = builder.absoluteFtpPath;
        this.u64 = builder.u64;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAbsoluteFtpPath() {
        return absoluteFtpPath;
    }

    public U64Device getU64() {
        return u64;
    }

    protected abstract static class FtpLeafTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected String absoluteFtpPath;
        protected U64Device u64;

        protected FtpLeafTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        /**
         * Unlike the file builder's setter, this one leaves nodeValue untouched and leaves it to
         * build().
         */
        public B absoluteFtpPath(String absoluteFtpPath) {
            this.absoluteFtpPath = absoluteFtpPath;
            return builderClass.cast(this);
        }

        public B u64(U64Device u64) {
            this.u64 = u64;
            return builderClass.cast(this);
        }
    }

    public static class Builder extends FtpLeafTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }


        @Override
        public FtpFolderLeafTreeType build() {
            // For example, a device whose getNameOrIp returns "dev" with the path "/Usb0" gives
            // the node value "dev/Usb0". u64 must be set first, or this throws
            // NullPointerException.
            super.nodeValue(u64.getNameOrIp()+this.absoluteFtpPath);
            return new FtpFolderLeafTreeType(this);
        }
    }
}
