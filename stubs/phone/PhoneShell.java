// Stand-in for the phone's shell commands (run with the shell's rights, uid 2000): id, pm, am,
// appops, settings and dpm, doing to the Robolectric phone what each does on a phone.
package phone;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import static org.robolectric.Shadows.shadowOf;

public final class PhoneShell {
    public static final int SHELL_UID = 2000;

    public static final class Result {
        public final String out;
        public final String err;
        public final int exit;

        Result(String out, String err, int exit) {
            this.out = out;
            this.err = err;
            this.exit = exit;
        }
    }

    private PhoneShell() {}

    public static Result run(Context ctx, String command) {
        String line = command == null ? "" : command.trim();
        String[] a = line.isEmpty() ? new String[0] : line.split("\\s+");
        try {
            if (a.length == 1 && a[0].equals("id")) {
                return new Result("uid=" + SHELL_UID + "(shell) gid=" + SHELL_UID + "(shell) groups="
                        + SHELL_UID + "(shell) context=u:r:shell:s0\n", "", 0);
            }
            if (a.length == 5 && a[0].equals("pm") && a[2].equals("--user") && a[3].equals("0")) {
                if (a[1].equals("uninstall")) return uninstall(ctx, a[4]);
                if (a[1].equals("disable-user")) return disableUser(ctx, a[4]);
            }
            if (a.length == 4 && a[0].equals("pm") && a[1].equals("list") && a[2].equals("packages")
                    && a[3].equals("-3")) {
                return listThirdParty(ctx);
            }
            if (a.length == 3 && a[0].equals("am") && a[1].equals("force-stop")) {
                ctx.getSystemService(ActivityManager.class).forceStopPackage(a[2]);
                return new Result("", "", 0);
            }
            if (a.length == 5 && a[0].equals("appops") && a[1].equals("set")
                    && a[3].equals("SYSTEM_ALERT_WINDOW")
                    && (a[4].equals("allow") || a[4].equals("ignore"))) {
                return setOverlayOp(ctx, a[2], a[4].equals("allow")
                        ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
            }
            if (a.length == 5 && a[0].equals("settings") && a[1].equals("put") && a[2].equals("secure")) {
                Settings.Secure.putString(ctx.getContentResolver(), a[3], a[4]);
                return new Result("", "", 0);
            }
            if (a.length == 3 && a[0].equals("dpm") && a[1].equals("set-active-admin")) {
                return setActiveAdmin(ctx, a[2]);
            }
        } catch (RuntimeException e) {
            return new Result("", "Exception occurred while executing '" + a[1] + "':\n" + e + "\n", 255);
        }
        return new Result("", line + ": not found\n", 127);
    }

    private static boolean installed(PackageManager pm, String pkg) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Result uninstall(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        if (!installed(pm, pkg)) return new Result("Failure [not installed for 0]\n", "", 1);
        shadowOf(pm).removePackage(pkg);
        return new Result("Success\n", "", 0);
    }

    private static Result disableUser(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        if (!installed(pm, pkg)) {
            return new Result("", "Exception occurred while executing 'disable-user':\n"
                    + "java.lang.IllegalArgumentException: Unknown package: " + pkg + "\n", 255);
        }
        pm.setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        return new Result("Package " + pkg + " new state: disabled-user\n", "", 0);
    }

    private static Result listThirdParty(Context ctx) {
        StringBuilder sb = new StringBuilder();
        for (PackageInfo pi : ctx.getPackageManager().getInstalledPackages(0)) {
            ApplicationInfo ai = pi.applicationInfo;
            if (ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            sb.append("package:").append(pi.packageName).append('\n');
        }
        return new Result(sb.toString(), "", 0);
    }

    private static Result setOverlayOp(Context ctx, String pkg, int mode) {
        ApplicationInfo ai;
        try {
            ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new Result("", "Error: No UID for " + pkg + " in user 0\n", 255);
        }
        ctx.getSystemService(AppOpsManager.class)
                .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, ai.uid, pkg, mode);
        return new Result("", "", 0);
    }

    private static Result setActiveAdmin(Context ctx, String flat) {
        ComponentName cn = ComponentName.unflattenFromString(flat);
        if (cn == null) return new Result("", "Error: Bad component name: " + flat + "\n", 255);
        shadowOf(ctx.getSystemService(DevicePolicyManager.class)).setActiveAdmin(cn);
        return new Result("Success: Active admin set to component " + cn.toShortString() + "\n", "", 0);
    }
}
