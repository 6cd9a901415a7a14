/*
 * Animates MatrixRainView's falling characters from Choreographer frames. The drops advance in
 * fixed 52 ms steps of uptime rather than once per frame, then the view is redrawn and the next
 * frame is requested.
 */
package unnamed;

import android.os.SystemClock;
import android.view.Choreographer;

import java.util.Random;

/** Choreographer 每帧回调一次，按 52ms 步长推进字符雨。 */
public final class RainFrameCallback implements Choreographer.FrameCallback {
    public final MatrixRainView view;

    public RainFrameCallback(MatrixRainView view) {
        this.view = view;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        MatrixRainView rain = this.view;
        // Clearing running stops the loop, because this return skips the re-post at the end.
        if (!rain.running) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Zero means not started yet, so the first frame sets the clock instead of catching up
        // from boot time.
        if (rain.startTime == 0) {
            rain.startTime = now;
        }
        // This is a fixed-step catch-up: with startTime 130 ms behind now, two steps run and the
        // remaining 26 ms carry over to the next frame.
        while (true) {
            long elapsed = now - rain.startTime;
            if (elapsed < 52) {
                break;
            }
            Random random = rain.random;
            if (rain.drops != null) {
                // Rows are 34 px tall. A 680 px view gives maxY 20, so a drop may restart only
                // after row 23, and then with a 90% chance per step.
                int maxY = Math.max(1, rain.getHeight() / 34);
                for (int i = 0; i < rain.drops.length; i++) {
                    rain.drops[i]++;
                    if (rain.drops[i] > maxY + 3 && random.nextInt(100) < 90) {
                        rain.drops[i] = 0;
                    }
                    if (random.nextInt(100) < 4) {
                        rain.glyphs[i] = "01ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎ0123456789=/\\|<>+-*$#@%&ABCDEFXYZ".charAt(random.nextInt(65));
                    }
                }
            }
            rain.startTime += 52;
        }
        rain.invalidate();
        Choreographer.getInstance().postFrameCallback(this);
    }
}
