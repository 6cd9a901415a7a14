/*
 * Runs one of thirteen jobs, chosen by kind: 0 to 11, plus a default branch for any other value.
 * Each job casts the shared payload to the type it expects. Some jobs update the UI, tick a clock
 * or navigate between screens. Others run shell and package actions, parse bundled JSON assets or
 * draw the splash animation, then post their result to a main-looper handler as a second
 * BackgroundTask or as a TaskRunnable. Kinds 0 and 6 re-post themselves, so they keep looping. A
 * kind that does not match its payload's runtime type fails with ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.aldetro.apkguard.LabActivity;
import com.aldetro.apkguard.MainActivity;
import com.aldetro.apkguard.RescueSvc;
import com.aldetro.apkguard.SplashActivity;
import com.aldetro.apkguard.TikuActivity;
import com.aldetro.apkguard.TutorialActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * The object read by the chosen kind. Kinds 2 and 9 expect another BackgroundTask here and use
     * that task's own payload.
     */
    public final Object payload;
    /**
     * Selects the branch in run; values outside 0 to 11 fall to the tutorial loader.
     */
    public final int kind;

    public BackgroundTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    public void run() {
        switch (kind) {
            case 0: {
                LabActivity activity = (LabActivity) payload;
                if (activity.outputView != null) {
                    activity.outputView.setText(activity.dateFormat.format(new Date()));
                }
                // Reschedules itself one second later whether or not outputView exists, so the
                // clock keeps running until this runnable is removed from mainHandler.
                activity.mainHandler.postDelayed(this, 1000L);
                break;
            }

            case 1: {
                ShizukuLogTask logTask = (ShizukuLogTask) payload;
                MainActivity activity = logTask.activity;
                // The shared log buffer is emptied first, so the output shows only this result and
                // not earlier ones.
                MainActivity.getLog(activity).setLength(0);
                MainActivity.getLog(activity).append(logTask.tag).append(" ").append(logTask.packageName).append("：\n");
                String detail = logTask.detail;
                MainActivity.getLog(activity).append(detail).append("\n");
                MainActivity.setOutputText(activity, MainActivity.getLog(activity).toString());
                // Either marker in the detail means complete. For example, "exit=0" passes, while
                // "exit=1" with no "Success" shows the not-successful text.
                MainActivity.getStatusView(activity).setText(!detail.contains("Success") && !detail.contains("exit=0") ? "未成功" : "完成");
                break;
            }

            case 2: {
                // The payload is the kind-3 task that posted this one, so the listener sits one
                // level down.
                MainDialogClickListener testTask = (MainDialogClickListener) ((BackgroundTask) payload).payload;
                MainActivity activity = testTask.activity;
                MainActivity.getStatusView(activity).setText("Shizuku 测试完成");
                break;
            }

            case 3: {
                MainDialogClickListener testTask = (MainDialogClickListener) payload;
                MainActivity activity = testTask.activity;
                String result = LockScanner.runShellCommand("id");
                MainActivity.appendLog(activity, "Shizuku 执行结果：\n" + result + "\n");
                GuardLog.appendLog(activity, "[Shizuku] 测试 id → " + result.replace("\n", " "));
                // The status change goes through the UI handler as kind 2, with this task as its
                // payload, instead of being set here.
                MainActivity.getUiHandler(activity).post(new BackgroundTask(this, 2));
                break;
            }

            case 4: {
                UninstallConfirmListener2 homeGuard = (UninstallConfirmListener2) payload;
                RescueSvc svc = homeGuard.service;
                String pkg = homeGuard.packageName;
                // 卸载前先备份
                GuardLog.appendLog(svc, "[备份] " + pkg + " → " + LockScanner.backupApk(svc, pkg));
                // The backup result above is only logged, so the uninstall goes ahead whatever it
                // returned.
                String res = LockScanner.uninstallForUser(pkg);
                GuardLog.appendLog(svc, "[Shizuku] 面板卸载 " + pkg + " → " + res.replace("\n", " "));
                Handler mainH = new Handler(Looper.getMainLooper());
                // This task runs on the thread started by UninstallConfirmListener2, so the
                // uninstall output is handed to the main looper as a TaskRunnable of kind 4.
                mainH.post(new TaskRunnable(this, res, 4));
                break;
            }

            case 5: {
                MultiClickListener listener = (MultiClickListener) payload;
                RescueSvc svc = (RescueSvc) listener.host;
                String pkg = (String) listener.extra;

                // Disables the package for user 0 only. Newlines in the output are flattened
                // before logging so the entry stays on one log line.
                String res2 = LockScanner.runShellCommand("pm", "disable-user", "--user", "0", pkg);
                GuardLog.appendLog(svc, "[Shizuku] 停用 " + pkg + " → " + res2.replace("\n", " "));
                Handler mainH2 = new Handler(Looper.getMainLooper());
                // This runs on the thread started by MultiClickListener mode 1, so the result goes
                // back to the main looper as TaskRunnable kind 5.
                mainH2.post(new TaskRunnable(this, res2, 5));
                break;
            }

            case 6: {
                RescueSvc svc = (RescueSvc) payload;
                try {
                    // Rebuilds the panel only when one is wanted and a package is set, and the
                    // view is also missing, has no window token, or is not shown. Any exception is
                    // swallowed so the reschedule below still runs.
                    if (RescueSvc.isPanelWanted(svc) && RescueSvc.getPanelPkg(svc) != null && (RescueSvc.getPanel(svc) == null || RescueSvc.getPanel(svc).getWindowToken() == null || !RescueSvc.getPanel(svc).isShown())) {
                        GuardLog.appendLog(svc, "[看门狗] 面板不见了，重建");
                        RescueSvc.showPanelFromOutsideStatic(svc);
                    }
                } catch (Throwable th) {
                }
                Handler dogH = RescueSvc.getDogHandler(svc);
                long delay = 15000L;
                // Polls every 2 s while a panel is wanted and every 15 s otherwise.
                if (RescueSvc.isPanelWanted(svc)) delay = 2000L;
                dogH.postDelayed(this, delay);
                break;
            }

            case 7: {
                RescueTask rescueTask = (RescueTask) payload;
                RescueSvc svc = rescueTask.service;
                String pkg = rescueTask.packageName;

                // Stores the package before showing the panel; the kind-6 watchdog only rebuilds a
                // panel when this package is non-null.
                RescueSvc.setPanelPkg(svc, pkg);
                RescueSvc.showPanelFromOutsideStatic(svc);
                RescueSvc.startRescuePageFromOutside(svc, pkg);
                break;
            }

            case 8: {
                RescueTask rescueTask = (RescueTask) payload;
                Context svc = rescueTask.service;
                String pkg = rescueTask.packageName;
                // Three containment steps run in a fixed order: remove accessibility, force-stop,
                // revoke overlay. Each result is logged and none is checked, so later steps run
                // whatever earlier ones returned.
                String r1 = LockScanner.disableAccessibility(svc, pkg);
                GuardLog.appendLog(svc, "[自动处置] 拔无障碍 " + pkg + " → " + r1);
                String r2 = LockScanner.runShellCommand("am", "force-stop", pkg);
                GuardLog.appendLog(svc, "[自动处置] force-stop " + pkg + " → " + r2.replace("\n", " "));
                String r3 = LockScanner.revokeOverlay(pkg);
                GuardLog.appendLog(svc, "[自动处置] 撤悬浮窗 " + pkg + " → " + r3.replace("\n", " "));
                // 卸载：默认关，由 auto_uninstall 开关决定
                boolean wantUninstall = svc.getSharedPreferences("apkguard", Context.MODE_PRIVATE).getBoolean("auto_uninstall", false);
                if (wantUninstall) {
                    // The APK is backed up only in this branch, immediately before the uninstall.
                    String r4b = LockScanner.backupApk(svc, pkg);
                    GuardLog.appendLog(svc, "[自动处置] 卸载前备份 → " + r4b);
                    String r4 = LockScanner.uninstallForUser(pkg);
                    GuardLog.appendLog(svc, "[自动处置] 卸载 " + pkg + " → " + r4.replace("\n", " "));
                }
                break;
            }

            case 9: {
                // Posted by kind 10 with that task as payload, so the splash activity sits one
                // level down.
                SplashActivity splash = (SplashActivity) ((BackgroundTask) payload).payload;
                // If the splash is already finishing or destroyed, MainActivity is not started
                // from it.
                if (!splash.isFinishing() && !splash.isDestroyed()) {
                    splash.startActivity(new Intent(splash, MainActivity.class));
                    splash.finish();
                    // Zero resource ids turn off the transition animation for this switch.
                    splash.overridePendingTransition(0, 0);
                }
                break;
            }

            case 10: {
                    try {
                        // One frame per revealed character. For example, log lines of 10 and 15
                        // characters give 25, so the loop draws frames 0 to 25, which is 26 frames
                        // about 11 ms apart.
                        int totalDrawChars = 0;
                        for (String s : ((SplashActivity) payload).logLines) {
                            totalDrawChars += s.length();
                        }
                        for (int i = 0; i <= totalDrawChars && ((SplashActivity) payload).running; i++) {
                            Canvas canvas = ((SplashActivity) payload).surfaceView.getHolder().lockCanvas();
                            // lockCanvas can return null when the surface is not ready. That frame
                            // is skipped, but the sleep still runs, so timing holds.
                            if (canvas != null) {
                                ((SplashActivity) payload).drawSplash(canvas, i, totalDrawChars);
                                ((SplashActivity) payload).surfaceView.getHolder().unlockCanvasAndPost(canvas);
                            }
                            Thread.sleep(11L);
                        }
                        // Holds the fully drawn frame for up to 8 more redraws 40 ms apart, about
                        // 320 ms. Clearing running stops either loop early.
                        for (int t = 0; t < 8 && ((SplashActivity) payload).running; t++) {
                            Canvas canvas = ((SplashActivity) payload).surfaceView.getHolder().lockCanvas();
                            if (canvas != null) {
                                ((SplashActivity) payload).drawSplash(canvas, totalDrawChars, totalDrawChars);
                                ((SplashActivity) payload).surfaceView.getHolder().unlockCanvasAndPost(canvas);
                            }
                            Thread.sleep(40L);
                        }
                    } catch (Throwable th) {
                    }
                    // Whether the animation ended, was stopped or threw, navigation is posted to
                    // the main thread as kind 9 wrapping this task.
                    new Handler(Looper.getMainLooper()).post(new BackgroundTask(this, 9));
                break;
            }

            case 11: {
                TikuActivity activity = (TikuActivity) payload;
                ArrayList list = new ArrayList();
                try {
                    InputStream in = activity.getAssets().open("tiku.json");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
                    in.close();
                    // The whole asset is buffered before decoding as UTF-8, so a multibyte
                    // character split across two reads stays intact.
                    JSONArray subs = new JSONObject(new String(baos.toByteArray(), "UTF-8"))
                            .getJSONArray("subjects");
                    // Each subject has grp, name and qs. Each question is a positional array:
                    // text, options array, answer, a flag, then an optional note.
                    for (int i = 0; i < subs.length(); i++) {
                        JSONObject sub = subs.getJSONObject(i);
                        Question b = new Question();
                        b.questions = new ArrayList();
                        b.title = sub.getString("grp");
                        b.name = sub.getString("name");
                        JSONArray qs = sub.getJSONArray("qs");
                        for (int j = 0; j < qs.length(); j++) {
                            JSONArray arr = qs.getJSONArray(j);
                            ItemData d = new ItemData();
                            d.text = arr.getString(0);
                            JSONArray opts = arr.getJSONArray(1);
                            d.values = new String[opts.length()];
                            for (int k = 0; k < opts.length(); k++) {
                                d.values[k] = opts.getString(k);
                            }
                            d.answer = arr.getString(2);
                            // A question is multiple choice only when its fourth element is exactly 1. The
                            // fifth element, a note, is optional.
                            d.multipleChoice = arr.getInt(3) == 1;
                            d.note = arr.length() > 4 ? arr.optString(4, "") : "";
                            b.questions.add(d);
                        }
                        // Subjects without questions are dropped, so every delivered bank has at
                        // least one question.
                        if (!b.questions.isEmpty()) list.add(b);
                    }
                } catch (Throwable th) {
                    // 读取或解析失败：只交出已解析的部分，不闪退
                }
                // Delivered as TaskRunnable kind 7 even when the list is empty or only partly
                // filled after a failure.
                activity.mainHandler.post(new TaskRunnable(this, list, 7));
                break;
            }

            default: {
                // Any kind other than 0 to 11 reaches this branch, so its payload must be a
                // TutorialActivity.
                TutorialActivity activity = (TutorialActivity) payload;
                ArrayList list = new ArrayList();
                try {
                    InputStream in = activity.getAssets().open("tutorials.json");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
                    in.close();
                    // Each book has name and chs; each chapter entry supplies a page title t and
                    // body b.
                    org.json.JSONArray books = new org.json.JSONObject(new String(baos.toByteArray(), "UTF-8"))
                            .getJSONArray("books");
                    for (int i = 0; i < books.length(); i++) {
                        org.json.JSONObject bk = books.getJSONObject(i);
                        TutorialChapter chapter = new TutorialChapter();
                        chapter.pages = new ArrayList();
                        chapter.title = bk.getString("name");
                        org.json.JSONArray chs = bk.getJSONArray("chs");
                        for (int j = 0; j < chs.length(); j++) {
                            org.json.JSONObject ch = chs.getJSONObject(j);
                            TutorialPage page = new TutorialPage();
                            page.title = ch.getString("t");
                            page.body = ch.getString("b");
                            chapter.pages.add(page);
                        }
                        // Books with no chapters are skipped.
                        if (!chapter.pages.isEmpty()) list.add(chapter);
                    }
                } catch (Throwable th) {
                    // 读取或解析失败：只交出已解析的部分，不闪退
                }
                // Delivered as TaskRunnable kind 8, possibly empty or partial after a failure.
                activity.mainHandler.post(new TaskRunnable(this, list, 8));
                break;
            }
        }
    }
}
