/*
 * Click handler that draws one of three screens into an activity, chosen by mode. Mode 0 selects a
 * tutorial chapter and shows its lessons. Mode 1 replaces the tutorial list with one lesson's
 * title, selectable body and back button. Any other mode builds a full-screen video player over
 * the VideoActivity layout and stores its views in the activity's fields for other listeners to
 * drive. Work on the new surface is left to VideoSurfaceCallback, which is registered last.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldetro.apkguard.TutorialActivity;
import com.aldetro.apkguard.VideoActivity;

public final class ViewSetupListener implements View.OnClickListener {
    /**
     * 0 for a chapter, 1 for a lesson, any other value for video playback; data is cast to match.
     */
    public final int mode;
    public final Activity activity;
    public final Object data;

    public ViewSetupListener(Activity activity, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(View v) {
        Object obj = this.data;
        Activity act = this.activity;
        switch (mode) {
            case 0:
                {
                    TutorialActivity play = (TutorialActivity) act;
                    TutorialChapter ch = (TutorialChapter) obj;
                    // currentCourse is the field mode 1 later reads for the page header.
                    play.currentCourse = ch;
                    play.showLessons();
                    return;
                }
            case 1:
                {
                    TutorialActivity play = (TutorialActivity) act;
                    TutorialPage lesson = (TutorialPage) obj;
                    // Setting currentLesson makes the index-0 back handler return to the lesson
                    // list instead of the course list.
                    play.currentLesson = lesson;
                    // The lesson page replaces the list's contents entirely rather than being
                    // appended to them.
                    play.listContainer.removeAllViews();
                    TextView head = play.headerText;
                    TutorialChapter course = play.currentCourse;
                    // With no chapter set, the header is blanked rather than left showing an
                    // earlier title.
                    head.setText(course == null ? "" : course.title);
                    TextView h = new TextView(play);
                    h.setText(play.currentLesson.title);
                    h.setTextColor(Color.rgb(0, 220, 170));
                    h.setTextSize(17.0f);
                    h.setTypeface(Typeface.DEFAULT_BOLD);
                    h.setPadding(play.dp(20), play.dp(12), play.dp(20), play.dp(12));
                    play.listContainer.addView(h);
                    TextView b = new TextView(play);
                    b.setText(play.currentLesson.body);
                    b.setTextColor(Color.rgb(215, 228, 235));
                    b.setTextSize(15.0f);
                    // Adds 5dp of extra spacing per line and leaves the multiplier at 1.
                    b.setLineSpacing(play.dp(5), 1.0f);
                    b.setPadding(play.dp(20), 0, play.dp(20), play.dp(24));
                    // The body text can be selected and copied.
                    b.setTextIsSelectable(true);
                    play.listContainer.addView(b);
                    Button back = new Button(play);
                    back.setText("‹ 返回目录");
                    back.setAllCaps(false);
                    back.setTextSize(13.0f);
                    back.setTextColor(Color.WHITE);
                    back.setBackgroundColor(Color.rgb(30, 70, 110));
                    // Index 1 clears currentLesson and redraws the lesson list, whatever the other
                    // state is.
                    back.setOnClickListener(new TutorialBackListener(play, 1));
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, play.dp(46));
                    bp.setMargins(play.dp(14), play.dp(4), play.dp(14), play.dp(10));
                    play.listContainer.addView(back, bp);
                    return;
                }
            default:
                {
                    final VideoActivity play = (VideoActivity) act;
                    // data is the video's title string; it is shown in the top bar and passed to
                    // the surface callback.
                    String ptag = (String) obj;
                    // The previous player is released and any pending auto-hide is removed from
                    // hideHandler before new controls are built, so that queued task cannot run
                    // against the fresh views.
                    play.releasePlayer();
                    play.hideHandler.removeCallbacks(play.hideControlsTask);
                    FrameLayout root = new FrameLayout(play);
                    root.setBackgroundColor(Color.BLACK);
                    // The new surface replaces the activity's surfaceView field, and the callback
                    // registered at the end is attached to it.
                    play.surfaceView = new SurfaceView(play);
                    root.addView(play.surfaceView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Taps on the video area go to VideoControlClickListener mode 5. The close
                    // button uses mode 6, play/pause uses mode 0 and the sound button uses mode 1.
                    root.setOnClickListener(new VideoControlClickListener(play, 5));
                    play.topControls = new LinearLayout(play);
                    play.topControls.setOrientation(LinearLayout.HORIZONTAL);
                    // The two bars are pinned to the top and bottom edges over the video.
                    play.topControls.setGravity(Gravity.CENTER_VERTICAL);
                    // Black at alpha 150 of 255, so the video shows through the top bar.
                    play.topControls.setBackgroundColor(Color.argb(150, 0, 0, 0));
                    play.topControls.setPadding(play.dp(6), play.dp(2), play.dp(6), play.dp(2));
                    Button back = new Button(play);
                    back.setText("✕");
                    back.setTextSize(17.0f);
                    back.setTextColor(Color.WHITE);
                    back.setBackgroundColor(Color.TRANSPARENT);
                    back.setOnClickListener(new VideoControlClickListener(play, 6));
                    play.topControls.addView(back);
                    TextView ttl = new TextView(play);
                    ttl.setText(ptag);
                    ttl.setTextColor(Color.rgb(210, 225, 235));
                    ttl.setTextSize(12.0f);
                    ttl.setPadding(play.dp(6), 0, 0, 0);
                    play.topControls.addView(ttl);
                    FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, play.dp(38));
                    tp.gravity = Gravity.TOP;
                    root.addView(play.topControls, tp);
                    play.bottomControls = new LinearLayout(play);
                    play.bottomControls.setOrientation(LinearLayout.VERTICAL);
                    play.bottomControls.setBackgroundColor(Color.argb(170, 0, 0, 0));
                    play.bottomControls.setPadding(play.dp(4), play.dp(4), play.dp(4), play.dp(6));
                    // The slider is stored as playerHolder, and the seeks it reports go to
                    // VideoSeekListener.
                    play.playerHolder = new PercentSlider(play);
                    play.playerHolder.setOnSeek(new VideoSeekListener(play));
                    // -1 is MATCH_PARENT, so the slider spans the bar's width at 56dp high.
                    play.bottomControls.addView(play.playerHolder, new LinearLayout.LayoutParams(
                                                -1, play.dp(56)));
                    LinearLayout row = new LinearLayout(play);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    play.playPauseButton = new Button(play);
                    play.playPauseButton.setText("⏸");
                    play.playPauseButton.setTextSize(16.0f);
                    play.playPauseButton.setTextColor(Color.WHITE);
                    play.playPauseButton.setBackgroundColor(Color.TRANSPARENT);
                    play.playPauseButton.setOnClickListener(new VideoControlClickListener(play, 0));
                    row.addView(play.playPauseButton);
                    play.controlButton = new Button(play);
                    play.controlButton.setText("🔊");
                    play.controlButton.setTextSize(15.0f);
                    play.controlButton.setTextColor(Color.WHITE);
                    play.controlButton.setBackgroundColor(Color.TRANSPARENT);
                    play.controlButton.setOnClickListener(new VideoControlClickListener(play, 1));
                    row.addView(play.controlButton);
                    play.timeText = new TextView(play);
                    play.timeText.setText("00:00 / 00:00");
                    play.timeText.setTextColor(Color.rgb(190, 210, 220));
                    play.timeText.setTextSize(12.0f);
                    play.timeText.setPadding(play.dp(10), 0, 0, 0);
                    row.addView(play.timeText);
                    play.bottomControls.addView(row, new LinearLayout.LayoutParams(
                                                -1, play.dp(44)));
                    // The bottom bar is 108dp tall and holds the 56dp slider and the 44dp button
                    // row.
                    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, play.dp(108));
                    bp.gravity = Gravity.BOTTOM;
                    root.addView(play.bottomControls, bp);
                    // root is kept in fullscreenContainer and is also handed to
                    // VideoSurfaceCallback below.
                    play.fullscreenContainer = root;
                    try {
                        // A failure here is ignored and playback continues
                        // in the current orientation.
                        play.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } catch (Throwable throwable) {
                    }
                    // root is added as the last child of rootLayout and fills it.
                    play.rootLayout.addView(root, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    try {
                        // Failures are ignored.
                        play.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        // Sticky immersive mode hides the status and navigation bars; a swipe
                        // shows them for a moment, then they hide again by themselves.
                        play.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    } catch (Throwable throwable) {
                    }
                    // Both bars start hidden over the video.
                    play.setControlsVisible(false);
                    // The callback is registered after root is attached. The surface is created on
                    // a later layout pass, so the callback still receives that event, along with
                    // the title and root.
                    play.surfaceView.getHolder().addCallback(
                                                             new VideoSurfaceCallback(play, ptag, root));
                    return;
                }
        }
    }
}
