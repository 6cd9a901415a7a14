/*
 * Updates MainActivity's views for a MainScanTask. Kind 0 copies the accumulated log into the
 * output view; any other kind marks the device check as finished in the status view. It touches
 * views, so it has to run on the UI thread.
 */
package unnamed;

import com.aldetro.apkguard.MainActivity;

public final class MainUiUpdater implements Runnable {

    public final int kind;
    public final MainScanTask ui;

    public MainUiUpdater(MainScanTask ui, int kind) {
        this.kind = kind;
        this.ui = ui;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0: {
                MainActivity activity = ui.activity;
                MainActivity.getOutView(activity).setText(MainActivity.getLog(activity).toString());
                return;
            }
            default: {
                MainActivity.getStatusView(ui.activity).setText("本机体检完成");
                return;
            }
        }
    }
}
