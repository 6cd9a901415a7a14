/*
 * Sorts boxed list positions by the label stored at each position, ignoring case, and never moves
 * the labels themselves.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;

public final class IndexedNameComparator implements Comparator {
    public final ArrayList labels;

    public IndexedNameComparator(ArrayList labels) {
        this.labels = labels;
    }

    @Override
    public final int compare(Object a, Object b) {
        // Both arguments must be Integer indices within labels; for labels ["b", "A"], index 1
        // sorts before index 0.
        return ((String) labels.get(((Integer) a).intValue()))
                .compareToIgnoreCase((String) labels.get(((Integer) b).intValue()));
    }
}
