/*
 * Handles taps on the lab screen's menu buttons. The constructor's kind chooses the action: an
 * about or info dialog, a jump to another activity, the snippet list, or a hash and encoding
 * panel. The snippet list and the disclaimer hand their own clicks to LabDialogListener, and the
 * hash panel wires its buttons to MultiClickListener. Everything is built fresh on each tap, so
 * this class keeps no state beyond the activity and kind.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.apkguard.LabActivity;
import com.aldetro.apkguard.RangeActivity;
import com.aldetro.apkguard.TikuActivity;
import com.aldetro.apkguard.TutorialActivity;
import com.aldetro.apkguard.VideoActivity;

public final class LabMenuListener implements View.OnClickListener {
    public final LabActivity activity;
    public final int kind;

    public LabMenuListener(LabActivity a, int kind) {
        this.kind = kind;
        this.activity = a;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                // 关于：应用名与版本号
                String ver = "";
                // If the package lookup throws, ver stays empty and the dialog still opens,
                // showing "v" with no number after it.
                try { ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Throwable t) {}
                new AlertDialog.Builder(activity).setTitle("关于")
                        .setMessage("APK 安检  v" + ver + "\n\n"
                            + "原创示例作者\n"
                            + "微信 wx_example\n\n"
                            + "本地静态检测 + 行为拦截 + 按键救援。\n"
                            + "无网络权限，断网可用。")
                        .setPositiveButton("知道了", null).show();
                return;
            }
            case 1:
                // Each navigation case catches any Throwable and shows a toast instead of letting
                // a failed start crash the lab screen.
                try { activity.startActivity(new Intent(activity, TikuActivity.class)); }
                catch (Throwable t) { Toast.makeText(activity, "打不开题库：" + t.getMessage(), Toast.LENGTH_SHORT).show(); }
                return;
            case 2:
                try { activity.startActivity(new Intent(activity, TutorialActivity.class)); }
                catch (Throwable t) { Toast.makeText(activity, "打不开讲义：" + t.getMessage(), Toast.LENGTH_SHORT).show(); }
                return;
            case 3:
                try { activity.startActivity(new Intent(activity, VideoActivity.class)); }
                catch (Throwable t) { Toast.makeText(activity, "打不开视频：" + t.getMessage(), Toast.LENGTH_SHORT).show(); }
                return;
            case 4:
                try { activity.startActivity(new Intent(activity, RangeActivity.class)); }
                catch (Throwable t) { Toast.makeText(activity, "打不开靶场", Toast.LENGTH_SHORT).show(); }
                return;
            case 5: {
                // The list assumes LabActivity.examples has at least eight rows, and
                // LabDialogListener reads index 2 of the chosen row. A shorter table would throw
                // here or on the tap.
                String[][] E = LabActivity.examples;
                String[] items = new String[8];
                for (int i = 0; i < 8; i++) {
                    // Each label joins the row's first two fields with " · ", the same title
                    // format LabDialogListener uses for the viewer.
                    items[i] = E[i][0] + " · " + E[i][1];
                }
                new AlertDialog.Builder(activity)
                        .setTitle("代码片段（点一条复制）")
                        .setItems(items, new LabDialogListener(activity, 0))
                        .setNegativeButton("关闭", null).show();
                return;
            }
            case 6: {
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(activity.dpToPx(16), activity.dpToPx(10), activity.dpToPx(16), 0);
                // input and out are final because each button's listener reads the text box and
                // writes to the shared result view.
                final EditText input = new EditText(activity);
                input.setHint("输入要计算的文本");
                input.setTextColor(0xFFFFFFFF);
                input.setHintTextColor(Color.rgb(120, 130, 140));
                box.addView(input);
                final TextView out = new TextView(activity);
                out.setTextColor(Color.rgb(200, 255, 215));
                out.setTextSize(11f);
                out.setTypeface(Typeface.MONOSPACE);
                out.setPadding(0, activity.dpToPx(10), 0, 0);
                // The result can be selected, so it can be copied by hand as well as through the
                // positive button.
                out.setTextIsSelectable(true);
                box.addView(out);
                LinearLayout btns = new LinearLayout(activity);
                btns.setOrientation(LinearLayout.HORIZONTAL);
                String[] labels = {"MD5", "SHA1", "SHA256", "Base64"};
                for (final String label : labels) {
                    final Button b = new Button(activity);
                    b.setText(label);
                    b.setAllCaps(false);
                    b.setTextSize(12f);
                    b.setTextColor(0xFFFFFFFF);
                    b.setBackgroundColor(Color.argb(220, 30, 60, 80));
                    // All four buttons share the same input and output views; only the label
                    // passed in differs.
                    b.setOnClickListener(new MultiClickListener(activity, out, label, input));
                    // Zero width with weight 1 makes the four buttons split the row evenly,
                    // whatever their text length.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    lp.setMargins(activity.dpToPx(2), 0, activity.dpToPx(2), 0);
                    b.setLayoutParams(lp);
                    btns.addView(b);
                }
                box.addView(btns);
                new AlertDialog.Builder(activity)
                        .setTitle("哈希 / 编码")
                        .setView(box)
                        .setPositiveButton("复制结果", new UninstallConfirmListener(activity, out, 2))
                        .setNegativeButton("关闭", null).show();
                return;
            }
            case 7: {
                new AlertDialog.Builder(activity).setTitle("免责声明")
                        .setMessage(
                            "《APK 安检 · 工作室 使用须知》\n\n"
                            + "一、本工作室提供的靶场、代码片段、哈希/编码工具，均为本地离线计算，不联网、不上传、不收集任何信息。"
                            + "本应用未申请 INTERNET 权限，系统层面就无法建立网络连接。\n\n"
                            + "二、练习靶场中的「和平精英 / com.kl.tool」等样本描述均为虚构的教学案例，"
                            + "只描述能力特征，不包含任何可执行代码、不提供任何样本下载，不构成对任何真实应用的事实认定。\n\n"
                            + "三、代码片段仅供学习参考，未针对你的环境做完整测试，直接用于生产环境造成的后果由使用者自行承担。\n\n"
                            + "四、本应用（含工作室）不提供破解、去限制、绕过授权、规避检测等任何形式的授权规避功能。\n\n"
                            + "五、检测结论与靶场判断均基于静态特征，存在误判和漏判可能，仅供辅助参考，不能替代专业安全评估。"
                            + "因使用本应用造成的任何直接或间接损失，开发者不承担责任。\n\n"
                            + "六、请遵守当地法律法规，不要将本应用用于任何违法用途。\n\n"
                            + "原创作者：示例作者    微信 wx_example")
                        .setPositiveButton("我已阅读", null)
                        .setNeutralButton("联系作者", new LabDialogListener(activity, 1)).show();
                return;
            }
            // Any kind outside 0–7 lands here and shows the permissions summary.
            default: {
                new AlertDialog.Builder(activity).setTitle("网络与权限")
                        .setMessage(
                            "联网能力：无\n"
                            + "AndroidManifest 里没有 android.permission.INTERNET，本应用无法建立任何网络连接（写代码也连不出去，系统会直接拒绝）。\n\n"
                            + "已申请的权限及用途：\n"
                            + "· QUERY_ALL_PACKAGES —— 列出已安装应用，用于检测\n"
                            + "· POST_NOTIFICATIONS —— 按键救援的常驻通知\n"
                            + "· FOREGROUND_SERVICE / SPECIAL_USE —— 救援服务不被系统回收\n"
                            + "· REQUEST_IGNORE_BATTERY_OPTIMIZATIONS —— 保活设置（需你手动确认）\n"
                            + "· Shizuku API_V23 —— 高级处置（需你授权 Shizuku）\n"
                            + "· BIND_ACCESSIBILITY_SERVICE —— 按键救援（需你手动开启无障碍）\n\n"
                            + "没有申请：INTERNET、位置、通讯录、短信、相机、麦克风、存储读取。")
                        .setPositiveButton("知道了", null).show();
                return;
            }
        }
    }
}
