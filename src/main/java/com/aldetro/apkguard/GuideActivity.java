package com.aldetro.apkguard;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import rikka.shizuku.Shizuku;

import unnamed.GuideClickListener;
import unnamed.LockScanner;

/**
 * Setup guide screen, built entirely in code. It shows whether the three required setup steps are
 * currently met, with buttons that lead to each one, followed by usage and FAQ text.
 */
public class GuideActivity extends Activity {
    public static final int COLOR_BACKGROUND = Color.rgb(12, 14, 18);
    public static final int COLOR_CARD = Color.rgb(22, 26, 33);
    public static final int COLOR_TEXT_PRIMARY = Color.rgb(232, 238, 245);
    public static final int COLOR_TEXT_SECONDARY = Color.rgb(150, 158, 170);
    public static final int COLOR_OK = Color.rgb(63, 185, 80);
    public static final int COLOR_BAD = Color.rgb(248, 81, 73);

    static {
        Color.rgb(88, 166, 255);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(COLOR_BACKGROUND);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(26), dp(20), dp(30));
        scrollView.addView(content);

        TextView title = new TextView(this);
        title.setText("使用指南");
        title.setTextSize(26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(COLOR_TEXT_PRIMARY);
        content.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("装完之后还差三步，不做的话防护是空的");
        subtitle.setTextSize(13.5f);
        subtitle.setTextColor(COLOR_TEXT_SECONDARY);
        subtitle.setPadding(0, dp(6), 0, dp(18));
        content.addView(subtitle);

        TextView currentStatusTitle = new TextView(this);
        currentStatusTitle.setText("当前状态");
        currentStatusTitle.setTextSize(16);
        currentStatusTitle.setTypeface(Typeface.DEFAULT_BOLD);
        currentStatusTitle.setTextColor(COLOR_TEXT_PRIMARY);
        currentStatusTitle.setPadding(0, 0, 0, dp(8));
        content.addView(currentStatusTitle);

        LinearLayout statusCard = addCard(content);
        boolean accessibilityEnabled;
        try {
            // This setting is a colon-separated list of enabled service components. The check
            // passes if any entry contains this package name. A null value, meaning nothing is
            // enabled, counts as off.
            String enabledServices = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            accessibilityEnabled = enabledServices != null && enabledServices.contains(getPackageName());
        } catch (Throwable t) { accessibilityEnabled = false; }
        boolean batteryOptimizationIgnored;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // getSystemService may return null. That case, and any thrown error, also leave the
            // step marked as not done.
            batteryOptimizationIgnored = powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Throwable t) { batteryOptimizationIgnored = false; }
        boolean shizukuAlive = false;
        // pingBinder is false when the Shizuku service is not running. If it throws, shizukuAlive
        // stays false.
        try { shizukuAlive = Shizuku.pingBinder(); }
        catch (Throwable t) { }
        // Short-circuit: the permission is only queried once the binder answered. Permission
        // without a live service still shows as not granted.
        boolean shizukuGranted = shizukuAlive && LockScanner.hasShizukuPermission();
        // Each row is evaluated once, here in onCreate, from the flags above.
        statusCard.addView(makeStepRow("① 无障碍服务", "没开 → 按键救援、前台监控全部失效", accessibilityEnabled));
        statusCard.addView(makeStepRow("② 电池优化白名单", "没关 → 挂一会儿会被系统冻结", batteryOptimizationIgnored));
        statusCard.addView(makeStepRow("③ Shizuku 授权", "没授权 → 只能告警，不能自动处置", shizukuGranted));
        TextView statusNote = new TextView(this);
        statusNote.setText("点下面的按钮可以直接去相应设置页。");
        statusNote.setTextSize(12);
        statusNote.setTextColor(Color.rgb(120, 128, 140));
        statusNote.setPadding(0, dp(4), 0, dp(6));
        content.addView(statusNote);

        addSectionTitle(content, "装好后必做的三步");

        LinearLayout card1 = addCard(content);
        card1.addView(makeHeading("① 开启无障碍服务"));
        card1.addView(makeBodyText("打开系统设置 → 无障碍 → 已下载的服务 → 「APK 安检 · 按键救援」→ 开启。\n它是按键救援和前台监控的基础，观屏但不读屏、不点屏。"));
        // The int picks which action the listener runs. The buttons on this screen use 0 through
        // 4, so changing a number changes what that button does.
        card1.addView(makeButton("去开启", new GuideClickListener(this, 0)));

