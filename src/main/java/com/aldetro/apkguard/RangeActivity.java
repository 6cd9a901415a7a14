package com.aldetro.apkguard;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

import unnamed.RangeClickListener;

/**
 * Practice range: fictional sample descriptions, each only a capability profile, judged as
 * 「是锁机」 or 「正常」. Samples come in shuffled order; the score runs along and the last one is
 * followed by the total and a restart.
 */
public class RangeActivity extends Activity {
    /** {name, package, capability profile, "1" if it is a locker, reason}. All fictional. */
    private static final String[][] SAMPLES = {
        {"和平精英", "com.kl.tool",
            "名字像游戏辅助；申请无障碍 + 悬浮窗 + 设备管理器；开机自启；打开后全屏置顶，返回键和多任务键都没反应。", "1",
            "无障碍、悬浮窗、设备管理器凑齐，再加全屏置顶屏蔽按键，是典型的锁机组合。"},
        {"手电筒", "com.example.torch",
            "只申请相机权限用来开闪光灯；没有无障碍、悬浮窗和设备管理器。", "0",
            "能力和功能对得上，没有任何能霸占屏幕的权限。"},
        {"免费领皮肤", "com.skin.free",
            "申请悬浮窗 + 设备管理器；悬浮窗铺满全屏，写着「联系客服解锁」；会改锁屏密码。", "1",
            "全屏悬浮窗 + 设备管理器改密码，还留了「解锁」联系方式，就是锁机勒索。"},
        {"读屏助手", "com.example.reader",
            "申请无障碍服务用来朗读屏幕文字；说明写清用途，可随时在设置里关掉；没有悬浮窗和设备管理器。", "0",
            "只有无障碍一项且用途和功能相符，没有盖住屏幕的能力。"},
        {"桌面小时钟", "com.example.clock",
            "申请悬浮窗显示一个小时钟；窗口可拖动、可关闭；没有无障碍和设备管理器。", "0",
            "悬浮窗只占一小块、可关闭，单靠它锁不住屏幕。"},
        {"加速球", "com.boost.ball",
            "激活设备管理器后隐藏图标；开机自启；弹出拦截返回键和 Home 键的全屏窗口。", "1",
            "隐藏图标 + 设备管理器防卸载 + 拦截按键的全屏窗口，是锁机软件的做法。"},
    };

    public int[] order = new int[SAMPLES.length];
    public int index;
    public int correct;
    public int answered;
    public Button nextButton;

    private TextView progressText;
    private TextView sampleText;
    private TextView resultText;
    private boolean judged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.rgb(12, 14, 18));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(26), dp(20), dp(30));
        scrollView.addView(content);

        TextView title = new TextView(this);
        title.setText("练习靶场");
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.rgb(232, 238, 245));
        content.addView(title);
        TextView hint = new TextView(this);
        hint.setText("样本均为虚构，只描述能力特征。看完判断它是不是锁机软件。");
        hint.setTextSize(12.5f);
        hint.setTextColor(Color.rgb(150, 158, 170));
        hint.setPadding(0, dp(6), 0, dp(12));
        content.addView(hint);

        progressText = new TextView(this);
        progressText.setTextSize(13);
        progressText.setTextColor(Color.rgb(0, 220, 170));
        content.addView(progressText);
        sampleText = new TextView(this);
        sampleText.setTextSize(15);
        sampleText.setTextColor(Color.rgb(232, 238, 245));
        sampleText.setBackgroundColor(Color.rgb(22, 26, 33));
        sampleText.setPadding(dp(14), dp(12), dp(14), dp(12));
        sampleText.setLineSpacing(dp(3), 1f);
        content.addView(sampleText);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(10), 0, dp(6));
        row.addView(makeButton("是锁机", new RangeClickListener(this, 2), Color.rgb(140, 40, 40)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(makeButton("正常", new RangeClickListener(this, 1), Color.rgb(30, 110, 50)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(row);

        resultText = new TextView(this);
        resultText.setTextSize(14);
        resultText.setPadding(0, dp(6), 0, dp(10));
        content.addView(resultText);
        nextButton = makeButton("下一题", new RangeClickListener(this, 0), Color.rgb(30, 70, 110));
        content.addView(nextButton);
        setContentView(scrollView);
        showQuestion();
    }

    /** Shows the sample at index; past the last one, the score. A new round is reshuffled. */
    public final void showQuestion() {
        judged = false;
        resultText.setText("");
        if (index >= order.length) {
            progressText.setText("全部做完");
            sampleText.setText("共 " + order.length + " 题，答对 " + correct + " 题。");
            nextButton.setText("再来一遍");
            return;
        }
        if (index == 0) {
            Random random = new Random();
            for (int i = 0; i < order.length; i++) order[i] = i;
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = order[i]; order[i] = order[j]; order[j] = t;
            }
        }
        String[] sample = SAMPLES[order[index]];
        progressText.setText("第 " + (index + 1) + " / " + order.length + " 题　得分 " + correct + " / " + answered);
        sampleText.setText("「" + sample[0] + "」 " + sample[1] + "\n\n" + sample[2]);
    }

    /** Judges the current sample once; says whether the answer was right, why, and the score. */
    public final void checkAnswer(boolean locker) {
        if (judged || index >= order.length) return;
        judged = true;
        String[] sample = SAMPLES[order[index]];
        boolean right = locker == "1".equals(sample[3]);
        answered++;
        if (right) correct++;
        resultText.setTextColor(right ? Color.rgb(63, 185, 80) : Color.rgb(248, 81, 73));
        resultText.setText((right ? "✓ 判断正确" : "✗ 判断错误，它" + ("1".equals(sample[3]) ? "是锁机" : "是正常应用"))
                + "\n" + sample[4] + "\n得分 " + correct + " / " + answered);
    }

    private Button makeButton(String text, RangeClickListener l, int color) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(color);
        b.setOnClickListener(l);
        return b;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
