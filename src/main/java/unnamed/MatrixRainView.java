/*
 * Draws a falling-glyph background for MainActivity: one column every 34 px, each with a random
 * glyph, a random starting row, a bright head and two dimmer trail copies above it. onSizeChanged
 * builds the per-column arrays, and onDraw places them using a progress value taken from
 * startTime. Attaching to a window starts the frame callback and detaching removes it.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;

import com.aldetro.apkguard.MainActivity;

import java.util.Random;

public final class MatrixRainView extends View {
    public final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Random random = new Random();
    public char[] glyphs;
    public int[] drops;
    public long startTime = 0;
    public boolean running = false;

    public final RainFrameCallback frameCallback = new RainFrameCallback(this);

    public MatrixRainView(MainActivity mainActivity) {
        super(mainActivity);
        
        Typeface mono = Typeface.MONOSPACE;
        trailPaint.setTypeface(mono);
        // Text size 34 matches the 34 px column and row step used in layout and drawing.
        trailPaint.setTextSize(34f);
        trailPaint.setColor(Color.rgb(0, 190, 85));
        trailPaint.setAlpha(110);

        headPaint.setTypeface(mono);
        headPaint.setTextSize(34f);
        headPaint.setColor(Color.rgb(190, 255, 205));
        headPaint.setAlpha(165);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        // Resetting startTime makes the first frame's progress clamp to 1 until the frame callback
        // sets it.
        startTime = 0;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    public final void onDetachedFromWindow() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int columnWidth = 34;
        // The extra column covers a partly visible strip on the right, e.g. a width of 1000 gives
        // 1000/34+1 = 30 columns.
        int columnCount = Math.max(1, w / columnWidth + 1);
        drops = new int[columnCount];
        glyphs = new char[columnCount];
        // At least one row, so nextInt never gets 0 on a view shorter than 34 px.
        int rows = Math.max(1, h / 34);
        int i = 0;
        while (i < columnCount) {
            drops[i] = random.nextInt(rows);
            String charset = "01ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎ0123456789=/\\|<>+-*$#@%&ABCDEFXYZ";
            glyphs[i] = charset.charAt(random.nextInt(charset.length()));
            i++;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first size change has built the arrays.
        if (drops == null) return;
        
        long now = SystemClock.uptimeMillis();
        // Moves the whole field down one row over 52 ms, clamped at 1 so nothing overshoots
        // between updates.
        float progress = Math.min(1f, (now - startTime) / 52f);
        int i = 0;
        while (i < drops.length) {
            float x = i * 34;
            // E.g. column 3 with drops 5 and progress 0.5 is drawn at x = 102 and y = 187, and its
            // trail at 153 and 119.
            float baseY = (drops[i] + progress) * 34f;
            
            // The head is drawn a little beyond the view edges, but the trail only inside the
            // view.
            if (baseY > -34 && baseY < getHeight() + 68) {
                canvas.drawText(String.valueOf(glyphs[i]), x, baseY, headPaint);
            }
            
            int trail = 1;
            while (trail <= 2) {
                float trailY = baseY - trail * 34;
                if (trailY > 0 && trailY < getHeight()) {
                    canvas.drawText(String.valueOf(glyphs[i]), x, trailY, trailPaint);
                }
                trail++;
            }
            i++;
        }
    }
}
