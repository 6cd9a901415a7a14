/*
 * Sends the user to the system screen for one package, chosen by action. Action 0 asks to
 * uninstall it, action 1 opens its app details, and any other value opens its overlay permission
 * page; every intent carries a "package:" URI.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.aldetro.apkguard.RescueActivity;

public final class RescueActionListener implements View.OnClickListener {
    public final RescueActivity activity;
    public final String packageName;
    public final int action;

    public RescueActionListener(RescueActivity act, String pkg, int action) {
        this.action = action;
        this.activity = act;
        this.packageName = pkg;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Only the uninstall intent is started directly, with its own toast on failure;
                // the other two go through RescueActivity.openIntent.
                try { activity.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:".concat(packageName)))); }
                catch (Throwable t) { RescueActivity.showToast(activity, "打不开卸载页：" + t.getMessage()); }
                return;
            case 1:
                RescueActivity.openIntent(activity, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:".concat(packageName))));
                return;
            default:
                RescueActivity.openIntent(activity, new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:".concat(packageName))));
                return;
        }
    }
}
