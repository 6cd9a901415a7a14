/*
 * Handles a dialog click by asking Shizuku for permission with MainActivity's request code; the
 * answer arrives later under that code. Any error thrown by the request is swallowed.
 */
package unnamed;

import android.content.DialogInterface;

import com.aldetro.apkguard.MainActivity;

import rikka.shizuku.Shizuku;

/** 请求 Shizuku 授权（请求码 2001），出错忽略。 */
public final class ShizukuPermissionListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface d, int which) {
            try { Shizuku.requestPermission(MainActivity.REQ_SHIZUKU); } catch (Throwable ignored) {}
        }
}
