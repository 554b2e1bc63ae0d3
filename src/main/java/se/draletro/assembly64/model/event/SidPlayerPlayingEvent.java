/*
 * Event reporting whether the player is playing, paused, and whether the change came from outside.
 */
package se.draletro.assembly64.model.event;

public class SidPlayerPlayingEvent {

  private boolean playing;
  private boolean paused;
  private boolean externalEvent;

  public SidPlayerPlayingEvent(boolean playing, boolean paused, boolean externalEvent) {
    this.playing = playing;
    this.externalEvent = externalEvent;
    this.paused = paused;
  }

  /**
   * Two-argument form always sets paused to false.
   */
  public SidPlayerPlayingEvent(boolean playing, boolean externalEvent) {
    this(playing, false, externalEvent);
  }

  public boolean isPlaying() {
    return playing;
  }

  public boolean isExternalEvent() {
    return externalEvent;
  }

  public boolean isPaused() {
    return paused;
  }

}
