/*
 * Runs one MainActivity job chosen by the action code, with value as its only string argument.
 * Action 1 treats value as a package name, scans that package's installed APK and reports the
 * result. Action 2 backs up and uninstalls that package, then posts the uninstall output back to
 * the UI handler. Action 3 appends value to the shared log and redraws the output view. Action 0
 * toasts value after a fixed prefix, and any other code toasts value unchanged.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.aldetro.apkguard.MainActivity;

import java.io.File;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String value;

    public MainActivityTask(MainActivity mainActivity, String value, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.value = value;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                MainActivity.showToast(mainActivity, "安全提示：".concat(value));
                return;
            case 1:
                try {
                    PackageManager pm = mainActivity.getPackageManager();
                    ApplicationInfo info = pm.getApplicationInfo(value, 0);
                    File file = new File(info.sourceDir);
                    // An unreadable install file is only logged and not scanned; the final scanApk
                    // flag is true here whatever the file size, unlike the bulk scan, which sets
                    // it from the file length.
                    if (file.canRead()) {
                        MainActivity.emitResult(mainActivity, LockScanner.scanApk(mainActivity, file,
                                String.valueOf(pm.getApplicationLabel(info)), true));
                    } else {
                        MainActivity.appendLog(mainActivity, "读不到它的安装文件："
                                + info.sourceDir);
                    }
                } catch (Throwable th) {
                    // Any failure, including an unknown package name, is logged as its class name
                    // plus message.
                    MainActivity.appendLog(mainActivity,
                            "检查失败：" + th.getClass().getSimpleName() + " " + th.getMessage());
                }
                // This runs after the scan, the unreadable-file branch and the catch alike, so the
                // scan UI is closed on every path through action 1.
                MainActivity.finishScanUi(mainActivity);
                return;
            case 2:
                // The backup runs before the uninstall, so its result is logged first.
                GuardLog.appendLog(mainActivity,
                        "[备份] " + value + " → "
                                + LockScanner.backupApk(mainActivity, value));
                // The raw output is kept with its newlines for TaskRunnable action 2, and the log
                // receives a one-line copy.
                String uninstallForUser = LockScanner.uninstallForUser(value);
                GuardLog.appendLog(mainActivity,
                        "[Shizuku] 卸载 " + value + " → "
                                + uninstallForUser.replace("\n", " "));
                MainActivity.getUiHandler(mainActivity).post(new TaskRunnable(this, uninstallForUser, 2));
                return;
            case 3:
                // The whole log buffer is written back into the view, so the view always shows the
                // full accumulated text.
                MainActivity.getLog(mainActivity).append(value);
                MainActivity.getOutView(mainActivity).setText(MainActivity.getLog(mainActivity).toString());
                return;
            default:
                Toast.makeText(mainActivity, value, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
