/*
 * Tests jobs ⑫, ⑬ and ⑭, which act on other installed apps through the fake server that
 * ShizukuServer.attach sets up before each activity is built. setUp writes the agreement and guide
 * flags directly, so the main screen opens straight to its buttons. The tests cover the dialog's
 * states (not connected, connected but not granted, granted), the test command, uninstalling a
 * confirmed high-risk app after backing it up, and the disable, overlay, details and uninstall
 * actions reached from the app search. The helpers find buttons by label prefix, advance the
 * looper 50 ms at a time and return the latest dialog, so dialog chains can be followed step by
 * step.
 */
package com.aldetro.apkguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import phone.ShizukuServer;
import unnamed.ScanResult;

/** Jobs ⑫ ⑬ ⑭: the Shizuku dialog and the acts on other apps, each with a fresh server binder. */
@RunWith(RobolectricTestRunner.class)
public class ShizukuJobsTest {
    /**
     * Exists only as a package registered by install(); its file is filler bytes, not a real APK.
     */
    static final String BAD = "com.lock.sample";
    /**
     * JUnit makes a new instance for each test, so this is fetched again every time.
     */
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity main;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // the rain view asks for a frame after every frame
        app.getSharedPreferences("apkguard", 0).edit()
                .putBoolean("agreed", true).putBoolean("guide_shown", true).commit();
        // Must run before the activity is built; the not-connected test calls detach afterwards
        // instead.
        ShizukuServer.attach(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Registers pkg with the shadow package manager, with sourceDir pointing at a 3000-byte
     * zero-filled temp file; the backup test checks that its copy has this same length.
     */
    static void install(String pkg, String label) throws Exception {
        File apk = File.createTempFile("base", ".apk");
        try (FileOutputStream o = new FileOutputStream(apk)) { o.write(new byte[3000]); }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /**
     * NameNotFoundException means the package is absent, which is how the uninstall tests check
     * their result.
     */
    static boolean installed(String pkg) {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Lets a few frames pass too: a pending layout holds back the posted tasks until its frame. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Idles before every check, so at least one 50 ms step runs even if done already holds; the 10
     * s deadline uses wall-clock time.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    /**
     * Searches depth-first in child order and returns the first button whose label starts with
     * prefix, or null if none does.
     */
    static Button button(View v, String prefix) {
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(prefix)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), prefix);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Returns the latest dialog after the click, which is the one the click opened; if the click
     * opened none, as ⑬ does without a grant, it is whatever dialog came before.
     */
    AlertDialog tap(String prefix) {
        button(main.getWindow().getDecorView(), prefix).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * which is a DialogInterface button constant; returning the latest dialog lets calls chain
     * through a sequence of confirmations.
     */
    static AlertDialog press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String status() { return MainActivity.getStatusView(main).getText().toString(); }

    String out() { return MainActivity.getOutView(main).getText().toString(); }

    /** ⑫ then 「申请授权」, the user's only way to the grant. */
    void grant() {
        // The positive button of the ⑫ dialog asks the fake server for the grant.
        press(tap("⑫"), DialogInterface.BUTTON_POSITIVE);
    }

    /** ⑭: search the app list for pkg and pick it; returns its action dialog. */
    AlertDialog pick(String pkg) throws InterruptedException {
        tap("⑭");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "选一个应用来查".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ViewGroup box = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) box.getChildAt(0)).setText(pkg);
        ListView list = (ListView) box.getChildAt(2);
        // The search must narrow the list to exactly one row; clicking position 0 with a null view
        // then picks it.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void shizukuDialogGrantsThenRunsTestCommand() throws Exception {
        AlertDialog d = tap("⑫");
        assertTrue(shadowOf(d).getMessage().toString().contains("已连接，但本应用还没拿到授权"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        d = tap("⑫");
        assertTrue(shadowOf(d).getMessage().toString().startsWith("已授权"));
        press(d, DialogInterface.BUTTON_NEUTRAL);
        await(() -> status().equals("Shizuku 测试完成"));
        assertTrue(out(), out().contains("Shizuku 执行结果：\nuid=2000(shell)"));
        assertTrue(out(), out().contains("exit=0"));
    }

    @Test
    public void shizukuDialogWithoutServerSaysNotConnected() {
        ShizukuServer.detach();
        AlertDialog d = tap("⑫");
        assertTrue(shadowOf(d).getMessage().toString().startsWith("没有连上 Shizuku 服务"));
    }

    @Test
    public void uninstallsConfirmedHighRiskAppAfterBackup() throws Exception {
        install(BAD, "锁机样本");
        ScanResult r = new ScanResult();
        r.riskLevel = 3;
        r.packageName = BAD;
        r.label = "锁机样本";
        MainActivity.emitResult(main, r);
        idle();
        Button b13 = button(main.getWindow().getDecorView(), "⑬");
        assertEquals("⑬ 卸载「锁机样本」" + BAD, b13.getText().toString());

        tap("⑬");
        assertEquals("Shizuku 未连接或未授权，先用 ⑫ 授权", ShadowToast.getTextOfLatestToast());
        grant();
        AlertDialog last = press(tap("⑬"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("最后确认", shadowOf(last).getTitle().toString());
        press(last, DialogInterface.BUTTON_POSITIVE);
        // Waits until the status no longer starts with "正在", the in-progress prefix, and then
        // checks the final status.
        await(() -> !status().startsWith("正在"));

        assertEquals("已卸载", status());
        assertTrue(out(), out().contains("Success\nexit=0"));
        assertTrue(out(), out().contains("/files/backup/" + BAD + ".apk"));
        assertFalse(installed(BAD));
        assertEquals(3000, new File(app.getExternalFilesDir(null), "backup/" + BAD + ".apk").length());
        assertEquals("⑬ 卸载高危应用（还没有确诊目标）", b13.getText().toString());
    }

    @Test
    public void searchedAppIsDisabledStrippedOfOverlayShownAndUninstalled() throws Exception {
        install(BAD, "锁机样本");
        grant();
        shadowOf(pick(BAD)).clickOnItem(1);
        await(() -> status().equals("完成"));
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, pm.getApplicationEnabledSetting(BAD));

        shadowOf(pick(BAD)).clickOnItem(2);
        await(() -> status().equals("完成"));
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        assertEquals(AppOpsManager.MODE_IGNORED, ops.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                pm.getApplicationInfo(BAD, 0).uid, BAD));

        shadowOf(pick(BAD)).clickOnItem(3);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + BAD, info.getDataString());

        shadowOf(pick(BAD)).clickOnItem(0);
        AlertDialog last = press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        press(last, DialogInterface.BUTTON_POSITIVE);
        await(() -> status().equals("已卸载"));
        assertFalse(installed(BAD));
    }
}
