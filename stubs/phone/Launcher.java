/*
 * Stand-in for the phone itself: starts the app under Robolectric the way Android does (the
 * launcher activity from AndroidManifest.xml, then each activity the app starts), prints the screen
 * as text after every step, and reads commands from standard input, one a line. Intents for other
 * apps (settings screens, the uninstall page, a player, a share sheet) are printed as the phone's
 * answer; system pickers wait for `pick`. Not part of the app: it runs with the test class path.
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.apkguard.RescueSvc;
import com.aldetro.apkguard.SplashActivity;

import unnamed.PercentSlider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class Launcher {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Phone.class);
        r.getFailures().forEach(f -> System.out.println("启动失败：" + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private Application app;
        private ServiceController<RescueSvc> rescue;
        private Activity pickerFor;
        private ShadowActivity.IntentForResult picker;
        private Toast lastToast;
        private final Set<String> shownNotifications = new HashSet<>();

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            // the main screen's rain animation asks for a frame every frame: frames follow the
            // clock that step() advances instead of running back to back
            ShadowChoreographer.setPaused(true);
            KeyStoreStub.install();
            DocumentsStub.register();
            MediaStub.registerAssetVideos(app);
            ShizukuServer.attach(app);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(app, SplashActivity.class));
            push(launch);
            for (int i = 0; i < 200 && top() instanceof SplashActivity; i++) step(50);
            settle();
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("\n> " + line);
                if (line.equals("quit")) break;
                try {
                    command(line);
                } catch (Throwable t) {
                    System.out.println("（命令出错：" + t + "）");
                }
                settle();
                print();
                if (stack.isEmpty()) {
                    System.out.println("（应用已关闭）");
                    break;
                }
            }
        }

        private void command(String line) throws Exception {
            String cmd = line.split("\\s+", 2)[0];
            String arg = line.length() > cmd.length() ? line.substring(cmd.length()).trim() : "";
            switch (cmd) {
                case "tap": if (!tap(arg)) System.out.println("（屏幕上没有「" + arg + "」）"); break;
                case "type": type(arg); break;
                case "seek": seek(Float.parseFloat(arg)); break;
                case "back": back(); break;
                case "wait":
                    long end = (long) (Double.parseDouble(arg) * 1000);
                    for (long t = 0; t < end; t += 50) step(50);
                    break;
                case "pick": pick(arg); break;
                case "install": System.out.println("已安装 " + Installer.install(app, arg)); break;
                case "shell": shell(arg); break;
                case "share":
                    external(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg));
                    break;
                case "view": {
                    File f = new File(arg).getAbsoluteFile();
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri u = DocumentsStub.documentUri(f.getParentFile(), f);
                    if (f.getName().toLowerCase().endsWith(".apk")) {
                        it.setDataAndType(u, "application/vnd.android.package-archive");
                    } else {
                        it.setData(u);
                    }
                    external(it);
                    break;
                }
                case "do": external(new Intent().putExtra("do", arg)); break;
                case "key": key(arg.startsWith("u") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN); break;
                case "front": {
                    if (rescue == null) { System.out.println("（按键救援服务没有启用）"); break; }
                    AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                    e.setPackageName(arg);
                    rescue.get().onAccessibilityEvent(e);
                    break;
                }
                default: System.out.println("（不认识的命令。可用：tap type seek back wait pick install shell share view do key front quit）");
            }
        }

        // -------------------- the phone's side --------------------

        private Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        private void push(Intent intent) throws Exception {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                // a singleTop activity already on top gets the intent through onNewIntent
                boolean singleTop = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                        == ActivityInfo.LAUNCH_SINGLE_TOP;
                if (below.get().getClass() == cls && singleTop) {
                    below.newIntent(intent);
                    return;
                }
                below.pause().stop();
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        }

        private void external(Intent it) throws Exception {
            it.setComponent(new ComponentName(app, "com.aldetro.apkguard.MainActivity"));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            push(it);
        }

        /** Runs the main looper for ms of fake time, giving worker threads the same real time. */
        private void step(long ms) throws Exception {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            Thread.sleep(ms);
            route();
        }

        /** Steps until the screen has been still for 400 ms (6 s at most). */
        private void settle() throws Exception {
            String last = screen();
            long still = 0;
            for (long t = 0; t < 6000 && still < 400 && !stack.isEmpty(); t += 50) {
                step(50);
                String now = screen();
                still = now.equals(last) ? still + 50 : 0;
                last = now;
            }
        }

        /** Answers started activities and finished ones, as Android would. */
        private void route() throws Exception {
            while (true) {
                ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
                if (next == null) break;
                Intent it = next.intent;
                if (it.getComponent() != null && app.getPackageName().equals(it.getComponent().getPackageName())) {
                    push(it);
                    continue;
                }
                Intent inner = Intent.ACTION_CHOOSER.equals(it.getAction()) ? it.getParcelableExtra(Intent.EXTRA_INTENT) : it;
                String act = inner == null ? it.getAction() : inner.getAction();
                System.out.println("→ " + act + (inner != null && inner.getData() != null ? " " + inner.getData() : "")
                        + (inner != null && inner.getType() != null ? " " + inner.getType() : ""));
                if (next.requestCode >= 0) {
                    picker = next;
                    pickerFor = top();
                    System.out.println("（系统选择器等着回答：pick <路径>…）");
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (!c.get().isFinishing()) continue;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) c.pause();
                c.stop().destroy();
                if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
        }

        private void pick(String arg) throws Exception {
            if (picker == null) { System.out.println("（没有等待回答的选择器）"); return; }
            List<File> files = new ArrayList<>();
            for (String p : arg.split("\\s+")) if (!p.isEmpty()) files.add(new File(p).getAbsoluteFile());
            Intent data = DocumentsStub.pickResult(picker.intent, files);
            int code = picker.requestCode;
            Activity target = pickerFor;
            picker = null;
            shadowOf(target).callOnActivityResult(code, Activity.RESULT_OK, data);
        }

        private void shell(String command) throws Exception {
            PhoneShell.Result r = PhoneShell.run(app, command);
            if (!r.out.isEmpty()) System.out.print(r.out.endsWith("\n") ? r.out : r.out + "\n");
            if (!r.err.isEmpty()) System.out.print(r.err.endsWith("\n") ? r.err : r.err + "\n");
            System.out.println("exit=" + r.exit);
            if (command.contains("enabled_accessibility_services")) {
                boolean on = command.contains("RescueSvc");
                if (on && rescue == null) {
                    rescue = Robolectric.buildService(RescueSvc.class).create();
                    rescue.get().onServiceConnected();
                } else if (!on && rescue != null) {
                    rescue.get().onUnbind(new Intent());
                    rescue.destroy();
                    rescue = null;
                }
            }
        }

        private void key(int code) {
            if (rescue == null) { System.out.println("（按键救援服务没有启用，音量键照常调音量）"); return; }
            rescue.get().onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            rescue.get().onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }

        // -------------------- what is on screen --------------------

        private Dialog dialog() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
            return null;
        }

        private View panel() {
            return rescue == null ? null : RescueSvc.getPanel(rescue.get());
        }

        /** Roots in tap order: dialog, rescue panel, top activity. */
        private List<View> roots() {
            List<View> r = new ArrayList<>();
            Dialog d = dialog();
            if (d != null && d.getWindow() != null) r.add(d.getWindow().getDecorView());
            if (panel() != null) r.add(panel());
            if (top() != null) r.add(top().getWindow().getDecorView());
            return r;
        }

        private String screen() {
            StringBuilder sb = new StringBuilder();
            Activity a = top();
            if (a != null) {
                sb.append("┌─ ").append(a.getClass().getSimpleName()).append('\n');
                dump(a.getWindow().getDecorView(), sb);
            }
            if (panel() != null) {
                sb.append("┌─ 救援悬浮面板\n");
                dump(panel(), sb);
            }
            Dialog d = dialog();
            if (d != null && d.getWindow() != null) {
                sb.append("┌─ 对话框\n");
                dump(d.getWindow().getDecorView(), sb);
            }
            return sb.toString();
        }

        private void print() {
            System.out.print(screen());
            Toast t = ShadowToast.getLatestToast();
            if (t != null && t != lastToast) {
                lastToast = t;
                System.out.println("（提示）" + ShadowToast.getTextOfLatestToast());
            }
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                String s = n.extras.getString(Notification.EXTRA_TITLE) + "：" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (shownNotifications.add(s)) System.out.println("（通知）" + s);
            }
        }

        private void dump(View v, StringBuilder sb) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof AdapterView) {
                Adapter ad = ((AdapterView<?>) v).getAdapter();
                for (int i = 0; ad != null && i < ad.getCount(); i++) sb.append(takesTaps(ad, i) ? "│ • " : "│ ").append(itemText(v, i)).append('\n');
                return;
            }
            if (v instanceof SurfaceView) sb.append("│ [画面]\n");
            if (v instanceof PercentSlider) sb.append("│ [进度条 ").append(Math.round(((PercentSlider) v).percent * 100)).append("%]\n");
            if (v instanceof TextView) {
                CharSequence s = ((TextView) v).getText();
                String kind = v instanceof EditText ? "│ [输入] " : v instanceof Button ? "│ [按钮] "
                        : v.hasOnClickListeners() ? "│ [可点] " : "│ ";
                if (s.length() > 0 || v instanceof EditText) sb.append(kind).append(s.toString().replace("\n", "\n│   ")).append('\n');
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb);
            }
        }

        /** A list's header row takes no taps, as on a phone. */
        private boolean takesTaps(Adapter ad, int i) {
            return !(ad instanceof ListAdapter) || ((ListAdapter) ad).isEnabled(i);
        }

        private String itemText(View list, int i) {
            Adapter ad = ((AdapterView<?>) list).getAdapter();
            View item = ad.getView(i, null, (ViewGroup) list);
            StringBuilder sb = new StringBuilder();
            collectText(item, sb);
            return sb.length() > 0 ? sb.toString().trim() : String.valueOf(ad.getItem(i));
        }

        private void collectText(View v, StringBuilder sb) {
            if (v instanceof SurfaceView) sb.append("画面 ");
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(' ');
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), sb);
            }
        }

        // -------------------- input --------------------

        private boolean tap(String text) {
            for (View root : roots()) {
                if (tapIn(root, text, 0) || tapIn(root, text, 1) || tapIn(root, text, 2)) return true;
            }
            return false;
        }

        /** pass 0: buttons, 1: list items, 2: other clickable text. */
        private boolean tapIn(View v, String text, int pass) {
            if (v.getVisibility() != View.VISIBLE) return false;
            if (v instanceof AdapterView) {
                if (pass != 1) return false;
                AdapterView<?> list = (AdapterView<?>) v;
                Adapter ad = list.getAdapter();
                for (int i = 0; ad != null && i < ad.getCount(); i++) {
                    if (takesTaps(ad, i) && itemText(v, i).contains(text)) {
                        list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
                boolean hit = pass == 0 ? v instanceof Button : pass == 2 && v.hasOnClickListeners();
                if (hit) return v.performClick();
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) if (tapIn(g.getChildAt(i), text, pass)) return true;
                if (pass == 2 && v.hasOnClickListeners()) {
                    StringBuilder sb = new StringBuilder();
                    collectText(v, sb);
                    if (sb.toString().contains(text)) return v.performClick();
                }
            }
            return false;
        }

        /** Drags the first progress bar on screen to the given percent. */
        private void seek(float pct) {
            for (View root : roots()) {
                PercentSlider bar = firstOf(root, PercentSlider.class);
                if (bar == null) continue;
                float pad = 10 * bar.getResources().getDisplayMetrics().density;
                float x = pad + (bar.getWidth() - 2 * pad) * pct / 100f;
                long t = android.os.SystemClock.uptimeMillis();
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
                return;
            }
            System.out.println("（屏幕上没有进度条）");
        }

        private <T extends View> T firstOf(View v, Class<T> cls) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (cls.isInstance(v)) return cls.cast(v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    T found = firstOf(((ViewGroup) v).getChildAt(i), cls);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private void type(String text) {
            for (View root : roots()) {
                EditText e = firstOf(root, EditText.class);
                if (e != null) { e.setText(text); return; }
            }
            System.out.println("（屏幕上没有输入框）");
        }

        private void back() {
            Dialog d = dialog();
            if (d != null) { d.onBackPressed(); return; }
            if (top() != null) top().onBackPressed();
        }
    }
}
