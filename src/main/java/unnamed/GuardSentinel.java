/*
 * Watches the device for apps that newly gain an accessibility service, the draw-over-other-apps
 * right or device admin, and answers with notifications or removal. start builds one shared
 * instance with its own HandlerThread and posts the tick GuardTask. Each scan reads fresh package
 * sets from the three sources and compares them with the sets kept from the round before; the
 * first scan only records a baseline. New admins are only notified. A new accessibility or overlay
 * grant goes to handleSuspect when the app also holds the other right and requests keyguard or
 * status-bar permissions, or is already in LockScanner's confirmed set.
 */
package unnamed;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;

import com.aldetro.apkguard.InstallWatch;
import com.aldetro.apkguard.MainActivity;
import com.aldetro.apkguard.RescueSvc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rikka.shizuku.Shizuku;

public final class GuardSentinel {
    /**
     * Set once by start and never cleared here, so any later start call returns without effect.
     */
    public static GuardSentinel instance;
    public final Context context;
    public HandlerThread thread;
    public Handler handler;

    /**
     * These three sets hold the packages seen in the last completed scan; scan replaces them each
     * round and diffs the new sets against them.
     */
    public HashSet accessibilityServices = new HashSet();
    public HashSet overlayApps = new HashSet();
    public HashSet deviceAdmins = new HashSet();
    /**
     * Stays false until the first scan stores its sets, and that round reports nothing.
     */
    public boolean baselineReady = false;
    /**
     * Filled once when the baseline is taken; volatile so other threads see the replaced set.
     */
    public volatile HashSet thirdPartyApps = new HashSet();
    /**
     * Counts scans after the baseline and drives the work done every 4th, 8th and 32nd round.
     */
    public int tickCount = 0;

    public final GuardTask tick = new GuardTask(this, 0);

    public GuardSentinel(RescueSvc service) {
        this.context = service.getApplicationContext();
    }

    /**
     * synchronized together with the null check, so two concurrent callers cannot create two
     * sentinels and two threads.
     */
    public static synchronized void start(RescueSvc service) {
        if (instance != null) return;
        instance = new GuardSentinel(service);
        instance.thread = new HandlerThread("guard-sentinel");
        instance.thread.start();
        instance.handler = new Handler(instance.thread.getLooper());
        // The first tick runs 2 s later on the sentinel thread, not on the caller's thread.
        instance.handler.postDelayed(instance.tick, 2000L);
        GuardLog.appendLog(service, "[守护] 哨兵已启动（独立线程），开始盯授权变化");
    }

