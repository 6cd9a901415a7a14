package com.aldetro.apkguard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.PercentSlider;
import unnamed.TaskRunnable;
import unnamed.VideoControlClickListener;
import unnamed.VideoProgressTask;
import unnamed.ViewSetupListener;

/**
 * Video screen, built in code. Bundled videos (assets/videos) are listed as buttons and play in a
 * full-screen player laid over the list; videos in a folder the user picked are listed grouped by
 * folder and handed to a player app.
 */
public class VideoActivity extends Activity {
    /** Request code of the folder picker (VideoControlClickListener 3). */
    public static final int REQ_TREE = 1001;
    /** File endings that count as a video, matched in any letter case. */
    public static final String[] VIDEO_EXTENSIONS = {
            ".mp4", ".m4v", ".mkv", ".webm", ".3gp", ".mov", ".avi", ".flv", ".ts"
    };

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler progressHandler = new Handler(Looper.getMainLooper());
    public final Handler hideHandler = new Handler(Looper.getMainLooper());
    public final VideoProgressTask progressUpdater = new VideoProgressTask(this, 0);
    public final VideoProgressTask hideControlsTask = new VideoProgressTask(this, 1);

    public FrameLayout rootLayout;
    public LinearLayout listContainer;

    // 播放器界面（ViewSetupListener 搭建，releasePlayer 拆掉）
    public FrameLayout fullscreenContainer;
    public SurfaceView surfaceView;
    public LinearLayout topControls;
    public LinearLayout bottomControls;
    public PercentSlider playerHolder;
    public Button playPauseButton;
    public Button controlButton;
    public TextView timeText;
    public MediaPlayer player;
    /** Duration of the current video in ms, set once it is prepared. */
    public int duration;
    /** Mute state of the current player (VideoControlClickListener 1). */
    public boolean muted;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.rgb(12, 14, 18));
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(22), 0, dp(24));
        scroll.addView(content);
        rootLayout.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(this);
        title.setText("视频");
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.rgb(232, 238, 245));
        title.setPadding(dp(20), 0, dp(20), 0);
        content.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("自带的视频点开就播；本机视频从你选的文件夹里找，交给手机上的播放器打开。");
        subtitle.setTextSize(13);
        subtitle.setTextColor(Color.rgb(150, 158, 170));
        subtitle.setPadding(dp(20), dp(6), dp(20), dp(12));
        content.addView(subtitle);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(12), 0, dp(12), 0);
        row.addView(makeButton("选择本机文件夹", new VideoControlClickListener(this, 3)),
                new LinearLayout.LayoutParams(0, dp(46), 2f));
        row.addView(makeButton("刷新", new VideoControlClickListener(this, 4)),
                new LinearLayout.LayoutParams(0, dp(46), 1f));
        content.addView(row);

        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(listContainer);

        setContentView(rootLayout);
        refreshVideoList();
    }

    /** Lists the bundled videos, then scans the saved folder on a thread (TaskRunnable mode 9 lists it). */
    public void refreshVideoList() {
        listContainer.removeAllViews();
        addSectionLine("— 自带视频 —");
        int bundled = 0;
        try {
            String[] names = getAssets().list("videos");
            if (names != null) {
                for (String name : names) {
                    if (!isVideoName(name)) continue;
                    Button b = makeButton("▶  " + name, new ViewSetupListener(this, name, 2));
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
                    bp.setMargins(dp(12), dp(2), dp(12), dp(2));
                    listContainer.addView(b, bp);
                    bundled++;
                }
            }
        } catch (Throwable ignored) {
        }
        if (bundled == 0) {
            addHint("没有自带视频。");
        }
        String saved = getSharedPreferences("apkguard", MODE_PRIVATE).getString("video_tree", null);
        if (saved == null) {
            addHint("还没选本机文件夹。\n点上面「选择本机文件夹」选中存放视频的目录。");
            return;
        }
        // 后台遍历，结果由 TaskRunnable 9 在主线程按目录列出
        new Thread(new TaskRunnable(this, Uri.parse(saved), 10)).start();
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_TREE || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        try {
            // The persistable grant keeps the folder readable after a restart.
            getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {
        }
        getSharedPreferences("apkguard", MODE_PRIVATE).edit().putString("video_tree", tree.toString()).apply();
        refreshVideoList();
    }

    /**
     * Collects the videos under one folder of the tree as {path shown, document id}; the path is
     * the folder names joined by " / " before the file name. A folder's own files are added before
     * its subfolders are entered, so each folder's videos stay together. Depths 0 to 4 are read and
     * no folder is entered once more than 60 videos are found, like MainActivity.walk.
     */
    public void scanDocumentTree(Uri treeUri, String docId, String path, ArrayList<String[]> found, int depth) {
        if (depth > 4 || found.size() > 60) return;
        ArrayList<String[]> folders = new ArrayList<>();
        Cursor cursor = getContentResolver().query(
                DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId),
                new String[] {"document_id", "_display_name", "mime_type"}, null, null, null);
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                String childId = cursor.getString(0);
                String name = cursor.getString(1);
                if (name == null) continue;
                if ("vnd.android.document/directory".equals(cursor.getString(2))) {
                    folders.add(new String[] {childId, name});
                } else if (isVideoName(name)) {
                    found.add(new String[] {path + name, childId});
                }
            }
        } finally {
            cursor.close();
        }
        for (String[] folder : folders) {
            scanDocumentTree(treeUri, folder[0], path + folder[1] + " / ", found, depth + 1);
        }
    }

    /** Shows or hides the player's bars; shown bars hide again after 3 s. */
    public void setControlsVisible(boolean visible) {
        hideHandler.removeCallbacks(hideControlsTask);
        int v = visible ? View.VISIBLE : View.GONE;
        if (topControls != null) topControls.setVisibility(v);
        if (bottomControls != null) bottomControls.setVisibility(v);
        if (visible) {
            hideHandler.postDelayed(hideControlsTask, 3000L);
        }
    }

    /** Stops the player and the progress tick, and leaves the full-screen player if it is shown. */
    public void releasePlayer() {
        progressHandler.removeCallbacks(progressUpdater);
        hideHandler.removeCallbacks(hideControlsTask);
        if (player != null) {
            try {
                if (player.isPlaying()) player.stop();
            } catch (Throwable ignored) {
            }
            try {
                player.release();
            } catch (Throwable ignored) {
            }
            player = null;
        }
        duration = 0;
        muted = false;
        if (fullscreenContainer != null) {
            rootLayout.removeView(fullscreenContainer);
            fullscreenContainer = null;
            surfaceView = null;
            topControls = null;
            bottomControls = null;
            playerHolder = null;
            playPauseButton = null;
            controlButton = null;
            timeText = null;
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 播放中先退出播放器，再按一次才离开本页
        if (fullscreenContainer != null) {
            releasePlayer();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /** Milliseconds as mm:ss, e.g. 61500 → "01:01". */
    public static String formatTime(int ms) {
        int s = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private static boolean isVideoName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : VIDEO_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    public int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private Button makeButton(String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(13.0f);
        b.setTextColor(Color.rgb(225, 240, 245));
        b.setBackgroundColor(Color.argb(210, 16, 22, 28));
        b.setOnClickListener(l);
        return b;
    }

    private void addSectionLine(String text) {
        TextView h = new TextView(this);
        h.setText(text);
        h.setTextColor(Color.rgb(0, 200, 150));
        h.setTextSize(13.0f);
        h.setPadding(dp(16), dp(16), 0, dp(4));
        listContainer.addView(h);
    }

    private void addHint(String text) {
        TextView hint = new TextView(this);
        hint.setText(text);
        hint.setTextColor(Color.rgb(180, 195, 205));
        hint.setTextSize(13.0f);
        hint.setPadding(dp(20), dp(14), dp(20), 0);
        listContainer.addView(hint);
    }
}
