package se.draletro.assembly64.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.service.SearchService;

public class SidifyUtil {

  /**
   * Get sid-data for playlist items, might be a few sids in them.
   *
   * @param items to get for.
   * @return the .sid content entries for each item.
   */
  public static List<List<ContentEntry>> getContentEntriesForPlaylistItems(List<SidifyTrack> items) {

    // Collect the .sid-files of each playlist item.
    final List<List<ContentEntry>> contentEntries = new ArrayList();


    // Runs one search per track. Each inner list keeps only paths ending in ".sid" in any case,
    // may be empty, and sits at the same index as its track.
    for (SidifyTrack sidifyTrack : items) {


      final ContentEntryContainer entryInfo = SearchService.getInstance().
          getSearchItems(sidifyTrack.getItemId(), sidifyTrack.getCategoryId());


      contentEntries.add(
          entryInfo.getContentEntry().stream()
              .filter(item -> item.getPathId().toLowerCase().endsWith(".sid"))
              .collect(Collectors.toList()));
    }
    return contentEntries;
  }

  /**
   * Flatten and enrich entries. Content entries and entries, size must be the same.
   *
   * @param selectedItems items to enrich.
   * @param contentEntries entries to add.
   * @return a flattened list of tracks, one per content entry.
   */
  public static List<SidifyTrack> flattenAndEnrichEntries(
      List<SidifyTrack> selectedItems, List<List<ContentEntry>> contentEntries) {
    // Enrich all entries with full playlist information.

    if (selectedItems.size() != contentEntries.size()) {
      throw new IllegalStateException("?!?!?!?");
    }
    // Equal sizes keep both iterators in step, so each track is paired with the entries found for
    // it. The entries are changed in place, each getting its track as full playlist info.
    Iterator<SidifyTrack> items = selectedItems.iterator();
    Iterator<List<ContentEntry>> contentItems = contentEntries.iterator();
    while (items.hasNext()) {
      SidifyTrack currEntry = items.next();
      List<ContentEntry> currContentsForEntry = contentItems.next();
      for (ContentEntry entry : currContentsForEntry) {
        entry.setFullPlaylistInfo(currEntry);
      }
    }

    // Yields one track per .sid entry, taking item and category from the parent and the path from
    // the entry. Tracks with no .sid files drop out.
    return
        contentEntries.stream().flatMap(item -> item.stream()).collect(Collectors.toList())
            .stream()
            .map(item -> new SidifyTrack(item.getFullPlaylistInfo().getItemId(),
                item.getFullPlaylistInfo().getCategoryId(), item.getPathId()))
            .collect(Collectors.toList());
  }

  /**
   * Get a list of all entries and attach full information of the playlists to.
   *
   * @param selectedItems entries used to get the content.
   * @return all the entries as SidifyTracks for subtunes as well, but we attach parent to each
   * subtune.
   */
  public static List<SidifyTrack> getFlattenedPlaylistEntries(
      List<SidifyTrack> selectedItems) {
    // Get all entries for the items.
    final List<List<ContentEntry>> contentEntries
        = SidifyUtil.getContentEntriesForPlaylistItems(selectedItems);

    // Enrich all entries with full playlist information.
    if (selectedItems.size() != contentEntries.size()) {
      throw new IllegalStateException("?!?!?!?");
    }
    // Uses the same pairing and flattening as flattenAndEnrichEntries, applied to freshly searched
    // entries.
    Iterator<SidifyTrack> items = selectedItems.iterator();
    Iterator<List<ContentEntry>> contentItems = contentEntries.iterator();
    while (items.hasNext()) {
      SidifyTrack currEntry = items.next();
      List<ContentEntry> currContentsForEntry = contentItems.next();
      for (ContentEntry entry : currContentsForEntry) {
        entry.setFullPlaylistInfo(currEntry);
      }
    }

    return
        contentEntries.stream().flatMap(item -> item.stream()).collect(Collectors.toList())
            .stream()
            .map(item -> new SidifyTrack(item.getFullPlaylistInfo().getItemId(),
                item.getFullPlaylistInfo().getCategoryId(), item.getPathId()))
            .collect(Collectors.toList());
  }

}
