package com.aldetro.apkguard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import unnamed.BackgroundTask;
import unnamed.ItemData;
import unnamed.MultiClickListener;
import unnamed.Question;
import unnamed.TikuButtonClickListener;
import unnamed.TikuItemClickListener;

/**
 * Question bank screen. assets/tiku.json is read on a thread (BackgroundTask kind 11); a bank is a
 * Question (title = group, then its name and its ItemData questions), and a question's
 * answer holds the right options as letters, e.g. "AC".
 */
public class TikuActivity extends Activity {
    public static ArrayList questionBanks = new ArrayList();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TreeSet<Integer> selectedOptions = new TreeSet<>();
    public Question currentBank;
    public ItemData currentQuestion;
    public int questionIndex;
    public boolean answered;

    private LinearLayout listContainer;
    private int rightCount;
    private int wrongCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.rgb(12, 14, 18));
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding(dp(16), dp(20), dp(16), dp(24));
        scrollView.addView(listContainer);
        setContentView(scrollView);
        addText("题库加载中…", 14, Color.rgb(150, 158, 170));
        new Thread(new BackgroundTask(this, 11)).start();
    }

    @Override
    public void onBackPressed() {
        new TikuButtonClickListener(this, 0).onClick(null);
    }

    /** Lists the banks under their group headings. */
    public final void showBankList() {
        listContainer.removeAllViews();
        addBackButton();
        addText("题库", 22, Color.rgb(232, 238, 245)).setTypeface(Typeface.DEFAULT_BOLD);
        if (questionBanks.isEmpty()) {
            addText("题库是空的或读取失败", 14, Color.rgb(248, 81, 73));
            return;
        }
        SharedPreferences prefs = getSharedPreferences("apkguard", MODE_PRIVATE);
        String group = null;
        for (Object o : questionBanks) {
            Question bank = (Question) o;
            if (!bank.title.equals(group)) {
                group = bank.title;
                addText(group, 15, Color.rgb(0, 220, 170)).setPadding(0, dp(14), 0, dp(4));
            }
            addButton(bank.name + "（" + bank.questions.size() + " 题）", new MultiClickListener(this, bank, prefs, 2));
        }
    }

    /** Starts a bank from its first question. */
    public final void showBank(Question bank) {
        currentBank = bank;
        questionIndex = 0;
        rightCount = 0;
        wrongCount = 0;
        showNextQuestion();
    }

    /** Shows the question at questionIndex, or the summary once the bank is done. */
    public final void showNextQuestion() {
        if (questionIndex >= currentBank.questions.size()) {
            getSharedPreferences("apkguard", MODE_PRIVATE).edit()
                    .putInt("s_" + currentBank.name + "_r", rightCount)
                    .putInt("s_" + currentBank.name + "_w", wrongCount).apply();
            listContainer.removeAllViews();
            addBackButton();
            addText(currentBank.name + " · 做完了", 20, Color.rgb(232, 238, 245)).setTypeface(Typeface.DEFAULT_BOLD);
            addText("对 " + rightCount + " 错 " + wrongCount, 16, Color.rgb(0, 220, 170)).setPadding(0, dp(10), 0, dp(10));
            addButton("再来一遍", new TikuButtonClickListener(this, 3));
            return;
        }
        currentQuestion = (ItemData) currentBank.questions.get(questionIndex);
        selectedOptions.clear();
        answered = false;
        showOptions(null);
    }

    /**
     * Draws the current question. verdict is null while it is unanswered; once answered the right
     * options are marked ✓, a wrongly picked one ✗, and the verdict and note follow.
     */
    public final void showOptions(String verdict) {
        listContainer.removeAllViews();
        addBackButton();
        ItemData q = currentQuestion;
        addText(currentBank.name + "  " + (questionIndex + 1) + " / " + currentBank.questions.size()
                + (q.multipleChoice ? "  多选" : "  单选"), 13, Color.rgb(150, 158, 170));
        addText(q.text, 16, Color.rgb(232, 238, 245)).setPadding(0, dp(8), 0, dp(10));
        for (int i = 0; i < q.values.length; i++) {
            String letter = String.valueOf((char) ('A' + i));
            boolean picked = selectedOptions.contains(i);
            String mark = picked ? "● " : "○ ";
            int color = picked ? Color.rgb(30, 70, 110) : Color.rgb(22, 26, 33);
            if (answered) {
                boolean right = q.answer.contains(letter);
                if (right) { mark = "✓ "; color = Color.rgb(30, 110, 50); }
                else if (picked) { mark = "✗ "; color = Color.rgb(140, 40, 40); }
            }
            Button b = addButton(mark + letter + ". " + q.values[i], new TikuItemClickListener(this, i));
            b.setBackgroundColor(color);
        }
        if (answered) {
            addText(verdict, 16, verdict.startsWith("✓") ? Color.rgb(63, 185, 80) : Color.rgb(248, 81, 73)).setPadding(0, dp(10), 0, dp(4));
            if (q.note != null && q.note.length() > 0) {
                addText(q.note, 13.5f, Color.rgb(200, 210, 220)).setPadding(0, 0, 0, dp(10));
            }
            addButton("下一题", new TikuButtonClickListener(this, 2));
        } else if (q.multipleChoice) {
            addButton("提交", new TikuButtonClickListener(this, 1));
        }
    }

    /** Grades the selection against the answer letters and shows the result. */
    public final void submitAnswer() {
        StringBuilder picked = new StringBuilder();
        for (int i : selectedOptions) picked.append((char) ('A' + i));
        answered = true;
        String verdict;
        if (picked.toString().equals(currentQuestion.answer.trim())) {
            rightCount++;
            verdict = "✓ 答对了";
        } else {
            wrongCount++;
            verdict = "✗ 答错了，正确答案 " + currentQuestion.answer;
        }
        showOptions(verdict);
    }

    private void addBackButton() {
        addButton("‹ 返回", new TikuButtonClickListener(this, 0));
    }

    private TextView addText(String text, float size, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        listContainer.addView(tv);
        return tv;
    }

    private Button addButton(String text, android.view.View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.rgb(30, 70, 110));
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(3), 0, dp(3));
        listContainer.addView(b, lp);
        return b;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
