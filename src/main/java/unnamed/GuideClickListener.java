/*
 * Click handler for the guide screen that opens the settings page picked by its action code:
 * accessibility settings, the battery-optimization exemption request for this app, a vendor
 * power-saving page, or the Shizuku manager app. Any code outside 0 to 3 closes the activity. When
 * a page cannot be opened, the handler shows a toast instead of crashing.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.aldetro.apkguard.GuideActivity;

public final class GuideClickListener implements View.OnClickListener {
    public final int action;
    public final GuideActivity activity;

    public GuideClickListener(GuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                try {
                    activity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                } catch (Throwable error) {
                    Toast.makeText(activity, "打不开无障碍设置", Toast.LENGTH_SHORT).show();
                }
                break;
                
            case 1:
                try {
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    // The request names this app through a package: URI, so the system asks about
                    // exempting this app in particular.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Throwable error) {
                    Toast.makeText(activity, "请在 设置→电池 里手动关闭", Toast.LENGTH_SHORT).show();
                }
                break;
                
            case 2:
                try {
                    Intent intent = new Intent();
                    // An explicit component that only exists on some systems; elsewhere
                    // startActivity throws and the toast explains it.
                    intent.setClassName("com.iqoo.powersaving", "com.iqoo.powersaving.BackgroundHighUsageActivity");
                    activity.startActivity(intent);
                } catch (Throwable error) {
                    Toast.makeText(activity, "这个系统没有该设置页", Toast.LENGTH_SHORT).show();
                }
                break;
                
            case 3:
                try {
                    Intent intent = new Intent();
                    // Opens the Shizuku manager by its explicit component; if that app isn't
                    // installed, the toast asks the user to install it first.
                    intent.setClassName("moe.shizuku.privileged.api", "moe.shizuku.manager.MainActivity");
                    activity.startActivity(intent);
                } catch (Throwable error) {
                    Toast.makeText(activity, "没装 Shizuku？先装一个再回来", Toast.LENGTH_SHORT).show();
                }
                break;
                
            default:
                activity.finish();
                break;
        }
    }
}
