package unnamed;

import com.aldetro.apkguard.RescueSvc;

import rikka.shizuku.Shizuku;

/**
 * Runs one rescue step for a package. action picks it: 0 kills and revokes, 1 is the strict-mode
 * teardown, 2 opens the panel, and any other value runs the foreground check.
 */
public final class RescueTask implements Runnable {
    public final int action;
    public final RescueSvc service;
    public final String packageName;

    public RescueTask(RescueSvc rescueSvc, String str, int i) {
        this.action = i;
        this.service = rescueSvc;
        this.packageName = str;
    }

    @Override
    public final void run() {
        int i = this.action;
        boolean binderAlive = false;
        String str = this.packageName;
        RescueSvc rescueSvc = this.service;
        switch (i) {
            case 0:
                // Force-stop runs before the overlay is revoked. Newlines in shell output are
                // flattened so each step stays on one log line.
                GuardLog.appendLog(rescueSvc, "[救援] 直接强杀 " + str + " → "
                        + LockScanner.runShellCommand("am", "force-stop", str).replace("\n", " "));
                GuardLog.appendLog(rescueSvc, "[救援] 撤悬浮窗 " + str + " → "
                        + LockScanner.revokeOverlay(str).replace("\n", " "));
                // The follow-up step is posted to the auto handler, not run on this call.
                RescueSvc.getAutoHandler(rescueSvc)
                        .post(new BackgroundTask(this, 7));
                return;
            case 1:
                GuardLog.appendLog(rescueSvc, "[严格模式] 拔无障碍 " + str + " → "
                        + LockScanner.disableAccessibility(rescueSvc, str));
                GuardLog.appendLog(rescueSvc,
                        "[严格模式] force-stop " + str + " → "
                                + LockScanner.runShellCommand("am", "force-stop", str).replace("\n", " "));
                GuardLog.appendLog(rescueSvc, "[严格模式] 撤悬浮窗 " + str + " → "
                        + LockScanner.revokeOverlay(str).replace("\n", " "));
                // Uninstall happens only when auto_uninstall is on, which defaults to off. The
                // backup result is logged before the uninstall.
                if (rescueSvc.getSharedPreferences("apkguard", 0).getBoolean("auto_uninstall", false)) {
                    GuardLog.appendLog(rescueSvc, "[严格模式] 卸载前备份 → ".concat(LockScanner.backupApk(rescueSvc, str)));
                    GuardLog.appendLog(rescueSvc,
                            "[严格模式] 卸载 " + str + " → "
                                    + LockScanner.uninstallForUser(str).replace("\n", " "));
                    return;
                }
                return;
            case 2:
                RescueSvc.setPanelPkg(rescueSvc, str);
                RescueSvc.showPanelFromOutsideStatic(rescueSvc);
                RescueSvc.startRescuePageFromOutside(rescueSvc, str);
                return;
            default:
                // Acts only if the package is still the last one seen. Otherwise the task does
                // nothing.
                if (str.equals(RescueSvc.getLastPkg(rescueSvc))) {
                    if (rescueSvc.getSharedPreferences("apkguard", 0).getBoolean("auto_kill", true)) {
                        // A throw from pingBinder counts as no binder.
                        try {
                            binderAlive = Shizuku.pingBinder();
                        } catch (Throwable th) {
                        }
                        if (binderAlive && LockScanner.hasShizukuPermission()) {
                            // The kill runs on its own thread. The panel below is shown whether or
                            // not the kill started.
                            new Thread(new BackgroundTask(this, 8)).start();
                        }
                    }
                    GuardLog.appendLog(rescueSvc, "[自动救援] " + str + " 出现在前台，已尝试弹出面板");
                    RescueSvc.setPanelPkg(rescueSvc, str);
                    RescueSvc.showPanelFromOutsideStatic(rescueSvc);
                    RescueSvc.startRescuePageFromOutside(rescueSvc, str);
                    return;
                }
                return;
        }
    }
}
