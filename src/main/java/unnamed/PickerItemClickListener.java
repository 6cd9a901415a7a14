/*
 * Handles a tap in the app picker. The tapped position indexes the parallel packages and labels
 * lists, and the dialog is dismissed before acting. In uninstall mode the flag is cleared and the
 * action dialog opens for that app; otherwise a scan of the package starts.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.aldetro.apkguard.MainActivity;

import java.util.ArrayList;

public final class PickerItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final ArrayList packages;
    public final ArrayList labels;
    public final AlertDialog dialog;

    public PickerItemClickListener(MainActivity activity, ArrayList packages, ArrayList labels, AlertDialog dialog) {
        this.activity = activity;
        this.packages = packages;
        this.labels = labels;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
        // Positions outside packages are ignored; labels is read at the same index, so it must be
        // at least as long as packages.
        if (which >= 0) {
            if (which < this.packages.size()) {
                String packageName = (String) this.packages.get(which);
                String label = (String) this.labels.get(which);
                this.dialog.dismiss();
                if (MainActivity.isUninstallMode(this.activity)) {
                    // The flag is cleared first, so uninstall mode covers only this single pick.
                    MainActivity.setUninstallMode(this.activity, false);
                    MainActivity.showActionDialog(this.activity, packageName, label);
                } else {
                    MainActivity.startScanPackage(this.activity, packageName);
                }
            }
        }
    }
}
