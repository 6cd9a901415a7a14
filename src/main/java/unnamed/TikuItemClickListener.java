package unnamed;

import android.view.View;

import com.aldetro.apkguard.TikuActivity;

import java.util.TreeSet;

/**
 * Handles a tap on one answer option. Taps are ignored once the question is answered.
 */
public final class TikuItemClickListener implements View.OnClickListener {
    public final TikuActivity activity;
    public final int optionIndex;

    public TikuItemClickListener(TikuActivity tikuActivity, int i) {
        this.activity = tikuActivity;
        this.optionIndex = i;
    }

    @Override
    public final void onClick(View view) {
        TreeSet treeSet = this.activity.selectedOptions;
        if (!this.activity.answered) {
            // multi-choice toggles the option, single choice submits right away
            if (this.activity.currentQuestion.multipleChoice) {
                if (treeSet.contains(this.optionIndex)) {
                    treeSet.remove(this.optionIndex);
                } else {
                    treeSet.add(this.optionIndex);
                }
                // Redraws after toggling. Submission waits for the submit button.
                this.activity.showOptions(null);
                treeSet.isEmpty();
                return;
            }
            // Single choice drops any earlier selection before submitting.
            treeSet.clear();
            treeSet.add(this.optionIndex);
            this.activity.submitAnswer();
        }
    }
}
