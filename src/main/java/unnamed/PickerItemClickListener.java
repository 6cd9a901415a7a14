package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.aldetro.apkguard.MainActivity;

import java.util.ArrayList;

/**
 * packages and labels must be index-aligned with the shown list.
 */
public final class PickerItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final ArrayList packages;
    public final ArrayList labels;
    public final AlertDialog dialog;

    public PickerItemClickListener(MainActivity mainActivity, ArrayList arrayList, ArrayList arrayList2, AlertDialog alertDialog) {
        this.activity = mainActivity;
        this.packages = arrayList;
        this.labels = arrayList2;
        this.dialog = alertDialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
        // Positions outside the package list are ignored.
        if (which >= 0) {
            if (which < this.packages.size()) {
                String str = (String) this.packages.get(which);
                String str2 = (String) this.labels.get(which);
                // The dialog is dismissed before either follow-up action starts.
                this.dialog.dismiss();
                // Uninstall mode lasts for one pick. It is cleared first, so the next pick scans
                // again.
                if (MainActivity.isUninstallMode(this.activity)) {
                    MainActivity.setUninstallMode(this.activity, false);
                    MainActivity.showActionDialog(this.activity, str, str2);
                } else {
                    MainActivity.startScanPackage(this.activity, str);
                }
            }
        }
    }
}
