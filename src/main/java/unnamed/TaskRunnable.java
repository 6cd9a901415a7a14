/*
 * Runs one follow-up job chosen by mode, with proc and var holding that job's inputs. Instances
 * are posted to a UI handler after background work; ShellCommandTask does this with mode 0. Modes
 * 0, 2, 4 and 5 turn a command result string into log text, status labels or toasts. Modes 1 and 3
 * copy picked APK documents to cache, scan them and delete the copies. Modes 7 and 8 publish
 * loaded lists to their activities. The default mode scans a video folder tree and posts a mode 9
 * task, which lays out the videos as play buttons.
 */
package unnamed;

import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldetro.apkguard.MainActivity;
import com.aldetro.apkguard.RescueSvc;
import com.aldetro.apkguard.TikuActivity;
import com.aldetro.apkguard.TutorialActivity;
import com.aldetro.apkguard.VideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TaskRunnable implements Runnable {
    /**
     * Picks the branch in run; any value outside 0 to 9 falls through to the default video-folder
     * scan.
     */
    public final int mode;
    /**
     * The object that produced the job, cast per mode: a task, an activity, a service or a
     * BackgroundTask.
     */
    public final Object proc;
    /**
     * The job's result or argument, cast per mode: a result string, a list of Uris, a tree Uri, a
     * view or a loaded list.
     */
    public final Object var;

    public TaskRunnable(Object proc, Object var, int mode) {
        this.mode = mode;
        this.proc = proc;
        this.var = var;
    }

    @Override
        public final void run() {
        Object next = this.var;
        Object prev = this.proc;
        switch (mode) {
            case 0: {
                    ShellCommandTask play = (ShellCommandTask) prev;
                    MainActivity act = play.activity;
                    String log = (String) next;
                    // The shared log buffer is emptied first, so the output shows only this
                    // command's label, package and result.
                    MainActivity.getLog(act).setLength(0);
                    MainActivity.getLog(act)
                    .append(play.label)
                    .append(" ")
                    .append(play.packageName)
                    .append("：\n")
                    .append(log)
                    .append("\n");
                    MainActivity.setOutputText(act, MainActivity.getLog(act).toString());
                    // Success is read from the text alone: it must contain Success or exit=0. Any
                    // other output gets the second status label.
                    boolean ok =
                        log.contains("Success") || log.contains("exit=0");
                    MainActivity.getStatusView(act).setText(ok ? "\u5b8c\u6210":"\u672a\u6210\u529f");
                    return;
                }

            case 1:{
                    MainActivity play = (MainActivity) prev;
                    List<Uri> uris = (List<Uri>) next;
                    // Each Uri is handled on its own; a failure in one is logged and the loop
                    // moves on to the next.
                    for (Uri uri : uris)
                        try {
                            String name = MainActivity.fileNameOf(play, uri);
                            File tmp = MainActivity.copyUriToCache(play, uri, name);
                            // A null copy means the content could not be read; the name is
                            // reported and that file is skipped.
                            if (tmp == null) {
                                MainActivity.appendLog(play, "读取失败：" + name);
                                continue;
                            }
                            try {
                                MainActivity.emitResult(play, LockScanner.scanApk(play, tmp, name, true));
                            } finally {
                                // The cached copy is removed after scanning, also when it fails.
                                MainActivity.wipeFile(play, tmp);
                            }
                        } catch (Throwable t) {
                            // Errors go to both the persistent GuardLog and the on-screen log,
                            // named by exception class and message.
                            GuardLog.appendLog(play, "[错误] " + t.getClass().getSimpleName() + " " + t.getMessage());
                            MainActivity.appendLog(play,"出错了："+ t.getClass().getSimpleName() + " " + t.getMessage());
                        }
                    // Runs after the loop, also for an empty list, so the scanning UI closes even
                    // when nothing was scanned.
                    MainActivity.finishScanUi(play);
                    return;
                }

            case 2:
                {
                    MainActivityTask play = (MainActivityTask) prev;
                    MainActivity act = play.activity;
                    String msg = (String) next;
                    MainActivity.getLog(act).setLength(0);
                    MainActivity.getLog(act).append("卸载结果：\n").append(msg).append("\n");
                    // The message names the backup file after play.value.
                    MainActivity.getLog(act)
                    .append("\n原安装包已备份到：\n  /sdcard/Android/data/com.aldetro.apkguard/files/backup/")
                    .append(play.value)
                    .append(".apk\n想装回去随时说一声。\n");
                    MainActivity.setOutputText(act, MainActivity.getLog(act).toString());
                    // Both the status label and the cleanup below depend on the text containing
                    // Success. After a successful uninstall, the remembered bad package and name
                    // are cleared and the button label is redrawn.
                    MainActivity.getStatusView(act).setText(msg.contains("Success") ? "已卸载":"卸载未成功");
                    if (msg.contains("Success")) {
                        MainActivity.clearLastBadPkg(act);
                        MainActivity.clearLastBadName(act);
                        MainActivity.refreshBadButtonLabel(act);
                    }
                    return;
                }

            case 3:{
                    Uri treeUri = (Uri) next;
                    MainActivity act = (MainActivity) prev;
                    ArrayList<Uri> docs = new ArrayList<>();
                    try {
                        // The tree Uri is not itself a listing. The children Uri of its root
                        // document is where walkDocumentTree starts, and it collects into docs.
                        Uri root = DocumentsContract.buildChildDocumentsUriUsingTree(
                            treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                        MainActivity.walkDocumentTree(act, treeUri, root, docs);
                    } catch (Throwable t) {
                        MainActivity.appendLog(act, "遍历失败：" + t.getMessage());
                    }
                    // With nothing found the job ends here with a hint, so the count line is never
                    // printed as zero.
                    if (docs.isEmpty()) {
                        MainActivity.appendLog(act, "这个文件夹里没找到 .apk 文件。");
                        MainActivity.finishScanUi(act);
                        return;
                    }
                    MainActivity.appendLog(act, "找到 " + docs.size() + " 个 APK，开始逐个检查…");
                    for (Uri doc : docs) {
                        try {
                            String name = MainActivity.fileNameOf(act, doc);
                            File tmp = MainActivity.copyUriToCache(act, doc, name);
                            // Unlike mode 1, an unreadable document is skipped without a log line.
                            if (tmp == null) continue;
                            try {
                                MainActivity.emitResult(act, LockScanner.scanApk(act, tmp, MainActivity.fileNameOf(act, doc), true));
                            } finally {
                                MainActivity.wipeFile(act, tmp);
                            }
                        } catch (Throwable t) {
                            MainActivity.appendLog(act, "出错了：" + t.getMessage());
                        }
                    }
                    MainActivity.finishScanUi(act);
                    return;
                }

            case 4:{
                    // BackgroundTask.payload carries the listener that started the job; its service
                    // and label are used here.
                    UninstallConfirmListener2 args = (UninstallConfirmListener2) ((BackgroundTask) prev).payload;
                    String text = (String) next;
                    // On success the toast names the app by its label; otherwise it shows the raw
                    // command output. The panel is dismissed either way.
                    RescueSvc.toastFromOutside(args.service,
                                               (text.contains("Success") ? "已卸载 " + args.appLabel : text));
                    RescueSvc.dismissPanelFromOutside(args.service);
                    return;
                }

            case 5: {
                    MultiClickListener dt = (MultiClickListener) ((BackgroundTask) prev).payload;
                    // The listener's host is the service, and its payload is the text appended to
                    // the success toast.
                    RescueSvc pc = (RescueSvc) dt.host;
                    String res = (String) next;
                    RescueSvc.toastFromOutside(pc, (res.contains("Success") ? "已停用 " + dt.payload : res));
                    return;
                }

            case 6: {
                    // 面板显示后记录窗口状态，便于排查
                    LinearLayout panel = (LinearLayout) next;
                    // Diagnostics only: any failure while reading the panel's window state is
                    // swallowed.
                    try {
                        RescueSvc sv = (RescueSvc) prev;
                        GuardLog.appendLog(sv,
                                           "[诊断] 面板 1.5s 后：token="
                                           + (panel.getWindowToken() != null)
                                           + " shown=" + panel.isShown()
                                           + " w=" + panel.getWidth() + " h=" + panel.getHeight());
                    } catch (Throwable ignore) {}
                    return;
                }

            case 7:{
                    // The list goes into the static field first, then the bank list is redrawn on
                    // the activity held in BackgroundTask.payload.
                    TikuActivity.questionBanks = (ArrayList) next;
                    ((TikuActivity) ((BackgroundTask) prev).payload).showBankList();
                    return;
                }

            case 8:{
                    // Same order as mode 7, for the tutorial course list.
                    TutorialActivity.courses = (ArrayList) next;
                    ((TutorialActivity) ((BackgroundTask) prev).payload).showCourseList();
                    return;
                }
            case 9:{
                    // 主线程：把扫描到的视频按目录分组列出
                    TaskRunnable play = (TaskRunnable) prev;
                    VideoActivity act = (VideoActivity) play.proc;
                    ArrayList<String[]> found = (ArrayList<String[]>) next;
                    Uri treeUri = (Uri) play.var;
                    // cat holds the folder prefix of the previous entry. Because it starts empty,
                    // top-level entries get no header.
                    String cat = "";
                    if (found.isEmpty()) {
                        TextView hint = new TextView(act);
                        hint.setText("本机文件夹里没扫到视频。\n点上面「选择本机文件夹」选中存放视频的目录。");
                        hint.setTextColor(Color.rgb(180, 195, 205));
                        hint.setTextSize(13.0f);
                        hint.setPadding(act.dp(20), act.dp(14), act.dp(20), 0);
                        act.listContainer.addView(hint);
                        return;
                    }
                    TextView h = new TextView(act);
                    h.setText("— 本机视频（" + found.size() + "）—");
                    h.setTextColor(Color.rgb(0, 200, 150));
                    h.setTextSize(13.0f);
                    h.setPadding(act.dp(16), act.dp(16), 0, act.dp(4));
                    act.listContainer.addView(h);
                    for (String[] v : found) {
                        String rp = v[0];
                        // v[0] is a display path whose folders are joined by " / "; rel is
                        // everything up to and including the last separator. For example, "Clips /
                        // Trip / a.mp4" gives rel "Clips / Trip / " and show "a.mp4", while
                        // "a.mp4" gives an empty rel.
                        String rel = rp.contains(" / ")
                                     ? rp.substring(0, rp.lastIndexOf(" / ") + 3)
                                     : "";
                        // A header is added only when the prefix differs from the previous
                        // entry's, so entries share a header only if they are adjacent in found.
                        if (!rel.equals(cat)) {
                            cat = rel;
                            if (!rel.isEmpty()) {
                                TextView s = new TextView(act);
                                s.setText(rel);
                                s.setTextColor(Color.rgb(120, 150, 165));
                                s.setTextSize(11.0f);
                                s.setPadding(act.dp(20), act.dp(8), 0, act.dp(2));
                                act.listContainer.addView(s);
                            }
                        }
                        String show = rp.substring(rel.length());
                        Button b = new Button(act);
                        b.setText("▶  " + show);
                        b.setAllCaps(false);
                        b.setTextSize(13.0f);
                        b.setTextColor(Color.rgb(225, 240, 245));
                        b.setBackgroundColor(Color.argb(210, 16, 22, 28));
                        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        b.setPadding(act.dp(16), 0, act.dp(16), 0);
                        b.setOnClickListener(
                                             new MultiClickListener(act, treeUri, v, 3));
                        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, act.dp(50));
                        bp.setMargins(act.dp(12), act.dp(2), act.dp(12), act.dp(2));
                        act.listContainer.addView(b, bp);
                    }
                    return;
                }
            default: {
                    // 后台扫描所选目录，结果交回主线程显示
                    VideoActivity act = (VideoActivity) prev;
                    // The recursive scan fills found, starting at the tree's root document with an
                    // empty prefix and 0.
                    ArrayList<String[]> found = new ArrayList<>();
                    try {
                        Uri t = (Uri) next;
                        act.scanDocumentTree(t,
                                             DocumentsContract.getTreeDocumentId(t), "", found, 0);
                    } catch (Throwable ignore) {
                        // Any failure discards partial results, so mode 9 then shows the
                        // empty-folder hint.
                        found.clear();
                    }
                    // Passing this task as proc lets mode 9 read the activity and the tree Uri
                    // back from it.
                    act.mainHandler.post(new TaskRunnable(this, found, 9));
                    return;
                }
        }

    }
}
