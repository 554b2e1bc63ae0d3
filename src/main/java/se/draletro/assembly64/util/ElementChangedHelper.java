/*
 * Keeps a snapshot of values taken at construction and reports whether a new set differs from it
 * position by position, using equals and treating two nulls as equal; the snapshot is never
 * updated.
 */
package se.draletro.assembly64.util;

import java.util.ArrayList;
import java.util.List;

public class ElementChangedHelper {

    private List<Object> items = new ArrayList<>();

    public ElementChangedHelper(Object... vals) {
        for (Object val : vals) {
            items.add(val);
        }
    }

    public boolean wasChanged(Object... vals) {
        // Throws when the counts differ, since values are compared by position.
        if (items.size() != vals.length) {
            throw new IllegalArgumentException("Nof items does not match");
        }
        int i = 0;
        for (Object val : vals) {
            if (val == null && items.get(i) != null) {
                return true;
            }
            if (val != null || items.get(i) != null) {
                if (!val.equals(items.get(i))) {
                    return true;
                }
            }
            i++;
        }
        return false;
    }
}
