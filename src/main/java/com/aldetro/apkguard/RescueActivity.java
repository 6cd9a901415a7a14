package com.aldetro.apkguard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.RescueActionListener;
import unnamed.RescueButtonListener;
import unnamed.WindowFlags;

/**
 * Rescue page, built in code. It shows over the lock screen, names the app that held the screen
 * (extra "pkg", may be null) and leads to the pages where it can be removed.
 */
public class RescueActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowFlags.showWhenLocked(this);
        WindowFlags.turnScreenOn(this);
        String pkg = getIntent() == null ? null : getIntent().getStringExtra("pkg");

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.rgb(18, 18, 22));
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(26), dp(20), dp(26));
        sv.addView(ll);

        TextView h = new TextView(this);
        h.setText("紧急救援");
        h.setTextSize(24); h.setTypeface(Typeface.DEFAULT_BOLD); h.setTextColor(Color.WHITE);
        ll.addView(h);
        TextView s = new TextView(this);
        s.setTextSize(14); s.setTextColor(Color.rgb(180, 180, 190)); s.setPadding(0, dp(8), 0, dp(14));
        s.setText(pkg == null ? "没抓到霸屏的应用。可以先去关掉可疑的无障碍服务。" : "刚才霸屏的是：\n" + pkg);
        ll.addView(s);

        if (pkg != null) {
            ll.addView(btn("卸载它", new RescueActionListener(this, pkg, 0)));
            ll.addView(btn("它的应用信息（强制停止）", new RescueActionListener(this, pkg, 1)));
            ll.addView(btn("收回它的悬浮窗", new RescueActionListener(this, pkg, 2)));
        }
        ll.addView(btn("去关掉可疑的无障碍服务", new RescueButtonListener(this, 0)));
        ll.addView(btn("关闭", new RescueButtonListener(this, 1)));
        setContentView(sv);
    }

    /** Starts the intent; a toast says so when nothing can open it. */
    public static void openIntent(RescueActivity act, Intent i) {
        try { act.startActivity(i); }
        catch (Throwable t) { showToast(act, "打不开：" + t.getMessage()); }
    }

    public static void showToast(RescueActivity act, String s) {
        Toast.makeText(act, s, Toast.LENGTH_SHORT).show();
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private Button btn(String t, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(t); b.setAllCaps(false); b.setTextSize(14); b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(4), 0, dp(4)); b.setLayoutParams(lp);
        return b;
    }
}
