/*
 * Wraps a SidifyTrack and overrides getName with the track's masked name. Since the base toString
 * delegates to getName, the display text is the masked name too, and the name passed to the
 * builder is not used by either method.
 */
package se.draletro.assembly64.model.tree;

import se.draletro.assembly64.model.SidifyTrack;

public class SidifyTrackTreeType extends TreeBaseParent {

    private final SidifyTrack sidifyTrack;

    protected <B extends SidifyTrackTreeTypeBuilder<B>> SidifyTrackTreeType(B builder) {
        super(builder);
        this.sidifyTrack = builder.sidifyTrack;
    }

    public SidifyTrack getSidifyTrack() {
        return sidifyTrack;
    }

    protected abstract static class SidifyTrackTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected SidifyTrack sidifyTrack;

        protected SidifyTrackTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B sidifyTrack(SidifyTrack sidifyTrack) {
            this.sidifyTrack = sidifyTrack;
            return builderClass.cast(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends SidifyTrackTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        @Override
        public SidifyTrackTreeType build() {
            return new SidifyTrackTreeType(this);
        }
    }

    @Override
    public String getName() {
        return sidifyTrack.getNameMasked();
    }
}
