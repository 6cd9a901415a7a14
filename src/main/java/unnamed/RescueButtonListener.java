/*
 * Handles the rescue screen's two buttons: kind 0 opens the system accessibility settings, and any
 * other kind closes the activity.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.aldetro.apkguard.RescueActivity;

public final class RescueButtonListener implements View.OnClickListener {
    public final RescueActivity activity;
    public final int kind;

    public RescueButtonListener(RescueActivity a, int kind) {
        this.kind = kind;
        this.activity = a;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                RescueActivity.openIntent(activity, new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                return;
            default:
                activity.finish();
                return;
        }
    }
}
