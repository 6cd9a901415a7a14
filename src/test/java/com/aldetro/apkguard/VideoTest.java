/*
 * Exercises the video screen under Robolectric: the bundled sample played full screen with its
 * overlay controls, back handling, time formatting, and a folder picked through the documents
 * framework that is listed, remembered and opened in another app. For folder tests, files are
 * written into a temporary folder and served through DocumentsStub, while MediaStub registers the
 * bundled sample. Timed behaviour such as the controls hiding is checked by advancing looper time
 * with idle; waitForButton instead polls for up to 10 s of wall time for lists that a background
 * scan fills.
 */
package com.aldetro.apkguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import phone.DocumentsStub;
import phone.MediaStub;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The path is relative to the temporary root with "/" separators; parent folders are made, and
     * three bytes are written so the file is not empty.
     */
    private File file(String path) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        return f;
    }

    /**
     * Returns null when the deadline passes, leaving the caller to assert; each round moves looper
     * time on 20 ms.
     */
    private static Button waitForButton(View root, String text) {
        long end = System.currentTimeMillis() + 10000;
        Button b;
        while ((b = findButton(root, text)) == null && System.currentTimeMillis() < end) {
            idle(20);
        }
        return b;
    }

    private static Button findButton(View v, String text) {
        // Exact text match, depth-first, first hit wins.
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void bundledVideoPlaysPausesMutesSeeksAndCloses() {
        // The sample must be registered before the activity is built, since its list is filled on
        // setup.
        MediaStub.registerAssetVideos(RuntimeEnvironment.getApplication());
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class).setup().get();
        findButton(a.listContainer, "▶  sample.mp4").performClick();
        // 100 ms of looper time lets the player prepare and start.
        idle(100);
        assertNotNull(a.fullscreenContainer);
        assertTrue(a.player.isPlaying());
        assertEquals(1000, a.duration);
        assertEquals("⏸", a.playPauseButton.getText().toString());

        a.playPauseButton.performClick();
        assertFalse(a.player.isPlaying());
        assertEquals("▶", a.playPauseButton.getText().toString());
        // controlButton toggles mute: volume drops to 0 and the label turns to 🔇.
        a.controlButton.performClick();
        assertEquals(0f, shadowOf(a.player).getLeftVolume(), 0f);
        assertEquals("🔇", a.controlButton.getText().toString());
        // bars were shown by the taps and hide again by themselves
        assertEquals(View.VISIBLE, a.bottomControls.getVisibility());
        // 3.1 s after the last tap the bottom bar is hidden, so the hide delay is at most that
        // long.
        idle(3100);
        assertEquals(View.GONE, a.bottomControls.getVisibility());

        View bar = a.playerHolder;
        // The seek track is inset 10 dp on each side, so left inset plus half the remaining width
        // aims at the middle: on the 1000 ms clip, 500 ms.
        float x = a.dp(10) + (bar.getWidth() - a.dp(20)) * 0.5f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same spot make a tap, not a drag; y = 5 lies within the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        idle(10);
        // 5 ms of slack covers rounding of the touch position; the text still shows 00:00 because
        // 500 ms is below one whole second.
        assertEquals(500, a.player.getCurrentPosition(), 5);
        assertEquals("00:00 / 00:01", a.timeText.getText().toString());

        // Closing releases the player and removes the full-screen layer, leaving one child in the
        // root, but the activity stays open.
        findButton(a.topControls, "✕").performClick();
        assertNull(a.player);
        assertNull(a.fullscreenContainer);
        assertEquals(1, a.rootLayout.getChildCount());
        assertFalse(a.isFinishing());
    }

    @Test
    public void backLeavesThePlayerFirst() {
        MediaStub.registerAssetVideos(RuntimeEnvironment.getApplication());
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class).setup().get();
        findButton(a.listContainer, "▶  sample.mp4").performClick();
        idle(100);
        // The first back only closes the player; the second finishes the activity.
        a.onBackPressed();
        assertNull(a.player);
        assertNull(a.fullscreenContainer);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void formatTimeGivesMinutesAndSeconds() {
        // Whole seconds only: 999 ms gives 00:00, 61500 ms gives 61 s or 01:01, 3600000 ms gives
        // 60:00 with no hour field, and a negative time gives 00:00.
        assertEquals("00:00", VideoActivity.formatTime(0));
        assertEquals("00:00", VideoActivity.formatTime(999));
        assertEquals("01:01", VideoActivity.formatTime(61500));
        assertEquals("60:00", VideoActivity.formatTime(3600000));
        assertEquals("00:00", VideoActivity.formatTime(-1));
    }

    @Test
    public void pickedFolderIsListedAndOpenedInAPlayerApp() throws Exception {
        DocumentsStub.register();
        file("a.mp4");
        // An upper-case extension still counts as video; note.txt is left out.
        File clip = file("旅行/clip.MKV");
        file("旅行/note.txt");
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class).setup().get();
        // The folder button is not inside listContainer, so the search starts from the root view.
        findButton(a.listContainer.getRootView(), "选择本机文件夹").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // 1001 is the request code the screen uses for the folder picker.
        assertEquals(1001, pick.requestCode);
        Intent data = DocumentsStub.pickResult(pick.intent, java.util.List.of(tmp.getRoot()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, data);

        Button b = waitForButton(a.listContainer, "▶  clip.MKV");
        assertNotNull(b);
        assertNotNull(findButton(a.listContainer, "▶  a.mp4"));
        assertNull(findButton(a.listContainer, "▶  note.txt"));
        b.performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(DocumentsStub.documentUri(tmp.getRoot(), clip), view.getData());

        // the folder is remembered: the screen opened again lists it without asking
        VideoActivity again = Robolectric.buildActivity(VideoActivity.class).setup().get();
        // A new activity lists the folder without another pick, so the granted tree is stored and
        // rescanned on start.
        assertNotNull(waitForButton(again.listContainer, "▶  a.mp4"));
    }

    @Test
    public void folderScanKeepsEachFolderTogetherAndStaysShallow() throws Exception {
        DocumentsStub.register();
        for (String p : new String[] {"1/2/3/4/ok.mp4", "1/2/3/4/5/deep.mp4", "a.mp4", "b/clip.MKV",
                "b/note.txt", "b/d/e.webm", "c.3gp"}) {
            file(p);
        }
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class).setup().get();
        Uri tree = DocumentsStub.treeUri(tmp.getRoot());
        ArrayList<String[]> found = new ArrayList<>();
        // The scan starts at the tree root with an empty display prefix and depth 0.
        a.scanDocumentTree(tree, DocumentsContract.getTreeDocumentId(tree), "", found, 0);
        ArrayList<String> paths = new ArrayList<>();
        for (String[] v : found) paths.add(v[0]);
        // A folder's own files come before its subfolders' contents, each subfolder as one block,
        // with folder names joined by " / "; deep.mp4 sits five folders down and is not reached,
        // while ok.mp4 at four is.
        assertEquals(java.util.List.of("a.mp4", "c.3gp", "1 / 2 / 3 / 4 / ok.mp4", "b / clip.MKV", "b / d / e.webm"),
                paths);
        // Column 1 holds the absolute path, which the stub uses as the document id.
        assertEquals(new File(tmp.getRoot(), "b/clip.MKV").getAbsolutePath(), found.get(3)[1]);

        // past 60 videos no further folder is entered
        for (int i = 0; i < 61; i++) file("many/v" + i + ".mp4");
        file("many/sub/x.mp4");
        Uri many = DocumentsStub.treeUri(new File(tmp.getRoot(), "many"));
        found.clear();
        a.scanDocumentTree(many, DocumentsContract.getTreeDocumentId(many), "", found, 0);
        assertEquals(61, found.size());
    }
}