    /**
     * Each source is read in its own try block. A source whose lookup fails keeps the set of the
     * round before, so a passing failure reports nothing as new.
     */
    public final void scan() {
        long started = SystemClock.uptimeMillis();

        HashSet accessibility = new HashSet();
        try {
            String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
            if (enabled != null) {
                // The setting is a colon-separated list of components, e.g.
                // "com.a/.Svc:com.b/com.b.S" gives {com.a, com.b}.
                for (String entry : enabled.split(":")) {
                    if (entry != null && !entry.isEmpty()) {
                        // Entries are "package/service"; keep only the package
                        int slash = entry.indexOf('/');
                        // An entry with no slash, or one starting with a slash, is kept whole.
                        if (slash > 0) {
                            entry = entry.substring(0, slash);
                        }
                        accessibility.add(entry);
                    }
                }
            }
        } catch (Throwable ignored) {
            accessibility = accessibilityServices;
        }
        // Dropping the own package means enabling this app's own service never counts as a new
        // grant.
        accessibility.remove(context.getPackageName());

        HashSet overlay = new HashSet();
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService("appops");
            for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
                // System apps are skipped, so only non-system packages can appear in the overlay
                // set.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                try {
                    // Each check has its own try, so a failure for one package only skips that
                    // package.
                    if (appOps.checkOpNoThrow("android:system_alert_window", info.uid, info.packageName) == AppOpsManager.MODE_ALLOWED) {
                        overlay.add(info.packageName);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
            overlay = overlayApps;
        }
        overlay.remove(context.getPackageName());

        HashSet admin = new HashSet();
        try {
            // The own package is not removed here; isOwnPackage filters it when admins are
            // reported.
            List<ComponentName> activeAdmins = ((DevicePolicyManager) context.getSystemService("device_policy")).getActiveAdmins();
            if (activeAdmins != null) {
                for (ComponentName name : activeAdmins) {
                    admin.add(name.getPackageName());
                }
            }
        } catch (Throwable ignored) {
            admin = deviceAdmins;
        }

        if (!baselineReady) {
            accessibilityServices = accessibility;
            overlayApps = overlay;
            deviceAdmins = admin;
            baselineReady = true;
            thirdPartyApps = listThirdPartyPackages();
            GuardLog.appendLog(context, "[守护] 基线建立：无障碍 " + accessibility.size() 
                + " / 悬浮窗 " + overlay.size() + " / 设备管理器 " + admin.size() 
                + " / 第三方应用 " + thirdPartyApps.size());
            return;
        }

        // Only additions count: a right that was revoked and later granted again shows up as new
        // once more.
        HashSet newAccessibility = difference(accessibility, accessibilityServices);
        HashSet newOverlay = difference(overlay, overlayApps);
        HashSet newAdmin = difference(admin, deviceAdmins);
        accessibilityServices = accessibility;
        overlayApps = overlay;
        deviceAdmins = admin;

        Iterator adminIt = newAdmin.iterator();
        while (adminIt.hasNext()) {
            String pkg = (String) adminIt.next();
            if (isOwnPackage(pkg)) continue;
            GuardLog.appendLog(context, "[守护] " + pkg + " 新注册了设备管理器（能锁屏/改密码/擦数据）");
            notifyUser("有人申请了设备管理器", getAppLabel(pkg) + " 刚注册了设备管理器。如果不是你自己点的，立刻去应用信息里撤销。");
        }

        Iterator accIt = newAccessibility.iterator();
        while (accIt.hasNext()) {
            String pkg = (String) accIt.next();
            if (isOwnPackage(pkg)) continue;
            // Needs the overlay right in this round's set plus a keyguard or status-bar permission
            // request.
            boolean hasSiblings = overlay.contains(pkg) && hasSensitivePermissions(pkg);
            GuardLog.appendLog(context, "[守护] " + pkg + " 新获得无障碍" + (hasSiblings ? "，且已有悬浮窗+锁屏权限 → 三件套齐全" : ""));
            if (hasSiblings || LockScanner.loadConfirmedSet(context).contains(pkg)) {
                handleSuspect(pkg, hasSiblings ? "新获得无障碍且三件套齐全" : "确诊应用重新获得无障碍");
            } else {
                notifyUser("有无障碍权限被打开", getAppLabel(pkg) + " 刚被开启了无障碍服务。它能读屏幕、能点你屏幕上的任何地方，确认是你自己开的。");
            }
        }

        // Counted only after the baseline round. On the 32nd round all three periodic steps run,
        // since 32 is divisible by 4 and 8.
        tickCount++;
        if (tickCount % 4 == 0) {
            try {
                new Thread(new GuardTask(this, 1)).start();
            } catch (Throwable ignored) {}
        }

        if (tickCount % 32 == 0) {
            try {
                scanForCloneByIdentity(context);
            } catch (Throwable e) {
                GuardLog.appendLog(context, "[守护] 同源扫描异常：" + e.getClass().getSimpleName());
            }
        }

        if (tickCount % 8 == 0) {
            GuardLog.appendLog(context, "[守护] 心跳 #" + tickCount + "，本轮用时 " + (SystemClock.uptimeMillis() - started) + "ms");
        }

        // Overlay grants are handled last and checked against this round's accessibility set; a
        // new overlay that meets neither condition is only logged, with no notification.
        Iterator overlayIt = newOverlay.iterator();
        while (overlayIt.hasNext()) {
            String pkg = (String) overlayIt.next();
            if (isOwnPackage(pkg)) continue;
            boolean hasSiblings = accessibility.contains(pkg) && hasSensitivePermissions(pkg);
            GuardLog.appendLog(context, "[守护] " + pkg + " 新获得悬浮窗" + (hasSiblings ? "，三件套齐全" : ""));
            if (hasSiblings || LockScanner.loadConfirmedSet(context).contains(pkg)) {
                handleSuspect(pkg, hasSiblings ? "新获得悬浮窗且三件套齐全" : "确诊应用重新获得悬浮窗");
            }
        }
    }

