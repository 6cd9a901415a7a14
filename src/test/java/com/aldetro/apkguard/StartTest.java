/*
 * Tests the start of the app and its service screens: the splash hands over to a main screen of 17
 * buttons, the agreement gate either closes the app or goes on to the guide once, the log dialog ⑧
 * shows, exports and clears, the disclaimer ⑨ copies a contact, the keep-alive ⑪ opens settings
 * pages, and the guide shows this phone's state. Its static helpers buttons, tapButton, agree and
 * idle are also used by ScanJobsTest. Frames are paused before each test so that the rain
 * animation follows the test's clock.
 */
package com.aldetro.apkguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import phone.DocumentsStub;
import unnamed.GuardLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Adds every Button depth-first in child order and returns the same list; indexes used by the
     * tests, e.g. 0 for ①, 12 for ⑬ and 16 for ⑰, depend on this order.
     */
    static List<Button> buttons(View v, List<Button> out) {
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    @Before
    public void pauseFrames() {
        // the rain animation asks for a frame every frame; let frames follow the test's clock
        ShadowChoreographer.setPaused(true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void idleSecond() {
        // Twenty 50 ms steps advance the looper by one second in all.
        for (int i = 0; i < 20; i++) idle();
    }

    static void agree() {
        // commit writes both flags synchronously, so an activity built right after reads them as
        // set.
        RuntimeEnvironment.getApplication().getSharedPreferences("apkguard", 0).edit()
                .putBoolean("agreed", true).putBoolean("guide_shown", true).commit();
    }

    /**
     * Clicks the first button in tree order whose label starts with prefix and fails with the
     * prefix in the message if there is none.
     */
    static void tapButton(MainActivity a, String prefix) {
        for (Button b : buttons(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (b.getText().toString().startsWith(prefix)) { b.performClick(); return; }
        }
        throw new AssertionError("no button " + prefix);
    }

    @Test
    public void splashOpensMainScreenWithItsButtons() throws Exception {
        agree();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            idle();
            Thread.sleep(25);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building MainActivity from the splash's own intent checks the screen reached along that
        // path.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        List<Button> bs = buttons(main.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(17, bs.size());
        assertTrue(bs.get(0).getText().toString().startsWith("①"));
        assertTrue(bs.get(16).getText().toString().startsWith("⑰"));
    }

    @Test
    public void agreementGateClosesOrGoesOn() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("使用前请阅读", shadowOf(gate).getTitle().toString());
        gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(first.isFinishing());
        assertFalse(first.getSharedPreferences("apkguard", 0).getBoolean("agreed", false));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleSecond();
        assertTrue(second.getSharedPreferences("apkguard", 0).getBoolean("agreed", false));
        Intent guide = shadowOf(second).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // the guide is offered once only
        Robolectric.buildActivity(MainActivity.class).setup();
        idleSecond();
        // Checked on the application shadow, which records starts from any context, so a guide
        // started from the third activity would show up here too.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void logDialogShowsLast300LinesExportsAndClearsBothCopies() throws Exception {
        agree();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 1; i <= 350; i++) GuardLog.appendLog(main, "line " + i);
        tapButton(main, "⑧");
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) ((ViewGroup) shadowOf(log).getView()).getChildAt(0)).getText().toString();
        assertTrue(text, text.startsWith("（共 3"));
        assertTrue(text.contains("line 51\n"));
        assertFalse(text.contains("line 50\n"));

        log.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // Registered after the save request has started; it only needs to be in place before
        // pickResult builds the reply.
        DocumentsStub.register();
        ShadowActivity.IntentForResult save = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        File out = new File(main.getCacheDir(), "export/log.txt");
        shadowOf(main).callOnActivityResult(save.requestCode, Activity.RESULT_OK,
                DocumentsStub.pickResult(save.intent, List.of(out)));
        idle();
        assertEquals("日志已导出", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("line 350\n"));

        log.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("清空日志", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(main.getFilesDir(), "guard.log").exists());
        assertFalse(new File(main.getExternalFilesDir(null), "guard.log").exists());
        assertEquals("日志已清空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disclaimerCopiesContactAndKeepAliveOpensBothPages() {
        agree();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapButton(main, "⑨");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("免责声明", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        idle();
        ClipboardManager cm = main.getSystemService(ClipboardManager.class);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("已复制"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(cm.getPrimaryClip().getItemAt(0).getText()));

        tapButton(main, "⑪");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent battery = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        assertEquals("package:" + main.getPackageName(), battery.getDataString());
        tapButton(main, "⑪");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("com.iqoo.powersaving", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void guideShowsThisPhonesStateAndCloses() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.aldetro.apkguard/.RescueSvc");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        List<String> dots = new ArrayList<>();
        texts(guide.getWindow().getDecorView(), dots);
        dots.retainAll(List.of("●", "○"));
        assertEquals(List.of("●", "○", "○"), dots);
        for (Button b : buttons(guide.getWindow().getDecorView(), new ArrayList<>())) {
            if (b.getText().toString().startsWith("去开启")) b.performClick();
        }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
        for (Button b : buttons(guide.getWindow().getDecorView(), new ArrayList<>())) {
            if (b.getText().toString().startsWith("知道了")) b.performClick();
        }
        assertTrue(guide.isFinishing());
    }

    /**
     * Collects the text of every TextView depth-first, buttons included since Button extends
     * TextView; the guide test then keeps only the dot characters.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
