/*
 * Dispatches view clicks by mode to four unrelated actions, reusing three generic fields whose
 * meaning depends on the constructor. Mode 0 hashes or Base64-encodes text from an input field
 * into an output view. Mode 1 starts a background disable of a package from the rescue service.
 * Mode 2 shows previous right and wrong counts for a question bank, then opens it. Any other mode
 * opens a video document from a tree URI in an external player.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.apkguard.LabActivity;
import com.aldetro.apkguard.RescueSvc;
import com.aldetro.apkguard.TikuActivity;
import com.aldetro.apkguard.VideoActivity;

public final class MultiClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Mode 0 holds the input EditText, mode 1 the RescueSvc, and other modes the Activity.
     */
    public final Object host;
    /**
     * Mode 0 holds the output TextView, mode 2 the Question, and modes above 2 a tree Uri.
     */
    public final Object payload;
    /**
     * Mode 0 holds the algorithm name, mode 1 the package name read by BackgroundTask kind 5, mode
     * 2 the stats SharedPreferences, and modes above 2 a String array.
     */
    public final Object extra;

    /**
     * The second argument, stored in extra, is the package that gets disabled.
     */
    public MultiClickListener(RescueSvc host, String extra, String payload) {
        mode = 1;
        this.host = host;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * The activity argument is not stored. host takes the input field and payload the output view.
     */
    public MultiClickListener(LabActivity activity, TextView outV, String algName, EditText inputEt) {
        mode = 0;
        payload = outV;
        extra = algName;
        host = inputEt;
    }

    /**
     * Meant for mode 2 and above; modes 0 or 1 would make onClick cast these fields to the wrong
     * types.
     */
    public MultiClickListener(Activity activity, Object payload, Object moreExtra, int mode) {
        this.mode = mode;
        this.host = activity;
        this.payload = payload;
        this.extra = moreExtra;
    }

    public void onClick(View v) {
        switch (mode) {
            case 0: {
                TextView outV = (TextView) payload;
                String algName = (String) extra;
                EditText inputEt = (EditText) host;

                String in = inputEt.getText().toString();
                String res;
                try {
                    if ("Base64".equals(algName)) {
                        res = "Base64:\n" + Base64.encodeToString(in.getBytes("UTF-8"), Base64.NO_WRAP);
                    } else {
                        // Any name other than Base64, MD5 or SHA1 falls back to SHA-256, while the
                        // label still shows the given name.
                        String jdk = "SHA-256";
                        if ("MD5".equals(algName)) jdk = "MD5";
                        if ("SHA1".equals(algName)) jdk = "SHA-1";
                        java.security.MessageDigest digest = java.security.MessageDigest.getInstance(jdk);
                        byte[] raw = digest.digest(in.getBytes("UTF-8"));

                        StringBuilder result = new StringBuilder();
                        for (byte b : raw) {
                            // Each byte becomes two lowercase hex digits. The formatter treats a
                            // negative byte as unsigned, so -1 prints as ff.
                            result.append(String.format("%02x", b));
                        }
                        // Bit length comes from the digest size: MD5's 16 bytes give 128, SHA-1's
                        // 20 give 160, SHA-256's 32 give 256.
                        int bits = raw.length * 8;
                        res = algName + " (" + bits + "位):\n" + result;
                    }
                } catch (Throwable e) {
                    res = "计算失败：" + e.getMessage();
                }
                outV.setText(res);
                break;
            }
            case 1: {
                RescueSvc svc = (RescueSvc) host;
                RescueSvc.toastFromOutside(svc, "正在停用 " + extra + " …");
                // The shell command runs on a new thread as BackgroundTask kind 5, which reads
                // host and extra from this listener.
                new Thread(new BackgroundTask(this, 5)).start();
                break;
            }
            case 2: {
                TikuActivity activity = (TikuActivity) host;

                Question question = (Question) payload;
                // Counts live under s_<name>_r and s_<name>_w. Missing keys read as 0, so a bank
                // never attempted shows no toast.
                String statKey = "s_" + question.name;
                SharedPreferences stats = (SharedPreferences) extra;
                int rightCount = stats.getInt(statKey + "_r", 0);
                int wrongCount = stats.getInt(statKey + "_w", 0);

                if (rightCount + wrongCount > 0) {
                    String msg = "上次：对 " + rightCount + " 错 " + wrongCount;
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
                activity.showBank(question);
                break;
            }
            default: {
                VideoActivity activity = (VideoActivity) host;
                Uri treeUri = (Uri) payload;
                // Index 1 of the extra array is the document id resolved against the tree URI.
                String docId = ((String[]) extra)[1];

                try {
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(docUri, "video/*");
                    // Grants the receiving player read access to this content URI only.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                } catch (Throwable e) {
                    // Reached, for example, when no installed app handles the intent.
                    Toast.makeText(activity, "没有能播放它的播放器：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
