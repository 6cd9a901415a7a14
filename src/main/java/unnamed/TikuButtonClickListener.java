/*
 * Dispatches question-screen buttons on TikuActivity by action code: back, submit, next and, by
 * default, showing the current bank again. Each case reads or changes the activity's public state
 * fields directly.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import com.aldetro.apkguard.TikuActivity;

public final class TikuButtonClickListener implements View.OnClickListener {
    public final int action;
    public final TikuActivity activity;

    public TikuButtonClickListener(TikuActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        TikuActivity tikuActivity = this.activity;
        switch (action) {
            case 0:
                // Back works in two steps: with a bank open it returns to the bank list, and only
                // with no bank open does it close the activity.
                if (tikuActivity.currentBank != null) {
                    tikuActivity.currentBank = null;
                    tikuActivity.showBankList();
                    return;
                }
                tikuActivity.finish();
                return;
            case 1:
                // Submitting with nothing selected only shows a toast and changes no state.
                if (tikuActivity.selectedOptions.isEmpty()) {
                    Toast.makeText(tikuActivity, "先选答案", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    tikuActivity.submitAnswer();
                    return;
                }
            case 2:
                // The index is advanced before showNextQuestion runs, so that method sees the new
                // position.
                tikuActivity.questionIndex++;
                tikuActivity.showNextQuestion();
                return;
            default:
                tikuActivity.showBank(tikuActivity.currentBank);
                return;
        }
    }
}
