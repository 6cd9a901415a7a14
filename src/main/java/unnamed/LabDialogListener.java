/*
 * Turns a pick in one of the lab screen's dialogs into clipboard text. A listener with kind 0
 * reads the chosen row of LabActivity.examples, copies its code, and then shows that code in a
 * scrollable monospace dialog; any other kind copies a fixed contact string.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldetro.apkguard.LabActivity;

public final class LabDialogListener implements DialogInterface.OnClickListener {
    public final LabActivity activity;
    public final int kind;

    public LabDialogListener(LabActivity a, int kind) {
        this.kind = kind;
        this.activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 comes from the snippet list in LabMenuListener, where which is the row index. Any
        // other kind comes from the disclaimer's contact button, where which is ignored.
        switch (kind) {
            case 0:
                String[][] E = LabActivity.examples;
                // Copying happens before the viewer is built, so the text is already on the
                // clipboard when the dialog opens.
                activity.copyToClipboard(E[which][2]);
                String title = E[which][0] + " · " + E[which][1];
                String code = E[which][2];
                TextView tv = new TextView(activity);
                tv.setText(code);
                tv.setTextSize(12f);
                tv.setTypeface(Typeface.MONOSPACE);
                tv.setTextColor(Color.rgb(200, 255, 215));
                tv.setBackgroundColor(Color.rgb(10, 14, 18));
                tv.setPadding(activity.dpToPx(14), activity.dpToPx(12), activity.dpToPx(14), activity.dpToPx(12));
                tv.setTextIsSelectable(true);
                ScrollView sv = new ScrollView(activity);
                sv.addView(tv);
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setView(sv)
                        .setPositiveButton("已复制", null).show();
                return;
            default:
                activity.copyToClipboard("wx_example");
                return;
        }
    }
}
