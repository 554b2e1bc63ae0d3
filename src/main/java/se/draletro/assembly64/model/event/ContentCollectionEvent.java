/*
 * Immutable event that pairs a content collection with a MODE telling receivers what happened to
 * it; both values are fixed at construction and only read back.
 */
package se.draletro.assembly64.model.event;

import se.draletro.assembly64.model.ContentCollectionData;

public class ContentCollectionEvent {

  /**
   * Receivers branch on these constants, so a new constant needs handling wherever the mode is
   * checked.
   */
  public enum MODE {CREATED, MODIFIED, FOLLOW, DELETED, UNFOLLOW, COPY}

  private MODE mode;
  private ContentCollectionData contentCollectionData;

  public ContentCollectionEvent(MODE mode, ContentCollectionData contentCollectionData) {
    this.mode = mode;
    this.contentCollectionData = contentCollectionData;
  }

  public MODE getMode() {
    return mode;
  }

  public ContentCollectionData getContentCollectionData() {
    return contentCollectionData;
  }
}
