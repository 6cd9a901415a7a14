/*
 * Reports a MediaPlayer error as a short toast that includes the what code. Returning true marks
 * the error as handled, so the player does not go on to call its completion listener.
 */
package unnamed;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.aldetro.apkguard.VideoActivity;

/** MediaPlayer 报错：弹出一行说明，并视为已处理。 */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoActivity activity;

    public VideoErrorListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        String msg = "这个视频本机解不了（what=" + what + "）";
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        return true;
    }
}