        LinearLayout card2 = addCard(content);
        card2.addView(makeHeading("② 关闭电池优化"));
        card2.addView(makeBodyText("让系统不要为了省电把守护服务挂起。部分系统（vivo/OPPO）还要额外把它设为「允许后台高耗电」，否则静置十几分钟就会被冻结。"));
        card2.addView(makeButton("去关电池优化", new GuideClickListener(this, 1)));
        Button vendorBgButton = makeButton("vivo/iQOO 后台耗电管理", new GuideClickListener(this, 2));
        vendorBgButton.setTextSize(12.5f);
        card2.addView(vendorBgButton);

        LinearLayout card3 = addCard(content);
        card3.addView(makeHeading("③ 授权 Shizuku（可选但强烈建议）"));
        card3.addView(makeBodyText("没授权也能用，但遇到锁机软件只能弹告警，不能替你把它的无障碍拔掉、把悬浮窗收掉、把进程杀掉。\n授权后「自动处置」才完整。"));
        card3.addView(makeButton("去授权 Shizuku", new GuideClickListener(this, 3)));

        addSectionTitle(content, "四种使用场景");

        LinearLayout scenarioDetect = addCard(content);
        scenarioDetect.addView(makeHeading("场景一 · 装陌生 APK 之前"));
        scenarioDetect.addView(makeBodyText("主界面 ③「选 APK 文件检测」→ 找到那个安装包 → 看检测结论。\n结论是「确诊」就别装；「高度可疑」先看它要什么权限。\n想装完再看：④「扫 Download 里的 APK」一次扫一整个目录。"));

        LinearLayout scenarioDevice = addCard(content);
        scenarioDevice.addView(makeHeading("场景二 · 怀疑手机被控制"));
        scenarioDevice.addView(makeBodyText("主界面 ②「本机风险体检」→ 看谁正握无障碍/悬浮窗/设备管理器。\n特别注意「同时握有无障碍 + 悬浮窗」的应用：那是能完全接管屏幕的组合。\n⑥「逐个扫全部已安装应用」可以把每个都拆一遍，慢但最彻底。"));

        LinearLayout scenarioEmergency = addCard(content);
        scenarioEmergency.addView(makeHeading("场景三 · 屏幕已经被锁住"));
        scenarioEmergency.addView(makeBodyText("连按 3 次音量+ 或 3 次音量−（2 秒内），或者按 上-下-上-下 交替。\n救援面板会浮在对方的所有悬浮窗之上。\n面板里依次是：卸载它 → 收回悬浮窗 → 强制停止 → 停用（保留数据）。"));

        LinearLayout scenarioAutoProtect = addCard(content);
        scenarioAutoProtect.addView(makeHeading("场景四 · 想让防护自动跑"));
        scenarioAutoProtect.addView(makeBodyText("首页「自动防护」里打开这几项：\n· 严格模式：没见过的锁机变种也能挡（按能力判定，不靠特征库）\n· 自动救援：名单里的应用露头 2.5 秒 → 弹面板 + 强杀\n· 装包即审：应用一装上就扫一遍\n开着「哨兵守护」时它每 8 秒巡一次授权变化。"));

        addSectionTitle(content, "几个常被问到的");

        LinearLayout faq1 = addCard(content);
        faq1.addView(makeHeading("按键没反应？"));
        faq1.addView(makeBodyText("九成是被系统冻结了：无障碍还显示开着，但进程已经睡死。\n去「后台耗电管理」把它改成「允许后台高耗电」，然后重新进一次 App。\n判断方法：主界面 ⑧ 看运行日志，有持续的心跳才是活的。"));

        LinearLayout faq2 = addCard(content);
        faq2.addView(makeHeading("它会不会偷看我的屏幕？"));
        faq2.addView(makeBodyText("无障碍服务只做两件事：记录当前前台应用的包名、监听音量键。\n不读取屏幕文字、不获取输入内容、不代替你点击。\n而且本应用没有联网权限，从系统层面就传不出去任何东西。"));

