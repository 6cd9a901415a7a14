/*
 * Checks the rules the rescue service and the guard sentinel follow, using helpers from
 * RescueJobsTest such as connect, key, front, install and log, with a key store stub installed
 * before each test. Results are mostly read back from the shared log text by counting marker
 * phrases before and after an action. The sentinel is stopped before and after every test so
 * background scans from one test do not spill into the next.
 */
package unnamed;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.aldetro.apkguard.RescueJobsTest;
import com.aldetro.apkguard.RescueSvc;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.KeyStoreStub;

import static com.aldetro.apkguard.RescueJobsTest.*;
import static org.junit.Assert.*;

/** The rules the rescue and guard jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GuardRulesTest {
    Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KeyStoreStub.install();
        RescueJobsTest.stopSentinel();
    }

    @After public void tearDown() { RescueJobsTest.stopSentinel(); }

    /**
     * Each search restarts one character past the last hit, so overlapping matches all count:
     * "aaa" holds "aa" twice.
     */
    static int count(String s, String part) {
        int n = 0;
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
        return n;
    }

    /** Presses the keys ("u"/"d"/"o"ther, or a pause "+ms") and tells how many rescues they set off. */
    static int triggers(RescueSvc s, String... seq) {
        // Counting the trigger marker before and after leaves out triggers logged by earlier
        // steps.
        int before = count(log(), "触发，霸屏的是");
        for (String k : seq) {
            // "+ms" moves time on by that many milliseconds; u and d are the volume keys and any
            // other letter is sent as BACK.
            if (k.startsWith("+")) idleFor(Long.parseLong(k.substring(1)));
            else key(s, k.equals("u") ? KeyEvent.KEYCODE_VOLUME_UP : k.equals("d") ? KeyEvent.KEYCODE_VOLUME_DOWN : KeyEvent.KEYCODE_BACK);
        }
        return count(log(), "触发，霸屏的是") - before;
    }

    @Test public void keyGesturesAndTheirTimingWindows() {
        // One service takes every sequence; the leading +5000 pauses let windows left by the
        // previous sequence expire.
        RescueSvc s = connect();
        // Three of a kind: each press within 2 s of the one before it.
        assertEquals(1, triggers(s, "u", "+1900", "u", "+1900", "u"));
        assertEquals(1, triggers(s, "+5000", "d", "d", "d"));
        // A 2100 ms gap breaks the run, so the third press starts a new count.
        assertEquals(0, triggers(s, "+5000", "u", "u", "+2100", "u"));
        assertEquals(0, triggers(s, "+5000", "d", "+2100", "d", "d"));
        // Alternation: each press the other key, within 4 s of the one before it.
        assertEquals(1, triggers(s, "+5000", "u", "+3900", "d", "+3900", "u", "+3900", "d"));
        assertEquals(0, triggers(s, "+5000", "u", "d", "+4100", "u", "d"));
        // A different key in between breaks the pattern.
        assertEquals(0, triggers(s, "+5000", "u", "d", "o", "u", "d"));
        // Keys u d d u u d: each repeat breaks the alternation and no key comes three times in a
        // row.
        assertEquals(0, triggers(s, "+5000", "u", "d", "+2100", "d", "u", "+2100", "u", "d"));
        assertTrue(log().contains("上-下-上-下交替 触发"));
    }

    @Test public void strictModeNeedsAllThreePieces() {
        String win = "android.permission.SYSTEM_ALERT_WINDOW", key = "android.permission.DISABLE_KEYGUARD", bar = "android.permission.EXPAND_STATUS_BAR";
        // Of the six, only p.full and p.bar have the true flag, the overlay permission and either
        // the keyguard or the status bar permission without being trusted, so exactly two are
        // intercepted.
        install("p.full", null, true, win, key);
        install("p.bar", null, true, win, bar);
        install("p.noa11y", null, false, win, key);
        install("p.nowin", null, true, key, bar);
        install("p.nokey", null, true, win);
        install("p.trusted", null, true, win, key);
        // The trusted set is written before connect so the service sees it.
        app.getSharedPreferences("apkguard", 0).edit().putStringSet("trusted", new HashSet<>(Arrays.asList("p.trusted"))).commit();
        RescueSvc s = connect();
        for (String p : new String[]{"p.full", "p.bar", "p.noa11y", "p.nowin", "p.nokey", "p.trusted"}) front(s, p);
        String l = log();
        assertTrue(l.contains("[严格模式] 拦截 p.full"));
        assertTrue(l.contains("[严格模式] 拦截 p.bar"));
        assertEquals(2, count(l, "[严格模式] 拦截"));
        idle();
        // After idling, the panel belongs to the last package intercepted, p.bar.
        assertEquals("p.bar", RescueSvc.getPanelPkg(s));

        // Strict mode off: the same app passes.
        app.getSharedPreferences("apkguard", 0).edit().putBoolean("strict", false).commit();
        RescueSvc s2 = connect();
        // With strict false a new connection lets p.full through, and the count stays 2.
        front(s2, "p.full");
        assertEquals(2, count(log(), "[严格模式] 拦截"));
    }

    @Test public void sentinelReportsOnlyWhatIsNewSinceItsBaseline() throws Exception {
        install("s.pre", null, true);
        install("s.plain", null, true);
        install("s.confirmed", null, false);
        enabledA11y("s.pre/.A:" + app.getPackageName() + "/.RescueSvc");
        setOverlay("s.pre", AppOpsManager.MODE_ALLOWED);
        setOverlay("s.plain", AppOpsManager.MODE_IGNORED);
        setOverlay("s.confirmed", AppOpsManager.MODE_IGNORED);
        // First scan only builds the baseline: s.pre holds both grants; the app's own service in
        // the enabled list is not counted.
        GuardSentinel g = new GuardSentinel(Robolectric.setupService(RescueSvc.class));
        g.scan();
        assertTrue(g.baselineReady);
        assertEquals(new HashSet<>(Arrays.asList("s.pre")), g.accessibilityServices);
        assertTrue(log().contains("[守护] 基线建立：无障碍 1 / 悬浮窗 1"));

        // An unchanged second scan reports nothing and posts no notification.
        g.scan();                                 // nothing changed: nothing reported
        assertFalse(log().contains("新获得"));
        assertNull(notification("有无障碍权限被打开"));

        // Once s.confirmed is confirmed, getting the overlay back is acted on, not just logged.
        confirm("s.confirmed");
        enabledA11y("s.pre/.A:s.plain/.A");
        setOverlay("s.plain", AppOpsManager.MODE_ALLOWED);
        setOverlay("s.confirmed", AppOpsManager.MODE_ALLOWED);
        g.scan();
        String l = log();
        assertTrue(l.contains("[守护] s.plain 新获得无障碍"));
        assertNotNull(notification("有无障碍权限被打开"));
        assertTrue(l.contains("[守护] s.plain 新获得悬浮窗"));
        assertTrue(l.contains("处置 s.confirmed（确诊应用重新获得悬浮窗）"));
        // without Shizuku nothing was stopped, and the alert says so
        assertTrue(notification("已拦截可疑授权").extras.getString(android.app.Notification.EXTRA_TEXT).endsWith("已记录在案。"));
        // s.plain is only reported, and s.pre held its grants at baseline so it is not new.
        assertFalse(l.contains("处置 s.plain"));
        assertFalse(l.contains("s.pre 新获得"));

        // A grant lost and regained is new again.
        enabledA11y("s.plain/.A");
        // A scan without s.pre drops it from the known set, so the next scan reports it again.
        g.scan();
        enabledA11y("s.plain/.A:s.pre/.A");
        g.scan();
        assertTrue(log().contains("[守护] s.pre 新获得无障碍"));
        // Every 4th round audits apps installed since the last look; every 8th logs a heartbeat.
        install("s.new", null, false);
        // Scans run until tickCount reaches 8, the round that logs the heartbeat.
        for (int i = g.tickCount; i < 8; i++) g.scan();
        assertTrue(log().contains("[守护] 心跳 #8"));
        // The audit of new installs runs away from the scan, so its log line is awaited.
        waitFor(() -> log().contains("[守护] 发现新装应用：s.new，开始即时审计"));
        assertFalse(log().contains("发现新装应用：s.plain"));
        // difference keeps the first set's order and drops items found in the second; z, only in
        // the second, has no effect.
        assertEquals(Arrays.asList("b", "c"), new java.util.ArrayList<>(GuardSentinel.difference(new java.util.LinkedHashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(Arrays.asList("a", "z")))));
    }

    @Test public void confirmedListSurvivesSaveAndLoad() {
        HashSet<String> set = new HashSet<>(Arrays.asList("c.one", "c.two"));
        LockScanner.saveConfirmedSet(app, set);
        SharedPreferences p = app.getSharedPreferences("apkguard", 0);
        String stored = p.getString("confirmed_enc", "");
        // The saved form carries a "v1:" prefix and no package name in plain text.
        assertTrue(stored.startsWith("v1:"));
        assertFalse(stored.contains("c.one"));
        assertEquals(set, LockScanner.loadConfirmedSet(app));

        // The old plain list is read once and then kept encrypted.
        p.edit().remove("confirmed_enc").putStringSet("confirmed", new HashSet<>(Arrays.asList("c.old"))).commit();
        // A legacy plain set is read, removed, and from then on loaded from the encrypted form.
        assertEquals(new HashSet<>(Arrays.asList("c.old")), LockScanner.loadConfirmedSet(app));
        assertNull(p.getStringSet("confirmed", null));
        assertEquals(new HashSet<>(Arrays.asList("c.old")), LockScanner.loadConfirmedSet(app));
    }
}
