/*
 * Runs once prepareAsync finishes. It records the duration in milliseconds on VideoActivity,
 * starts playback, sets the pause glyph and a zero-time label, and restarts the activity's
 * progress task.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.TextView;

import com.aldetro.apkguard.VideoActivity;

/** prepare 成功后起播，并把总时长记到界面。 */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final VideoActivity activity;

    public VideoPreparedListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        VideoActivity act = activity;
        VideoProgressTask tick = act.progressUpdater;
        Handler ticker = act.progressHandler;
        // The duration is stored first so VideoSeekListener, which refuses to seek while duration
        // is 0 or less, can use it.
        act.duration = mp.getDuration();
        mp.start();
        TextView playPauseButton = act.playPauseButton;
        if (playPauseButton != null) {
            playPauseButton.setText("⏸");
        }
        TextView timeText = act.timeText;
        if (timeText != null) {
            timeText.setText("00:00 / ".concat(VideoActivity.formatTime(act.duration)));
        }
        // Removing first keeps at most one pending copy of the progress task on this handler.
        ticker.removeCallbacks(tick);
        ticker.post(tick);
    }
}
