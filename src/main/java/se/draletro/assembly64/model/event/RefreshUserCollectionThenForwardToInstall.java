/*
 * Same shape as the download collection event: an artifact with an optional list of items to
 * delete, where a null list signals an add.
 */
package se.draletro.assembly64.model.event;

import java.util.List;

import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.ContentCollectionItem;

public class RefreshUserCollectionThenForwardToInstall {

  private Artifact artifact;
  private List<ContentCollectionItem> itemsToDelete;

  /**
   * Passing no list stores null, so the event reports isAdd true.
   */
  public RefreshUserCollectionThenForwardToInstall(Artifact artifact) {
    this(artifact, null);
  }

  public RefreshUserCollectionThenForwardToInstall(Artifact artifact, List<ContentCollectionItem> itemsToDelete) {
    this.artifact = artifact;
    this.itemsToDelete = itemsToDelete;
  }

  public Artifact getArtifact() {
    return artifact;
  }

  /**
   * The decision rests on null only, so an empty list (for example List.of()) yields isDelete
   * true.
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
