/*
 * Draws a faint repeated text watermark over the whole view. The canvas is turned −24° about the
 * centre, and the text is tiled across an area three times the view's width and height, so the
 * turned grid still covers every corner.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.aldetro.apkguard.MainActivity;

public final class WatermarkView extends View {
    public final Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WatermarkView(MainActivity mainActivity) {
        super(mainActivity);
        this.watermarkPaint.setColor(Color.BLACK);
        // An alpha of 30 out of 255 keeps the black text at about 12% opacity.
        this.watermarkPaint.setAlpha(30);
        this.watermarkPaint.setTextSize(34.0f);
        this.watermarkPaint.setTypeface(Typeface.MONOSPACE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero, so nothing is drawn.
        if (width == 0 || height == 0) {
            return;
        }
        canvas.save();
        canvas.rotate(-24.0f, width / 2.0f, height / 2.0f);
        // Column spacing is the measured text width plus an 80 px gap, so copies never overlap
        // along a row.
        float columnStep = this.watermarkPaint.measureText("原创示例作者") + 80.0f;
        float y = -height;
        while (y < height * 2) {
            for (float x = -width; x < width * 2; x += columnStep) {
                canvas.drawText("原创示例作者", x, y, this.watermarkPaint);
            }
            y += 70.0f;
        }
        canvas.restore();
    }
}
