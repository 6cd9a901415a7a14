/*
 * Robolectric tests that drive the rescue accessibility service, the main screen, the rescue page
 * and the guard sentinel through simulated windows, key presses, setting changes and taps. Results
 * are checked through the shadow package manager, app-op modes, notifications, toasts, the
 * clipboard, started intents and the guard log text. Helpers install fake packages, set overlay
 * modes, grant Shizuku through a fake server and feed events into a connected service. The static
 * sentinel and the "apkguard" preferences are shared between tests, so setUp and tearDown stop any
 * running sentinel. Work on other threads is awaited by waitFor, which keeps idling the main
 * looper meanwhile.
 */
package com.aldetro.apkguard;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Installer;
import phone.KeyStoreStub;
import phone.ShizukuServer;
import rikka.shizuku.Shizuku;
import unnamed.GuardLog;
import unnamed.GuardSentinel;
import unnamed.LockScanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rescue and guard jobs of issue 5, run through RescueSvc, MainActivity and InstallWatch. */
@RunWith(RobolectricTestRunner.class)
public class RescueJobsTest {
    /**
     * Package name of the app that plays the screen locker in most tests; it is put at the front
     * before the trigger keys.
     */
    static final String BAD = "com.lock.bad";
    Application app;

    /**
     * Runs before each test; stopping a sentinel left over from an earlier test keeps its thread
     * from acting on this test's packages and settings.
     */
    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KeyStoreStub.install();
        stopSentinel();
    }

    /**
     * Detaching the fake Shizuku server means a later test must call shizuku() again before it can
     * use Shizuku.
     */
    @After public void tearDown() {
        stopSentinel();
        ShizukuServer.detach();
    }

    // ---------- helpers ----------

    public static void stopSentinel() {
        // A null instance means no sentinel is running, so there is nothing to stop.
        GuardSentinel g = GuardSentinel.instance;
        if (g == null) return;
        // The handler is cleared and the thread quit before the static slot is emptied, so no
        // later test finds a sentinel still set up.
        g.handler = null;
        g.thread.quit();
        GuardSentinel.instance = null;
    }

    /** Installs a third-party app; with a11y it also declares an accessibility service. */
    public static void install(String pkg, String apk, boolean a11y, String... perms) {
        Context c = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // Derived uid stays in 10000..14999: the remainder of hashCode by 5000 lies in
        // -4999..4999, and Math.abs of that cannot overflow. For example, a remainder of -321
        // gives uid 10321. Two names can collide.
        pi.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 5000);
        pi.applicationInfo.sourceDir = apk;
        // With no perms given, the varargs array is empty, not null.
        pi.requestedPermissions = perms;
        shadowOf(c.getPackageManager()).installPackage(pi);
        if (a11y) {
            AccessibilityManager am = c.getSystemService(AccessibilityManager.class);
            // The current list is copied and extended, because the shadow list is replaced as a
            // whole; earlier installs keep their services.
            List<AccessibilityServiceInfo> li = new ArrayList<>(am.getInstalledAccessibilityServiceList());
            AccessibilityServiceInfo si = new AccessibilityServiceInfo();
            ResolveInfo ri = new ResolveInfo();
            ri.serviceInfo = new ServiceInfo();
            ri.serviceInfo.packageName = pkg;
            // The service is named pkg + ".Svc", which is the component the strict-mode test
            // writes into the enabled-services setting.
            ri.serviceInfo.name = pkg + ".Svc";
            si.setResolveInfo(ri);
            li.add(si);
            shadowOf(am).setInstalledAccessibilityServiceList(li);
        }
    }

    /** The locker profile: overlay + keyguard permission + an accessibility service, all granted. */
    static void installLocker(String pkg) {
        // No APK path is given; the two permissions plus the accessibility service make up the
        // locker profile, and the overlay op is granted next.
        install(pkg, null, true, "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.DISABLE_KEYGUARD");
        setOverlay(pkg, AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Reads the uid back from the shadow package manager, so it matches the hash-derived one from
     * install; an uninstalled package throws NameNotFoundException.
     */
    static int uid(String pkg) throws Exception {
        return RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0).uid;
    }

    /**
     * The checked exception from uid is rethrown as AssertionError, so callers need not declare
     * it.
     */
    public static void setOverlay(String pkg, int mode) {
        try {
            RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)
                    .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid(pkg), pkg, mode);
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Reads the current overlay mode; tests expect MODE_IGNORED once the overlay has been taken
     * back.
     */
    static int overlay(String pkg) throws Exception {
        return RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)
                .checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid(pkg), pkg);
    }

    /**
     * Replaces the confirmed set with exactly these names; confirm() with no names empties it.
     */
    public static void confirm(String... pkgs) {
        LockScanner.saveConfirmedSet(RuntimeEnvironment.getApplication(), new HashSet<>(Arrays.asList(pkgs)));
    }

    /**
     * Idles the main looper after the request so queued work has run before the permission is
     * checked.
     */
    static void shizuku() {
        ShizukuServer.attach(RuntimeEnvironment.getApplication());
        Shizuku.requestPermission(1);
        idle();
        assertTrue(LockScanner.hasShizukuPermission());
    }

    /**
     * The service goes through Robolectric's lifecycle, then its connection callback is invoked
     * directly.
     */
    public static RescueSvc connect() {
        RescueSvc s = Robolectric.setupService(RescueSvc.class);
        s.onServiceConnected();
        return s;
    }

    /**
     * A TYPE_WINDOW_STATE_CHANGED event carrying pkg is how tests put an app at the front.
     */
    public static void front(RescueSvc s, String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        s.onAccessibilityEvent(e);
    }

    /**
     * Each call is one full press: a down event followed by an up event.
     */
    public static void key(RescueSvc s, int code) {
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * idle runs only tasks already due; idleFor also moves the clock, so delayed tasks such as
     * watchdog rounds and timers fire.
     */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    public static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Waits for work on other threads, idling the main looper meanwhile. */
    public static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Wall-clock limit of 10 s; on timeout the failure message carries the whole guard log.
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out; log:\n" + log(), System.currentTimeMillis() < end);
            idle();
            // The short sleep gives other threads time to finish between checks.
            Thread.sleep(10);
        }
    }

    /**
     * Value is a colon-separated list of components, such as "pkg/.Svc:other/.Svc".
     */
    public static void enabledA11y(String v) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_accessibility_services", v);
    }

    public static String log() { return GuardLog.readLog(RuntimeEnvironment.getApplication()); }

    /**
     * Depth-first walk that collects every TextView, buttons included, since Button is a TextView.
     */
    static List<TextView> views(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Joins every text with a newline, so contains() can look for any label on the screen.
     */
    static String text(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(root, new ArrayList<>())) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /**
     * Returns the first button whose text contains part, or null, which tests assert when a button
     * must be absent.
     */
    static Button button(View root, String part) {
        for (TextView t : views(root, new ArrayList<>())) if (t instanceof Button && t.getText().toString().contains(part)) return (Button) t;
        return null;
    }

    /**
     * Each call takes one recorded intent off the queue, so calls must follow the order in which
     * activities were started.
     */
    static Intent nextStarted() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /**
     * Looks a posted notification up by its title; null if none has it.
     */
    public static Notification notification(String title) {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    static ActivityController<MainActivity> main() {
        // commit() writes the two flags before the activity is built and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("apkguard", 0).edit()
                .putBoolean("agreed", true).putBoolean("guide_shown", true).commit();
        ShadowChoreographer.setPaused(true); // the rain view asks for a frame after every frame
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Two seconds of clock let delayed startup work finish before the test looks at the
        // screen.
        idleFor(2000);
        return c;
    }

    /** Clicks a main-screen button; time moves on so frames lift the layout barrier. */
    static void clickMain(MainActivity a, String part) {
        button(a.getWindow().getDecorView(), part).performClick();
        idleFor(100);
    }

    // ---------- jobs ----------

    @Test public void volumeKeysOpenPanelAndRescuePage() {
        // Installed without accessibility or permissions; only the front app and the key presses
        // matter here.
        install(BAD, null, false);
        RescueSvc s = connect();
        front(s, BAD);
        key(s, KeyEvent.KEYCODE_VOLUME_UP);
        // Presses 1.5 s apart still count toward one trigger: after two presses there is no panel,
        // after the third there is one.
        idleFor(1500);
        key(s, KeyEvent.KEYCODE_VOLUME_UP);
        idleFor(1500);
        assertNull(RescueSvc.getPanel(s));
        key(s, KeyEvent.KEYCODE_VOLUME_UP);
        View panel = RescueSvc.getPanel(s);
        assertNotNull(panel);
        assertTrue(text(panel).contains("紧急救援 · 已到最上层"));
        assertTrue(text(panel).contains(BAD));
        // The trigger also starts RescueActivity with the front app's name in the "pkg" extra.
        Intent i = nextStarted();
        assertEquals(RescueActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(BAD, i.getStringExtra("pkg"));
        assertTrue(log().contains("音量上三连 触发，霸屏的是 " + BAD));

        // The rescue page it opened names the app and leads to its pages.
        RescueActivity r = Robolectric.buildActivity(RescueActivity.class, i).setup().get();
        View root = r.getWindow().getDecorView();
        assertTrue(text(root).contains(BAD));
        button(root, "卸载它").performClick();
        Intent del = nextStarted();
        assertEquals(Intent.ACTION_DELETE, del.getAction());
        assertEquals("package:" + BAD, del.getDataString());
        button(root, "收回它的悬浮窗").performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        button(root, "应用信息").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        button(root, "无障碍").performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        button(root, "关闭").performClick();
        assertTrue(r.isFinishing());
    }

    @Test public void panelButtonsActOnTheApp() throws Exception {
        install(BAD, null, false);
        shizuku();
        RescueSvc s = connect();
        front(s, BAD);
        // Three volume-down presses trigger just like volume-up.
        for (int k = 0; k < 3; k++) key(s, KeyEvent.KEYCODE_VOLUME_DOWN);
        View p = RescueSvc.getPanel(s);
        // Discards the RescueActivity intent so each later nextStarted returns the intent of the
        // button just clicked.
        nextStarted();
        button(p, "① 卸载它").performClick();
        assertEquals(Intent.ACTION_DELETE, nextStarted().getAction());
        button(p, "② 收回它的悬浮窗").performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        button(p, "③ 它的应用信息").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        button(p, "④ 去关掉可疑的无障碍服务").performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        button(p, "⑤ 复制它的包名").performClick();
        assertEquals(BAD, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        button(p, "★ 停用").performClick();
        // Disabling runs off the main thread, so the state and the toast are waited for rather
        // than checked at once.
        waitFor(() -> app.getPackageManager().getApplicationEnabledSetting(BAD) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("new state: disabled-user"));

        Button un = button(p, "★ Shizuku 直接卸载");
        un.performClick();
        // The first click only arms the button, with a 5 s window for the second click.
        assertTrue(un.getText().toString().startsWith("⚠ 5 秒内再点一次"));
        // 5.1 s later the window has passed, so the next click re-arms it and warns again; the
        // click 1 s after that falls inside the new window and uninstalls.
        idleFor(5100);
        un.performClick();                       // too late: only warns again
        assertEquals("再点一次才会执行", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        un.performClick();
        waitFor(() -> RescueSvc.getPanel(s) == null);
        assertEquals("已卸载 " + BAD, ShadowToast.getTextOfLatestToast());
        assertThrows(PackageManager.NameNotFoundException.class, () -> app.getPackageManager().getPackageInfo(BAD, 0));
        // The default passed is true, so reading false proves the service wrote panel_wanted as
        // false.
        assertFalse(app.getSharedPreferences("apkguard", 0).getBoolean("panel_wanted", true));
    }

    @Test public void panelHidesOnRequestAndWatchdogRebuildsALostOne() {
        install(BAD, null, false);
        RescueSvc s = connect();
        front(s, BAD);
        for (int k = 0; k < 3; k++) key(s, KeyEvent.KEYCODE_VOLUME_UP);
        View lost = RescueSvc.getPanel(s);
        // Someone removes the panel window: the watchdog puts it back within 2 s.
        ((WindowManager) s.getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(lost);
        // 2.1 s is just over the 2 s in which the watchdog is expected to rebuild the panel.
        idleFor(2100);
        View back = RescueSvc.getPanel(s);
        // The rebuilt panel is a new view and is attached to a window again.
        assertNotSame(lost, back);
        assertNotNull(back.getWindowToken());
        assertTrue(log().contains("[看门狗] 面板不见了，重建"));
        // 收起: gone and not wanted any more, so the watchdog leaves it.
        button(back, "⑥ 收起救援面板").performClick();
        // 4 s covers two watchdog rounds; the panel stays gone because it is no longer wanted.
        idleFor(4000);
        assertNull(RescueSvc.getPanel(s));
    }

    @Test public void panelStillWantedIsRestoredAfterReconnect() {
        install(BAD, null, false);
        RescueSvc s = connect();
        front(s, BAD);
        // Four presses alternating up and down; the panel shows, so mixed volume keys count toward
        // the trigger.
        for (int k = 0; k < 2; k++) { key(s, KeyEvent.KEYCODE_VOLUME_UP); key(s, KeyEvent.KEYCODE_VOLUME_DOWN); }
        assertNotNull(RescueSvc.getPanel(s));
        // Unbinding takes the panel down, but a new connection restores it for the same app.
        s.onUnbind(new Intent());
        assertNull(RescueSvc.getPanel(s));
        RescueSvc s2 = connect();
        View p = RescueSvc.getPanel(s2);
        assertNotNull(p);
        assertTrue(text(p).contains(BAD));
        assertTrue(log().contains("服务重连，恢复救援面板（" + BAD + "）"));
    }

    @Test public void confirmedAppIsKilledDirectlyWithShizuku() throws Exception {
        installLocker(BAD);
        confirm(BAD);
        // Strict mode and auto rescue are turned off so only the key trigger acts on the confirmed
        // app.
        app.getSharedPreferences("apkguard", 0).edit().putBoolean("strict", false).putBoolean("auto_rescue", false).commit();
        shizuku();
        RescueSvc s = connect();
        front(s, BAD);
        for (int k = 0; k < 3; k++) key(s, KeyEvent.KEYCODE_VOLUME_UP);
        // The kill and overlay revoke run off the main thread, so the test waits for the panel.
        waitFor(() -> RescueSvc.getPanel(s) != null);
        assertEquals(AppOpsManager.MODE_IGNORED, overlay(BAD));
        String l = log();
        assertTrue(l.contains("[救援] 直接强杀 " + BAD + " → exit=0"));
        // The log must show the forced stop before the overlay revoke.
        assertTrue(l.indexOf("直接强杀") < l.indexOf("[救援] 撤悬浮窗"));
        assertEquals(BAD, nextStarted().getStringExtra("pkg"));
    }

    @Test public void strictModeTearsDownTheThreePieceApp() throws Exception {
        installLocker(BAD);
        // Enabling the exact service from install completes the three pieces: overlay granted,
        // keyguard permission and an active accessibility service.
        enabledA11y(BAD + "/" + BAD + ".Svc");
        shizuku();
        RescueSvc s = connect();
        front(s, BAD);
        // Strict mode is on by default, so the app coming to the front is enough; no keys are
        // pressed.
        assertTrue(log().contains("[严格模式] 拦截 " + BAD));
        idle();
        assertNotNull(RescueSvc.getPanel(s));
        assertEquals(BAD, nextStarted().getStringExtra("pkg"));
        waitFor(() -> log().contains("[严格模式] 撤悬浮窗"));
        // String.valueOf turns a missing setting into "null", so the check also passes once the
        // setting is cleared.
        assertFalse(String.valueOf(Settings.Secure.getString(app.getContentResolver(), "enabled_accessibility_services")).contains(BAD));
        assertEquals(AppOpsManager.MODE_IGNORED, overlay(BAD));
    }

    @Test public void confirmedAppAtTheFrontForTwoAndAHalfSecondsIsRescued() throws Exception {
        installLocker(BAD);
        confirm(BAD);
        app.getSharedPreferences("apkguard", 0).edit().putBoolean("strict", false).commit();
        shizuku();
        RescueSvc s = connect();
        front(s, BAD);
        // At 2.4 s there is no panel yet and at 2.6 s there is one, so the front-time threshold
        // lies between them.
        idleFor(2400);
        assertNull(RescueSvc.getPanel(s));
        idleFor(200);
        assertNotNull(RescueSvc.getPanel(s));
        assertTrue(log().contains("[自动救援] " + BAD + " 出现在前台"));
        assertEquals(BAD, nextStarted().getStringExtra("pkg"));
        waitFor(() -> log().contains("[自动处置] 撤悬浮窗"));
        assertEquals(AppOpsManager.MODE_IGNORED, overlay(BAD));
    }

    @Test public void sentinelHandlesNewGrantsAfterItsBaseline() throws Exception {
        String plain = "com.plain.reader";
        installLocker(BAD);
        // The overlay is denied while the baseline is taken, so setting it to allowed later counts
        // as a new grant.
        setOverlay(BAD, AppOpsManager.MODE_ERRORED);
        install(plain, null, true);
        shizuku();
        connect();
        idleFor(2100);
        // Both the baseline log line and a scheduled tick are needed before any change is made, or
        // the changes would go into the baseline.
        waitFor(() -> log().contains("[守护] 基线建立") && GuardSentinel.instance.handler.hasCallbacks(GuardSentinel.instance.tick));
        // Both apps gain accessibility, but only BAD holds all three pieces; plain also becomes a
        // device admin.
        enabledA11y(BAD + "/.Svc:" + plain + "/.Svc");
        setOverlay(BAD, AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class)).setActiveAdmin(new ComponentName(plain, plain + ".Admin"));
        idleFor(8000);
        // Handled twice (new accessibility, then new overlay), each on its own thread.
        waitFor(() -> log().split("撤悬浮窗 " + BAD, -1).length == 3 && notification("有无障碍权限被打开") != null);
        assertTrue(log().contains("[守护] 处置 " + BAD + "（新获得无障碍且三件套齐全）"));
        assertTrue(notification("已拦截可疑授权").extras.getString(Notification.EXTRA_TEXT).endsWith("已强制停止并收回悬浮窗。"));
        assertNotNull(notification("有人申请了设备管理器"));
        assertEquals(AppOpsManager.MODE_IGNORED, overlay(BAD));
        // Only BAD's entry is removed from the setting; plain's service stays enabled.
        assertEquals(plain + "/.Svc", Settings.Secure.getString(app.getContentResolver(), "enabled_accessibility_services"));
    }

    @Test public void installWatchScansANewInstallAndListsIt() throws Exception {
        // The test.apks system property names the folder holding the sample APKs.
        String apk = new File(System.getProperty("test.apks"), "locker.apk").getPath();
        connect();
        String pkg = Installer.install(app, apk);
        // Without Shizuku the scan can only alert, yet the package still joins the confirmed set.
        waitFor(() -> log().contains("没有 Shizuku 授权，只能告警"));
        assertTrue(LockScanner.loadConfirmedSet(app).contains(pkg));
        assertTrue(log().contains("（" + pkg + "）→ 高度可疑  ← "));
        assertNotNull(notification("新装应用可疑"));

        // With install_watch off nothing is scanned.
        confirm();
        app.getSharedPreferences("apkguard", 0).edit().putBoolean("install_watch", false).commit();
        int before = log().length();
        Installer.install(app, apk);
        idle();
        // The sleep gives a scan on another thread time to appear; only log text added after the
        // second install is checked.
        Thread.sleep(300);
        assertFalse(log().substring(before).contains("[装包即审]"));
        assertTrue(LockScanner.loadConfirmedSet(app).isEmpty());
    }

    @Test public void rescueInfoStatusLineAndTestPage() {
        ActivityController<MainActivity> c = main();
        MainActivity a = c.get();
        View root = a.getWindow().getDecorView();
        assertTrue(text(root).contains("○ 按键救援：未开启"));
        enabledA11y(app.getPackageName() + "/" + RescueSvc.class.getName());
        // Pausing and resuming makes the screen read the setting again and update the status line.
        c.pause().resume();
        assertTrue(text(root).contains("● 按键救援：已开启"));
        clickMain(a, "⑦");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(d).getTitle().toString().contains("救援模式：已开启"));
        // The neutral button opens RescueActivity with no package, so the page says nothing was
        // caught and offers no uninstall button.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleFor(100);
        Intent i = nextStarted();
        assertEquals(RescueActivity.class.getName(), i.getComponent().getClassName());
        RescueActivity r = Robolectric.buildActivity(RescueActivity.class, i).setup().get();
        View rv = r.getWindow().getDecorView();
        assertTrue(text(rv).contains("没抓到"));
        assertNull(button(rv, "卸载它"));
        assertNotNull(button(rv, "无障碍"));
    }

    /** The list shown in the dialog's window, as a user sees it. */
    static ListView shownList(View v) {
        // isShown skips lists that exist in the dialog but are hidden, returning the first visible
        // one found depth-first.
        if (v instanceof ListView && v.isShown()) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = shownList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Scrolls the dialog's shown list to the row that starts with the given words and returns it. */
    static TextView row(AlertDialog d, String start) {
        ListView l = shownList(d.getWindow().getDecorView());
        // Rows are matched by the text of their adapter items, which need not be on screen yet.
        for (int p = 0; p < l.getAdapter().getCount(); p++) {
            if (!String.valueOf(l.getAdapter().getItem(p)).startsWith(start)) continue;
            // setSelection scrolls and idling lays the row out; ListView holds views only for
            // shown rows, so the child index is the position minus the first visible one, e.g.
            // position 12 with row 10 first gives child 2.
            l.setSelection(p);
            idleFor(100);
            TextView t = (TextView) l.getChildAt(p - l.getFirstVisiblePosition());
            assertTrue(t.isShown());
            return t;
        }
        // Reached only when no item starts with the given words.
        throw new AssertionError("no row " + start);
    }

    static void tapRow(AlertDialog d, String start) {
        TextView t = row(d, start);
        ListView l = (ListView) t.getParent();
        // The position comes from the list itself for that row view, so it is the one a real tap
        // on that row would report.
        assertTrue(l.performItemClick(t, l.getPositionForView(t), 0));
        idleFor(100);
    }

    @Test public void autoProtectionSwitchesAndConfirmedList() {
        // Five names make the summary line cut off with "、…".
        confirm("a.one", "a.two", "a.three", "a.four", "a.five");
        MainActivity a = main().get();
        clickMain(a, "⑮");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = text(shownList(d.getWindow().getDecorView()));
        assertTrue(shown.startsWith("确诊名单：5 个（"));
        assertTrue(shown.contains("、…）"));
        assertEquals("严格模式：已开", row(d, "严格模式").getText().toString());
        tapRow(d, "严格模式");
        // A tap closes the dialog; the new state shows only when the page is opened again.
        assertFalse(d.isShowing());
        assertEquals("已切换，重新打开本页可看到新状态", ShadowToast.getTextOfLatestToast());
        // The default passed is true, so false proves the tap wrote strict mode off.
        assertFalse(app.getSharedPreferences("apkguard", 0).getBoolean("strict", true));
        clickMain(a, "⑮");
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("严格模式：已关", row(d, "严格模式").getText().toString());
        tapRow(d, "清空确诊名单");
        assertEquals("名单已清空", ShadowToast.getTextOfLatestToast());
        assertTrue(LockScanner.loadConfirmedSet(app).isEmpty());
    }
}
