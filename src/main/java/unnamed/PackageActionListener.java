/*
 * Acts on one package from the rescue panel. Action 0 copies the name to the clipboard. Action 1
 * opens the system uninstall screen, 2 the overlay-permission screen, and 3 or any other value the
 * app-details screen. Each action catches its own failure and reports it with a toast through the
 * service instead of throwing.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.aldetro.apkguard.RescueSvc;

// 面板上的包操作按钮：复制包名 / 打开卸载页 / 打开悬浮窗权限设置 / 打开应用详情页。

public final class PackageActionListener implements View.OnClickListener {
    public final int action;
    public final RescueSvc service;
    public final String packageName;
    public PackageActionListener(RescueSvc service, String packageName, int action) {
        this.action = action;
        this.service = service;
        this.packageName = packageName;
    }

    public void onClick(View v) {
        switch (action) {
            case 0:
                try {
                    ((ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("pkg", packageName));
                    RescueSvc.toastFromOutside(service, "已复制：" + packageName);
                } catch (Throwable th) {
                    RescueSvc.toastFromOutside(service, "复制失败");
                }
                return;
            case 1:
                try {
                    // NEW_TASK is needed because the start comes from a service context. The
                    // package: URI scopes the screen to this package.
                    service.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable th) {
                    RescueSvc.toastFromOutside(service, "打不开卸载页");
                }
                return;
            case 2:
                try {
                    // Opens the overlay-permission page for this package, not the global list.
                    service.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable th) {
                    RescueSvc.toastFromOutside(service, "打不开悬浮窗设置");
                }
                return;
            case 3:
            // Any action value other than 0 to 2 falls through to the app-details page.
            default:
                try {
                    service.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable th) {
                    RescueSvc.toastFromOutside(service, "打不开应用信息");
                }
                return;
        }
    }
}
