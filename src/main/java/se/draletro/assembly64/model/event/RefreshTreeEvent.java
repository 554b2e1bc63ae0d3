/*
 * Event describing a tree refresh: whether to re-initialise, which trees, and which areas, with
 * constructors filling in defaults.
 */
package se.draletro.assembly64.model.event;

import se.draletro.assembly64.Support;

public class RefreshTreeEvent {

  private boolean reInit;
  private Support.TREES treesToRefresh;
  private Support.TREE_AREAS[] refreshAreas;

  /**
   * Re-init form targets both trees and all areas, unlike the no-argument form, which targets only
   * the left tree.
   */
  public RefreshTreeEvent(boolean reInit) {
    this(reInit, Support.TREES.BOTH, Support.TREE_AREAS.ALL);
  }

  public RefreshTreeEvent(boolean reInit, Support.TREES treesToRefresh, Support.TREE_AREAS... refreshAreas) {
    this.reInit = reInit;
    this.treesToRefresh = treesToRefresh;
    this.refreshAreas = refreshAreas;
  }

  public RefreshTreeEvent() {
    // Defaults: no re-init, left tree, areas holding just ALL, so new RefreshTreeEvent() yields
    // (false, LEFT, [ALL]).
    this(false, Support.TREES.LEFT, Support.TREE_AREAS.ALL);
  }

  public RefreshTreeEvent(Support.TREE_AREAS... refreshAreas) {
    this(false, Support.TREES.LEFT, refreshAreas);
  }

  /**
   * Shortcut that swaps the left-tree default for both trees while keeping re-init off.
   */
  public static RefreshTreeEvent refreshBothTreesForAreas(Support.TREE_AREAS... refreshAreas) {
    return new RefreshTreeEvent(Support.TREES.BOTH, refreshAreas);
  }

  public RefreshTreeEvent(Support.TREES trees, Support.TREE_AREAS... refreshAreas) {
    this(false, trees, refreshAreas);
  }

  public boolean isReInit() {
    return reInit;
  }

  public Support.TREES getTreesToRefresh() {
    // A null tree selection, which any constructor receiving a null TREES argument can store, is
    // reported as BOTH.
    return treesToRefresh == null ? Support.TREES.BOTH : treesToRefresh;
  }

  /**
   * The varargs array is returned as given; calling with no areas gives an empty array, not ALL.
   */
  public Support.TREE_AREAS[] getRefreshAreas() {
    return refreshAreas;
  }


}
