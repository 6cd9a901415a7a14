/*
 * Runs MainActivity jobs chosen by the action code, some suited to a worker thread and some
 * touching views directly. Job 3 collects user-installed apps, sorts them by label and posts them
 * to ScanTask. Job 4 builds the accessibility report into the shared log and posts MainUiUpdater
 * steps. Job 5 scans every readable third-party APK. Jobs 3, 4 and 5 hand their UI work to
 * MainActivity's handler or to finishScanUi. The default job writes the bad, warn and ok counters
 * kept by MainActivity into the status and output views.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.aldetro.apkguard.GuideActivity;
import com.aldetro.apkguard.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MainScanTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainScanTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // i is reused: as the index filler in job 3, the bullet counter in job 4 and the
        // scanned-app counter in job 5.
        int i = 0;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                try {
                    mainActivity.startActivity(new Intent(mainActivity, GuideActivity.class));
                    return;
                } catch (Throwable th) {
                    // A failure to open the guide is dropped without a message.
                    return;
                }
            case 1:
                MainActivity.startLocalAudit(mainActivity);
                return;
            case 2:
                MainActivity.startScanDownload(mainActivity);
                return;
            case 3:
                // labels holds the "label   package" display strings and packages the package
                // names at the same index. Both must keep the same length and order.
                ArrayList labels = new ArrayList();
                ArrayList packages = new ArrayList();
                try {
                    PackageManager packageManager = mainActivity.getPackageManager();
                    for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
                        // skip system apps
                        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            labels.add(packageManager.getApplicationLabel(applicationInfo) + "   "
                                    + applicationInfo.packageName);
                            packages.add(applicationInfo.packageName);
                        }
                    }
                    // Indices are sorted instead of the two lists, so each label stays paired with
                    // its package; for labels ["b   x", "A   y"] and packages ["x", "y"], order
                    // becomes [1, 0], giving ["A   y", "b   x"] and ["y", "x"].
                    ArrayList order = new ArrayList();
                    while (i < labels.size()) {
                        order.add(Integer.valueOf(i));
                        i++;
                    }
                    Collections.sort(order, new IndexedNameComparator(labels));
                    ArrayList sortedLabels = new ArrayList();
                    ArrayList sortedPackages = new ArrayList();
                    Iterator it = order.iterator();
                    while (it.hasNext()) {
                        int index = ((Integer) it.next()).intValue();
                        sortedLabels.add(labels.get(index));
                        sortedPackages.add(packages.get(index));
                    }
                    // The original list objects are refilled in place, so the ScanTask posted
                    // below sees the sorted order through the same references.
                    labels.clear();
                    labels.addAll(sortedLabels);
                    packages.clear();
                    packages.addAll(sortedPackages);
                } catch (Throwable th) {
                    MainActivity.appendLog(mainActivity, "读取应用列表失败：" + th.getMessage());
                }
                // This is posted even after a failure, carrying whatever entries were collected by
                // then, possibly none.
                MainActivity.getUiHandler(mainActivity).post(new ScanTask(this, packages, labels));
                return;
            case 4:
                try {
                    String buildAccessibilityReport = LockScanner.buildAccessibilityReport(mainActivity);
                    // Each report line whose trimmed text starts with "·" counts as one listed
                    // app; a report of a header plus " · a" and " · b" gives 2.
                    String[] split = buildAccessibilityReport.split("\n");
                    int length = split.length;
                    for (int j = 0; j < length; j++) {
                        if (split[j].trim().startsWith("·"))
                            i++;
                    }
                    GuardLog.appendLog(mainActivity, "[体检] 完成，列出 " + i + " 条持有权限的应用");
                    // The shared log is emptied and replaced by the report before MainUiUpdater 0
                    // is posted to display it.
                    MainActivity.getLog(mainActivity).setLength(0);
                    MainActivity.getLog(mainActivity).append(buildAccessibilityReport);
                    MainActivity.getUiHandler(mainActivity).post(new MainUiUpdater(this, 0));
                } catch (Throwable th) {
                    MainActivity.appendLog(mainActivity, "体检失败：" + th.getMessage());
                }
                // MainUiUpdater 1 is posted on both the success and failure paths.
                MainActivity.getUiHandler(mainActivity).post(new MainUiUpdater(this, 1));
                return;
            case 5:
                try {
                    PackageManager packageManager2 = mainActivity.getPackageManager();
                    List<PackageInfo> installedPackages;
                    try {
                        // If the request with signing certificates throws, the list is fetched
                        // again with no extra flags.
                        installedPackages = packageManager2.getInstalledPackages(PackageManager.GET_SIGNING_CERTIFICATES);
                    } catch (Throwable th) {
                        installedPackages = packageManager2.getInstalledPackages(0);
                    }
                    i = 0;
                    for (PackageInfo packageInfo : installedPackages) {
                        ApplicationInfo applicationInfo2 = packageInfo.applicationInfo;
                        if (applicationInfo2 != null) {
                            // skip system apps
                            if ((applicationInfo2.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && applicationInfo2.sourceDir != null) {
                                File file = new File(applicationInfo2.sourceDir);
                                if (file.canRead()) {
                                    // last flag: file smaller than 20 MB
                                    ScanResult scanApk = LockScanner.scanApk(mainActivity, file,
                                            packageManager2.getApplicationLabel(applicationInfo2) + "（"
                                                    + packageInfo.packageName + "）",
                                            file.length() < 20971520);
                                    // Results with riskLevel 1 or higher go to emitResult, and
                                    // anything lower only raises the ok counter.
                                    if (scanApk.riskLevel >= 1) {
                                        MainActivity.emitResult(mainActivity, scanApk);
                                    } else {
                                        MainActivity.setOkCount(mainActivity, MainActivity.getOkCount(mainActivity) + 1);
                                    }
                                    // i counts only apps whose file was readable and scanned, not
                                    // every installed package.
                                    i++;
                                }
                            }
                        }
                    }
                    MainActivity.appendLog(mainActivity, "扫完 " + i + " 个第三方应用。");
                } catch (Throwable th) {
                    // An exception ends the loop early, while results already emitted stay in
                    // place.
                    MainActivity.appendLog(mainActivity, "扫描出错：" + th.getMessage());
                }
                // finishScanUi sits outside the try, so it runs whether the scan finished or
                // failed.
                MainActivity.finishScanUi(mainActivity);
                return;
            case 6:
                MainActivity.refreshBadButtonLabel(mainActivity);
                return;
            default:
                // The summary goes to the status view and also heads the output view above the log
                // text.
                String summary = "结果：" + MainActivity.getBadCount(mainActivity) + " 个高危 / "
                        + MainActivity.getWarnCount(mainActivity) + " 个可疑 / "
                        + MainActivity.getOkCount(mainActivity) + " 个正常";
                MainActivity.getStatusView(mainActivity).setText(summary);
                MainActivity.getOutView(mainActivity)
                        .setText(new StringBuilder(summary).append("\n").append(MainActivity.getLog(mainActivity))
                                .toString());
                // A warning toast appears only when at least one high-risk app was counted.
                if (MainActivity.getBadCount(mainActivity) > 0) {
                    MainActivity.showToast(mainActivity, "发现 " + MainActivity.getBadCount(mainActivity)
                            + " 个高危，别装！");
                    return;
                }
                return;
        }
    }
}
