/*
 * Handles a tap on the answer option at optionIndex, changing the activity's shared
 * selectedOptions set. Taps are ignored once the question is answered. A multiple-choice question
 * redraws the options after each change, and a single-choice question replaces the selection and
 * submits.
 */
package unnamed;

import android.view.View;

import com.aldetro.apkguard.TikuActivity;

import java.util.TreeSet;

public final class TikuItemClickListener implements View.OnClickListener {
    public final TikuActivity activity;
    public final int optionIndex;

    public TikuItemClickListener(TikuActivity activity, int optionIndex) {
        this.activity = activity;
        this.optionIndex = optionIndex;
    }

    @Override
    public final void onClick(View view) {
        // A TreeSet keeps the selected indices in ascending order, and contains and remove box
        // optionIndex to Integer.
        TreeSet selected = this.activity.selectedOptions;
        if (!this.activity.answered) {
            // multi-choice toggles the option, single choice submits right away
            if (this.activity.currentQuestion.multipleChoice) {
                if (selected.contains(this.optionIndex)) {
                    selected.remove(this.optionIndex);
                } else {
                    selected.add(this.optionIndex);
                }
                this.activity.showOptions(null);
                return;
            }
            // The set is cleared first so a single-choice submission holds exactly this one
            // option.
            selected.clear();
            selected.add(this.optionIndex);
            this.activity.submitAnswer();
        }
    }
}
