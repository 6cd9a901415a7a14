package com.aldetro.apkguard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.BackgroundTask;
import unnamed.LabMenuListener;

/**
 * Studio (工作室) screen, opened from main button ⑯. A title, a clock line ticked once a second by
 * BackgroundTask kind 0, and one button per LabMenuListener kind.
 */
public class LabActivity extends Activity {
    /** Code snippets {category, title, code}; LabMenuListener lists the first 8. */
    public static String[][] examples = {
        {"排查", "列出已开启的无障碍服务",
            "adb shell settings get secure enabled_accessibility_services\n"
            + "# 输出是「包名/服务类名」用冒号隔开，陌生包名要警惕"},
        {"排查", "查谁拿着悬浮窗权限",
            "adb shell appops query-op SYSTEM_ALERT_WINDOW allow"},
        {"排查", "查设备管理器",
            "adb shell dumpsys device_policy | grep -i admin"},
        {"处置", "收回悬浮窗",
            "adb shell appops set <包名> SYSTEM_ALERT_WINDOW deny"},
        {"处置", "关掉全部无障碍服务",
            "adb shell settings put secure enabled_accessibility_services \"\"\n"
            + "adb shell settings put secure accessibility_enabled 0"},
        {"处置", "强停并停用",
            "adb shell am force-stop <包名>\n"
            + "adb shell pm disable-user --user 0 <包名>"},
        {"处置", "为用户 0 卸载",
            "adb shell pm uninstall --user 0 <包名>\n"
            + "# 还是设备管理器的话先去设置里取消激活"},
        {"安全模式", "进安全模式再处理",
            "# 长按电源键 → 长按「关机」→ 确定进入安全模式\n"
            + "# 安全模式下第三方应用都不会启动，锁屏界面也起不来\n"
            + "adb shell pm list packages -3"},
    };

    public TextView outputView;
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.rgb(12, 14, 18));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpToPx(20), dpToPx(26), dpToPx(20), dpToPx(30));
        scrollView.addView(content);

        TextView title = new TextView(this);
        title.setText("工作室");
        title.setTextSize(26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.rgb(232, 238, 245));
        content.addView(title);

        outputView = new TextView(this);
        outputView.setTextSize(13);
        outputView.setTypeface(Typeface.MONOSPACE);
        outputView.setTextColor(Color.rgb(0, 220, 170));
        outputView.setPadding(0, dpToPx(6), 0, dpToPx(18));
        content.addView(outputView);

        // The position in this array is the LabMenuListener kind.
        String[] labels = {"关于", "题库", "讲义", "视频", "靶场", "代码片段", "哈希 / 编码", "免责声明", "网络与权限"};
        for (int i = 0; i < labels.length; i++) {
            Button b = new Button(this);
            b.setText(labels[i]);
            b.setAllCaps(false);
            b.setTextSize(14);
            b.setOnClickListener(new LabMenuListener(this, i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dpToPx(2), 0, dpToPx(2));
            content.addView(b, lp);
        }
        setContentView(scrollView);
        mainHandler.post(new BackgroundTask(this, 0));
    }

    @Override
    public void onDestroy() {
        // The clock task reposts itself, so it is removed here or it outlives the screen.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void copyToClipboard(String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("apkguard", text));
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
    }

    public final int dpToPx(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
