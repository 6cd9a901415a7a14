package com.aldetro.apkguard;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.SurfaceView;

import unnamed.BackgroundTask;

/**
 * Launcher screen: types out a few start-up lines on a SurfaceView from a worker thread
 * (BackgroundTask kind 10), which then posts kind 9 to open MainActivity.
 */
public class SplashActivity extends Activity {
    public final String[] logLines = {
            "APK 安检 启动中…",
            "载入清单解析器 …… OK",
            "载入锁机特征库 …… OK",
            "检查本机无障碍 / 悬浮窗授权 …… OK",
            "全程本地运行，不联网、不上传",
            "准备就绪"};
    public volatile boolean running = true;
    public SurfaceView surfaceView;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint();

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setColor(Color.rgb(200, 255, 215));
        barPaint.setColor(Color.rgb(20, 150, 90));
        new Thread(new BackgroundTask(this, 10)).start();
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    // 在黑底上画出前 shown 个字符，底部一条进度条
    public void drawSplash(Canvas c, int shown, int total) {
        c.drawColor(Color.BLACK);
        float size = 14 * getResources().getDisplayMetrics().density;
        textPaint.setTextSize(size);
        float y = size * 3;
        int left = shown;
        for (String line : logLines) {
            if (left <= 0) break;
            c.drawText(line.substring(0, Math.min(left, line.length())), size, y, textPaint);
            left -= line.length();
            y += size * 1.6f;
        }
        float w = c.getWidth() * (total <= 0 ? 1f : shown / (float) total);
        c.drawRect(0, c.getHeight() - size / 2, w, c.getHeight(), barPaint);
    }
}
