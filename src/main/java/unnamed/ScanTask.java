/*
 * Fields are typed loosely and their meaning depends on which constructor set kind, so run casts
 * them back. The install-check path catches every failure, logs only the exception's class name,
 * and always finishes the broadcast. The results path reads the MainActivity from the MainScanTask
 * passed in.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.aldetro.apkguard.InstallWatch;
import com.aldetro.apkguard.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Runnable with two jobs chosen by {@code kind}: 0 checks a newly installed package
 * and then finishes the pending broadcast, 1 shows the scan results on the main screen.
 */
public final class ScanTask implements Runnable {
    public final Object first;
    public final Serializable second;
    public final Object third;
    public final int kind;

    public ScanTask(Context ctx, String pkg, BroadcastReceiver.PendingResult pending) {
        this.kind = 0;
        this.first = ctx;
        this.second = pkg;
        this.third = pending;
    }

    /**
     * Here first holds the candidates, second the batch, and third the MainScanTask; the order
     * differs from the field order.
     */
    public ScanTask(MainScanTask self, ArrayList candidates, ArrayList batch) {
        this.kind = 1;
        this.third = self;
        this.first = candidates;
        this.second = batch;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Context ctx = (Context) first;
                BroadcastReceiver.PendingResult res = (BroadcastReceiver.PendingResult) third;
                try {
                    InstallWatch.checkInstalledPackage(ctx, (String) second);
                } catch (Throwable e) {
                    GuardLog.appendLog(ctx, "[安装监控] 异常：" + e.getClass().getSimpleName());
                } finally {
                    try {
                        res.finish();
                    } catch (Throwable ignored) {
                    }
                }
                return;
            default:
                MainActivity act = ((MainScanTask) third).activity;
                // The status resets to "待命" before either outcome, so it is restored even when
                // nothing was found.
                MainActivity.getStatusView(act).setText("待命");
                ArrayList c = (ArrayList) first;
                // An empty candidate list only writes a log line; the search dialog opens only
                // when there is at least one candidate.
                if (c.isEmpty()) {
                    MainActivity.appendLog(act, "没读到可检查的应用。");
                } else {
                    MainActivity.showSearchDialogWith(act, (ArrayList) second, c);
                }
        }
    }
}
