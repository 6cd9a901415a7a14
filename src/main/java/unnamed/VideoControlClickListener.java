/*
 * Dispatches clicks for the video screen's controls, with the action chosen by index. 0 toggles
 * play and pause, 1 toggles mute, 2 closes the screen, 3 opens a folder picker, 4 reloads the
 * video list and 5 shows or hides the controls. Any other index releases the player. Branches 0, 1
 * and 5 end by calling setControlsVisible on the shared VideoActivity.
 */
package unnamed;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.apkguard.VideoActivity;

/** 七个控件的统一点击分发。 */
public final class VideoControlClickListener implements View.OnClickListener {
    public final int index;
    public final VideoActivity activity;

    public VideoControlClickListener(VideoActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Stays false unless branch 5 finds the controls hidden or missing.
        boolean show = false;
        VideoActivity activity = this.activity;
        switch (this.index) {
            case 0: {
                MediaPlayer player = activity.player;
                if (player != null) {
                    try {
                        // The playing state decides the action: a playing video is paused and
                        // shows the play glyph, otherwise it starts and shows the pause glyph.
                        // Errors from a player in the wrong state are swallowed.
                        boolean playing = player.isPlaying();
                        MediaPlayer current = activity.player;
                        try {
                            if (playing) {
                                current.pause();
                                activity.playPauseButton.setText("▶");
                            } else {
                                current.start();
                                activity.playPauseButton.setText("⏸");
                            }
                        } catch (Throwable ignored) {
                        }
                    } catch (Throwable ignored) {
                    }
                    // Controls are shown only when a player exists; with no player, this click
                    // does nothing.
                    activity.setControlsVisible(true);
                }
                return;
            }
            case 1: {
                // Muting sets volume 0, unmuting restores full volume.
                activity.muted = !activity.muted;
                // The flag flips even when there is no player, and the button label follows the
                // flag either way.
                MediaPlayer player = activity.player;
                if (player != null) {
                    float volume = activity.muted ? 0.0f : 1.0f;
                    try {
                        player.setVolume(volume, volume);
                    } catch (Throwable ignored) {
                    }
                }
                TextView controlButton = activity.controlButton;
                if (controlButton != null) {
                    controlButton.setText(activity.muted ? "🔇" : "🔊");
                }
                activity.setControlsVisible(true);
                return;
            }
            case 2:
                activity.finish();
                return;
            case 3: {
                try {
                    // The read grant is asked for as persistable, so folder access can be kept across restarts.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // The chosen folder comes back through the activity's result callback under
                    // REQ_TREE.
                    activity.startActivityForResult(intent, VideoActivity.REQ_TREE);
                } catch (Throwable e) {
                    // This is reached, for example, when no app on the device handles the folder
                    // picker intent.
                    Toast.makeText(activity, "打不开文件选择器：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 4: {
                activity.refreshVideoList();
                return;
            }
            case 5: {
                View controls = activity.topControls;
                // Controls that are missing or hidden get shown; visible ones get hidden.
                if (controls == null || controls.getVisibility() != View.VISIBLE) {
                    show = true;
                }
                activity.setControlsVisible(show);
                return;
            }
            default: {
                // Every index above 5 lands here.
                activity.releasePlayer();
                return;
            }
        }
    }
}
