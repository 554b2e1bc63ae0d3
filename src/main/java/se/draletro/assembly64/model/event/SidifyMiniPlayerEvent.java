/*
 * Mini-player button event whose five flags are set through a builder; each flag starts false and
 * can only be switched on.
 */
package se.draletro.assembly64.model.event;

public class SidifyMiniPlayerEvent {

  // Buttons
  private boolean prevTrack;
  private boolean prevSubTrack;
  private boolean playing;
  private boolean nextSubTrack;
  private boolean nextTrack;

  /**
   * Values are copied from the builder, so later calls on the same builder don't change events
   * already built.
   */
  private SidifyMiniPlayerEvent(Builder builder) {
    prevTrack = builder.prevTrack;
    prevSubTrack = builder.prevSubTrack;
    playing = builder.playing;
    nextSubTrack = builder.nextSubTrack;
    nextTrack = builder.nextTrack;
  }

  public boolean isPrevSubTrack() {
    return prevSubTrack;
  }

  public boolean isNextSubTrack() {
    return nextSubTrack;
  }

  public boolean isNextTrack() {
    return nextTrack;
  }

  public boolean isPlaying() {
    return playing;
  }

  public boolean isPrevTrack() {
    return prevTrack;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Each setter only turns its flag on and returns the builder, so calls chain in any order and
   * several flags can be true together, e.g. newBuilder().playing().nextTrack().build().
   */
  public static final class Builder {
    private boolean prevTrack;
    private boolean prevSubTrack;
    private boolean playing;
    private boolean nextSubTrack;
    private boolean nextTrack;

    /**
     * Private constructor makes newBuilder the only entry point.
     */
    private Builder() {
    }

    public Builder prevTrack() {
      prevTrack = true;
      return this;
    }

    public Builder prevSubTrack() {
      prevSubTrack = true;
      return this;
    }

    public Builder playing() {
      playing = true;
      return this;
    }

    public Builder nextSubTrack() {
      nextSubTrack = true;
      return this;
    }

    public Builder nextTrack() {
      nextTrack = true;
      return this;
    }

    /**
     * Calling build again on the same builder gives a new event holding its current flags.
     */
    public SidifyMiniPlayerEvent build() {
      return new SidifyMiniPlayerEvent(this);
    }
  }
}
