package se.draletro.assembly64.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for lists.
 *
 * @param <T> type.
 */
public class ListUtil<T> {
  /**
   * Partition a list.
   *
   * @param list list to partition.
   * @param size the partition size.
   * @return a list of list.
   */
  public static <T> List<List<T>> partition(List<T> list, int size) {
    // Chunks are subList views of the input, kept in order, and the last may be shorter. For
    // example, 10 items with size 3 give [0,3) [3,6) [6,9) [9,10). A size of 0 throws
    // ArithmeticException.
    List<List<T>> elems = new ArrayList<>();
    int partitionSize = list.size() / size;
    for (int i = 0; i <= partitionSize; i++) {
      List<T> sublist = null;

      // When size divides the length evenly, the extra last pass starts at list.size(), and the
      // second check skips that empty chunk. An empty list gives an empty result.
      if ((i * size) + size < list.size()) {
        sublist = list.subList(i * size, (i + 1) * size);
        elems.add(sublist);
      } else if ((i * size) - list.size() != 0) {
        sublist = list.subList(i * size, list.size());
        elems.add(sublist);
      }
    }
    return elems;
  }

  /**
   * Creates a sublist up to a specified length.
   *
   * @param list the list to cut.
   * @param max the max length of sublist.
   * @return the cut list, or the full list if it´s smaller.
   */
  public static List subList(List list, int max) {
    if (list.size() > max) {
      return list.subList(0, max);
    }
    return list;
  }

}
