/*
 * An accessibility service that watches which third-party app comes to the foreground and listens
 * for volume-key patterns so the user can escape an app that covers the screen. Window events
 * update lastPkg and feed two checks: a strict permission-risk check and a delayed auto-rescue for
 * packages in the confirmed set. A key pattern calls trigger, which either hands a confirmed
 * package to a background RescueTask when Shizuku is usable, or goes Home, raises an
 * accessibility-overlay panel of rescue actions and opens RescueActivity. Panel state is persisted
 * in the "apkguard" preferences so a reconnect can restore it, and helper classes reach private
 * state through the static accessors.
 */
package com.aldetro.apkguard;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.HashSet;

import unnamed.LockScanner;
import unnamed.TaskRunnable;
import unnamed.ReceiverUtil;
import unnamed.GuardLog;
import unnamed.GuardSentinel;
import unnamed.MultiClickListener;
import unnamed.UninstallConfirmListener2;
import unnamed.BackgroundTask;
import unnamed.PackageActionListener;
import unnamed.ServiceShortcutListener;
import unnamed.RescueTask;

public class RescueSvc extends AccessibilityService {
    /**
     * Uptime-millisecond timestamps and counters for the three key detectors: volume-up triple
     * press, volume-down triple press and up/down alternation.
     */
    private long lastTap=0, lastTapDown=0, lastAlt=0; private int taps=0, tapsDown=0, altStep=0;
    private long keyCount = 0;
    private String lastPkg = null;
    private android.widget.LinearLayout panel = null;
    private android.view.WindowManager wm = null;
    private String panelPkg = null;
    /**
     * Uptime of the last panel re-raise, used to throttle re-raising to once per 800 ms.
     */
    private long lastRestack = 0;
    /**
     * Main-thread handler for rescue work; pendingAuto is the one delayed auto-rescue allowed to
     * be queued on it at a time.
     */
    private final Handler auto = new Handler(Looper.getMainLooper());
    private Runnable pendingAuto = null;
    /**
     * True once a rescue panel has been asked for; only dismissPanel sets it false, and the
     * persisted "panel_wanted" preference mirrors it.
     */
    private boolean panelWanted = false;
    private final Handler dog = new Handler(Looper.getMainLooper());
    private final Runnable watchdog = new BackgroundTask(this, 6);

    private int lastKey = 0; // 1=vol+ 2=vol-
    /**
     * Starts a rescue for the last recorded foreground package. The silent path runs only when all
     * three hold: the package is in the confirmed set, the Shizuku binder answers and permission
     * is granted. In that case the RescueTask runs on its own thread and no panel appears. Any
     * exception in that block, or any failed condition, falls through to the visible path.
     */
    private void trigger(String how) {
        GuardLog.appendLog(this, "[救援] "+how+" 触发，霸屏的是 "+(lastPkg==null?"未知":lastPkg));
        panelWanted = true;
        String pkg = lastPkg;
        boolean confirmed = false;
        try {
            getSharedPreferences("apkguard", MODE_PRIVATE);
            HashSet cfg = LockScanner.loadConfirmedSet(this);
            if (pkg != null && cfg.contains(pkg)) confirmed = true;
            boolean bound = false;
            try { bound = rikka.shizuku.Shizuku.pingBinder(); } catch (Throwable ig) { }
            if (confirmed && bound && LockScanner.hasShizukuPermission()) {
                new Thread(new RescueTask(this, pkg, 0)).start();
                return;
            }
        } catch (Throwable ig) { }
        // Going Home first moves the covering app's activity out of the foreground before the
        // panel and rescue page are shown.
        try { performGlobalAction(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME); } catch (Throwable ig) { }
        panelPkg = pkg;
        showPanel();
        startRescuePage(pkg);
    }

    /**
     * Set when the service connects and cleared in onUnbind, so it is non-null only while the
     * service is bound.
     */
    static RescueSvc instance;