    /**
     * Runs every 32nd scan. Each package LockScanner reports that is neither this app nor already
     * confirmed is added to the confirmed set, saved and handed to InstallWatch.handleAutoKill.
     */
    private void scanForCloneByIdentity(Context context) {
        Set found = LockScanner.findInstalledLockApps(context);
        if (found.isEmpty()) return;
        HashSet confirmed = LockScanner.loadConfirmedSet(context);
        Iterator it = found.iterator();
        while (it.hasNext()) {
            String pkg = (String) it.next();
            if (isOwnPackage(pkg)) continue;
            if (confirmed.contains(pkg)) continue;
            GuardLog.appendLog(context, "[守护] 发现同源马甲：" + pkg + "（签名与已确诊样本一致）");
            confirmed.add(pkg);
            // Saving after each addition keeps earlier entries if a later handleAutoKill call
            // throws.
            LockScanner.saveConfirmedSet(context, confirmed);
            InstallWatch.handleAutoKill(context, pkg);
        }
    }

    public final boolean isOwnPackage(String packageName) {
        // A null name counts as own, so it is skipped rather than acted on.
        if (packageName == null) return true;
        if (packageName.equals(context.getPackageName())) return true;
        if ("com.example.aldetro".equals(packageName)) return true;
        return false;
    }

    /**
     * True when either permission is requested. False when neither is, when no permissions are
     * listed, or when the lookup throws, e.g. for a package that is gone.
     */
    public final boolean hasSensitivePermissions(String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] perms = info.requestedPermissions;
            if (perms == null) return false;
            
            boolean hasKeyguard = false;
            boolean hasExpandStatus = false;
            for (int i = 0; i < perms.length; i++) {
                String name = perms[i];
                if ("android.permission.DISABLE_KEYGUARD".equals(name)) {
                    hasKeyguard = true;
                } else if ("android.permission.EXPAND_STATUS_BAR".equals(name)) {
                    hasExpandStatus = true;
                }
            }
            return hasKeyguard || hasExpandStatus;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The notification is sent before any action and even when nothing can be done without
     * Shizuku; it tells of the kill only when Shizuku can carry it out. guard_kill defaults to
     * true and auto_uninstall to false.
     */
    public final void handleSuspect(String packageName, String reason) {
        SharedPreferences prefs = context.getSharedPreferences("apkguard", Context.MODE_PRIVATE);
        boolean shouldKill = prefs.getBoolean("guard_kill", true);
        boolean shouldUninstall = prefs.getBoolean("auto_uninstall", false);

        GuardLog.appendLog(context, "[守护] 处置 " + packageName + "（" + reason + "）" 
            + (shouldKill ? " 强杀" : "") + (shouldUninstall ? " 卸载" : ""));

        boolean alive = false;
        try {
            alive = Shizuku.pingBinder();
        } catch (Throwable ignored) {}
        // Both a live binder and the granted permission are needed before any action is attempted.
        boolean canAct = alive && LockScanner.hasShizukuPermission();
        
        String notifyTitle = "已拦截可疑授权";
        StringBuilder notifyMsg = new StringBuilder();
        notifyMsg.append(getAppLabel(packageName));
        notifyMsg.append("（").append(reason).append("），已");
        // Kill wording only when the kill is both enabled and possible; otherwise the text says
        // the case was logged.
        notifyMsg.append(shouldKill && canAct ? "强制停止并收回悬浮窗" : "记录在案");
        notifyMsg.append("。");
        notifyUser(notifyTitle, notifyMsg.toString());

        if (canAct) {
            // The removal runs on a new thread rather than on the sentinel's handler thread.
            new Thread(new ForceRemoveTask(shouldKill, context, packageName, shouldUninstall)).start();
            return;
        }

        GuardLog.appendLog(context, "[守护] 没有 Shizuku 授权，只能告警，不能处置");
    }

