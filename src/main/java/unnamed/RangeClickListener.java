/*
 * Click handler for the quiz screen whose action code picks the step: code 0 moves to the next
 * question, code 1 answers false and any other code answers true. Moving past the end of the order
 * array resets index, score and button label, then shows the first question again.
 */
package unnamed;

import android.view.View;

import com.aldetro.apkguard.RangeActivity;

public final class RangeClickListener implements View.OnClickListener {
    public final int action;
    public final RangeActivity activity;

    public RangeClickListener(RangeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Only an index at or past the end restarts; from the last valid index it is
                // incremented to order.length first, so the restart comes on the following click.
                if (activity.index >= activity.order.length) {
                    activity.index = 0;
                    activity.correct = 0;
                    activity.answered = 0;
                    activity.nextButton.setText("下一题");
                    activity.showQuestion();
                    return;
                } else {
                    activity.index++;
                    activity.showQuestion();
                }
                break;
                
            case 1:
                activity.checkAnswer(false);
                break;
                
            default:
                activity.checkAnswer(true);
                break;
        }
    }
}
