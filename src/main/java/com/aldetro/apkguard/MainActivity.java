/*
 * Builds the single screen of a local APK checking tool and routes every scan, uninstall and
 * settings action through it. onCreate lays out the buttons, status line and output view, runs a
 * startup self-report and signature check, and holds intent handling back until the user has
 * agreed to the disclaimer. Scans start on the UI thread with begin, which clears the output and
 * counters, then run on worker threads whose results come back through emit, which counts them,
 * remembers the last high-risk package and writes the report. The public static bridge methods
 * give the listener and task classes in the unnamed package access to the private state and
 * methods here.
 */
package com.aldetro.apkguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rikka.shizuku.Shizuku;

import unnamed.AppActionListener;
import unnamed.ScanResult;
import unnamed.UninstallConfirmListener;
import unnamed.LockScanner;
import unnamed.TaskRunnable;
import unnamed.ShellCommandTask;
import unnamed.ShizukuLogTask;
import unnamed.SettingsDialogListener;
import unnamed.SettingsItemClickListener;
import unnamed.ShizukuPermissionListener;
import unnamed.MatrixRainView;
import unnamed.WatermarkView;
import unnamed.GuardLog;
import unnamed.MainButtonClickListener;
import unnamed.MainActivityTask;
import unnamed.MainDialogClickListener;
import unnamed.MainScanTask;
import unnamed.SearchFilterTask;
import unnamed.SearchTextWatcher;
import unnamed.PickerItemClickListener;

/**
 * Holds per-screen scan state (counters, last high-risk target, sandbox flag) that worker tasks
 * reach through the static bridges, so that state lives only as long as this activity instance,
 * except for lastExternalTs.
 */
public class MainActivity extends Activity {

    /**
     * Request codes for startActivityForResult; onActivityResult routes on them, so each must
     * differ from the others, including REQ_EXPORT further down.
     */
    private static final int REQ_FILE = 1001;
    private static final int REQ_TREE = 1002;
    private static final int REQ_TREE_SAVE = 1003;
    /**
     * Upper bound on bytes copied into the cache per file: 300 × 1024 × 1024 = 314,572,800 bytes;
     * copyToCache abandons and deletes any copy that would pass it.
     */
    private static final long MAX_APK = 300L * 1024 * 1024;
    /**
     * Shown both by the first-launch agreement gate in onCreate and by showDisclaimer, so changing
     * it changes both dialogs.
     */
    private static final String DISCLAIMER =
            "本应用是一款本地静态检查工具，只读取 APK 文件内部的清单、证书和字节码文本，\n"
            + "不联网、不上传、不收集任何个人信息。\n\n"
            + "1. 检测结果来自特征匹配和启发式规则，仅供参考，不构成任何安全保证；\n"
            + "   漏报、误报都可能发生，不要把它当唯一依据。\n"
            + "2. 本应用不提供破解、去限制、绕过授权或任何形式的授权规避功能。\n"
            + "3. 「按键救援」需要你自愿开启无障碍权限：它只监听音量键、只记录前台应用包名，\n"
            + "   不读取屏幕上的任何文字和内容，可随时在系统设置里关闭。\n"
            + "4. 卸载其他应用必须经过系统弹窗由你本人确认，本应用无法替代你决定。\n"
            + "5. 因使用本应用（包括误判、漏判、误卸载等）造成的任何直接或间接损失，\n"
            + "   由使用者自行承担，开发者不承担任何责任。\n"
            + "6. 请遵守当地法律法规，不要将本应用用于任何违法用途。\n\n"
            + "原创作者：示例作者\n"
            + "遇到 bug、误报、漏报，或想提建议，微信联系：wx_example_id";
    private static final String WECHAT = "wx_example_id";
    /**
     * Static, so the 30-second throttle in handleIntent is shared by every instance of this
     * activity in the process and resets only when the process restarts; it starts at 0, so the
     * first external trigger always passes.
     */
    private static long lastExternalTs;

    /**
     * Bound to the main looper, so anything posted through it (append, toast, finishScan) runs on
     * the UI thread even when posted from a scan worker.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Cleared by begin and handed out live by getLog, so workers that write into it share this one
     * buffer rather than a copy.
     */
    private final StringBuilder log = new StringBuilder();
    private TextView out, status;
    private LinearLayout btnHost;
    /**
     * Once set, emit appends the sandbox walkthrough to every later result; it is set by a
     * "sandbox" intent extra or through setSandboxMode.
     */
    private boolean sandboxMode = false;
    private int cntOk, cntWarn, cntBad;
    /**
     * Set by emit for the most recent risk-3 result that has a package name; uninstallLastBad and
     * refreshBadButton read both, and the clear bridges reset them.
     */
    private String lastBadPkg = null, lastBadName = null;
    private Button btnBad = null;
    private boolean uninstallMode = false;
    /**
     * Buffers buttons that addB receives while btnHost is still null; flushBtns later moves them
     * into the host and empties it.
     */
    private final List<Button> pendingBtns = new ArrayList<>();

    // -------------------- 供监听器和任务类调用的入口 --------------------

    public static void startLocalAudit(MainActivity activity) {
        // Each static bridge below forwards to one private member of the given activity, letting
        // classes outside this one drive scans, dialogs and state without widening the private
        // API.
        activity.localAudit();
    }

    public static void showGuideIfNeeded(MainActivity activity) {
        activity.maybeShowGuide();
    }

    public static String fileNameOf(MainActivity activity, Uri uri) {
        return activity.nameOf(uri);
    }

    public static void setOutputText(MainActivity activity, String text) {
        activity.setOutText(text);
    }

    public static void startPickFiles(MainActivity activity) {
        activity.pickFiles();
    }

    public static void startPickFolder(MainActivity activity) {
        activity.pickFolder();
    }

    public static void refreshBadButtonLabel(MainActivity activity) {
        activity.refreshBadButton();
    }

    public static void showRescueInfo(MainActivity activity) {
        activity.rescueInfo();
    }

    public static void runCmdAsyncTask(MainActivity activity, String label, String pkg, boolean disable) {
        activity.runCmdAsync(label, pkg, disable);
    }

    public static void startScanDownload(MainActivity activity) {
        activity.scanDownload();
    }

    public static void startScanInstalled(MainActivity activity) {
        activity.scanInstalled();
    }

    public static void startScanPackage(MainActivity activity, String pkg) {
        activity.scanPackage(pkg);
    }

    public static void showShizukuDialog(MainActivity activity) {
        activity.shizukuDialog();
    }

    public static void showAppPickerDialog(MainActivity activity) {
        activity.showAppPicker();
    }

    public static void showDisclaimerDialog(MainActivity activity) {
        activity.showDisclaimer();
    }

    public static void showLogDialog(MainActivity activity) {
        activity.showLog();
    }

    public static void showSearchDialogWith(MainActivity activity, ArrayList<String> names, ArrayList<String> pkgs) {
        activity.showSearchDialog(names, pkgs);
    }

    public static void showToast(MainActivity activity, String text) {
        activity.toast(text);
    }

    public static void uninstallLastBadApp(MainActivity activity) {
        activity.uninstallLastBad();
    }

    public static void walkDocumentTree(MainActivity activity, Uri treeUri, Uri childrenUri, ArrayList<Uri> found) {
        // Starts the recursive walk at depth 0, so the depth limit in walk counts levels below the
        // picked folder.
        activity.walk(treeUri, childrenUri, found, 0);
    }