        LinearLayout faq3 = addCard(content);
        faq3.addView(makeHeading("卸载了会不会留下东西？"));
        faq3.addView(makeBodyText("不会。所有数据都在应用私有目录，卸载即全部删除。\n扫描日志和确诊名单用的是强加密存储，别的应用读不到。"));

        // Built inline instead of with makeButton because it needs a larger text size and a top
        // margin.
        Button startButton = new Button(this);
        startButton.setText("知道了，开始使用");
        startButton.setAllCaps(false);
        startButton.setTextSize(15);
        startButton.setOnClickListener(new GuideClickListener(this, 4));
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        startParams.setMargins(0, dp(16), 0, 0);
        startButton.setLayoutParams(startParams);
        content.addView(startButton);

        TextView authorHint = new TextView(this);
        authorHint.setText("随时可以从主界面 ⑨「免责声明 / 联系作者」找到作者");
        authorHint.setTextSize(11.5f);
        authorHint.setTextColor(Color.rgb(110, 118, 130));
        authorHint.setGravity(Gravity.CENTER);
        authorHint.setPadding(0, dp(26), 0, 0);
        content.addView(authorHint);

        // Set last so the whole view tree is complete before it is attached.
        setContentView(scrollView);
    }

    /**
     * Creates a card and attaches it to the parent before returning it. Callers fill the returned
     * card and must not add it to another parent, because a view can have only one.
     */
    public final LinearLayout addCard(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(COLOR_CARD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(12));
        card.setLayoutParams(params);
        card.setPadding(dp(16), dp(15), dp(16), dp(15));
        parent.addView(card);
        return card;
    }

    /**
     * One status line: a filled green dot when satisfied, a hollow red dot otherwise. The
     * description is added only when the step is unmet, so satisfied rows show just the title.
     */
    public final LinearLayout makeStepRow(String title, String description, boolean satisfied) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(5), 0, dp(5));
        TextView dot = new TextView(this);
        dot.setText(satisfied ? "●" : "○");
        dot.setTextSize(14);
        dot.setTextColor(satisfied ? COLOR_OK : COLOR_BAD);
        dot.setPadding(0, 0, dp(8), 0);
        row.addView(dot);
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(14);
        titleView.setTextColor(satisfied ? COLOR_TEXT_PRIMARY : COLOR_BAD);
        textColumn.addView(titleView);
        if (!satisfied) {
            TextView descView = new TextView(this);
            descView.setText(description);
            descView.setTextSize(11.5f);
            descView.setTextColor(Color.rgb(160, 120, 120));
            textColumn.addView(descView);
        }
        row.addView(textColumn);
        return row;
    }

    public final void addSectionTitle(LinearLayout parent, String text) {
        TextView sectionTitle = new TextView(this);
        sectionTitle.setText(text);
        sectionTitle.setTextSize(17);
        sectionTitle.setTypeface(Typeface.DEFAULT_BOLD);
        sectionTitle.setTextColor(COLOR_TEXT_PRIMARY);
        sectionTitle.setPadding(0, dp(20), 0, dp(10));
        parent.addView(sectionTitle);
    }

    public final TextView makeHeading(String text) {
        TextView heading = new TextView(this);
        heading.setText(text);
        heading.setTextSize(15.5f);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setTextColor(COLOR_TEXT_PRIMARY);
        heading.setPadding(0, 0, 0, dp(7));
        return heading;
    }

    public final TextView makeBodyText(String text) {
        TextView body = new TextView(this);
        body.setText(text);
        body.setTextSize(13.5f);
        body.setTextColor(COLOR_TEXT_SECONDARY);
        // The extra spacing is in pixels, hence the dp conversion. The multiplier 1 keeps the
        // normal line height.
        body.setLineSpacing(dp(3), 1f);
        body.setPadding(0, 0, 0, dp(10));
        return body;
    }

    /**
     * Returned unattached; the caller decides which card it goes into. Full width with 2dp
     * vertical margins, so stacked buttons stay separated.
     */
    public final Button makeButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        // Keeps the label as written instead of the platform's default all-caps button text.
        button.setAllCaps(false);
        button.setTextSize(13.5f);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(2), 0, dp(2));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Converts dp to pixels, truncating toward zero. At density 2.75, dp(20) gives 55 and dp(3)
     * gives 8 (8.25 truncated).
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

}
