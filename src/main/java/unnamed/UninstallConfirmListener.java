/*
 * Dialog button handler whose action is chosen by mode. Modes 0 and 1 open a final uninstall
 * confirmation for the package name held in data. They differ only in the mode, 1 or 2, given to
 * the DialogClickListener on the confirm button; cancel has no listener and just closes the
 * dialog. Any other mode copies the text of the TextView in data to the clipboard through
 * LabActivity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.aldetro.apkguard.LabActivity;
import com.aldetro.apkguard.MainActivity;

public final class UninstallConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Object data;

    public UninstallConfirmListener(Activity activity, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object obj = this.data;
        Activity act = this.activity;
        switch (mode) {
            case 0:
                {
                    MainActivity main = (MainActivity) act;
                    String pkg = (String) obj;
                    new AlertDialog.Builder(main)
                        .setTitle("最后确认")
                        .setMessage("真的卸载 " + pkg + " ？")
                        .setPositiveButton("卸载", new DialogClickListener(this, 1)).setNegativeButton("取消", null).show();
                    return;
                }
            case 1:
                {
                    MainActivity main = (MainActivity) act;
                    String pkg = (String) obj;
                    new AlertDialog.Builder(main)
                        .setTitle("最后确认")
                        .setMessage("真的卸载 " + pkg + " ？")
                        .setPositiveButton("卸载", new DialogClickListener(this, 2)).setNegativeButton("取消", null).show();
                    return;
                }
            default:
                ((LabActivity) act).copyToClipboard(((TextView) obj).getText().toString());
                return;
        }
    }
}