    public static void wipeFile(MainActivity activity, File file) {
        activity.wipe(file);
    }

    public static int getBadCount(MainActivity activity) {
        return activity.cntBad;
    }

    public static int getOkCount(MainActivity activity) {
        return activity.cntOk;
    }

    public static int getWarnCount(MainActivity activity) {
        return activity.cntWarn;
    }

    public static StringBuilder getLog(MainActivity activity) {
        // Returns the same builder that begin clears, not a snapshot, so text written here appears
        // in later reads until the next begin.
        return activity.log;
    }

    public static TextView getOutView(MainActivity activity) {
        return activity.out;
    }

    public static TextView getStatusView(MainActivity activity) {
        return activity.status;
    }

    public static Handler getUiHandler(MainActivity activity) {
        return activity.ui;
    }

    public static boolean isUninstallMode(MainActivity activity) {
        return activity.uninstallMode;
    }

    public static void setOkCount(MainActivity activity, int cntOk) {
        activity.cntOk = cntOk;
    }

    public static void clearLastBadName(MainActivity activity) {
        activity.lastBadName = null;
    }

    public static void clearLastBadPkg(MainActivity activity) {
        activity.lastBadPkg = null;
    }

    public static void setPendingExport(MainActivity activity, String pendingExport) {
        activity.pendingExport = pendingExport;
    }

    public static void setSandboxMode(MainActivity activity, boolean sandboxMode) {
        activity.sandboxMode = sandboxMode;
    }

    public static void setUninstallMode(MainActivity activity, boolean uninstallMode) {
        activity.uninstallMode = uninstallMode;
    }

    public static void openAccessibilitySettings(MainActivity activity) {
        activity.accSettings();
    }

    public static void showActionDialog(MainActivity activity, String pkg, String name) {
        activity.actionDialog(pkg, name);
    }

    public static void appendLog(MainActivity activity, String text) {
        activity.append(text);
    }

    public static void showAutoRescueDialog(MainActivity activity) {
        activity.autoRescueDialog();
    }

    public static void beginShizukuTest(MainActivity activity) {
        // Runs only begin, which clears output and counters and sets the status text; the test
        // itself is started elsewhere.
        activity.begin("正在测试 Shizuku 命令…");
    }

    public static void confirmUninstallDialog(MainActivity activity, String pkg, String name) {
        activity.confirmUninstall(pkg, name);
    }

    public static File copyUriToCache(MainActivity activity, Uri uri, String name) {
        return activity.copyToCache(uri, name);
    }

    public static void doUninstallAsync(MainActivity activity, String pkg) {
        activity.doUninstall(pkg);
    }

    public static void emitResult(MainActivity activity, ScanResult result) {
        activity.emit(result);
    }

    public static void finishScanUi(MainActivity activity) {
        activity.finishScan();
    }

    public static void handleIntentFrom(MainActivity activity, Intent intent) {
        activity.handleIntent(intent);
    }

    public static void showKeepAliveDialog(MainActivity activity) {
        activity.keepAlive();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the whole view tree in code: a FrameLayout root stacks the rain view, the
        // watermark and the content column in that order, so the column draws on top.
        super.onCreate(savedInstanceState);
        // 纯黑底 + 两层背景视图
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("APK 安检");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(20), dp(16), dp(20), dp(2));
        col.addView(title);

        TextView sub = new TextView(this);
        sub.setText("查已装的、查要装的、查本机谁握着危险权限。\n全程只读，不联网、不上传。\n原创作者：示例作者");
        sub.setTextSize(12);
        sub.setTextColor(Color.rgb(150, 165, 175));
        sub.setPadding(dp(20), 0, dp(20), dp(8));
        col.addView(sub);

        // 按钮区和下面的状态行、结果输出放在同一个滚动区里
        LinearLayout btnCol = new LinearLayout(this);
        btnCol.setOrientation(LinearLayout.VERTICAL);
        // btnHost is assigned before any addB call, so every button below goes straight into the
        // column and the pending list stays empty for flushBtns.
        btnHost = btnCol;
        // Every button shares the MainButtonClickListener type and differs only by the integer
        // code it passes, so a button's action is set by that code, not by its label or its
        // position on screen.
        addB(btn("① 查某个已安装的应用（从列表选）", new MainButtonClickListener(this, 9)));
        addB(btn("② 本机风险体检（谁握着危险权限）", new MainButtonClickListener(this, 10)));
        addB(btn("③ 选 APK 文件检测（可多选）", new MainButtonClickListener(this, 11)));
        addB(btn("④ 扫 Download 里的 APK", new MainButtonClickListener(this, 12)));
        addB(btn("⑤ 选一个文件夹批量扫", new MainButtonClickListener(this, 13)));
        addB(btn("⑥ 逐个扫全部已安装应用", new MainButtonClickListener(this, 14)));
        addB(btn("⑦ 按键救援模式（被锁时的后门）", new MainButtonClickListener(this, 15)));
        addB(btn("⑧ 查看运行日志", new MainButtonClickListener(this, 16)));
        addB(btn("⑨ 免责声明 / 联系作者", new MainButtonClickListener(this, 17)));
        addB(btn("⑩ 沙箱推演（装之前，先看它能干什么）", new MainButtonClickListener(this, 0)));
        addB(btn("⑪ 保活设置（别让系统把它踢下线）", new MainButtonClickListener(this, 1)));
        addB(btn("⑫ Shizuku 高级权限（真卸载用）", new MainButtonClickListener(this, 2)));
        addB(btnBad = btn("⑬ 卸载高危应用（还没有确诊目标）", new MainButtonClickListener(this, 3)));
        addB(btn("⑭ 搜索应用并处置（卸载/停用/撤权限）", new MainButtonClickListener(this, 4)));
        addB(btn("⑮ 自动救援（确诊应用一露头就弹面板）", new MainButtonClickListener(this, 5)));
        addB(btn("⑯ 工作室（靶场 · 代码片段 · 工具）", new MainButtonClickListener(this, 6)));
        addB(btn("⑰ 使用指南（装完必做的三步）", new MainButtonClickListener(this, 7)));
        // 把暂存的按钮放进按钮区
        flushBtns();
        // The rescue status line sits in the fixed column above the scroll area, so it stays
        // visible while the buttons scroll; it is filled in later by refreshAccState from
        // onResume.
        accState = new TextView(this);
        accState.setTextSize(13);
        accState.setPadding(dp(20), dp(12), dp(20), dp(6));
        accState.setOnClickListener(new MainButtonClickListener(this, 8));
        col.addView(accState);

        // status and out are added to btnCol after the buttons, so they scroll together with them
        // inside the same ScrollView.
        status = new TextView(this);
        status.setTextSize(12);
        status.setTextColor(Color.rgb(170, 185, 195));
        status.setPadding(dp(20), dp(8), dp(20), dp(4));
        status.setText("待命");
        btnCol.addView(status);

        out = new TextView(this);
        out.setTextSize(12);
        out.setTypeface(Typeface.MONOSPACE);
        out.setTextColor(Color.rgb(200, 255, 215));
        out.setPadding(dp(20), dp(4), dp(20), dp(40));
        out.setTextIsSelectable(true);
        btnCol.addView(out);