    public final String getAppLabel(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (Throwable ignored) {
            // Falls back to the raw package name, e.g. when the app was already uninstalled.
            return packageName;
        }
    }

    public final LinkedHashSet listThirdPartyPackages() {
        LinkedHashSet packages = new LinkedHashSet();
        boolean alive = false;
        try {
            alive = Shizuku.pingBinder();
        } catch (Throwable ignored) {}
        
        try {
            if (alive && LockScanner.hasShizukuPermission()) {
                String output = LockScanner.runShellCommand("pm", "list", "packages", "-3");
                String[] lines = output.split("\n");
                int i = 0;
                while (i < lines.length) {
                    String line = lines[i].trim();
                    // Output lines look like "package:com.x"; the length check skips a bare
                    // "package:" line, and substring(8) gives "com.x".
                    if (line.length() > 8 && line.startsWith("package:")) {
                        packages.add(line.substring(8).trim());
                    }
                    i++;
                }
            }
        } catch (Throwable ignored) {}

        // Falls back to PackageManager when Shizuku is unavailable, the command failed or it
        // listed nothing.
        if (packages.isEmpty()) {
            try {
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> installed = pm.getInstalledApplications(0);
                Iterator it = installed.iterator();
                while (it.hasNext()) {
                    ApplicationInfo info = (ApplicationInfo) it.next();
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                    if (info.packageName != null) {
                        packages.add(info.packageName);
                    }
                }
            } catch (Throwable ignored) {}
        }
        return packages;
    }

    /**
     * Keeps the members of current that are not in previous, in current's iteration order; e.g.
     * {a,b,c} minus {b} gives {a,c}.
     */
    public static LinkedHashSet difference(HashSet current, HashSet previous) {
        LinkedHashSet result = new LinkedHashSet();
        Iterator it = current.iterator();
        while (it.hasNext()) {
            String pkg = (String) it.next();
            if (!previous.contains(pkg)) {
                result.add(pkg);
            }
        }
        return result;
    }

    public final void notifyUser(String title, String content) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService("notification");
            if (manager == null) return;
            
            // Re-creating an existing channel id does not add a second channel, so this can run on
            // every notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("guard_alert", "守护告警", NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(true);
                manager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the notice opens MainActivity; the intent is immutable.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, "guard_alert");
            } else {
                builder = new Notification.Builder(context);
            }

            builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                   .setContentTitle(title)
                   .setContentText(content)
                   .setStyle(new Notification.BigTextStyle().bigText(content))
                   .setAutoCancel(true)
                   .setContentIntent(pendingIntent);

            // hashCode can be negative, so the id falls in 24836..25034, and a new notice with the
            // same title replaces the old one.
            manager.notify(title.hashCode() % 100 + 24935, builder.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Turns newlines into spaces, trims, and cuts to 120 chars, e.g. " a\nb " becomes "a b". Null
     * text throws.
     */
    public static String sanitizeText(String text) {
        String cleaned = text.replace("\n", " ").trim();
        if (cleaned.length() > 120) {
            cleaned = cleaned.substring(0, 120);
        }
        return cleaned;
    }

}
