/*
 * Runs GuardSentinel's background jobs, chosen by mode. Mode 0 runs a scan and then re-posts
 * itself on the sentinel's handler. Any other mode compares the current third-party packages with
 * the set recorded last time and audits each newcomer through InstallWatch. Both modes read and
 * write state held on the shared GuardSentinel.
 */
package unnamed;

import android.os.Handler;

import com.aldetro.apkguard.InstallWatch;

import java.util.LinkedHashSet;

public final class GuardTask implements Runnable {
    public final int mode;
    public final GuardSentinel guard;

    public GuardTask(GuardSentinel guard, int mode) {
        this.mode = mode;
        this.guard = guard;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // 周期巡检，每 8 秒一次。
                try {
                    guard.scan();
                } catch (Throwable t) {
                    // The log write is guarded too, so a failure while logging cannot prevent the
                    // re-post below.
                    try {
                        GuardLog.appendLog(guard.context, "[守护] tick 异常：".concat(t.getClass().getSimpleName()));
                    } catch (Throwable ignored) {
                    }
                }
                // The re-post happens whether or not scan threw; a null handler ends the loop.
                Handler handler = guard.handler;
                if (handler != null) {
                    handler.postDelayed(this, 8000L);
                }
                return;
            }
            default: {
                // 对比已知第三方应用，新出现的立即审计。
                try {
                    LinkedHashSet<String> current = guard.listThirdPartyPackages();
                    // An empty known set is treated as the first baseline: everything is recorded
                    // and nothing is audited, so only packages that appear after the first pass
                    // count as new.
                    if (!guard.thirdPartyApps.isEmpty()) {
                        for (String packageName : current) {
                            if (guard.thirdPartyApps.contains(packageName) || guard.isOwnPackage(packageName)) {
                                continue;
                            }
                            GuardLog.appendLog(guard.context, "[守护] 发现新装应用：" + packageName + "，开始即时审计");
                            // Each audit is caught on its own, so one failing package does not
                            // skip the other new ones.
                            try {
                                InstallWatch.checkInstalledPackage(guard.context, packageName);
                            } catch (Throwable e) {
                                GuardLog.appendLog(guard.context, "[守护] 新装审计失败：" + e.getClass().getSimpleName());
                            }
                        }
                    }
                    // Replacing the set also drops packages that were removed since the last pass.
                    // If listing throws, the old set is kept.
                    guard.thirdPartyApps = current;
                } catch (Throwable t) {
                    GuardLog.appendLog(guard.context, "[守护] 装包巡检异常：".concat(t.getClass().getSimpleName()));
                }
                return;
            }
        }
    }
}
