/*
 * Event carrying an artifact plus an optional list of collection items, where whether the list is
 * null decides if the event means an add or a delete.
 */
package se.draletro.assembly64.model.event;

import java.util.List;

import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.ContentCollectionItem;

public class DownloadUserCollectionEvent {

  private Artifact artifact;
  private List<ContentCollectionItem> itemsToDelete;

  /**
   * Single-argument form stores a null list, which makes isAdd true.
   */
  public DownloadUserCollectionEvent(Artifact artifact) {
    this(artifact, null);
  }

  public DownloadUserCollectionEvent(Artifact artifact, List<ContentCollectionItem> itemsToDelete) {
    this.artifact = artifact;
    this.itemsToDelete = itemsToDelete;
  }

  public Artifact getArtifact() {
    return artifact;
  }

  /**
   * Only null counts as an add: an empty list still makes isDelete true and isAdd false.
   */
  public boolean isAdd() {
    return itemsToDelete == null;
  }

  public boolean isDelete() {
    return !isAdd();
  }

  public List<ContentCollectionItem> getItemsToDelete() {
    return itemsToDelete;
  }

}
