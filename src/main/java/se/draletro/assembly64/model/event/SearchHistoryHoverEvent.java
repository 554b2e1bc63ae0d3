/*
 * Hover event for search history made through three factories, so the combination in with no delay
 * can't be built.
 */
package se.draletro.assembly64.model.event;

public class SearchHistoryHoverEvent {

  private boolean in;
  private boolean delay;

  public static SearchHistoryHoverEvent ofCloseImmediately() {
    return new SearchHistoryHoverEvent(false, false);
  }

  public static SearchHistoryHoverEvent ofInWithDelay() {
    return new SearchHistoryHoverEvent(true, true);
  }

  public static SearchHistoryHoverEvent ofOutWithDelay() {
    return new SearchHistoryHoverEvent(false, true);
  }

  /**
   * Private constructor, so every instance comes from one of the three factories above.
   */
  private SearchHistoryHoverEvent(boolean in, boolean delay) {
    this.in = in;
    this.delay = delay;
  }

  public boolean isIn() {
    return in;
  }

  public boolean isDelay() {
    return delay;
  }
}
