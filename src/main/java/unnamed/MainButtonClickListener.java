/*
 * Dispatches a click to one main-screen action chosen by the code fixed at construction. Most
 * codes call a static MainActivity helper. Code 0 opens a source picker dialog, and codes 6 and 7
 * start other activities, turning launch failures into toasts. Codes 4 and 9 open the same app
 * picker but differ in the uninstall-mode flag that PickerItemClickListener reads. Any code
 * outside 0–16 shows the disclaimer.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.aldetro.apkguard.GuideActivity;
import com.aldetro.apkguard.LabActivity;
import com.aldetro.apkguard.MainActivity;

public final class MainButtonClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                // Picks the sandbox source. The two items reach DialogClickListener kind 0 as
                // which 0 and 1.
                new AlertDialog.Builder(mainActivity)
                        .setTitle("沙箱推演：从哪选？")
                        .setItems(new String[]{"已安装的应用（从列表搜，最快）",
                                "手机里的 APK 文件"}, new DialogClickListener(this, 0))
                        .show();
                // Each case returns at once, so exactly one action runs per click.
                return;
            case 1:
                MainActivity.showKeepAliveDialog(mainActivity);
                return;
            case 2:
                MainActivity.showShizukuDialog(mainActivity);
                return;
            case 3:
                MainActivity.uninstallLastBadApp(mainActivity);
                return;
            case 4:
                // The flag is set before the picker opens, so PickerItemClickListener sends the
                // chosen app to the action dialog instead of a scan and then clears the flag after
                // that one pick.
                MainActivity.setUninstallMode(mainActivity, true);
                MainActivity.showAppPickerDialog(mainActivity);
                return;
            case 5:
                MainActivity.showAutoRescueDialog(mainActivity);
                return;
            case 6:
                try {
                    // Catching Throwable turns a failed launch into a toast with the exception
                    // message instead of an uncaught crash in the click handler.
                    mainActivity.startActivity(new Intent(mainActivity, LabActivity.class));
                } catch (Throwable th) {
                    MainActivity.showToast(mainActivity, "打不开工作室：" + th.getMessage());
                }
                return;
            case 7:
                try {
                    // This uses the same toast fallback as the workshop button, with its own
                    // message.
                    mainActivity.startActivity(new Intent(mainActivity, GuideActivity.class));
                } catch (Throwable th) {
                    MainActivity.showToast(mainActivity, "打不开指南：" + th.getMessage());
                }
                return;
            case 8:
                MainActivity.openAccessibilitySettings(mainActivity);
                return;
            case 9:
                // The mode flag is left unchanged here, so a pick is scanned unless uninstall mode
                // is still set.
                MainActivity.showAppPickerDialog(mainActivity);
                return;
            case 10:
                MainActivity.startLocalAudit(mainActivity);
                return;
            case 11:
                // Sandbox mode is switched off before the file picker starts, so this button and
                // the sandbox flow can share the picker and differ only in that flag.
                MainActivity.setSandboxMode(mainActivity, false);
                MainActivity.startPickFiles(mainActivity);
                return;
            case 12:
                MainActivity.startScanDownload(mainActivity);
                return;
            case 13:
                MainActivity.startPickFolder(mainActivity);
                return;
            case 14:
                MainActivity.startScanInstalled(mainActivity);
                return;
            case 15:
                MainActivity.showRescueInfo(mainActivity);
                return;
            case 16:
                MainActivity.showLogDialog(mainActivity);
                return;
            // This covers code 17 and above as well as any negative code.
            default:
                MainActivity.showDisclaimerDialog(mainActivity);
                return;
        }
    }
}
