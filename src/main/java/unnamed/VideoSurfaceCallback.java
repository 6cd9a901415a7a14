/*
 * Ties a MediaPlayer to the video surface's lifecycle. When the surface appears, any earlier
 * player is torn down and a new one is built from videos/ plus fileName in the assets. The new
 * player is wired to the prepared, error and completion listeners and prepared asynchronously.
 * When the surface goes away, the player is only paused. The player lives in VideoActivity.player,
 * which the other video listeners share.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.aldetro.apkguard.VideoActivity;

/** Surface 就绪时从 assets/videos 打开视频并异步准备播放；Surface 销毁时暂停。 */
public final class VideoSurfaceCallback implements SurfaceHolder.Callback {
    public final VideoActivity activity;
    public final String fileName;

    public VideoSurfaceCallback(VideoActivity activity, String fileName, FrameLayout root) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        String fileName = this.fileName;
        VideoActivity activity = this.activity;
        // A new surface means starting fresh: the old player is detached, stopped and released,
        // each step in its own try so one failure does not skip the rest.
        if (activity.player != null) {
            try {
                activity.player.setDisplay(null);
            } catch (Throwable ignored) {
            }
            try {
                if (activity.player.isPlaying()) {
                    activity.player.stop();
                }
            } catch (Throwable ignored) {
            }
            try {
                activity.player.release();
            } catch (Throwable ignored) {
            }
            activity.player = null;
        }
        try {
            // openFd needs the asset stored uncompressed. The offset and length select the file
            // inside the APK. The player keeps its own copy of the descriptor, so ours is closed.
            AssetFileDescriptor fd = activity.getAssets().openFd("videos/".concat(fileName));
            activity.player = new MediaPlayer();
            try {
                activity.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            activity.player.setDisplay(holder);
            // The listeners are attached before prepareAsync so none of the callbacks can fire
            // before its listener is in place.
            activity.player.setOnPreparedListener(new VideoPreparedListener(activity));
            activity.player.setOnErrorListener(new VideoErrorListener(activity));
            activity.player.setOnCompletionListener(new VideoCompletionListener(activity));
            activity.player.prepareAsync();
        } catch (Throwable t) {
            // Any failure, such as a missing or compressed asset, ends in a toast, and no playback
            // starts.
            Toast.makeText(activity, "播放失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        VideoActivity activity = this.activity;
        // Pausing keeps the player alive; the next surfaceCreated releases it and starts the clip
        // over.
        if (activity.player != null) {
            try {
                if (activity.player.isPlaying()) {
                    activity.player.pause();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
