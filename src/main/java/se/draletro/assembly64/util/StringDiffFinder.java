package se.draletro.assembly64.util;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Find diffs between strings.
 */
public class StringDiffFinder {

  /**
   * Check diffs between two strings, return a Pair with start/endpoint of changed region.
   *
   * @param oldValue old value.
   * @param newValue new value.
   * @return pair with start/endindex.
   */
  public static Pair<Integer, Integer> findChangedRegion(String oldValue, String newValue) {
    // Returns the first differing run with an inclusive end, so "abcd" vs "aXYd" gives (1, 2).
    // Each value is -1 where none is found, and a run reaching the end of the shorter string keeps
    // end at -1.
    char[] oldChars = oldValue.toCharArray();
    char[] newChars = newValue.toCharArray();

    int oldLen = oldChars.length;
    int newLen = newChars.length;
    int diffStart = -1;
    int diffEnd = -1;

    // Only compare the range both strings share.
    for (int i = 0; i < Math.min(oldLen, newLen); i++) {
      if (diffStart == -1 && oldChars[i] != newChars[i]) {
        diffStart = i;
      }
      if (diffEnd == -1 && diffStart != -1 && oldChars[i] == newChars[i]) {
        diffEnd = (i - 1);
        break;
      }
    }
    return Pair.of(diffStart, diffEnd);
  }
}
