/*
 * Removes one flagged package. With kill set, it disables the package's accessibility service,
 * force-stops it and revokes its overlay permission. With uninstall set, it backs up the APK and
 * then uninstalls it for the user. Each step's result is appended to GuardLog, and shell output
 * passes through sanitizeText first.
 */
package unnamed;

import android.content.Context;

/** 异步处置：按需拔无障碍、强停、撤悬浮窗，或备份后卸载；异常只记日志。 */
public final class ForceRemoveTask implements Runnable {
    public final boolean kill;
    public final Context context;
    public final String packageName;
    public final boolean uninstall;

    public ForceRemoveTask(boolean kill, Context context, String packageName, boolean uninstall) {
        this.kill = kill;
        this.context = context;
        this.packageName = packageName;
        this.uninstall = uninstall;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        try {
            // The kill steps run before the uninstall steps, so a package asked for both is
            // stopped before it is removed. With both flags false, nothing happens.
            if (kill) {
                GuardLog.appendLog(ctx, "[守护] 拔无障碍 " + packageName + " → " + LockScanner.disableAccessibility(ctx, packageName));
                GuardLog.appendLog(ctx, "[守护] force-stop " + packageName + " → " + GuardSentinel.sanitizeText(LockScanner.runShellCommand("am", "force-stop", packageName)));
                GuardLog.appendLog(ctx, "[守护] 撤悬浮窗 " + packageName + " → " + GuardSentinel.sanitizeText(LockScanner.revokeOverlay(packageName)));
            }
            if (this.uninstall) {
                // The backup is taken before the uninstall so the APK still exists to be copied.
                GuardLog.appendLog(ctx, "[守护] 卸载前备份 → ".concat(LockScanner.backupApk(ctx, packageName)));
                GuardLog.appendLog(ctx, "[守护] 卸载 " + packageName + " → " + GuardSentinel.sanitizeText(LockScanner.uninstallForUser(packageName)));
            }
        } catch (Throwable t) {
            // Only the exception's class name is logged, and every step after the one that threw
            // is left undone.
            GuardLog.appendLog(ctx, "[守护] 处置异常：".concat(t.getClass().getSimpleName()));
        }
    }
}