    // Accessors for the runnables and listeners that act on this service
    public static Handler getAutoHandler(RescueSvc svc) { return svc.auto; }
    public static Handler getDogHandler(RescueSvc svc) { return svc.dog; }
    public static String getLastPkg(RescueSvc svc) { return svc.lastPkg; }
    public static android.widget.LinearLayout getPanel(RescueSvc svc) { return svc.panel; }
    public static String getPanelPkg(RescueSvc svc) { return svc.panelPkg; }
    public static boolean isPanelWanted(RescueSvc svc) { return svc.panelWanted; }
    public static void setPanelPkg(RescueSvc svc, String pkg) { svc.panelPkg = pkg; }
    public static void dismissPanelFromOutside(RescueSvc svc) { svc.dismissPanel(); }
    public static void showPanelFromOutsideStatic(RescueSvc svc) { svc.showPanel(); }
    public static void startRescuePageFromOutside(RescueSvc svc, String pkg) { svc.startRescuePage(pkg); }
    public static void toastFromOutside(RescueSvc svc, String s) { svc.toast(s); }

    /**
     * Event types are narrowed to window state changes, and the key-filter flag is what makes the
     * system deliver onKeyEvent. The watchdog is removed before being posted so a reconnect never
     * leaves two copies queued. A panel persisted as wanted is rebuilt here, which keeps it alive
     * across a service restart.
     */
    @Override public void onServiceConnected() {
        android.accessibilityservice.AccessibilityServiceInfo info = new android.accessibilityservice.AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = android.accessibilityservice.AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        info.notificationTimeout = 0;
        setServiceInfo(info);
        instance = this;
        goForeground();
        dog.removeCallbacks(watchdog); dog.postDelayed(watchdog, 2000);
        try {
            android.content.SharedPreferences p = getSharedPreferences("apkguard", MODE_PRIVATE);
            if (p.getBoolean("panel_wanted", false)) {
                String pk = p.getString("panel_pkg", null);
                if (pk != null) { panelPkg = pk; panelWanted = true; GuardLog.appendLog(this, "[救援] 服务重连，恢复救援面板（"+pk+"）"); showPanel(); }
            }
        } catch (Throwable ig) { }
        GuardLog.appendLog(this, "[救援] 服务已连接，按键监听就绪");
        try { GuardSentinel.start(this); } catch (Throwable ig) { }
        // Listens for newly added packages; the "package" data scheme is needed for
        // ACTION_PACKAGE_ADDED broadcasts to match.
        try { android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_PACKAGE_ADDED); f.addDataScheme("package"); ReceiverUtil.registerReceiverCompat(this, new InstallWatch(), f); } catch (Throwable ig) { }
    }
    /**
     * Only third-party foreground packages are recorded. System UI, launchers, input methods, this
     * app and anything isSystemPkg accepts are ignored, so a brief system window does not replace
     * the suspected package in lastPkg.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e == null || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence c = e.getPackageName(); if (c == null) return;
        String pk = c.toString();
        if (pk.equals(getPackageName()) || pk.contains("systemui") || pk.contains("launcher") || pk.contains("inputmethod") || isSystemPkg(pk)) return;
        lastPkg = pk;
        strictCheck(pk);
        maybeAutoRescue(pk);
        // showPanel removes and re-adds the view, which puts it above any window added since. The
        // 800 ms gap stops two apps that keep re-stacking from causing a rebuild on every event.
        if (panel != null) { long nw = SystemClock.uptimeMillis(); if (nw - lastRestack > 800) { lastRestack = nw; GuardLog.appendLog(this, "[救援] 检测到有人重新覆盖，已把救援面板重新置顶"); showPanel(); } }
    }
    @Override public void onInterrupt() {}
    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ig) { } }
    /**
     * Clears the persisted flag as well, so a later reconnect does not bring the panel back.
     */
    private void dismissPanel() {
        panelWanted = false;
        try { getSharedPreferences("apkguard", MODE_PRIVATE).edit().putBoolean("panel_wanted", false).apply(); } catch (Throwable ig) { }
        removePanelView();
    }
    private void startRescuePage(String pkg) {
        try { Intent i = new Intent(this, RescueActivity.class);
            // CLEAR_TOP and REORDER_TO_FRONT bring an existing RescueActivity forward with the new
            // extra instead of stacking another copy; NEW_TASK is required because a service has
            // no task of its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("pkg", pkg); startActivity(i); }
        catch (Throwable e) { GuardLog.appendLog(this, "[救援] 救援页启动失败："+e.getClass().getSimpleName()); }
    }
    /**
     * Anything that cannot be looked up counts as system, so an unknown package is never offered
     * for uninstall. Besides the name checks, the system and updated-system flags and a uid below
     * FIRST_APPLICATION_UID each mark a package as system.
     */
    private boolean isSystemPkg(String p) {
        if (p == null) return true;
        if (p.equals(getPackageName())) return true;
        if (p.equals("com.example.companion")) return true;
        if (p.startsWith("com.vivo.") || p.startsWith("com.android.") || p.startsWith("com.iqoo.") || p.startsWith("com.bbk.") || p.startsWith("com.mediatek.") || p.startsWith("com.qualcomm.") || "android".equals(p)) return true;
        try { android.content.pm.ApplicationInfo ai = getPackageManager().getApplicationInfo(p, 0);
            if ((ai.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return true;
            if (ai.uid < android.os.Process.FIRST_APPLICATION_UID) return true;
        } catch (Throwable e) { return true; }
        return false;
    }

    /**
     * Per-package strict-mode verdict. Entries are never removed in the code shown, so each
     * package is judged once for the life of the service.
     */
    private final java.util.HashMap<String, Boolean> riskCache = new java.util.HashMap<String, Boolean>();
    private java.util.Set<String> a11yPkgs = null;
    private long a11yAt = 0;
    /**
     * Reports whether the package provides any installed accessibility service. The package set is
     * rebuilt at most once every 60 s; for example, a query at 30 s reuses the set built at 0 s,
     * while one at 61 s rebuilds it. The set lists installed services, not only enabled ones. Any
     * exception gives false.
     */
    private boolean hasA11y(String pkg) {
        try {
            long nw = SystemClock.uptimeMillis();
            if (a11yPkgs == null || nw - a11yAt > 60000) {
                java.util.HashSet<String> set = new java.util.HashSet<String>();
                android.view.accessibility.AccessibilityManager am = (android.view.accessibility.AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
                if (am != null) {
                    java.util.List<android.accessibilityservice.AccessibilityServiceInfo> li = am.getInstalledAccessibilityServiceList();
                    if (li != null) for (android.accessibilityservice.AccessibilityServiceInfo s : li) if (s.getResolveInfo() != null && s.getResolveInfo().serviceInfo != null) set.add(s.getResolveInfo().serviceInfo.packageName);
                }
                a11yPkgs = set;
                a11yAt = nw;
            }
            return a11yPkgs.contains(pkg);
        } catch (Throwable e) { return false; }
    }
    /**
     * Strict mode is on unless the "strict" preference is false, and packages in the "trusted" set
     * are skipped. A package is risky only when it requests the overlay permission, requests
     * DISABLE_KEYGUARD or EXPAND_STATUS_BAR, and also provides an accessibility service. For
     * example, overlay plus EXPAND_STATUS_BAR without a service caches false.
     */
    private void strictCheck(final String pk) {
        try {
            android.content.SharedPreferences p = getSharedPreferences("apkguard", MODE_PRIVATE);
            if (!p.getBoolean("strict", true)) return;
            java.util.Set<String> tr = p.getStringSet("trusted", null);
            if (tr != null && tr.contains(pk)) return;
            // Returns for cached risky packages too, so the rescue actions below run only on the
            // first sighting.
            if (riskCache.containsKey(pk)) { return; }
            android.content.pm.PackageInfo info;
            try { info = getPackageManager().getPackageInfo(pk, android.content.pm.PackageManager.GET_PERMISSIONS); }
            catch (Throwable e) { riskCache.put(pk, Boolean.FALSE); return; }
            boolean win=false, keyg=false, a11y=hasA11y(pk);
            String[] perms = info.requestedPermissions;
            if (perms != null) for (String s : perms) {
                if ("android.permission.SYSTEM_ALERT_WINDOW".equals(s)) win=true;
                else if ("android.permission.DISABLE_KEYGUARD".equals(s) || "android.permission.EXPAND_STATUS_BAR".equals(s)) keyg=true;
            }
            boolean risk = win && keyg && a11y;
            riskCache.put(pk, risk);
            if (!risk) return;
            GuardLog.appendLog(this, "[严格模式] 拦截 "+pk+"（无障碍+悬浮窗+锁屏权限 三件套齐全）");
            boolean bound = false;
            try { bound = rikka.shizuku.Shizuku.pingBinder(); } catch (Throwable ig) { }
            // The Shizuku task runs on a new thread only when the binder and permission are both
            // available; the second task is posted to the main handler regardless of that.
            if (bound && LockScanner.hasShizukuPermission()) new Thread(new RescueTask(this, pk, 1)).start();
            auto.post(new RescueTask(this, pk, 2));
        } catch (Throwable ig) { }
    }
    /**
     * Debounces auto-rescue: each qualifying event cancels whatever task is pending, whatever its
     * package, and schedules a new one 2.5 s later. The task therefore fires only after 2.5 s
     * without another qualifying event. It is skipped when the panel is already up for this
     * package.
     */
    private void maybeAutoRescue(String pk) {
        try {
            android.content.SharedPreferences p = getSharedPreferences("apkguard", MODE_PRIVATE);
            if (!p.getBoolean("auto_rescue", true)) return;
            HashSet cfg = LockScanner.loadConfirmedSet(this);
            if (!cfg.contains(pk)) return;
            if (panel != null && pk.equals(panelPkg)) return;
            if (pendingAuto != null) auto.removeCallbacks(pendingAuto);
            pendingAuto = new RescueTask(this, pk, 3);
            auto.postDelayed(pendingAuto, 2500);
        } catch (Throwable ig) { }
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(18) is 49.5 and becomes 49.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }
    /**
     * The listener may be null; the Shizuku uninstall button gets its listener after creation.
     */
    private android.widget.Button pbtn(String t, android.view.View.OnClickListener l) {
        android.widget.Button b = new android.widget.Button(this);
        b.setText(t); b.setAllCaps(false); b.setTextSize(13); b.setGravity(android.view.Gravity.CENTER); b.setOnClickListener(l);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(3), 0, dp(3)); b.setLayoutParams(lp); return b;
    }
    private void removePanelView() {
        // panel is cleared even if removal throws, so a fresh panel is always built on the next
        // showPanel.
        try { if (panel != null && wm != null) wm.removeViewImmediate(panel); } catch (Throwable ig) { }
        panel = null;
    }
    /**
     * Always rebuilds the panel from scratch so it reflects the current panelPkg and Shizuku
     * state. The window type is an accessibility overlay, which this service can add without the
     * overlay permission and which sits above normal app overlays. NOT_FOCUSABLE keeps key focus
     * elsewhere, and NOT_TOUCH_MODAL lets touches outside the panel reach the windows below. It
     * returns false and leaves panel null on any exception.
     */
    private boolean showPanel() {
        try {
            if (wm == null) wm = (android.view.WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm == null) return false;
            removePanelView();
            android.widget.LinearLayout ll = new android.widget.LinearLayout(this);
            ll.setOrientation(android.widget.LinearLayout.VERTICAL);
            ll.setBackgroundColor(android.graphics.Color.rgb(18, 18, 22));
            ll.setPadding(dp(18), dp(14), dp(18), dp(14));
            android.widget.TextView h = new android.widget.TextView(this); h.setText("紧急救援 · 已到最上层"); h.setTextColor(android.graphics.Color.WHITE); h.setTextSize(18);
            h.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); ll.addView(h);
            android.widget.TextView s = new android.widget.TextView(this); s.setTextColor(android.graphics.Color.rgb(180,180,190)); s.setTextSize(12); s.setPadding(0, dp(6), 0, dp(10));
            s.setText(panelPkg==null ? "刚才没抓到霸屏的包名。下面可以直接去关掉可疑的无障碍/悬浮窗授权。" : "刚才霸屏的是：\n"+panelPkg+"\n\n这个面板浮在它的覆盖层之上，可以正常点。");
            ll.addView(s);

            // Uninstall, overlay and app-info actions are offered only for non-system packages.
            if (panelPkg != null && !isSystemPkg(panelPkg)) {
                final String tp = panelPkg;
                ll.addView(pbtn("① 卸载它「"+tp+"」", new PackageActionListener(this, tp, 1)));
                ll.addView(pbtn("② 收回它的悬浮窗", new PackageActionListener(this, tp, 2)));
                ll.addView(pbtn("③ 它的应用信息（强制停止）", new PackageActionListener(this, tp, 3)));
            }
            ll.addView(pbtn("④ 去关掉可疑的无障碍服务", new ServiceShortcutListener(this, 1)));
            if (panelPkg != null) {
                final String pp = panelPkg;
                if (isSystemPkg(pp)) {
                    android.widget.TextView note = new android.widget.TextView(this);
                    note.setText("⚠ 这是系统应用/系统组件，不提供卸载。\n（截屏、输入法、权限弹窗都会短暂抢前台，已被排除）");
                    note.setTextColor(android.graphics.Color.rgb(255,190,90)); note.setTextSize(12); note.setPadding(0, dp(8), 0, dp(8));
                    ll.addView(note);
                } else {
                    boolean bound=false;
                    try { bound = rikka.shizuku.Shizuku.pingBinder(); } catch (Throwable e) { }
                    if (bound && LockScanner.hasShizukuPermission()) {
                        // The one-element array lets the listener refer to the button that is
                        // being created here.
                        final android.widget.Button[] ub = new android.widget.Button[1];
                        ub[0] = pbtn("★ Shizuku 直接卸载 "+pp, null);
                        ub[0].setOnClickListener(new UninstallConfirmListener2(this, ub, pp, pp));
                        ll.addView(ub[0]);
                        ll.addView(pbtn("★ 停用 "+pp+"（保留数据，可恢复）", new MultiClickListener(this, pp, pp)));
                    } else {
                        android.widget.TextView n2 = new android.widget.TextView(this);
                        n2.setText("Shizuku 未连接或未授权，只能先收权限。\n（主界面 ⑫ 可以授权）");
                        n2.setTextColor(android.graphics.Color.rgb(150,150,160)); n2.setTextSize(11); n2.setPadding(0, dp(8), 0, dp(8));
                        ll.addView(n2);
                    }
                }
                ll.addView(pbtn("⑤ 复制它的包名（发给能处理的人）", new PackageActionListener(this, pp, 0)));
            }
            ll.addView(pbtn("⑥ 收起救援面板", new ServiceShortcutListener(this, 0)));
            android.widget.TextView tip = new android.widget.TextView(this); tip.setTextSize(10); tip.setTextColor(android.graphics.Color.rgb(150,150,160)); tip.setPadding(0, dp(8), 0, 0);
            tip.setText("如果点「卸载」后确认框也被它盖住：长按电源重启 → 开机时按住音量下进安全模式 → 在那里卸载。"); ll.addView(tip);

            android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                android.graphics.PixelFormat.TRANSLUCENT);
            lp.gravity = android.view.Gravity.TOP;
            wm.addView(ll, lp); panel = ll;
            // Hands the new view to a TaskRunnable on the watchdog handler 1.5 s after it is
            // shown.
            dog.postDelayed(new TaskRunnable(this, ll, 6), 1500);
            panelWanted = true;
            // Persisting the package with the flag lets onServiceConnected rebuild the same panel
            // after a reconnect.
            getSharedPreferences("apkguard", MODE_PRIVATE).edit().putBoolean("panel_wanted", true).putString("panel_pkg", panelPkg).apply();
            GuardLog.appendLog(this, "[救援] 已用无障碍悬浮层显示救援面板");
            return true;
        } catch (Throwable e) {
            GuardLog.appendLog(this, "[救援] 悬浮层面板失败："+e.getClass().getSimpleName()+" "+e.getMessage());
            return false;
        }
    }

    /**
     * Always returns false, so volume keys still reach the system. The counter includes key-up
     * events because it runs before the action check. A non-volume key resets alternation. Up and
     * down presses alternate only within 4 s of each other: up, down, up, down at 0, 500, 1000 and
     * 1500 ms gives steps 1 to 4 and triggers at the fourth, before tap counting. Three presses of
     * the same key, each within 2 s of the previous one, also trigger.
     */
    @Override public boolean onKeyEvent(KeyEvent e) {
        keyCount++;
        if (keyCount % 20 == 0) GuardLog.appendLog(this, "[按键] 累计已收到 "+keyCount+" 次按键事件");
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        int kc = e.getKeyCode(); long nw = SystemClock.uptimeMillis();
        boolean isVolUp = (kc == KeyEvent.KEYCODE_VOLUME_UP);
        boolean isVolDown = (kc == KeyEvent.KEYCODE_VOLUME_DOWN);
        if (!isVolUp && !isVolDown) { altStep = 0; lastKey = 0; return false; }
        if (lastKey != 0 && nw - lastAlt <= 4000 && ((isVolUp && lastKey == 2) || (isVolDown && lastKey == 1))) {
            altStep++;
        } else {
            altStep = 1;
        }
        lastAlt = nw; lastKey = (isVolUp) ? 1 : 2;
        if (altStep >= 4) { altStep = 0; lastKey = 0; trigger("上-下-上-下交替"); return false; }

        if (isVolUp) {
            // A gap of more than 2 s restarts the count, so the press after that gap becomes press
            // 1.
            if (nw - lastTap > 2000) taps = 0;
            lastTap = nw; taps++;
            GuardLog.appendLog(this, "[按键] 音量+ 第 "+taps+" 次（前台="+lastPkg+"）");
            if (taps >= 3) { taps = 0; trigger("音量上三连"); }
        } else {
            if (nw - lastTapDown > 2000) tapsDown = 0;
            lastTapDown = nw; tapsDown++;
            GuardLog.appendLog(this, "[按键] 音量- 第 "+tapsDown+" 次（前台="+lastPkg+"）");
            if (tapsDown >= 3) { tapsDown = 0; trigger("音量下三连"); }
        }
        return false;
    }
    /**
     * Only the view is removed; the persisted flag stays set so the panel returns when the service
     * connects again.
     */
    @Override public boolean onUnbind(Intent i) { instance = null; removePanelView(); return super.onUnbind(i); }
    public boolean showPanelFromOutside() { return showPanel(); }
    /**
     * Notification channels exist only from Android O, so the channel and channel-aware builder
     * are used only there. The low-importance, silent channel and ongoing notification open
     * MainActivity when tapped. Failure is logged and the service keeps running without foreground
     * status.
     */
    private void goForeground() {
        try {
            android.app.NotificationManager nmgr = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nmgr != null) {
                ReceiverUtil.noop();
                android.app.NotificationChannel ch = new android.app.NotificationChannel("guard", "按键救援", android.app.NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false); ch.setSound(null, null); nmgr.createNotificationChannel(ch);
            }
            android.content.Intent open = new android.content.Intent(this, MainActivity.class);
            open.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            int flags = android.app.PendingIntent.FLAG_IMMUTABLE;
            android.app.PendingIntent pi = android.app.PendingIntent.getActivity(this, 0, open, flags);
            android.app.Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ReceiverUtil.noop();
                b = new android.app.Notification.Builder(this, "guard");
            } else {
                b = new android.app.Notification.Builder(this);
            }
            b.setContentTitle("按键救援 待命中").setContentText("被锁住时连按 3 次音量+ 或 -；点此打开 APK 安检")
             .setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).setContentIntent(pi);
            startForeground(1001, b.build());
            GuardLog.appendLog(this, "[救援] 已提为前台服务（常驻通知）");
        } catch (Throwable e) { GuardLog.appendLog(this, "[救援] 前台服务启动失败："+e.getClass().getSimpleName()); }
    }
}
