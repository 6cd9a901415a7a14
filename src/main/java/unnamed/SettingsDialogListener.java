/*
 * Handles item clicks in MainActivity's settings dialog. Items 0 to 4 store the opposite of the
 * switch value captured when the dialog was built. Any other item empties the confirmed set
 * through LockScanner. Every click ends with a toast.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.aldetro.apkguard.MainActivity;

import java.util.HashSet;

/** 设置弹窗的点击监听：前五项切换对应开关，其余项清空名单。 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * These values are read when the dialog is built and do not change while it stays open, so
     * tapping the same item twice writes the same value twice.
     */
    public final boolean autoRescue;
    public final boolean autoKill;
    public final boolean strict;
    public final boolean installWatch;
    public final boolean autoUninstall;

    public SettingsDialogListener(MainActivity activity, boolean autoRescue, boolean autoKill, boolean strict, boolean installWatch, boolean autoUninstall) {
        this.activity = activity;
        this.autoRescue = autoRescue;
        this.autoKill = autoKill;
        this.strict = strict;
        this.installWatch = installWatch;
        this.autoUninstall = autoUninstall;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity act = this.activity;
        // apply() writes asynchronously, so a reopened dialog reads the new
        // values.
        SharedPreferences sp = act.getSharedPreferences("apkguard", Context.MODE_PRIVATE);
        if (which == 0) {
            sp.edit().putBoolean("auto_rescue", !this.autoRescue).apply();
        } else if (which == 1) {
            sp.edit().putBoolean("auto_kill", !this.autoKill).apply();
        } else if (which == 2) {
            sp.edit().putBoolean("strict", !this.strict).apply();
        } else if (which == 3) {
            sp.edit().putBoolean("install_watch", !this.installWatch).apply();
        } else if (which == 4) {
            sp.edit().putBoolean("auto_uninstall", !this.autoUninstall).apply();
        } else {
            LockScanner.saveConfirmedSet(act, new HashSet<String>());
        }
        // Only item 5 gets the list-cleared message; every other item tells the user to reopen the
        // page to see the new state.
        MainActivity.showToast(act, which == 5 ? "名单已清空" : "已切换，重新打开本页可看到新状态");
    }
}
