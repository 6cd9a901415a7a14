/*
 * Handles main-screen dialog buttons by kind. Kind 0 turns on sandbox mode, then opens an
 * installed-app picker or an APK file picker depending on which button was pressed. Kinds 1 and 2
 * both start an asynchronous uninstall of the package held by an UninstallConfirmListener. Any
 * other kind deletes both copies of guard.log.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.aldetro.apkguard.MainActivity;

import java.io.File;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Kind 0 expects a MainButtonClickListener, kinds 1 and 2 an UninstallConfirmListener, and
     * other kinds a MainDialogClickListener.
     */
    public final Object payload;
    public DialogClickListener(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                MainActivity activity = ((MainButtonClickListener) payload).activity;
                        // Sandbox mode is set before branching, so both pickers run with it on;
                        // button 0 picks an installed app, and any other button picks an APK file.
                        MainActivity.setSandboxMode(activity, true);
                        if (which == 0) {
                            MainActivity.showAppPickerDialog(activity);
                        } else {
                            MainActivity.showToast(activity, "选一个 APK：不安装、不运行，只推演它的能力");
                            MainActivity.startPickFiles(activity);
                        }
                break;
            }

            case 1: {
                UninstallConfirmListener listener = (UninstallConfirmListener) payload;
                MainActivity.doUninstallAsync((MainActivity) listener.activity, (String) listener.data);
                break;
            }

            case 2: {
                UninstallConfirmListener listener = (UninstallConfirmListener) payload;
                MainActivity.doUninstallAsync((MainActivity) listener.activity, (String) listener.data);
                break;
            }

            default: {
                Context ctx = ((MainDialogClickListener) payload).activity;
                // Takes the GuardLog.class monitor that GuardLog's static synchronized methods
                // use, so deletion cannot interleave with an append or a read.
                synchronized (GuardLog.class) {
                    try {
                        // Each deletion has its own try, so a failure on the internal copy still
                        // lets the external copy be removed.
                        new File(ctx.getFilesDir(), "guard.log").delete();
                    } catch (Throwable th) {
                    }
                    try {
                        File ext = ctx.getExternalFilesDir(null);
                        // getExternalFilesDir returns null when shared storage is unavailable;
                        // only the internal copy is removed then.
                        if (ext != null) {
                            new File(ext, "guard.log").delete();
                        }
                    } catch (Throwable th) {
                    }
                }
                MainActivity.showToast(((MainDialogClickListener) payload).activity, "日志已清空");
                break;
            }
        }
    }
}