        // The scroll view gets height 0 with weight 1 so it takes whatever height the title,
        // subtitle and status line leave.
        ScrollView sc = new ScrollView(this);
        sc.addView(btnCol, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(new MatrixRainView(this),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(new WatermarkView(this),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(col,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // 自检：启动时生成安全报告，有内容就记日志并延迟提示
        try {
            // Any Throwable from the report is swallowed so startup never fails on it; a non-empty
            // report is logged now and shown 1.5 s later through a posted task.
            String threats = LockScanner.buildSecurityReport(this);
            if (!threats.isEmpty()) {
                GuardLog.appendLog(this, "[安全] " + threats);
                ui.postDelayed(new MainActivityTask(this, threats, 0), 1500);
            }
        } catch (Throwable ignored) {}
        // 防重打包：签名不符只提示，不退出
        if (!LockScanner.checkSignatureMatches(this)) {
            // A signature mismatch only raises a warning with a single "continue" button; the
            // activity keeps running either way.
            new AlertDialog.Builder(this)
                    .setTitle("签名不一致")
                    .setMessage("检测到本应用的签名和原版不符，可能被别人改过、重新打包过。\n"
                            + "检测结果不可信，建议从原始来源重新安装。")
                    .setPositiveButton("仍然继续", null)
                    .show();
        }
        // Until the "agreed" flag is set, the launching intent is not handled and the guide is not
        // offered; the agreement dialog cannot be cancelled, so the user must pick one of its two
        // listener actions.
        if (!getSharedPreferences("apkguard", MODE_PRIVATE).getBoolean("agreed", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("使用前请阅读")
                    .setMessage(DISCLAIMER)
                    .setCancelable(false)
                    .setPositiveButton("我已阅读并同意", new MainDialogClickListener(this, 1))
                    .setNegativeButton("不同意，退出", new MainDialogClickListener(this, 0))
                    .show();
        } else {
            // Only reached on launches after agreement, so the first-ever launch intent is left to
            // whatever the agree button's listener does.
            handleIntent(getIntent());
            maybeShowGuide();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent, so later reads see the relaunch
        // rather than the original launch.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Every main button is full width, 46 dp tall with 12 dp side margins; setMinHeight and
     * setMinimumHeight are both zeroed so the fixed 46 dp height is what takes effect.
     */
    private Button btn(String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(12);
        b.setAllCaps(false);
        b.setTextColor(Color.rgb(225, 240, 245));
        b.setBackgroundColor(Color.argb(210, 16, 22, 28));
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(2), dp(2), dp(2), dp(2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        lp.setMargins(dp(12), dp(2), dp(12), dp(2));
        b.setLayoutParams(lp);
        b.setOnClickListener(listener);
        return b;
    }

    // 把按钮加到按钮区；按钮区还没建好时先暂存，flushBtns 里补放
    private void addB(Button button) {
        // Adds straight to btnHost when it exists, otherwise queues the button for flushBtns.
        if (btnHost != null) btnHost.addView(button); else pendingBtns.add(button);
    }

    private void flushBtns() {
        // A no-op when nothing is queued or the host is still missing, so calling it early or
        // twice is harmless.
        if (!pendingBtns.isEmpty() && btnHost != null) {
            for (Button button : pendingBtns) {
                btnHost.addView(button);
            }
            pendingBtns.clear();
        }
    }

    // 一行放两个按钮；第二个为空时用占位视图补齐
    private void addRow(LinearLayout box, Button left, Button right) {
        // Builds a horizontal pair; when right is null an empty view with weight 1 and zero width
        // fills the other half of the row.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(left);
        if (right != null) {
            row.addView(right);
        } else {
            row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        }
        box.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void handleIntent(Intent it) {
        // The throttle check comes before any action, so a throttled intent does nothing at all,
        // including setting sandbox mode.
        if (it == null) return;
        // 外部触发的入口 30 秒内只认一次
        String action = it.getAction();
        String doExtra = it.getStringExtra("do");
        // Counts as external any intent carrying a "do" extra or arriving as ACTION_SEND or
        // ACTION_VIEW; a plain launcher intent has none of these and is never throttled.
        boolean isExternal = doExtra != null
                || Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_VIEW.equals(action);
        if (isExternal) {
            long now = System.currentTimeMillis();
            // Example: an accepted trigger at t=0 makes one at t=10 s be logged and dropped, while
            // one at t=31 s is accepted and becomes the new reference time.
            if (now - lastExternalTs < 30_000L) {
                GuardLog.appendLog(this, "[安全] 外部 Intent 过于频繁，已忽略");
                return;
            }
            // The time is recorded only for accepted intents, so dropped ones do not extend the
            // 30-second window.
            lastExternalTs = now;
        }
        // 沙箱标志：之后的扫描结果附带推演
        if ("sandbox".equals(doExtra)) sandboxMode = true;
        // 允许通过 intent 自动触发扫描
        if ("audit".equals(doExtra)) {
            // The 300 ms delay lets onCreate finish laying out before the scan task touches the
            // views; the return skips the SEND and VIEW handling below.
            ui.postDelayed(new MainScanTask(this, 1), 300);
            return;
        }
        if ("scan_download".equals(doExtra)) {
            ui.postDelayed(new MainScanTask(this, 2), 300);
            return;
        }
        // A "sandbox" extra does not return, so an intent can both switch on sandbox mode and be
        // handled as a share or view here.
        if (Intent.ACTION_SEND.equals(action)) {
            // 分享文本：在文本中提取包名（或直接就是包名）
            String text = it.getStringExtra(Intent.EXTRA_TEXT);
            // Shared text is cut to 4000 characters before the regex search, which bounds the work
            // findPackage does.
            if (text != null && text.length() > 4000) text = text.substring(0, 4000);
            String pkg = findPackage(text);
            if (pkg != null) scanPackage(pkg);
            else append("分享进来的内容里没找到包名：\n" + (text == null ? "" : text));
        } else if (Intent.ACTION_VIEW.equals(action) && it.getData() != null) {
            Uri u = it.getData();
            String type = it.getType();
            // Accepted as an APK when the MIME type mentions package-archive or the last path
            // segment ends in ".apk" in any letter case; anything else is reported and ignored.
            if ((type != null && type.contains("package-archive"))
                    || (u.getLastPathSegment() != null && u.getLastPathSegment().toLowerCase().endsWith(".apk"))) {
                ArrayList<Uri> one = new ArrayList<>();
                one.add(u);
                scanUris(one);
            } else {
                append("这个文件不是 APK，忽略。");
            }
        }
    }

    private String findPackage(String text) {
        if (text == null) return null;
        // Matches dotted identifiers such as "com.foo.bar": a letter first, then at least one
        // dot-separated part. Matches are tried in text order.
        Matcher m = Pattern.compile("([a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+)").matcher(text);
        while (m.find()) {
            String candidate = m.group(1);
            // Skips candidates like "app.apk" or "com.x.apk" so file names are not taken as
            // packages.
            if (candidate.contains(".apk")) continue;
            try {
                // getPackageInfo throws when the package is not installed, so the first candidate
                // that is installed on this device wins; if none is, the method returns null.
                getPackageManager().getPackageInfo(candidate, 0);
                return candidate;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    // -------------------- 入口按钮 --------------------

    // 无障碍设置页：先试详情页，打不开就退到总列表
    private void accSettings() {
        try {
            Intent it = new Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS);
            // The details page is addressed as "package:" plus this package, a slash and the
            // RescueSvc class name, which opens that one service's settings where supported.
            it.setData(Uri.parse("package:" + getPackageName()
                    + "/" + RescueSvc.class.getName()));
            startActivity(it);
        } catch (Throwable e) {
            try {
                // Falls back to the general accessibility list if the details action is missing; a
                // toast is the last resort.
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } catch (Throwable ignored) {
                toast("打不开无障碍设置，请手动到 设置→无障碍");
            }
        }
    }

    // 无障碍状态行：显示开没开，点它看救援说明
    private TextView accState;

    /**
     * Runs on every onResume, so the line reflects changes made in system settings as soon as the
     * user returns.
     */
    private void refreshAccState() {
        if (accState == null) return;
        boolean on = isRescueEnabled();
        accState.setText(on
                ? "● 按键救援：已开启     点这里管理"
                : "○ 按键救援：未开启     点这里开启");
        accState.setTextColor(on
                ? Color.rgb(20, 150, 90)
                : Color.rgb(200, 60, 70));
        accState.setTextSize(13);
        accState.setTypeface(Typeface.DEFAULT_BOLD);

        // Shizuku 已连接且已授权时记一笔日志
        boolean alive = false;
        // pingBinder is guarded because it can throw when Shizuku is unavailable; the log line is
        // written on every resume while Shizuku is connected and authorized.
        try { alive = Shizuku.pingBinder(); } catch (Throwable ignored) {}
        if (alive && LockScanner.hasShizukuPermission()) {
            GuardLog.appendLog(this,
                    "[Shizuku] 已授权");
        }
    }

    private boolean isRescueEnabled() {
        try {
            String enabled = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // ENABLED_ACCESSIBILITY_SERVICES is a list of component names; the check is a plain
            // substring test that needs both this package name and "RescueSvc" to appear, and a
            // missing setting or any error counts as off.
            return enabled != null && enabled.contains(getPackageName())
                    && enabled.contains("RescueSvc");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The text and the positive button label change with the current state, but both buttons use
     * the same listener codes in either state.
     */
    private void rescueInfo() {
        boolean on = isRescueEnabled();
        String msg = on
                ? "救援模式已开启。\n\n"
                        + "被锁住时（屏幕被别人盖住），任选一种：\n"
                        + "  ① 连按 3 次【音量+】\n"
                        + "  ② 连按 3 次【音量-】\n"
                        + "  ③ 【音量+】-【音量-】-【音量+】-【音量-】交替（4 秒内）\n\n"
                        + "→ 立刻拉起救援面板。面板走的是「无障碍悬浮层」，\n"
                        + "   层级高于普通悬浮窗，锁机软件的覆盖层盖不住它，返回键被它吃掉也不影响。\n\n"
                        + "平时音量键照常可用，服务只记包名、不读屏幕内容。\n\n"
                        + "如果按了没反应：多半是系统还没重建按键过滤链。\n"
                        + "到 设置→无障碍 里把本服务关一次再打开，或重启手机，再试。\n"
                        + "（可点 ⑧ 看日志：有「[按键]」记录＝收到了，没有＝没收到）"
                : "救援模式还没开。\n\n"
                        + "需要在系统「无障碍」里启用「APK 安检 · 按键救援」。\n"
                        + "它只做两件事：记住最后一个霸屏的应用包名；监听音量键。\n"
                        + "不读取屏幕上的任何文字。\n\n"
                        + "注意：侧载应用在 Android 13+ 可能被「受限设置」拦住，\n"
                        + "需在应用信息右上角菜单里允许受限设置后再开启。";
        // Positive, neutral and negative buttons map to listener codes 3, 2 and no action.
        new AlertDialog.Builder(this)
                .setTitle(on ? "救援模式：已开启" : "救援模式：未开启")
                .setMessage(msg)
                .setPositiveButton(on ? "去设置里关闭" : "去开启", new MainDialogClickListener(this, 3))
                .setNeutralButton("测试救援页", new MainDialogClickListener(this, 2))
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Only shows guidance; the two buttons hand the actual settings navigation to listener codes 6
     * and 5.
     */
    private void keepAlive() {
        new AlertDialog.Builder(this)
                .setTitle("防止被系统踢下线")
                .setMessage("按键救援是系统绑定的无障碍服务，本身优先级不低，已为它挂了常驻通知。\n"
                        + "但在 vivo / OPPO 这类系统上，还要过两道关，否则静置一会儿就会被冻结：\n\n"
                        + "① 电池优化：把它设为「不优化」\n"
                        + "② vivo 后台耗电管理：把它从「智能控制」改成「允许后台高耗电」\n\n"
                        + "两道都做了以后，锁屏静置也不会掉线。")
                .setPositiveButton("① 关电池优化", new MainDialogClickListener(this, 6))
                .setNeutralButton("② vivo 后台耗电", new MainDialogClickListener(this, 5))
                .setNegativeButton("关闭", null)
                .show();
    }

    private void maybeShowGuide() {
        try {
            SharedPreferences sp = getSharedPreferences("apkguard", MODE_PRIVATE);
            if (!sp.getBoolean("guide_shown", false)) {
                // commit writes the flag synchronously before the guide is posted, so the guide is
                // offered once even if the process dies right after.
                sp.edit().putBoolean("guide_shown", true).commit();
                // Shown 600 ms later so it appears after any dialogs raised during onCreate.
                ui.postDelayed(new MainScanTask(this, 0), 600);
            }
        } catch (Throwable ignored) {}
    }

    private void localAudit() {
        // begin runs here on the UI thread before the worker starts, so the worker begins with
        // cleared output and zeroed counters.
        begin("正在体检本机权限…");
        new Thread(new MainScanTask(this, 4)).start();
    }

    private void showAppPicker() {
        // Unlike the scan entries this does not call begin, so earlier output and counters stay in
        // place while the list loads.
        status.setText("正在读取已安装应用…");
        new Thread(new MainScanTask(this, 3)).start();
    }

    // 可搜索版应用选择器：上面一个输入框，下面筛选结果列表
    private void showSearchDialog(List<String> names, List<String> pkgs) {
        // Builds the dialog from a search box, a hint line and a fixed-height list; names and pkgs
        // are the full parallel lists to filter.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(10), dp(16), 0);

        EditText input = new EditText(this);
        input.setHint("输入应用名 / 包名搜索，比如 和平 或 kl.tool");
        input.setSingleLine(true);
        box.addView(input);

        TextView tip = new TextView(this);
        tip.setTextSize(11);
        tip.setTextColor(Color.rgb(130, 130, 140));
        tip.setPadding(0, dp(4), 0, dp(4));
        box.addView(tip);

        ListView lv = new ListView(this);
        // 两个可变列表：一个显示名字，一个对应的包名
        ArrayList<String> shown = new ArrayList<>();
        // shown and matchedPkgs are kept in step by SearchFilterTask: entry i in shown is the
        // label for package i in matchedPkgs, and the click listener reads both by position.
        ArrayList<String> matchedPkgs = new ArrayList<>();
        // The adapter is backed by the shown list itself, so the filter task updates the list in
        // place instead of building a new adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, shown);
        lv.setAdapter(adapter);
        // 列表固定高度
        box.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(380)));

        // create rather than show, so the dialog object exists before the item listener that needs
        // it is built.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("选一个应用来查")
                .setView(box)
                .setNegativeButton("取消", null)
                .create();

        // One filter task serves both the text watcher and the first fill, so typing and opening
        // show the same matching rules.
        SearchFilterTask refresh = new SearchFilterTask(input, shown, matchedPkgs, names, pkgs, adapter, tip);
        input.addTextChangedListener(new SearchTextWatcher(refresh));
        lv.setOnItemClickListener(new PickerItemClickListener(this, matchedPkgs, shown, dialog));

        // Fills the list before showing, so the dialog opens with results for the empty query.
        refresh.run();
        dialog.show();
    }

    // 系统/关键应用只给「应用信息」，其余的可经 Shizuku 处置
    private void actionDialog(String pkg, String name) {
        // Treated as system or key: this app itself, one fixed package name, and any package under
        // the listed vendor and platform prefixes.
        boolean isSystem = pkg.equals(getPackageName()) || pkg.equals("com.example.aldetro")
                || pkg.startsWith("com.vivo.") || pkg.startsWith("com.android.")
                || pkg.startsWith("com.iqoo.") || pkg.startsWith("com.bbk.")
                || pkg.startsWith("com.mediatek.") || pkg.startsWith("com.qualcomm.");
        String title = new StringBuilder().append(name).append("\n").append(pkg)
                .append(isSystem
                        ? "\n（系统/关键应用，只放行「应用信息」）"
                        : "\n（操作经 Shizuku 执行）").toString();
        // The item list differs with isSystem, so index 0 means "open app info" for system apps
        // but "uninstall via Shizuku" for others; AppActionListener gets isSystem to tell them
        // apart.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(isSystem
                        ? new String[] {"打开应用信息"}
                        : new String[] {
                                "用 Shizuku 卸载（数据一并删除）",
                                "停用（保留数据，可再启用）",
                                "收回悬浮窗权限",
                                "打开应用信息"},
                        new AppActionListener(this, pkg, name, isSystem))
                .setNegativeButton("取消", null)
                .show();
    }

    private void autoRescueDialog() {
        SharedPreferences sp = getSharedPreferences("apkguard", MODE_PRIVATE);
        // Every switch defaults to on when never set, except auto_uninstall, which defaults to
        // off.
        boolean autoRescue = sp.getBoolean("auto_rescue", true);
        boolean autoKill = sp.getBoolean("auto_kill", true);
        boolean strict = sp.getBoolean("strict", true);
        boolean installWatch = sp.getBoolean("install_watch", true);
        boolean autoUninstall = sp.getBoolean("auto_uninstall", false);
        HashSet<String> confirmed = LockScanner.loadConfirmedSet(this);
        int size = confirmed.size();
        StringBuilder sb = new StringBuilder("确诊名单：");
        sb.append(size).append(" 个");
        if (size > 0) {
            sb.append("（");
            // 最多列出 4 个，其余用省略号
            int listed = 0;
            // Lists at most 4 packages: with 6 entries the output is "a、b、c、d、…"; with exactly 4
            // no ellipsis is added. HashSet order is unspecified, so which four appear can vary.
            for (String pkg : confirmed) {
                int next = listed + 1;
                if (listed > 0) sb.append("、");
                if (next > 4) {
                    sb.append("…");
                    break;
                }
                sb.append(pkg);
                listed = next;
            }
            sb.append("）\n");
        } else {
            sb.append("\n");
        }
        sb.append("\n【自动救援】名单里的应用露头 2.5 秒 → 弹面板 + 强杀\n"
                + "【自动撤悬浮窗】额外把它的悬浮窗授权撤掉\n"
                + "【严格模式】不看指纹，只看能力：无障碍+悬浮窗+锁屏权限三件套齐全就拦——\n"
                + "            这样没见过的锁机变种也能挡住。系统应用和本助手已排除。\n"
                + "【装包即审】应用一装上就静态扫一遍，可疑的当场告警并进名单。\n"
                + "【自动卸载高危】确诊后先备份 APK 再直接用 shell 卸载（默认关，\n"
                + "            备份在 Android/data/com.aldetro.apkguard/files/backup）。\n"
                + "【哨兵守护】有无障碍服务开着时每 8 秒巡检授权变化，谁新拿到\n"
                + "            无障碍/悬浮窗/设备管理器就审一遍，凑齐三件套当场处置。");
        String[] items = {
                "自动救援：" + (autoRescue ? "已开" : "已关"),
                "自动强杀 force-stop：" + (autoKill ? "已开" : "已关"),
                "严格模式：" + (strict ? "已开" : "已关"),
                "装包即审：" + (installWatch ? "已开" : "已关"),
                "自动卸载高危：" + (autoUninstall ? "已开" : "已关"),
                "清空确诊名单"};
        // A dialog with a message never shows its item list, so the text heads the list instead
        // and scrolls with it.
        TextView head = new TextView(this);
        head.setText(sb.toString());
        head.setPadding(dp(20), dp(8), dp(20), dp(8));
        ListView lv = new ListView(this);
        lv.addHeaderView(head, null, false);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("自动防护")
                .setView(lv)
                .setNegativeButton("关闭", null)
                .show();
        // The current flag values are passed as a snapshot to SettingsDialogListener, which
        // decides the new values from them when an item is tapped.
        lv.setOnItemClickListener(new SettingsItemClickListener(dialog,
                new SettingsDialogListener(this, autoRescue, autoKill, strict, installWatch,
                        autoUninstall)));
    }

    private void pickFiles() {
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("*/*");
        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(Intent.createChooser(it, "选要体检的 APK"), REQ_FILE);
        } catch (Throwable e) {
            toast("打不开文件选择器：" + e.getMessage());
        }
    }

    private void pickFolder() {
        // No persistable permission is taken for this pick, so the tree is used for this one scan
        // only.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(it, REQ_TREE);
        } catch (Throwable e) {
            toast("打不开文件夹选择器：" + e.getMessage());
        }
    }

    private void scanDownload() {
        SharedPreferences sp = getSharedPreferences("apkguard", MODE_PRIVATE);
        // A saved tree URI lets later taps scan at once; the first time, the picker result arrives
        // under REQ_TREE_SAVE and is stored there.
        String saved = sp.getString("tree", null);
        if (saved == null) {
            toast("第一次用：选一个目录（比如 Download），以后点一下就直接扫");
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            try {
                startActivityForResult(it, REQ_TREE_SAVE);
            } catch (Throwable e) {
                toast("打不开文件夹选择器：" + e.getMessage());
            }
            return;
        }
        scanTree(Uri.parse(saved));
    }

    // -------------------- 结果分发 --------------------

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or a result without data ends here, so no scan or export starts.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_FILE) {
            ArrayList<Uri> uris = new ArrayList<>();
            // Multiple selection arrives as ClipData; a single pick may come only through getData,
            // so both paths are read.
            ClipData cd = data.getClipData();
            if (cd != null) {
                for (int i = 0; i < cd.getItemCount(); i++) {
                    uris.add(cd.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            scanUris(uris);
        } else if (req == REQ_TREE) {
            scanTree(data.getData());
        } else if (req == REQ_EXPORT) {
            OutputStream os = null;
            try {
                os = getContentResolver()
                        .openOutputStream(data.getData());
                // A null pendingExport is written as an empty file rather than failing; the text
                // is encoded as UTF-8.
                String content = pendingExport == null ? "" : pendingExport;
                os.write(content.getBytes("UTF-8"));
                os.close();
                toast("日志已导出");
            } catch (Throwable e) {
                try {
                    if (os != null) os.close();
                } catch (Throwable ignored) {}
                toast("导出失败：" + e.getMessage());
            }
        } else if (req == REQ_TREE_SAVE) {
            Uri tree = data.getData();
            if (tree != null) {
                try {
                    // Taking the persistable read grant keeps the saved URI readable after a
                    // restart; if it fails the URI is still saved and scanned now.
                    getContentResolver().takePersistableUriPermission(tree,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable ignored) {}
                getSharedPreferences("apkguard", MODE_PRIVATE).edit()
                        .putString("tree", tree.toString()).apply();
                scanTree(tree);
            }
        }
    }

    private void scanUris(final List<Uri> uris) {
        // Each scan entry follows the same order: begin on the UI thread, then a new worker thread
        // with a task code that selects the job.
        begin("正在检查 " + uris.size() + " 个文件…");
        new Thread(new TaskRunnable(this, uris, 1)).start();
    }

    private void scanTree(Uri treeUri) {
        begin("正在遍历文件夹找 .apk…");
        new Thread(new TaskRunnable(this, treeUri, 3)).start();
    }

    private void scanInstalled() {
        // The status says only third-party apps are listed; the filtering itself is done by the
        // task.
        begin("正在列出已安装应用（只查第三方）…");
        new Thread(new MainScanTask(this, 5)).start();
    }

    private void scanPackage(String pkg) {
        // The package name goes into the status line and to task code 1 of MainActivityTask, which
        // runs the check off the UI thread.
        begin("正在检查 " + pkg + " …");
        new Thread(new MainActivityTask(this, pkg, 1)).start();
    }

    // 递归找 .apk：最多 4 层，找到 60 个以上就不再深入
    private void walk(Uri treeUri, Uri childrenUri, List<Uri> found, int depth) {
        // Depths 0 to 4 are read, so five directory levels. The count limit is checked only on
        // entry, so one large folder can push found past 60, for example from 58 to 68.
        if (depth > 4 || found.size() > 60) return;
        Cursor cursor = null;
        try {
            // The three columns are the DocumentsContract document id, display name and MIME type,
            // read back by index 0, 1 and 2 below.
            cursor = getContentResolver().query(childrenUri,
                    new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                String docId = cursor.getString(0);
                String displayName = cursor.getString(1);
                // Directories are identified by the DocumentsContract directory MIME type and
                // descended into with a child-documents URI built from the same tree.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    walk(treeUri, DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId),
                            found, depth + 1);
                    continue;
                }
                // Files are kept by extension only, matched in any letter case, as document URIs
                // under the tree.
                if (displayName != null && displayName.toLowerCase().endsWith(".apk")) {
                    found.add(DocumentsContract.buildDocumentUriUsingTree(treeUri, docId));
                }
            }
        } catch (SecurityException e) {
            // A lost read grant goes to the caller, which reports it.
            throw e;
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // 只保留安全字符作为缓存文件名，最长 60 个字符，统一以 .apk 结尾
    private String nameOf(Uri uri) {
        String seg = uri.getLastPathSegment();
        if (seg == null) seg = "";
        int slash = seg.lastIndexOf('/');
        // Keeps only the text after the last slash, so a segment like "primary:Download/a.apk"
        // becomes "primary:Download" dropped and "a.apk" kept.
        if (slash >= 0) seg = seg.substring(slash + 1);
        StringBuilder sb = new StringBuilder();
        // Drops every character outside letters, digits, dot, underscore and dash, so no slash
        // survives and the name stays inside the cache folder. Example: "My App (1).APK" becomes
        // "MyApp1.APK".
        for (int i = 0; i < seg.length(); i++) {
            char ch = seg.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '.' || ch == '_' || ch == '-') {
                sb.append(ch);
            }
        }
        String name = sb.toString();
        // Keeps the last 60 characters, not the first, so the extension at the end survives
        // truncation.
        if (name.length() > 60) name = name.substring(name.length() - 60);
        // An empty result or a bare "." or ".." becomes "unnamed", which then gets ".apk" appended
        // below.
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "unnamed";
        // The suffix test ignores case, so "MyApp1.APK" is returned unchanged rather than as
        // "MyApp1.APK.apk".
        return name.toLowerCase().endsWith(".apk") ? name : name + ".apk";
    }

    // 复制到缓存目录；超过 MAX_APK 就放弃并删掉
    private File copyToCache(Uri uri, String name) {
        File dir = null;
        InputStream in = null;
        FileOutputStream os = null;
        try {
            File scanRoot = new File(getCacheDir(), "scan");
            // Each call makes a new folder under cache/scan named by the current millisecond time,
            // so copies from separate calls normally do not collide.
            dir = new File(scanRoot, String.valueOf(System.currentTimeMillis()));
            if (!dir.exists()) dir.mkdirs();
            File target = new File(dir, name);
            in = getContentResolver().openInputStream(uri);
            // A null stream returns null, leaving the new empty folder in place.
            if (in == null) return null;
            os = new FileOutputStream(target);
            byte[] buf = new byte[16384];
            long total = 0L;
            while (true) {
                int read = in.read(buf);
                // read returns -1 at end of stream; the check uses <= 0, so a zero-length read
                // also ends the copy.
                if (read <= 0) break;
                total += read;
                // The total is checked before the chunk is written, so the written file never
                // exceeds MAX_APK; the partial copy and its folder are deleted and null tells the
                // caller to skip the file.
                if (total > MAX_APK) {
                    in.close();
                    os.close();
                    wipe(target);
                    return null;
                }
                os.write(buf, 0, read);
            }
            in.close();
            os.close();
            return target;
        } catch (Throwable e) {
            // On any failure the streams are closed, and the per-call folder and the files
            // directly inside it are removed before returning null.
            try {
                if (in != null) in.close();
                if (os != null) os.close();
            } catch (Throwable ignored) {}
            if (dir != null) wipeDir(dir);
            return null;
        }
    }

    // -------------------- 卸载 --------------------

    private void uninstallLastBad() {
        // lastBadPkg is set only by emit for a risk-3 result with a package name, so this toast
        // shows until such a scan has run.
        if (lastBadPkg == null) {
            toast("还没有确诊过高危应用。先扫一遍，出现\"确诊\"后再来");
            return;
        }
        // Shizuku 已连接且已授权才弹确认框
        boolean alive = false;
        // The confirm dialog appears only when the Shizuku binder answers and permission is
        // granted; otherwise the user is pointed to button ⑫.
        try { alive = Shizuku.pingBinder(); } catch (Throwable ignored) {}
        if (alive && LockScanner.hasShizukuPermission()) {
            // The package is copied into a local so the listener uninstalls the one shown in the
            // dialog even if a later scan changes lastBadPkg.
            String pkg = lastBadPkg;
            new AlertDialog.Builder(this)
                    .setTitle("确认卸载")
                    .setMessage("要卸载的是：\n\n  " + lastBadName + "\n  " + pkg
                            + "\n\n这是上一次扫描判定为「确诊 · 锁机/勒索类」的应用。\n"
                            + "卸载后数据一并删除，无法撤回。")
                    .setPositiveButton("继续", new UninstallConfirmListener(this, pkg, 1))
                    .setNegativeButton("取消", null).show();
            return;
        }
        toast("Shizuku 未连接或未授权，先用 ⑫ 授权");
    }

    private void confirmUninstall(String pkg, String name) {
        // Same confirmation as uninstallLastBad but for any chosen package; the listener gets code
        // 0 here instead of 1.
        new AlertDialog.Builder(this)
                .setTitle("确认卸载")
                .setMessage("将卸载：\n\n  " + name + "\n  " + pkg
                        + "\n\n数据会一并删除，无法撤回。")
                .setPositiveButton("继续", new UninstallConfirmListener(this, pkg, 0))
                .setNegativeButton("取消", null)
                .show();
    }

    private void doUninstall(String pkg) {
        begin("正在用 Shizuku 卸载 " + pkg + " …");
        // begin clears output and counters before task code 2 does the Shizuku uninstall on a
        // worker thread.
        new Thread(new MainActivityTask(this, pkg, 2)).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rescue line each time the activity returns to the foreground.
        refreshAccState();
    }

    private void showDisclaimer() {
        // The neutral button hands the copy action to listener code 7.
        new AlertDialog.Builder(this)
                .setTitle("免责声明")
                .setMessage(DISCLAIMER)
                .setPositiveButton("知道了", null)
                .setNeutralButton("复制微信号", new MainDialogClickListener(this, 7))
                .show();
    }

    // -------------------- 运行日志 --------------------

    private void showLog() {
        ScrollView sc = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setTextSize(11);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextColor(Color.rgb(30, 30, 36));
        tv.setPadding(dp(14), dp(10), dp(14), dp(10));
        tv.setTextIsSelectable(true);   // 可框选长按复制
        // 只显示最后 300 行
        String full;
        // Reading and trimming happen while holding the GuardLog class monitor.
        synchronized (GuardLog.class) {
            full = GuardLog.readLog(this);
            if (!full.isEmpty()) {
                // split drops trailing empty strings, so a final newline does not add an empty
                // line to the count.
                String[] lines = full.split("\n");
                if (lines.length > 300) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("（共 ").append(lines.length).append(" 行，只显示最后 ")
                      .append(300).append(" 行）\n\n");
                    for (int i = lines.length - 300; i < lines.length; i++) {
                        sb.append(lines[i]).append("\n");
                    }
                    full = sb.toString();
                }
            }
        }
        tv.setText(full);
        sc.addView(tv);
        new AlertDialog.Builder(this)
                .setTitle("运行日志")
                .setView(sc)
                .setPositiveButton("关闭", null)
                .setNegativeButton("清空", new MainDialogClickListener(this, 9))
                .setNeutralButton("导出到文件", new MainDialogClickListener(this, 8))
                .show();
    }

    /** 待导出日志（写入文件前暂存） */
    private String pendingExport = null;
    /**
     * Export result code; the listener for the export button stores the text with
     * setPendingExport, and onActivityResult writes it under this code.
     */
    public static final int REQ_EXPORT = 2002;

    // 所有扫描结果的汇总出口：计数、记录高危目标、输出报告
    private void emit(final ScanResult r) {
        // 每条结果记一行日志
        try {
            // Logging is wrapped so a failure while formatting one line never stops the counting
            // and report below.
            String tag;
            if (r.riskLevel == 3) tag = "高危";
            else if (r.riskLevel == 2) tag = "可疑";
            else if (r.riskLevel == 1) tag = "留意";
            else tag = "正常";
            String reason = r.findings.isEmpty() ? "" : ("  ← " + r.findings.get(0));
            GuardLog.appendLog(this, "[" + tag + "] " + r.label
                    + (r.packageName.isEmpty() ? "" : " (" + r.packageName + ")") + reason);
        } catch (Throwable ignored) {}
        // Risk 3 counts as bad and 2 as warning; everything else, including risk 1 tagged "留意", is
        // counted as ok.
        if (r.riskLevel == 3) cntBad++;
        else if (r.riskLevel == 2) cntWarn++;
        else cntOk++;
        // Only a risk-3 result with a package name becomes the uninstall target, so a bare APK
        // file without a package name never replaces it.
        if (r.riskLevel == 3 && !r.packageName.isEmpty()) {
            lastBadPkg = r.packageName;
            lastBadName = r.label;
            // Posted to the UI handler because emit can run on a worker thread while task code 6
            // touches views.
            ui.post(new MainScanTask(this, 6));
            // 标记为可登记的确诊应用，加进自动救援名单
            if (r.confirmed) {
                try {
                    HashSet<String> confirmed =
                            LockScanner.loadConfirmedSet(this);
                    // add returns false for a package already on the list, so saving, logging and
                    // recording the signature happen only the first time it is confirmed.
                    if (confirmed.add(r.packageName)) {
                        LockScanner.saveConfirmedSet(this, confirmed);
                        GuardLog.appendLog(this, "[名单] 已把确诊应用加入自动救援名单：" + r.packageName);
                        LockScanner.addBadSignature(this, r.packageName);
                    }
                } catch (Throwable ignored) {}
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n【").append(r.riskLabel()).append("】").append(r.label).append("\n");
        if (!r.packageName.isEmpty()) sb.append("  包名  ").append(r.packageName).append("\n");
        if (!r.appLabel.isEmpty()) sb.append("  自称  ").append(r.appLabel).append("\n");
        if (!r.versionName.isEmpty()) sb.append("  版本  ").append(r.versionName).append("\n");
        // Integer division truncates: 1536 bytes prints as 1 KB and anything under 1024 bytes as 0
        // KB.
        sb.append("  体积  ").append(r.fileSize / 1024).append(" KB\n");
        for (String detail : r.details) sb.append("  · ").append(detail).append("\n");
        for (String reason : r.findings) sb.append("    - ").append(reason).append("\n");
        append(sb.toString());

        // 沙箱模式：按清单声明的能力追加推演
        if (!sandboxMode) return;
        // Everything below is derived only from the result's boolean capability flags, so it runs
        // whether or not the package is installed.
        StringBuilder sim = new StringBuilder();
        sim.append("\n══════ 沙箱推演（未安装、未运行）══════\n");
        sim.append("这份推演只看它自己在清单里声明的权限和组件，\n");
        sim.append("不代表它一定会这么做——但一个有这些能力又没正当理由的应用，风险就在这里。\n\n");
        sim.append("① 它能拿走什么\n");
        int hits = 0;
        // appendIfTrue returns the amount added to hits, so the sum tells whether any capability
        // line was written.
        hits += LockScanner.appendIfTrue(sim, r.accessibility, "读取屏幕内容 / 模拟点击", "可以被用来替你点掉「卸载」「取消」按钮");
        hits += LockScanner.appendIfTrue(sim, r.overlay, "盖在任何界面之上", "可以在你转账、输密码时盖一层假界面");
        hits += LockScanner.appendIfTrue(sim, r.lockScreen, "绕过锁屏 / 拉下通知栏", "可以点亮屏幕并把锁频界面顶掉");
        hits += LockScanner.appendIfTrue(sim, r.blocksBack, "自占全屏并阻止返回", "最原始的锁机形态");
        hits += LockScanner.appendIfTrue(sim, r.deviceAdmin, "设备管理器", "可以强制锁屏、改锁屏密码、擦除数据");
        hits += LockScanner.appendIfTrue(sim, r.readSms, "读短信", "能读验证码，配合网络就能盗号");
        hits += LockScanner.appendIfTrue(sim, r.readContacts, "读通讯录", "能拉走全部联系人");
        hits += LockScanner.appendIfTrue(sim, r.recordAudio, "录音", "能在后台录环境音");
        hits += LockScanner.appendIfTrue(sim, r.notificationListener, "监听所有通知", "验证码、聊天内容全看得到");
        hits += LockScanner.appendIfTrue(sim, r.usageStats, "查看使用记录", "知道你什么时候开哪个 App");
        hits += LockScanner.appendIfTrue(sim, r.readStorage, "读相册/文件", "能批量拉走图片和文档");
        hits += LockScanner.appendIfTrue(sim, r.location, "定位", "能持续知道你在哪");
        hits += LockScanner.appendIfTrue(sim, r.callPhone, "直接打电话", "能在你不知道时拨号");
        hits += LockScanner.appendIfTrue(sim, r.requestInstall, "自己拉起安装", "能偷偷装第二个应用进来");
        hits += LockScanner.appendIfTrue(sim, r.bootStart, "开机自启", "重启也甩不掉");
        if (hits == 0) sim.append("   · 没有申请任何敏感能力（很低调，也可能说明它在藏）\n");

        sim.append("\n② 危险组合\n");
        int combos = 0;
        // Each pair of flags adds one warning line and bumps combos; with none set, one "no known
        // combination" line is written instead.
        if (r.accessibility && r.overlay) { combos++;
            sim.append("   ⚠ 无障碍 + 悬浮窗：能完全接管屏幕，看到什么、点什么它说了算\n"); }
        if (r.deviceAdmin && r.bootStart) { combos++;
            sim.append("   ⚠ 设备管理器 + 开机自启：很难卸载，重启也复活\n"); }
        if (r.lockScreen && r.blocksBack) { combos++;
            sim.append("   ⚠ 锁屏权限 + 自占全屏：典型的锁机组合\n"); }
        if (r.notificationListener && r.overlay) { combos++;
            sim.append("   ⚠ 通知监听 + 悬浮窗：看得见验证码，也能盖假界面骗你输入\n"); }
        if (combos == 0) sim.append("   · 没有命中已知的危险组合\n");

        sim.append("\n③ 如果它是恶意的，最坏情形大概是这样\n");
        // Timeline steps are independent: each flag adds its own line, so the steps shown depend
        // on which capabilities were declared.
        if (r.bootStart) sim.append("   T+0    安装完成，注册开机自启\n");
        if (r.accessibility) sim.append("   T+5s   引导你开无障碍（会伪装成「为了正常使用必须开启」）\n");
        if (r.blocksBack || r.lockScreen) sim.append("   T+30s  全屏霸屏 + 阻止返回，屏幕锁死\n");
        if (r.readSms || r.notificationListener) sim.append("   T+1m   后台读取验证码并上传\n");
        if (r.overlay) sim.append("   T+2m   在你常用的支付/社交界面盖一层假界面\n");
        if (r.deviceAdmin) sim.append("   T+3m   调用系统接口强制锁屏或改密码\n");
        // Checks every flag that drives the timeline, so the fallback shows only when no step
        // line was written.
        if (!r.bootStart && !r.accessibility && !r.blocksBack && !r.lockScreen && !r.readSms
                && !r.notificationListener && !r.overlay && !r.deviceAdmin)
            sim.append("   · 从声明的能力看，它做不出上面这些事\n");

        sim.append("\n④ 真的想跑一遍？别装在这台手机上\n");
        sim.append("   手机没有「安全运行陌生 APK」的沙箱——装上去就是装进系统里。\n");
        sim.append("   真要试，用系统自带的隔离用户：\n");
        sim.append("   设置 → 用户与账户 → 添加「访客」或新建用户 → 切过去再装。\n");
        sim.append("   那个空间里的应用读不到你主空间的照片、通讯录和大部分数据，\n");
        sim.append("   玩完之后「删除用户」就等于整块抹掉。\n");
        append(sim.toString());
        GuardLog.appendLog(this, "[推演] " + r.label + " 沙箱推演完成");
    }

    // -------------------- 通用运行命令 --------------------

    private void runCmd(String label, String cmd, String pkg) {
        // Same begin-then-worker order as runCmdAsync, but the shell command text is passed to
        // ShizukuLogTask rather than built from the label.
        begin("正在" + label + " " + pkg + " …");
        new Thread(new ShizukuLogTask(this, label, pkg, cmd)).start();
    }

    private void runCmdAsync(String label, String pkg, boolean disable) {
        begin("正在" + label + " " + pkg + " …");
        // disable is forwarded to ShellCommandTask with the package and label.
        new Thread(new ShellCommandTask(this, pkg, label, disable)).start();
    }

    // 扫描收尾
    private void finishScan() {
        // Posted to the UI handler so a worker can call it when done; task code 7 runs the wrap-up
        // on the UI thread.
        ui.post(new MainScanTask(this, 7));
    }

    private void refreshBadButton() {
        if (btnBad == null) return;
        // Shows either the no-target text or the last confirmed app's label and package, and must
        // run on the UI thread since it sets view text.
        btnBad.setText(lastBadPkg == null
                ? "⑬ 卸载高危应用（还没有确诊目标）"
                : "⑬ 卸载「" + lastBadName + "」" + lastBadPkg);
    }

    private void append(String s) {
        // Posted through the UI handler, so workers may call it; the text is added in posting
        // order by task code 3.
        ui.post(new MainActivityTask(this, s, 3));
    }

    private void setOutText(String text) {
        // Sets the view directly, so it must run on the UI thread, unlike append.
        out.setText(text);
    }

    private void begin(String msg) {
        // Touches views directly, so it is called from UI-thread entry points before each worker
        // starts; it resets the log buffer, output and all three counters.
        log.setLength(0);
        out.setText("");
        cntOk = 0; cntWarn = 0; cntBad = 0;
        status.setText(msg);
    }

    private void toast(String s) {
        // Posted through the UI handler, so it can be called from worker threads.
        ui.post(new MainActivityTask(this, s, 4));
    }

    private int dp(int v) {
        // Truncates toward zero: at density 2.75, dp(46) is 126.5, returned as 126.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    // -------------------- 文件工具 --------------------

    // 删掉文件和它所在的目录
    private void wipe(File file) {
        try {
            // Deletes the file, then tries its parent; File.delete only removes a directory that
            // is empty, so the parent stays if anything else is in it.
            File parent = file.getParentFile();
            if (file.exists()) file.delete();
            if (parent != null) parent.delete();
        } catch (Throwable ignored) {}
    }

    private void wipeDir(File dir) {
        try {
            // Deletes only the direct entries and then the folder; a subfolder would not be
            // emptied, so the final delete would then fail.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) f.delete();
            }
            dir.delete();
        } catch (Throwable ignored) {}
    }

    public static final int REQ_SHIZUKU = 2001;

    private void shizukuDialog() {
        // The message reports one of three states: binder not reachable, reachable without
        // permission, or fully authorized.
        boolean alive = false;
        try { alive = Shizuku.pingBinder(); } catch (Throwable ignored) {}
        String state;
        if (!alive) state =
                "没有连上 Shizuku 服务。\n（没装、没启动，或者服务被系统杀了）";
        else if (!LockScanner.hasShizukuPermission()) state =
                "Shizuku 已连接，但本应用还没拿到授权。\n点「申请授权」，在弹窗里点「允许」。";
        else state =
                "已授权。\n救援面板里会多出一个「用 Shizuku 直接卸载」按钮，\n不需要系统确认框，也绕得开被覆盖的界面。";
        // The permission request uses ShizukuPermissionListener, which takes no activity; the test
        // button goes to listener code 4.
        new AlertDialog.Builder(this)
                .setTitle("Shizuku 高级权限")
                .setMessage(state +
                        "\n\n有了它可以做：直接卸载、停用应用、撤掉别的应用的悬浮窗授权。\n"
                        + "这些都是借用 shell 权限完成的，不需要 root。")
                .setPositiveButton("申请授权", new ShizukuPermissionListener())
                .setNeutralButton("测试命令", new MainDialogClickListener(this, 4))
                .setNegativeButton("关闭", null)
                .show();
    }
}
