/*
 * Runnable for the video screen, whose kind selects the job. Kind 0 is a self-reposting poll that
 * moves the progress bar and time label to the player's position every 500 ms. Any other kind
 * hides the playback controls.
 */
package unnamed;

import com.aldetro.apkguard.VideoActivity;

public final class VideoProgressTask implements Runnable {
    public final int kind;
    public final VideoActivity activity;

    public VideoProgressTask(VideoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // duration is the total length, and checking it is above 0 avoids
                // dividing by zero.
                if (activity.player != null && activity.duration > 0) {
                    try {
                        int currentPosition = activity.player.getCurrentPosition();
                        // The bar is left alone while the user drags it, so the poll does not pull
                        // the thumb away; e.g. 30000 ms into 120000 gives 0.25.
                        if (activity.playerHolder != null && !activity.playerHolder.dragging) {
                            activity.playerHolder.setPct((float) currentPosition * 1.0f / (float) activity.duration);
                        }
                        if (activity.timeText != null) {
                            activity.timeText.setText(VideoActivity.formatTime(currentPosition) + " / " + VideoActivity.formatTime(activity.duration));
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // Reposts even when the player is missing or the duration is unknown, so polling
                // continues until the task is removed from progressHandler.
                activity.progressHandler.postDelayed(this, 500L);
                break;
                
            default:
                activity.setControlsVisible(false);
                break;
        }
    }
}
