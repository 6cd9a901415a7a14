/*
 * Drives the lab screen and the four screens it launches under Robolectric, clicking buttons found
 * by their exact text and then running the main looper so posted work, toasts and dialogs settle
 * before each assertion. Every screen other than the lab is reached through fromLab, which clicks
 * a lab button, takes the intent the shadow application recorded and builds that activity from it.
 * Lists filled off the main thread are awaited with waitFor, which polls in real time. The find
 * overloads walk the view tree depth-first, so when two views share a text the first in child
 * order wins.
 */
package com.aldetro.apkguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Studio (main button ⑯) and its screens: lab tools, question bank, lessons, practice range. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {

    @Test
    public void studioButtonsOpenScreensAndDialogsAndClockTicksUntilClosed() {
        // The controller is kept, not just the activity, so the test can later pause, stop and
        // destroy the lab and check that the clock stops with it.
        org.robolectric.android.controller.ActivityController<LabActivity> c = Robolectric.buildActivity(LabActivity.class).setup();
        LabActivity lab = c.get();
        // The output view opens on a time stamp of the form yyyy-MM-dd HH:mm:ss; later steps clear
        // it to see whether the clock writes it again.
        assertTrue(lab.outputView.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Each pair is a button label and the simple class name of the activity it must start; the
        // expected name is built from this test's own package, so those activities must share it.
        String[][] screens = {{"题库", "TikuActivity"}, {"讲义", "TutorialActivity"}, {"视频", "VideoActivity"}, {"靶场", "RangeActivity"}};
        for (String[] s : screens) {
            click(lab, s[0]);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own click.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(getClass().getPackage().getName() + "." + s[1], next.getComponent().getClassName());
        }
        // Here the button label and the expected dialog title are the same text.
        String[][] dialogs = {{"关于", "关于"}, {"网络与权限", "网络与权限"}, {"免责声明", "免责声明"}};
        for (String[] d : dialogs) {
            click(lab, d[0]);
            // getLatestAlertDialog gives the most recent dialog, so once the loop ends it is the
            // disclaimer, whose neutral button is pressed next.
            assertEquals(d[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        // 免责声明 → 联系作者 copies the contact.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The copy and its toast may be posted, so the looper is drained before the clipboard is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wx_example", clip(lab));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // Clearing the view and moving looper time on by one second shows the clock refills it by
        // itself.
        lab.outputView.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(lab.outputView.getText().toString().isEmpty());
        // After destroy, three seconds of looper time leave the cleared view empty, so the tick
        // must not outlive the activity.
        c.pause().stop().destroy();
        lab.outputView.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", lab.outputView.getText().toString());
    }

    @Test
    public void snippetsCopyAndHashToolComputesAndCopies() {
        LabActivity lab = Robolectric.buildActivity(LabActivity.class).setup().get();
        click(lab, "代码片段");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem(6) picks the seventh row; column 2 of that examples row is the text copied,
        // and columns 0 and 1, joined by " · ", become the title of the dialog shown after
        // copying.
        shadowOf(list).clickOnItem(6);
        assertEquals(LabActivity.examples[6][2], clip(lab));
        assertTrue(LabActivity.examples[6][2].contains("pm uninstall --user 0"));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertEquals(LabActivity.examples[6][0] + " · " + LabActivity.examples[6][1],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(lab, "哈希 / 编码");
        AlertDialog tool = ShadowAlertDialog.getLatestAlertDialog();
        // The tool's custom view: the first EditText found is the input, and child 1 of the root
        // group is taken as the output view.
        View box = shadowOf(tool).getView();
        EditText input = (EditText) find(box, EditText.class, null);
        TextView out = (TextView) ((ViewGroup) box).getChildAt(1);
        input.setText("abc");
        find(box, Button.class, "MD5").performClick();
        // Each tool button replaces the output with a label line and the result, so after Base64
        // the MD5 text is gone.
        assertEquals("MD5 (128位):\n900150983cd24fb0d6963f7d28e17f72", out.getText().toString());
        find(box, Button.class, "Base64").performClick();
        assertEquals("Base64:\nYWJj", out.getText().toString());
        // The positive button copies whatever the output currently shows, here the Base64 result.
        tool.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Base64:\nYWJj", clip(lab));
    }

    @Test
    public void bankAnsweredToSummaryAndScoreShownNextTime() {
        TikuActivity tiku = (TikuActivity) fromLab("题库");
        // The bank button's label carries its question count; banks load in the background, hence
        // waitFor rather than click.
        waitFor(tiku, "锁机软件的特征（3 题）").performClick();
        // Unselected options read "○", selected ones "●", and after grading the right ones read
        // "✓", so each click must use the label as it is at that moment.
        click(tiku, "○ B. 无障碍 + 悬浮窗");                  // single choice: answered on tap
        assertTrue(tiku.answered);
        assertNotNull(find(tiku, TextView.class, "✓ 答对了"));
        click(tiku, "下一题");
        click(tiku, "○ A. 名字像游戏辅助、免费皮肤");          // multi choice: toggles, then 提交
        click(tiku, "○ B. 申请设备管理器后隐藏图标");
        click(tiku, "○ D. 全屏窗口屏蔽返回键和 Home 键");
        // Ticking options of a multi-choice question does not grade it; only 提交 does.
        assertFalse(tiku.answered);
        click(tiku, "提交");
        assertNotNull(find(tiku, TextView.class, "✓ 答对了"));
        click(tiku, "下一题");
        click(tiku, "○ A. 顺利卸载");
        // A wrong answer names the right letters and also relabels the correct option with ✓.
        assertNotNull(find(tiku, TextView.class, "✗ 答错了，正确答案 B"));
        assertNotNull(find(tiku, TextView.class, "✓ B. 卸载按钮灰掉或失败，要先取消激活"));
        click(tiku, "下一题");
        // 下一题 after the last question shows the summary with right and wrong counts.
        assertNotNull(find(tiku, TextView.class, "对 2 错 1"));
        // The score is stored under s_<bank name>_r and s_<bank name>_w in the "apkguard"
        // preferences; the -1 default tells a missing key from zero.
        assertEquals(2, tiku.getSharedPreferences("apkguard", 0).getInt("s_锁机软件的特征_r", -1));
        assertEquals(1, tiku.getSharedPreferences("apkguard", 0).getInt("s_锁机软件的特征_w", -1));
        // Restarting sends the index back to 0 and shows the first question again.
        click(tiku, "再来一遍");
        assertEquals(0, tiku.questionIndex);
        assertNotNull(find(tiku, TextView.class, "○ A. 相机 + 麦克风"));
        // The first back leaves the bank (currentBank becomes null); the second finishes the
        // activity.
        click(tiku, "‹ 返回");
        assertNull(tiku.currentBank);
        click(tiku, "‹ 返回");
        assertTrue(tiku.isFinishing());

        // A fresh activity reads the stored counts and toasts them when the same bank is opened.
        TikuActivity again = (TikuActivity) fromLab("题库");
        waitFor(again, "锁机软件的特征（3 题）").performClick();
        assertEquals("上次：对 2 错 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiChoiceNeedsASelectionAndExactlyTheRightLetters() {
        TikuActivity tiku = (TikuActivity) fromLab("题库");
        waitFor(tiku, "救援与处置（3 题）").performClick();
        // The first question of this bank is single choice, answered by this one tap.
        click(tiku, "○ B. 连按 3 次音量+ 或 3 次音量−");
        click(tiku, "下一题");
        // Submitting with nothing selected only toasts and leaves the question open.
        click(tiku, "提交");
        assertEquals("先选答案", ShadowToast.getTextOfLatestToast());
        assertFalse(tiku.answered);
        click(tiku, "○ A. pm uninstall --user 0 <包名>");
        click(tiku, "○ D. pm list packages -3");
        // D's label has turned to "●", so the second tap must use that text; it removes D from the
        // selection.
        click(tiku, "● D. pm list packages -3");             // a second tap drops it again
        click(tiku, "○ B. appops set <包名> SYSTEM_ALERT_WINDOW deny");
        // selectedOptions holds zero-based option indices: A is 0, B is 1, and D (3) is gone.
        assertEquals("[0, 1]", tiku.selectedOptions.toString());
        // Grading needs the exact set: AB against ABC misses C and counts as wrong.
        click(tiku, "提交");                                 // AB against ABC: one missing is wrong
        assertNotNull(find(tiku, TextView.class, "✗ 答错了，正确答案 ABC"));
        assertNotNull(find(tiku, TextView.class, "✓ C. am force-stop <包名>"));
        assertNotNull(find(tiku, TextView.class, "卸载、收回悬浮窗、强制停止都是处置；pm list packages -3 只是列出第三方应用。"));
        // Once graded, option taps leave the selection as it was.
        click(tiku, "✓ C. am force-stop <包名>");            // taps after answering change nothing
        assertEquals("[0, 1]", tiku.selectedOptions.toString());
    }

    @Test
    public void lessonOpenedAndBack() {
        TutorialActivity tut = (TutorialActivity) fromLab("讲义");
        waitFor(tut, "认识锁机软件（2 课）").performClick();
        // Opening a chapter puts its name in the header.
        assertEquals("认识锁机软件", tut.headerText.getText().toString());
        click(tut, "1. 它靠什么锁住屏幕");
        // The lesson body is longer than this line, so it is matched through part, a substring.
        assertTrue(find(tut, TextView.class, null, "悬浮窗：画一个盖满全屏的窗口") != null);
        // Back to contents clears currentLesson and lists the chapter's lessons again.
        click(tut, "‹ 返回目录");
        assertNull(tut.currentLesson);
        assertNotNull(find(tut, Button.class, "2. 怎么提前认出它"));
        // The "‹" button goes up one level: first to the chapter list titled 讲义, then, pressed
        // again, out of the activity.
        click(tut, "‹");
        assertEquals("讲义", tut.headerText.getText().toString());
        assertNotNull(find(tut, Button.class, "被锁之后怎么办（2 课）"));
        click(tut, "‹");
        assertTrue(tut.isFinishing());
    }

    @Test
    public void rangeRunToTheEndAndRestarted() {
        RangeActivity range = (RangeActivity) fromLab("靶场");
        // One round has six samples.
        assertEquals(6, range.order.length);
        for (int i = 0; i < range.order.length; i++) {
            click(range, "是锁机");
            // The second tap on the same answer is ignored: answered rises by one per sample, to i
            // + 1.
            click(range, "是锁机");                          // one answer a sample
            assertEquals(i + 1, range.answered);
            // The score is matched as a substring using the activity's own correct count, since
            // which samples are right varies.
            assertNotNull(find(range, TextView.class, null, "得分 " + range.correct + " / " + (i + 1)));
            click(range, "下一题");
        }
        // Answering 是锁机 to all six scores 3, so three of the samples count as lockers.
        assertNotNull(find(range, TextView.class, "共 6 题，答对 3 题。"));
        assertEquals("再来一遍", range.nextButton.getText().toString());
        // At the end the next button reads 再来一遍 and restarts the round, zeroing index and correct.
        range.nextButton.performClick();
        assertEquals(0, range.index);
        assertEquals(0, range.correct);
        assertEquals("下一题", range.nextButton.getText().toString());
        assertNotNull(find(range, TextView.class, "第 1 / 6 题　得分 0 / 0"));
    }

    // ---- helpers ----

    private static Activity fromLab(String label) {
        LabActivity lab = Robolectric.buildActivity(LabActivity.class).setup().get();
        click(lab, label);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            // The class is loaded from the intent's component name, and the intent itself is
            // passed on so its extras reach the new activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test instead of leaving a checked exception
            // to the caller.
            throw new AssertionError(e);
        }
    }

    /** Waits for the loader thread's list, up to 10 s. */
    private static View waitFor(Activity a, String text) {
        // The deadline is wall-clock time because the loader thread runs in real time; each pass
        // drains the main looper so posted results land, then sleeps 10 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            View v = find(a.getWindow().getDecorView(), Button.class, text);
            if (v != null) return v;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("not shown: " + text);
    }

    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), Button.class, text);
        // Fails with the wanted text in the message when no button carries it.
        assertNotNull("no button " + text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(Activity a, Class<?> type, String text) {
        return find(a.getWindow().getDecorView(), type, text, null);
    }

    private static View find(Activity a, Class<?> type, String text, String part) {
        return find(a.getWindow().getDecorView(), type, text, part);
    }

    private static View find(View v, Class<?> type, String text) {
        return find(v, type, text, null);
    }

    /** First view of the type whose text equals text (or contains part); null text and part: any. */
    private static View find(View v, Class<?> type, String text, String part) {
        // Every match is cast to TextView, so type must be TextView or a subclass such as Button
        // or EditText.
        if (type.isInstance(v)) {
            String t = ((TextView) v).getText().toString();
            // Both tests must pass; with text and part both null the first view of the type
            // matches.
            if ((text == null || text.equals(t)) && (part == null || t.contains(part))) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Pre-order search: a group is checked before its children, and the first hit
                // stops the walk.
                View f = find(((ViewGroup) v).getChildAt(i), type, text, part);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String clip(Activity a) {
        // Reads the first item of the primary clip as text; with nothing copied this throws
        // instead of returning null.
        return ((ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
