/*
 * Action 0 dismisses the rescue panel. Any other value opens accessibility settings in a new task,
 * showing a toast if that fails.
 */
package unnamed;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.aldetro.apkguard.RescueSvc;

public final class ServiceShortcutListener implements View.OnClickListener {
    // 面板按钮：收起面板 / 打开无障碍设置
    public final RescueSvc service;
    public final int action;
    public ServiceShortcutListener(RescueSvc service, int action) {
        this.action = action;
        this.service = service;
    }

    public void onClick(View v) {
        switch (action) {
            case 0:
                RescueSvc.dismissPanelFromOutside(service);
                return;
            default:
                try {
                    // NEW_TASK is required because this is started from the service, not from an
                    // activity.
                    service.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable th) {
                    RescueSvc.toastFromOutside(service, "打不开无障碍设置");
                }
                return;
        }
    }
}
