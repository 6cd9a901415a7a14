/*
 * Puts a panel uninstall button behind a two-step confirmation tracked by armed and armedAt. The
 * confirming click starts BackgroundTask kind 4 on a new thread, which reads service and
 * packageName from this listener.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.aldetro.apkguard.RescueSvc;

public final class UninstallConfirmListener2 implements View.OnClickListener {
    // 5 秒内连点两次才卸载，第一次只改文字警告。
    public final String appLabel;
    public final String packageName;
    public final RescueSvc service;
    /**
     * Only element 0 is used; its label and colour change when armed.
     */
    public final Button[] buttons;
    public boolean armed;
    public long armedAt;

    public UninstallConfirmListener2(RescueSvc service, Button[] buttonHolder, String packageName, String appLabel) {
        this.service = service;
        buttons = buttonHolder;
        this.packageName = packageName;
        this.appLabel = appLabel;
        armed = false;
        armedAt = 0L;
    }

    public void onClick(View v) {
        long now = android.os.SystemClock.uptimeMillis();
        // Uses uptimeMillis. With a first click at 1000, a second at 6000 (5000 later) uninstalls,
        // while one at 6001 only re-arms.
        if (!armed || now - armedAt > 5000L) {
            // 第一次点 / 已超时：先警告，不执行
            armed = true;
            armedAt = now;
            buttons[0].setText("⚠ 5 秒内再点一次 = 卸载 " + packageName);
            buttons[0].setTextColor(Color.rgb(230, 70, 80));
            RescueSvc.toastFromOutside(service, "再点一次才会执行");
            return;
        }
        // 第二次点：真正执行。
        armed = false;
        RescueSvc.toastFromOutside(service, "正在卸载 " + packageName + " …");
        new Thread(new BackgroundTask(this, 4)).start();
    }
}
