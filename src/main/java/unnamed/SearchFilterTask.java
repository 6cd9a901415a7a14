package unnamed;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds the matched lists from the full lists for the current query. allPackages must be
 * index-aligned with allLabels and at least as long.
 */
public final class SearchFilterTask implements Runnable {
    public final EditText input;
    public final ArrayList matchedLabels;
    public final ArrayList matchedPackages;
    public final List allLabels;
    public final List allPackages;
    public final ArrayAdapter adapter;
    public final TextView countView;

    public SearchFilterTask(EditText editText, ArrayList arrayList, ArrayList arrayList2, List list, List list2,
            ArrayAdapter arrayAdapter, TextView textView) {
        this.input = editText;
        this.matchedLabels = arrayList;
        this.matchedPackages = arrayList2;
        this.allLabels = list;
        this.allPackages = list2;
        this.adapter = arrayAdapter;
        this.countView = textView;
    }

    @Override
    public final void run() {
        // The query is trimmed and lowercased, and an empty query matches every item.
        String lowerCase = this.input.getText().toString().trim().toLowerCase();
        this.matchedLabels.clear();
        this.matchedPackages.clear();
        for (int i = 0; i < this.allLabels.size(); i++) {
            // Case-insensitive substring match on labels only.
            if (lowerCase.isEmpty() || ((String) this.allLabels.get(i)).toLowerCase().contains(lowerCase)) {
                this.matchedLabels.add((String) this.allLabels.get(i));
                this.matchedPackages.add((String) this.allPackages.get(i));
            }
        }
        // Refreshed only after both matched lists are rebuilt.
        this.adapter.notifyDataSetChanged();
        this.countView.setText("匹配 " + this.matchedLabels.size() + " / 共 " + this.allLabels.size() + " 个");
    }
}
