package unnamed;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Sorts Integer indices by the labels at those positions, ignoring case. An index outside the list
 * throws.
 */
public final class IndexedNameComparator implements Comparator {
    public final ArrayList labels;

    public IndexedNameComparator(ArrayList arrayList) {
        this.labels = arrayList;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        ArrayList arrayList = this.labels;
        return ((String) arrayList.get(((Integer) obj).intValue()))
                .compareToIgnoreCase((String) arrayList.get(((Integer) obj2).intValue()));
    }
}
