/*
 * Drives MainActivity's scan jobs ①–⑥ and ⑩, plus the intents it receives from outside, end to end
 * under Robolectric against APK files taken from the folder named by the test.apks property. Each
 * test installs or copies those APKs, taps a main-screen button by its label prefix, and answers
 * any system picker through DocumentsStub. It then polls the status and output views until an
 * expected phrase appears and checks the report text. setUp runs before every test: it pauses
 * frames, accepts the agreement in advance, registers the document stub and sets MainActivity's
 * static lastExternalTs back to 0.
 */
package com.aldetro.apkguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import phone.DocumentsStub;
import phone.Installer;
import unnamed.GuardLog;

/** The scan jobs of the main screen and the intents from outside, run on APKs built from test manifests. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    /**
     * Read once when the class loads; if test.apks is unset, new File(null) throws
     * NullPointerException and no test in the class can run.
     */
    static final File APKS = new File(System.getProperty("test.apks"));
    /**
     * The package name the locker test manifest is expected to declare; the report lines and
     * button ⑬'s label show it.
     */
    static final String LOCKER = "com.example.screenlock";

    /**
     * Gives each test a fresh directory that is deleted afterwards; folderWith and the
     * empty-folder case build their folders under it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true); // the rain view asks for a frame after every frame
        app = RuntimeEnvironment.getApplication();
        // Must come before any activity is built, so that setup() opens neither the agreement gate
        // nor the guide.
        StartTest.agree();
        // The picker answers in answer() rely on this registration being in place.
        DocumentsStub.register();
        // lastExternalTs is a static on MainActivity, so its value would carry from one test into
        // the next; reflection sets it on the class itself, hence the null receiver.
        Field ts = MainActivity.class.getDeclaredField("lastExternalTs");
        ts.setAccessible(true);
        ts.setLong(null, 0L);
    }

    /**
     * Maps a test manifest name to its built file, e.g. "locker" to APKS/locker.apk.
     */
    private static File apk(String name) {
        return new File(APKS, name + ".apk");
    }

    /**
     * The status line and the output are joined with a newline, so one contains() can match text
     * in either view.
     */
    private static String screen(MainActivity a) {
        return MainActivity.getStatusView(a).getText() + "\n" + MainActivity.getOutView(a).getText();
    }

    /** Idles the main looper while the app's worker threads run, until done holds (20 s at most). */
    private static void until(BooleanSupplier done, Object what) throws InterruptedException {
        // The deadline uses wall-clock time, not looper time, because the worker threads run in
        // real time while the main looper's clock only moves when it is idled.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("没等到：" + what);
            // Advances the paused main looper by 20 ms so that UI updates posted by the workers
            // run; the 5 ms sleep gives the workers real time to make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private static String await(MainActivity a, String text) throws InterruptedException {
        // The anonymous object builds its message only in toString, so a timeout shows the
        // expected text together with the screen as it was at that moment.
        until(() -> screen(a).contains(text), new Object() {
            @Override public String toString() { return text + "\n" + screen(a); }
        });
        return screen(a);
    }

    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        // Waits for the latest dialog to be showing with exactly this title; an older dialog still
        // open under another title does not count.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), title);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the activity's pending system picker with files, as the phone's picker would. */
    private static void answer(MainActivity a, File... files) throws Exception {
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // pickResult builds the reply for the request's own intent, and receiveResult delivers it
        // as RESULT_OK, the way the system picker would.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, DocumentsStub.pickResult(req.intent, Arrays.asList(files)));
    }

    /** Types query into the app list's search box and picks the first match. */
    private static String pickApp(String query) throws InterruptedException {
        // The dialog's view is expected to hold the search box, the match tip and the list as
        // children 0, 1 and 2.
        AlertDialog d = awaitDialog("选一个应用来查");
        LinearLayout box = (LinearLayout) shadowOf(d).getView();
        ((EditText) box.getChildAt(0)).setText(query);
        // Read after setText because the tip is expected to reflect the new filter, e.g. "记事"
        // leaves 1 of the 3 installed third-party apps.
        String tip = ((TextView) box.getChildAt(1)).getText().toString();
        ListView list = (ListView) box.getChildAt(2);
        // Builds the row view for position 0 and clicks it; picking an app is expected to close
        // the dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(d.isShowing());
        return tip;
    }

    private File folderWith(String name, String... apks) throws Exception {
        // TemporaryFolder.newFolder fails if the name already exists, so each call in a test needs
        // its own folder name.
        File dir = tmp.newFolder(name);
        for (String n : apks) Files.copy(apk(n).toPath(), new File(dir, n + ".apk").toPath());
        return dir;
    }

    @Test
    public void checksOneInstalledAppPickedFromTheSearchableList() throws Exception {
        Installer.install(app, apk("locker").getPath());
        Installer.install(app, apk("notes").getPath());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.tapButton(a, "①");
        assertEquals("匹配 1 / 共 3 个", pickApp("记事"));
        String s = await(a, "结果：");
        assertTrue(s, s.startsWith("结果：0 个高危 / 0 个可疑 / 1 个正常"));
        assertTrue(s, s.contains("【正常】记事本\n  包名  com.example.notes\n  版本  2.4.1\n"));
        assertTrue(s, s.contains("    - 没有命中任何已知的锁机/劫持特征"));
    }

    @Test
    public void localAuditListsHoldersAndTheDangerousPair() throws Exception {
        String lock = Installer.install(app, apk("locker").getPath());
        String notes = Installer.install(app, apk("notes").getPath());
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", lock + "/.KeyService");
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, app.getPackageManager().getApplicationInfo(lock, 0).uid,
                lock, AppOpsManager.MODE_ALLOWED);
        ops.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, app.getPackageManager().getApplicationInfo(notes, 0).uid,
                notes, AppOpsManager.MODE_DEFAULT);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(lock, lock + ".AdminReceiver"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.tapButton(a, "②");
        String s = await(a, "本机体检完成");
        // Locker must appear under both permission headings, then be counted once as holding both,
        // and the device-admin warning must follow.
        assertTrue(s, s.contains("【无障碍服务】能读取屏幕内容、模拟点击，锁机软件的必经之路\n   · 屏幕清理（" + lock + "）\n"));
        assertTrue(s, s.contains("【悬浮窗授权】可以在任何界面之上盖一层（只列第三方）\n   · 屏幕清理（" + lock + "）\n"));
        assertTrue(s, s.contains("1 个应用同时握有无障碍 + 悬浮窗：\n"));
        assertTrue(s, s.contains("注意：有应用注册了设备管理器"));
        // Splitting on the bullet prefix gives one more piece than there are bullets, so the log
        // count is derived from the screen, e.g. two bullets give three pieces and a count of 2.
        assertTrue(GuardLog.readLog(a).contains("[体检] 完成，列出 " + (s.split("\n   · ").length - 1) + " 条持有权限的应用"));
    }

    @Test
    public void severalPickedApkFilesGetAReportEachAndTheCounts() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.tapButton(a, "③");
        answer(a, apk("locker"), apk("notes"));
        String s = await(a, "结果：");
        assertTrue(s, s.startsWith("结果：1 个高危 / 0 个可疑 / 1 个正常"));
        assertTrue(s, s.contains("【高度可疑】locker.apk\n  包名  " + LOCKER + "\n  版本  1.3\n"));
        assertTrue(s, s.contains("    - 【旁证】声明了无障碍服务\n"));
        assertTrue(s, s.contains("【正常】notes.apk\n"));
        assertFalse(s, s.contains("沙箱推演"));
        // the toast is posted behind the layout barrier that the result text raises
        until(() -> "发现 1 个高危，别装！".equals(ShadowToast.getTextOfLatestToast()), "toast");
        // the high-risk app with a package name becomes ⑬'s target
        List<Button> bs = StartTest.buttons(a.getWindow().getDecorView(), new ArrayList<>());
        // Index 12 is the thirteenth button in tree order, ⑬, whose label takes the high-risk
        // file's name and package.
        assertEquals("⑬ 卸载「locker.apk」" + LOCKER, bs.get(12).getText().toString());
        // the cached copies are gone
        File[] left = new File(a.getCacheDir(), "scan").listFiles();
        for (File f : left == null ? new File[0] : left) assertFalse(f.getPath(), f.isDirectory() && f.list().length > 0);
    }

    @Test
    public void downloadFolderIsPickedOnceThenScannedAtOnce() throws Exception {
        File dl = folderWith("Download", "locker");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.tapButton(a, "④");
        // Lets the toast posted by the tap show before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("第一次用：选一个目录（比如 Download），以后点一下就直接扫", ShadowToast.getTextOfLatestToast());
        answer(a, dl);
        assertEquals(DocumentsStub.treeUri(dl).toString(), app.getSharedPreferences("apkguard", 0).getString("tree", null));
        assertTrue(await(a, "结果：").startsWith("结果：1 个高危 / 0 个可疑 / 0 个正常"));

        Files.copy(apk("notes").toPath(), new File(dl, "notes.apk").toPath());
        StartTest.tapButton(a, "④");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(await(a, "结果：").startsWith("结果：1 个高危 / 0 个可疑 / 1 个正常"));
    }

    @Test
    public void pickedFolderIsScannedForApksInSubfolders() throws Exception {
        File dir = folderWith("apks", "notes");
        File deep = new File(dir, "a/b");
        deep.mkdirs();
        Files.copy(apk("locker").toPath(), new File(deep, "Locker.APK").toPath());
        Files.write(new File(dir, "readme.txt").toPath(), "x".getBytes());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.tapButton(a, "⑤");
        answer(a, dir);
        String s = await(a, "结果：");
        assertTrue(s, s.startsWith("结果：1 个高危 / 0 个可疑 / 1 个正常"));
        assertTrue(s, s.contains("找到 2 个 APK，开始逐个检查…"));
        assertTrue(s, s.contains("【高度可疑】Locker.APK\n"));

        StartTest.tapButton(a, "⑤");
        // A folder with no APKs gives a message in place of any report.
        answer(a, tmp.newFolder("empty"));
        s = await(a, "结果：");
        assertTrue(s, s.contains("这个文件夹里没找到 .apk 文件。"));
    }

    @Test
    public void everyInstalledThirdPartyAppIsScanned() throws Exception {
        Installer.install(app, apk("locker").getPath());
        Installer.install(app, apk("notes").getPath());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.tapButton(a, "⑥");
        String s = await(a, "结果：");
        // this app and the plain one count as normal; only the risky one is reported
        assertTrue(s, s.startsWith("结果：1 个高危 / 0 个可疑 / 2 个正常"));
        assertTrue(s, s.contains("【高度可疑】屏幕清理（" + LOCKER + "）\n"));
        assertFalse(s, s.contains("【正常】"));
        assertTrue(s, s.contains("扫完 3 个第三方应用。"));
    }

    @Test
    public void sandboxWalkthroughForAnInstalledAppAndForAFile() throws Exception {
        Installer.install(app, apk("locker").getPath());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.tapButton(a, "⑩");
        shadowOf(awaitDialog("沙箱推演：从哪选？")).clickOnItem(0);
        pickApp("屏幕");
        String s = await(a, "④ 真的想跑一遍");
        assertTrue(s, s.contains("【高度可疑】屏幕清理\n"));
        assertTrue(s, s.contains("══════ 沙箱推演（未安装、未运行）══════"));
        assertTrue(s, s.contains("   ⚠ 无障碍 + 悬浮窗：能完全接管屏幕"));
        assertTrue(s, s.contains("   ⚠ 锁屏权限 + 自占全屏：典型的锁机组合"));
        assertTrue(s, s.contains("   T+30s  全屏霸屏 + 阻止返回，屏幕锁死"));
        assertTrue(GuardLog.readLog(a).contains("[推演] 屏幕清理 沙箱推演完成"));

        StartTest.tapButton(a, "⑩");
        shadowOf(awaitDialog("沙箱推演：从哪选？")).clickOnItem(1);
        answer(a, apk("notes"));
        s = await(a, "结果：");
        // For the plain notes file, the walkthrough is expected to say that no sensitive ability
        // is requested and no dangerous pair is found.
        assertTrue(s, s.contains("【正常】notes.apk\n"));
        assertTrue(s, s.contains("   · 没有申请任何敏感能力"));
        assertTrue(s, s.contains("   · 没有命中已知的危险组合"));
        assertTrue(s, s.contains("   · 从声明的能力看，它做不出上面这些事"));
    }

    @Test
    public void intentsFromOutsideScanWhatTheyName() throws Exception {
        Installer.install(app, apk("notes").getPath());
        File dir = folderWith("shared", "locker");
        Files.write(new File(dir, "photo.jpg").toPath(), "x".getBytes());
        // Before each later intent the timestamp is set back to 0, so every intent meets the same
        // state that the first one met after setUp.
        Field ts = MainActivity.class.getDeclaredField("lastExternalTs");
        ts.setAccessible(true);

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "推荐个应用 com.example.notes 很好用")).setup();
        MainActivity a = c.get();
        String s = await(a, "结果：");
        assertTrue(s, s.contains("【正常】记事本\n"));

        ts.setLong(null, 0L);
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(DocumentsStub.documentUri(dir, new File(dir, "locker.apk")),
                "application/vnd.android.package-archive"));
        s = await(a, "结果：");
        assertTrue(s, s.contains("【高度可疑】locker.apk\n"));

        ts.setLong(null, 0L);
        c.newIntent(new Intent(Intent.ACTION_VIEW).setData(DocumentsStub.documentUri(dir, new File(dir, "photo.jpg"))));
        await(a, "这个文件不是 APK，忽略。");

        ts.setLong(null, 0L);
        c.newIntent(new Intent().putExtra("do", "audit"));
        await(a, "本机体检完成");

        ts.setLong(null, 0L);
        // Writes the folder with commit so it is stored before the intent arrives; scan_download
        // then scans it without a picker, and photo.jpg does not count, giving 1/0/0.
        app.getSharedPreferences("apkguard", 0).edit().putString("tree", DocumentsStub.treeUri(dir).toString()).commit();
        c.newIntent(new Intent().putExtra("do", "scan_download"));
        s = await(a, "结果：");
        assertTrue(s, s.startsWith("结果：1 个高危 / 0 个可疑 / 0 个正常"));
    }
}
