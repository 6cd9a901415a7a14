package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reruns the whole filter after every edit. The before and during hooks do nothing.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final SearchFilterTask filterTask;

    public SearchTextWatcher(SearchFilterTask searchFilterTask) {
        this.filterTask = searchFilterTask;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        this.filterTask.run();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
