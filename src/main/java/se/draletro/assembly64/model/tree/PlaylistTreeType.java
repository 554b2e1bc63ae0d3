/*
 * Wraps a PlaylistInfo and takes the node's name from it instead of from the builder's name.
 * Because the base toString calls getName(), the display text also comes from the PlaylistInfo.
 */
package se.draletro.assembly64.model.tree;

import se.draletro.assembly64.model.PlaylistInfo;

public class PlaylistTreeType extends TreeBaseParent {
    private final PlaylistInfo playlistInfo;

    protected <B extends PlaylistTreeTypeBuilder<B>> PlaylistTreeType(B builder) {
        super(builder);
        this.playlistInfo = builder.playlistInfo;
    }

    public PlaylistInfo getPlaylistInfo() {
        return playlistInfo;
    }

    @Override
    public String getName() {
        return playlistInfo.getName();
    }

    protected abstract static class PlaylistTreeTypeBuilder<B extends ParentBuilder<B>> extends ParentBuilder<B> {
        protected PlaylistInfo playlistInfo;

        protected PlaylistTreeTypeBuilder(Class<B> builderClass) {
            super(builderClass);
        }

        public B playlistInfo(PlaylistInfo playlistInfo) {
            this.playlistInfo = playlistInfo;
            return builderClass.cast(this);
        }
    }


    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends PlaylistTreeTypeBuilder<Builder> {

        public Builder() {
            super(Builder.class);
        }

        @Override
        public PlaylistTreeType build() {
            return new PlaylistTreeType(this);
        }
    }

}
