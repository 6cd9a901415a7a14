/*
 * Re-runs the search filter after every edit of the watched text, so the list follows each
 * keystroke; the other two TextWatcher hooks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {
    public final SearchFilterTask filterTask;

    public SearchTextWatcher(SearchFilterTask filterTask) {
        this.filterTask = filterTask;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The filter runs synchronously in the text-change callback, so each keystroke rescans the
        // whole list.
        this.filterTask.run();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
