package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.aldetro.apkguard.MainActivity;

public final class WatermarkView extends View {
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint watermarkPaint = new Paint(1);

    public WatermarkView(MainActivity mainActivity) {
        super(mainActivity);
        this.watermarkPaint.setColor(-16777216);
        // Alpha is set after setColor because setColor would replace it; 30 out of 255 keeps the
        // opaque black text faint.
        this.watermarkPaint.setAlpha(30);
        this.watermarkPaint.setTextSize(34.0f);
        this.watermarkPaint.setTypeface(Typeface.MONOSPACE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Skips drawing before layout, when either size is still zero.
        if (width == 0 || height == 0) {
            return;
        }
        canvas.save();
        // The grid is drawn from minus one size to twice the size on each axis, so the rotated
        // rows still cover every corner.
        canvas.rotate(-24.0f, width / 2.0f, height / 2.0f);
        // Columns step by the text width plus 80px, and rows are 70px apart.
        float measureText = this.watermarkPaint.measureText("原创示例作者") + 80.0f;
        float f = -height;
        while (f < height * 2) {
            for (float f2 = -width; f2 < width * 2; f2 += measureText) {
                canvas.drawText("原创示例作者", f2, f, this.watermarkPaint);
            }
            f += 70.0f;
        }
        canvas.restore();
    }
}
