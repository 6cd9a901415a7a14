/*
 * Back-button handler for the tutorial screens. Index 0 steps back one level, depending on which
 * of the activity's lesson and course fields is set. Any other index always returns to the lesson
 * list.
 */
package unnamed;

import android.view.View;

import com.aldetro.apkguard.TutorialActivity;

public final class TutorialBackListener implements View.OnClickListener {
    public final int index;
    public final TutorialActivity activity;

    public TutorialBackListener(TutorialActivity activity, int index) {
        this.index = index; this.activity = activity;
    }

    @Override
        public final void onClick(View v) {
        TutorialActivity play = this.activity;
        switch(index){
            case 0: {
                    // The lesson is checked before the course, so back from an open page goes to
                    // the lesson list. Only when neither is set does the activity finish.
                    if (play.currentLesson != null) {
                        play.currentLesson = null; play.showLessons();
                    } else if (play.currentCourse != null) {
                        play.currentCourse = null; play.showCourseList();
                    } else {
                        play.finish();
                    }
                    return;
                }
            default:{
                    play.currentLesson = null;
                    play.showLessons();
                }
        }
        return;
    }
}
