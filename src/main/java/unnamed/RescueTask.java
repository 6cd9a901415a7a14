/*
 * Runs rescue steps for RescueSvc against one package, chosen by the action code. Action 0
 * force-stops the package and revokes its overlay, then posts BackgroundTask 7 to the service's
 * auto handler. Action 1 also disables its accessibility service and can back up and uninstall it
 * when auto_uninstall is on. Action 2 shows the rescue panel and page. The default acts only if
 * the package still matches the service's last recorded package.
 */
package unnamed;

import android.content.Context;

import com.aldetro.apkguard.RescueSvc;

import rikka.shizuku.Shizuku;

public final class RescueTask implements Runnable {
    public final int action;
    public final RescueSvc service;
    public final String packageName;

    public RescueTask(RescueSvc rescueSvc, String packageName, int action) {
        this.action = action;
        this.service = rescueSvc;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        boolean binderAlive = false;
        switch (action) {
            case 0:
                GuardLog.appendLog(service, "[救援] 直接强杀 " + packageName + " → "
                        + LockScanner.runShellCommand("am", "force-stop", packageName).replace("\n", " "));
                GuardLog.appendLog(service, "[救援] 撤悬浮窗 " + packageName + " → "
                        + LockScanner.revokeOverlay(packageName).replace("\n", " "));
                RescueSvc.getAutoHandler(service)
                        .post(new BackgroundTask(this, 7));
                return;
            case 1:
                GuardLog.appendLog(service, "[严格模式] 拔无障碍 " + packageName + " → "
                        + LockScanner.disableAccessibility(service, packageName));
                GuardLog.appendLog(service,
                        "[严格模式] force-stop " + packageName + " → "
                                + LockScanner.runShellCommand("am", "force-stop", packageName).replace("\n", " "));
                GuardLog.appendLog(service, "[严格模式] 撤悬浮窗 " + packageName + " → "
                        + LockScanner.revokeOverlay(packageName).replace("\n", " "));
                // auto_uninstall defaults to false, so the backup and uninstall run only after the
                // user opts in, and the backup always comes first.
                if (service.getSharedPreferences("apkguard", Context.MODE_PRIVATE).getBoolean("auto_uninstall", false)) {
                    GuardLog.appendLog(service, "[严格模式] 卸载前备份 → ".concat(LockScanner.backupApk(service, packageName)));
                    GuardLog.appendLog(service,
                            "[严格模式] 卸载 " + packageName + " → "
                                    + LockScanner.uninstallForUser(packageName).replace("\n", " "));
                    return;
                }
                return;
            case 2:
                RescueSvc.setPanelPkg(service, packageName);
                RescueSvc.showPanelFromOutsideStatic(service);
                RescueSvc.startRescuePageFromOutside(service, packageName);
                return;
            default:
                // If another package has been recorded since this task was queued, nothing happens
                // at all.
                if (packageName.equals(RescueSvc.getLastPkg(service))) {
                    // auto_kill defaults to true. The kill step also needs a live Shizuku binder
                    // and permission; a throwing pingBinder counts as not alive.
                    if (service.getSharedPreferences("apkguard", Context.MODE_PRIVATE).getBoolean("auto_kill", true)) {
                        try {
                            binderAlive = Shizuku.pingBinder();
                        } catch (Throwable th) {
                        }
                        if (binderAlive && LockScanner.hasShizukuPermission()) {
                            // BackgroundTask 8 runs on its own thread so this task is not held up
                            // by it.
                            new Thread(new BackgroundTask(this, 8)).start();
                        }
                    }
                    GuardLog.appendLog(service, "[自动救援] " + packageName + " 出现在前台，已尝试弹出面板");
                    // The panel and rescue page open whether or not the kill step ran, using the
                    // same three calls as action 2.
                    RescueSvc.setPanelPkg(service, packageName);
                    RescueSvc.showPanelFromOutsideStatic(service);
                    RescueSvc.startRescuePageFromOutside(service, packageName);
                    return;
                }
                return;
        }
    }
}
