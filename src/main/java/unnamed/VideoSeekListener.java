/*
 * Turns a seek-bar fraction into a playback position on VideoActivity's player, then updates the
 * time label and shows the controls. With continueProgress set, it also restarts the progress
 * task.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.TextView;

import com.aldetro.apkguard.VideoActivity;

/** 进度条拖动：按比例跳转并刷新时间显示。 */
public final class VideoSeekListener implements OnSeekListener {
    public final VideoActivity activity;

    public VideoSeekListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void seekToFraction(float fraction, boolean continueProgress) {
        VideoActivity act = activity;
        VideoProgressTask tick = act.progressUpdater;
        Handler ticker = act.progressHandler;
        MediaPlayer player = act.player;
        if (player == null) {
            return;
        }
        // duration is set in onPrepared. Zero or less means nothing seekable
        // yet.
        int duration = act.duration;
        if (duration <= 0) {
            return;
        }
        // The position is the fraction times the duration in milliseconds: 0.25 of a 200000 ms
        // clip seeks to 50000 ms.
        int pos = (int) (fraction * duration);
        // A failed seek is ignored, but the label below still shows the requested position.
        try {
            player.seekTo(pos);
        } catch (Throwable e) {
        }
        TextView timeText = act.timeText;
        if (timeText != null) {
            timeText.setText(new StringBuilder(VideoActivity.formatTime(pos)).append(" / ").append(VideoActivity.formatTime(act.duration)).toString());
        }
        act.setControlsVisible(true);
        if (continueProgress) {
            // Removing before posting keeps only a single progress task pending.
            ticker.removeCallbacks(tick);
            ticker.post(tick);
        }
    }
}
