/*
 * Stand-in for the phone's package installer: installs an APK file of this machine into the
 * Robolectric phone the way the installer would (its manifest, sourceDir = the file, a third-party
 * uid, its accessibility services listed as installed ones), then broadcasts ACTION_PACKAGE_ADDED.
 * Not part of the app: it runs with the tests and the launcher.
 */
package phone;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Installer {

    /** Installs the APK at apkPath and returns its package name. */
    public static String install(Context ctx, String apkPath) {
        String path = new File(apkPath).getAbsolutePath();
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_PERMISSIONS
                | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        if (pi == null || pi.packageName == null) throw new IllegalArgumentException("不是能安装的 APK：" + path);
        int uid = 10000;
        for (ApplicationInfo other : pm.getInstalledApplications(0)) {
            if (other.uid >= uid) uid = other.uid + 1;
        }
        ApplicationInfo ai = pi.applicationInfo != null ? pi.applicationInfo : new ApplicationInfo();
        pi.applicationInfo = ai;
        ai.packageName = pi.packageName;
        ai.sourceDir = path;
        ai.publicSourceDir = path;
        ai.uid = uid;
        ai.flags &= ~(ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        ai.enabled = true;
        List<ComponentInfo> parts = new ArrayList<>();
        if (pi.activities != null) parts.addAll(List.of(pi.activities));
        if (pi.services != null) parts.addAll(List.of(pi.services));
        if (pi.receivers != null) parts.addAll(List.of(pi.receivers));
        for (ComponentInfo c : parts) {
            c.applicationInfo = ai;
            c.packageName = pi.packageName;
        }
        shadowOf(pm).installPackage(pi);
        // a new app holds neither the overlay nor the usage-access grant until the user gives it
        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pi.packageName, AppOpsManager.MODE_DEFAULT);
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, pi.packageName, AppOpsManager.MODE_DEFAULT);

        AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> a11y = new ArrayList<>(am.getInstalledAccessibilityServiceList());
        boolean added = false;
        if (pi.services != null) {
            for (ServiceInfo s : pi.services) {
                if (!"android.permission.BIND_ACCESSIBILITY_SERVICE".equals(s.permission)) continue;
                ResolveInfo ri = new ResolveInfo();
                ri.serviceInfo = s;
                AccessibilityServiceInfo info = new AccessibilityServiceInfo();
                info.setResolveInfo(ri);
                info.setComponentName(new ComponentName(pi.packageName, s.name));
                a11y.add(info);
                added = true;
            }
        }
        if (added) shadowOf(am).setInstalledAccessibilityServiceList(a11y);

        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pi.packageName, null))
                .putExtra(Intent.EXTRA_UID, uid));
        return pi.packageName;
    }
}
