/*
 * A custom horizontal seek bar that stores its position as a fraction in percent, from 0 to 1.
 * onDraw turns that fraction into a filled track and a thumb. onTouchEvent turns finger x into a
 * fraction and passes it to onSeekListener, with true only when the gesture ends. setPct lets
 * outside code move the bar, but only while no drag is in progress.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public final class PercentSlider extends View {

    public final Paint trackPaint = new Paint();
    public final Paint fillPaint = new Paint();
    public final Paint thumbPaint = new Paint();

    public float percent = 0f;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; setPct reads it to skip outside
     * updates while the finger holds the bar.
     */
    public boolean dragging = false;

    public PercentSlider(Context ctx) {
        super(ctx);
        trackPaint.setColor(Color.argb(140, 255, 255, 255));
        fillPaint.setColor(Color.rgb(255,190,40));
        thumbPaint.setColor(Color.WHITE);
        setMinimumHeight(dp(36));
    }

    /**
     * Converts dp to pixels, dropping any fraction; at density 2.75, dp(10) is 27.
     */
    public final int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    @Override
    public final void onDraw(Canvas c) {
        int pad = dp(10);
        // The usable track length leaves a 10 dp inset on each side, so the track runs from pad to
        // pad + w.
        int w = getWidth() - dp(20);
        int cy = getHeight()/2;
        int barH = dp(4);

        c.drawRoundRect(pad, cy-barH, getWidth()-pad, cy+barH, barH, barH, trackPaint);
        // With a 320 px view at density 1, pad is 10 and w is 300, so a percent of 0.5 puts the
        // fill end and thumb at x = 160.
        int fillX = (int)(w * percent + pad);
        c.drawRoundRect(pad, cy-barH, fillX, cy+barH, barH, barH, fillPaint);
        c.drawCircle(fillX, cy, dp(9), thumbPaint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        int pad = dp(10);
        int w = getWidth() - dp(20);
        float x = e.getX();
        // This is the inverse of the draw mapping: x = 160 in that same view gives (160 − 10) /
        // 300 = 0.5. A width no larger than the insets yields 0 so there is no division by zero or
        // a negative value.
        float p = (w<=0) ? 0f : (x - pad)/w;
        if (p<0) p=0; if (p>1) p=1;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                percent = p;
                invalidate();
                if (onSeekListener!=null) onSeekListener.seekToFraction(percent, false);
                break;
            case MotionEvent.ACTION_MOVE:
                percent = p;
                invalidate();
                if (onSeekListener!=null) onSeekListener.seekToFraction(percent, false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                percent = p;
                invalidate();
                if (onSeekListener!=null) onSeekListener.seekToFraction(percent, true);
                break;
            default:
                return super.onTouchEvent(e);
        }
        return true;
    }

    public void setPct(float p) {
        // Ignored during a drag so outside updates do not pull the thumb away from the finger.
        if (dragging) return;
        if (p<0) p=0; if (p>1) p=1;
        percent = p;
        invalidate();
    }

    public OnSeekListener onSeekListener;
    public void setOnSeek(OnSeekListener l) { onSeekListener = l; }
}
