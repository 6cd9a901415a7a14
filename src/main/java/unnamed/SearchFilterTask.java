/*
 * Filters the full label list by the search box text into the matched lists, then tells the
 * adapter and updates the count line. Matching is a case-insensitive substring test on labels
 * only, and an empty or blank query keeps every entry. The matched lists are cleared and refilled
 * in place, so every holder of those list objects sees the new result.
 */
package unnamed;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class SearchFilterTask implements Runnable {
    public final EditText input;
    public final ArrayList matchedLabels;
    public final ArrayList matchedPackages;
    public final List allLabels;
    public final List allPackages;
    public final ArrayAdapter adapter;
    public final TextView countView;

    public SearchFilterTask(EditText input, ArrayList matchedLabels, ArrayList matchedPackages, List allLabels,
            List allPackages, ArrayAdapter adapter, TextView countView) {
        this.input = input;
        this.matchedLabels = matchedLabels;
        this.matchedPackages = matchedPackages;
        this.allLabels = allLabels;
        this.allPackages = allPackages;
        this.adapter = adapter;
        this.countView = countView;
    }

    @Override
    public final void run() {
        String query = this.input.getText().toString().trim().toLowerCase();
        this.matchedLabels.clear();
        this.matchedPackages.clear();
        // allLabels and allPackages are walked by the same index, so they must stay parallel and
        // allPackages must be at least as long.
        for (int i = 0; i < this.allLabels.size(); i++) {
            if (query.isEmpty() || ((String) this.allLabels.get(i)).toLowerCase().contains(query)) {
                this.matchedLabels.add(this.allLabels.get(i));
                this.matchedPackages.add(this.allPackages.get(i));
            }
        }
        this.adapter.notifyDataSetChanged();
        // For 3 matches out of 40 apps this reads "匹配 3 / 共 40 个".
        this.countView.setText("匹配 " + this.matchedLabels.size() + " / 共 " + this.allLabels.size() + " 个");
    }
}
