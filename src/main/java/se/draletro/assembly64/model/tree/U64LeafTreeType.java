/*
 * A tree node that stands for one Ultimate device and keeps the U64Device it was built with. It is
 * created through a self-typed builder, which extends ParentBuilder.
 */
package se.draletro.assembly64.model.tree;

import java.io.Serializable;

import se.draletro.assembly64.model.u64.U64Device;

public class U64LeafTreeType extends TreeBaseParent implements Serializable {
    private final U64Device u64Device;

    protected <B extends U64LeafTreeTypeBuilder<B>> U64LeafTreeType(B builder) {
        super(builder);
        this.u64Device = builder.u64Device;
    }

    protected static abstract class U64LeafTreeTypeBuilder<B extends ParentBuilder<B>>
            extends ParentBuilder<B> {
        protected U64Device u64Device;

        protected U64LeafTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B u64Device(U64Device u64Device) {
            this.u64Device = u64Device;
            // builderClass.cast returns the concrete builder type, so chained calls keep the
            // subclass's setters available.
            return this.builderClass.cast(this);
        }
    }

    public static class Builder
            extends U64LeafTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        public U64LeafTreeType build() {
            // The builder's name is copied into the node value before construction, so both always
            // match.
            super.nodeValue(this.name);
            return new U64LeafTreeType(this);
        }
    }

    public static U64LeafTreeType.Builder newBuilder() {
        return new U64LeafTreeType.Builder();
    }

    public U64Device getU64Device() {
        return u64Device;
    }
}
