/*
 * Describes a file on a U64Device, reached by an absolute FTP path, and keeps the path and device
 * next to the shared node fields. The builder records the path, and build() then sets the node
 * value to the device's name or IP followed by the path, so u64 must be set before build().
 * getFilename works out the last path segment each time it is called.
 */
package se.draletro.assembly64.model.tree;

import se.draletro.assembly64.model.u64.U64Device;

public class FtpFileLeafTreeType extends TreeBaseParent {

    private final String absoluteFtpPath;
    private final U64Device u64;

    protected <B extends FtpFileTreeTypeBuilder<B>> FtpFileLeafTreeType(B builder) {
        super(builder);
        this.absoluteFtpPath = builder.absoluteFtpPath;
        this.u64 = builder.u64;
    }

    public static Builder newBuilder(){
        return new Builder();
    }

    public String getAbsoluteFtpPath() {
        return absoluteFtpPath;
    }

    /**
     * String.split drops trailing empty strings. So "/games/demo.prg" gives ["", "games",
     * "demo.prg"] and "/games/" gives ["", "games"], which return "demo.prg" and "games".
     */
    public String getFilename(){
        String[] parts = absoluteFtpPath.split("/");
        return parts[parts.length-1];
    }

    public U64Device getU64() {
        return u64;
    }

    protected abstract static class FtpFileTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected String absoluteFtpPath;
        protected U64Device u64;

        protected FtpFileTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B absoluteFtpPath(String absoluteFtpPath) {
            this.absoluteFtpPath = absoluteFtpPath;
            // This node value holds only until build(), which replaces it with the device-prefixed
            // form.
            super.nodeValue(absoluteFtpPath);
            return builderClass.cast(this);
        }

        public B u64(U64Device u64) {
            this.u64 = u64;
            return builderClass.cast(this);
        }
    }

    public static class Builder extends FtpFileTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        @Override
        public FtpFileLeafTreeType build() {
            // Plain concatenation adds no separator, so the path must carry its own leading slash.
            // A null u64 throws NullPointerException here.
            super.nodeValue(u64.getNameOrIp()+this.absoluteFtpPath);
            return new FtpFileLeafTreeType(this);
        }
    }
}
