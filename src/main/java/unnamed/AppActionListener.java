/*
 * Handles a tap in the per-app action dialog for one package. Settings mode, or the fourth item,
 * opens the system app-details page and needs no Shizuku. Every other item first needs a live
 * Shizuku binder and granted permission, and then hands the package to MainActivity's uninstall
 * confirmation or to its async command runner.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.aldetro.apkguard.MainActivity;

import rikka.shizuku.Shizuku;

public final class AppActionListener implements DialogInterface.OnClickListener {
    public final boolean settingsMode; // true 时直接打开应用信息页
    public final MainActivity activity;
    public final String packageName;
    public final String appLabel;

    public AppActionListener(MainActivity activity, String packageName, String appLabel, boolean settingsMode) {
        this.activity = activity;
        this.settingsMode = settingsMode;
        this.packageName = packageName;
        this.appLabel = appLabel;
    }

    @Override
        public final void onClick(DialogInterface dialog, int which) {
        MainActivity act = this.activity;
        String pkg = this.packageName;

        // settingsMode 或第 4 项直接打开应用信息页，不需要 Shizuku
        if (settingsMode || which == 3) {
            try {
                act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:".concat(pkg))));
            } catch (Throwable t) {
                // Any failure to start the intent ends in a toast, including when no activity
                // handles it.
                MainActivity.showToast(act, "打不开应用信息");
            }
            return;
        }

        boolean shizukuUp = false;
        // An exception from pingBinder counts as a dead binder, so both cases reach the same
        // toast.
        try { shizukuUp = Shizuku.pingBinder(); } catch (Throwable ignore) {}
        if (!shizukuUp || !LockScanner.hasShizukuPermission()) {
            MainActivity.showToast(act, "Shizuku 未连接或未授权，先用 ⑫ 授权");
            return;
        }

        // Item 0 asks to confirm the uninstall and item 1 runs the command with true. Item 2, and
        // any other index, runs it with false.
        if (which == 0) MainActivity.confirmUninstallDialog(act, pkg, this.appLabel);
        else if (which == 1) MainActivity.runCmdAsyncTask(act, "停用", pkg, true);
        else MainActivity.runCmdAsyncTask(act, "收回悬浮窗", pkg, false);
    }
}
