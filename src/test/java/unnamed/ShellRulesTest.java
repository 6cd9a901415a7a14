package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.aldetro.apkguard.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import phone.ShizukuServer;

/** How a shell command's output and exit code come back, and how results are judged. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void agreed() {
        ShadowChoreographer.setPaused(true); // the rain view asks for a frame after every frame
        app.getSharedPreferences("apkguard", 0).edit()
                .putBoolean("agreed", true).putBoolean("guide_shown", true).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void runShellCommandGivesOutputErrorLinesAndExitCode() {
        ShizukuServer.attach(app);
        // Not yet granted: the server refuses, and no exit code comes back.
        assertFalse(LockScanner.runShellCommand("id").contains("exit="));

        new ShizukuPermissionListener().onClick(null, 0);
        String id = LockScanner.runShellCommand("id");
        assertTrue(id, id.startsWith("uid=2000(shell) "));
        assertTrue(id, id.endsWith("\nexit=0"));
        assertEquals("[err] frobnicate --now: not found\nexit=127",
                LockScanner.runShellCommand("frobnicate", "--now"));
        assertEquals("Failure [not installed for 0]\nexit=1", LockScanner.uninstallForUser("no.such.app"));

        ShizukuServer.detach();
        String gone = LockScanner.runShellCommand("id");
        assertFalse(gone, gone.contains("exit="));
    }

    @Test
    public void resultsCountOnlyWithSuccessOrExitZero() {
        ShizukuServer.attach(app);
        new ShizukuPermissionListener().onClick(null, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        new ShellCommandTask(main, "no.such.app", "停用", true).run();
        idle();
        assertEquals("未成功", MainActivity.getStatusView(main).getText().toString());
        new ShellCommandTask(main, "no.such.app", "收回悬浮窗", false).run();
        idle();
        assertEquals("未成功", MainActivity.getStatusView(main).getText().toString());
        new ShellCommandTask(main, app.getPackageName(), "收回悬浮窗", false).run();
        idle();
        assertEquals("完成", MainActivity.getStatusView(main).getText().toString());

        // An uninstall counts only with "Success": the target stays on button ⑬.
        ScanResult r = new ScanResult();
        r.riskLevel = 3;
        r.packageName = "no.such.app";
        r.label = "样本";
        MainActivity.emitResult(main, r);
        new MainActivityTask(main, "no.such.app", 2).run();
        idle();
        assertEquals("卸载未成功", MainActivity.getStatusView(main).getText().toString());
        assertTrue(MainActivity.getOutView(main).getText().toString().contains("Failure"));
        MainActivity.uninstallLastBadApp(main);
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("no.such.app"));
    }

    @Test
    public void systemAppsAndThisAppOfferOnlyAppInfo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String pkg : new String[] {"com.android.settings", app.getPackageName()}) {
            MainActivity.showActionDialog(main, pkg, "x");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertArrayEquals(new CharSequence[] {"打开应用信息"}, shadowOf(d).getItems());
        }
    }
}
