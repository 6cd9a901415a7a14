/*
 * Sets the play/pause button back to the play glyph when playback ends, skipping it if the button
 * is not yet created.
 */
package unnamed;

import android.media.MediaPlayer;

import com.aldetro.apkguard.VideoActivity;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoActivity video;

    public VideoCompletionListener(VideoActivity activity) {
        this.video = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        if (video.playPauseButton != null) {
            video.playPauseButton.setText("▶");
        }
    }
}
