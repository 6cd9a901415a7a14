package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Hands a tap on a list that has header rows to a dialog click listener as the item's own index,
 * after closing the dialog, the way a dialog's own item list does.
 */
public final class SettingsItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertDialog dialog;
    public final DialogInterface.OnClickListener listener;

    public SettingsItemClickListener(AlertDialog dialog, DialogInterface.OnClickListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.dialog.dismiss();
        this.listener.onClick(this.dialog, position - ((ListView) adapterView).getHeaderViewsCount());
    }
}
