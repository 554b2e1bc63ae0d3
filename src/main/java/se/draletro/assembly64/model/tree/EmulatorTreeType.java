/*
 * Holds an Emulator next to the shared node fields from TreeBaseParent. It is made through a
 * self-typed builder whose build step derives the node value from that emulator, so emulator(...)
 * must be called before build().
 */
package se.draletro.assembly64.model.tree;

import se.draletro.assembly64.model.Emulator;

public class EmulatorTreeType extends TreeBaseParent{
    private final Emulator emulator;

    protected <B extends EmulatorTreeTypeBuilder<B>> EmulatorTreeType(B builder) {
        super(builder);
        this.emulator = builder.emulator;
    }

    public Emulator getEmulator() {
        return emulator;
    }

    /**
     * Kept generic so that a further subclass can add its own setters and still have every chained
     * call return its own builder type.
     */
    protected abstract static class EmulatorTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B>{
        protected Emulator emulator;

        protected EmulatorTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B emulator(Emulator emulator) {
            this.emulator = emulator;
            return builderClass.cast(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends EmulatorTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        @Override
        public EmulatorTreeType build() {
            // This overwrites any nodeValue set earlier in the chain. If no emulator was given,
            // this line throws NullPointerException before any node is made.
            super.nodeValue(emulator.getRenderedName());
            return new EmulatorTreeType(this);
        }
    }
}
