/*
 * Handles a dialog button for MainActivity. The action code fixed at construction picks the
 * effect, and the which argument is not read. Effects include closing the activity, recording the
 * user's agreement and continuing start-up, and opening rescue, accessibility or battery screens
 * with fallbacks. Others start a Shizuku test on a new thread, copy a contact id, export the log
 * through a document picker, and, by default, ask for confirmation before clearing logs.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.aldetro.apkguard.MainActivity;
import com.aldetro.apkguard.RescueActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                mainActivity.finish();
                return;
            case 1:
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process already see agreed as true.
                mainActivity.getSharedPreferences("apkguard", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).apply();
                // The activity's launch intent is handled only after the agreement flag is stored,
                // and the guide check follows.
                MainActivity.handleIntentFrom(mainActivity, mainActivity.getIntent());
                MainActivity.showGuideIfNeeded(mainActivity);
                return;
            case 2:
                mainActivity.startActivity(new Intent(mainActivity, RescueActivity.class));
                return;
            case 3:
                MainActivity.openAccessibilitySettings(mainActivity);
                return;
            case 4:
                // The test setup runs on the dialog's thread, and BackgroundTask action 3 then
                // runs on a new thread so the dialog callback returns without waiting.
                MainActivity.beginShizukuTest(mainActivity);
                new Thread(new BackgroundTask(this, 3)).start();
                return;
            case 5:
                try {
                    Intent intent = new Intent();
                    // This explicit vendor class exists only on some devices; elsewhere
                    // startActivity throws and control falls to the app-details screen, and if
                    // that also fails, to a toast naming the settings path.
                    intent.setClassName("com.iqoo.powersaving",
                            "com.iqoo.powersaving.BackgroundHighUsageActivity");
                    mainActivity.startActivity(intent);
                    return;
                } catch (Throwable th) {
                    try {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + mainActivity.getPackageName()));
                        mainActivity.startActivity(intent);
                        return;
                    } catch (Throwable th2) {
                        MainActivity.showToast(mainActivity,
                                "请手动到 设置→电池→后台耗电管理");
                        return;
                    }
                }
            case 6:
                try {
                    // This is a three-step fallback: a per-package request to ignore battery
                    // optimisation, then the general optimisation list, then a toast with the
                    // manual path.
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                    mainActivity.startActivity(intent);
                    return;
                } catch (Throwable th) {
                    try {
                        Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                        mainActivity.startActivity(intent);
                        return;
                    } catch (Throwable th2) {
                        MainActivity.showToast(mainActivity,
                                "请手动到 设置→电池→应用耗电管理");
                        return;
                    }
                }
            case 7:
                try {
                    ((ClipboardManager) mainActivity.getSystemService("clipboard"))
                            .setPrimaryClip(ClipData.newPlainText("wechat", "wxid_example"));
                    MainActivity.showToast(mainActivity, "微信号 wxid_example 已复制");
                    return;
                } catch (Throwable th) {
                    MainActivity.showToast(mainActivity, "微信号：wxid_example");
                    return;
                }
            case 8:
                // The log is captured before the picker opens. The result comes back under request
                // code MainActivity.REQ_EXPORT.
                MainActivity.setPendingExport(mainActivity, GuardLog.readLog(mainActivity));
                try {
                    // CREATE_DOCUMENT with the OPENABLE category and text/plain asks the user
                    // where to save, with apkguard-log.txt offered as the file name.
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TITLE", "apkguard-log.txt");
                    mainActivity.startActivityForResult(intent, MainActivity.REQ_EXPORT);
                    return;
                } catch (Throwable th) {
                    MainActivity.showToast(mainActivity, "打不开保存对话框");
                    return;
                }
            default:
                // Clearing needs a second confirmation. The positive button hands off to
                // DialogClickListener kind 3, and the negative button has no listener, so it only
                // dismisses.
                new AlertDialog.Builder(mainActivity).setTitle("清空日志").setMessage("内部和外部两份日志都会被删除，不可恢复。")
                        .setPositiveButton("确认清空", new DialogClickListener(this, 3)).setNegativeButton("取消", null)
                        .show();
                return;
        }
    }
}
