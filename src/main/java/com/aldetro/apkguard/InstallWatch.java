package com.aldetro.apkguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.HashSet;

import rikka.shizuku.Shizuku;

import unnamed.ForceRemoveTask;
import unnamed.GuardLog;
import unnamed.GuardSentinel;
import unnamed.LockScanner;
import unnamed.ScanResult;
import unnamed.ScanTask;

/**
 * 装包即审：RescueSvc registers this for ACTION_PACKAGE_ADDED; each newly added package is
 * scanned on its own thread.
 */
public class InstallWatch extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A replacement (update) of an installed app is not a new install.
        if (intent == null || !Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) || intent.getData() == null) return;
        String pkg = intent.getData().getSchemeSpecificPart();
        if (pkg == null) return;
        new Thread(new ScanTask(context, pkg, goAsync())).start();
    }

    /**
     * Scans the installed APK of pkg when install_watch is on. Risk 2 or more raises an alert,
     * joins the confirmed list and goes on to handleAutoKill.
     */
    public static void checkInstalledPackage(Context ctx, String pkg) {
        SharedPreferences p = ctx.getSharedPreferences("apkguard", Context.MODE_PRIVATE);
        if (!p.getBoolean("install_watch", true) || pkg == null || pkg.equals(ctx.getPackageName())) return;
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai;
        try { ai = pm.getApplicationInfo(pkg, 0); }
        catch (Throwable e) { GuardLog.appendLog(ctx, "[装包即审] 查不到 " + pkg); return; }
        if (ai.sourceDir == null) return;
        File f = new File(ai.sourceDir);
        String label = String.valueOf(pm.getApplicationLabel(ai));
        ScanResult r = LockScanner.scanApk(ctx, f, label + "（" + pkg + "）", f.length() < 20971520);
        GuardLog.appendLog(ctx, "[装包即审] " + label + "（" + pkg + "）→ " + r.riskLabel()
                + (r.findings.isEmpty() ? "" : "  ← " + r.findings.get(0)));
        if (r.riskLevel < 2) return;
        if (GuardSentinel.instance != null) {
            GuardSentinel.instance.notifyUser("新装应用可疑", label + " 刚装上就被查出「" + r.riskLabel() + "」，已加入确诊名单。别给它开任何权限。");
        }
        HashSet<String> confirmed = LockScanner.loadConfirmedSet(ctx);
        if (confirmed.add(pkg)) {
            LockScanner.saveConfirmedSet(ctx, confirmed);
            GuardLog.appendLog(ctx, "[名单] 新装可疑应用已加入确诊名单：" + pkg);
        }
        handleAutoKill(ctx, pkg);
    }

    /** With auto_kill on and Shizuku granted, the package is torn down on its own thread. */
    public static void handleAutoKill(Context ctx, String pkg) {
        SharedPreferences p = ctx.getSharedPreferences("apkguard", Context.MODE_PRIVATE);
        if (!p.getBoolean("auto_kill", true)) return;
        boolean alive = false;
        try { alive = Shizuku.pingBinder(); } catch (Throwable ignored) { }
        if (alive && LockScanner.hasShizukuPermission()) {
            new Thread(new ForceRemoveTask(true, ctx, pkg, p.getBoolean("auto_uninstall", false))).start();
            return;
        }
        GuardLog.appendLog(ctx, "[守护] 没有 Shizuku 授权，只能告警，不能处置");
    }
}
