// Stand-in for the phone's media decoder and surface compositor: under Robolectric, MediaPlayer only
// plays sources it has been told about, and a SurfaceView never gets a surface. This tells
// ShadowMediaPlayer about every bundled video (its length read from the MP4 header) and creates and
// destroys SurfaceView surfaces as views are laid out and removed.
package phone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MediaStub {
    private static final Map<Application, Boolean> WATCHED = new WeakHashMap<>();
    private static final Map<SurfaceView, Set<SurfaceHolder.Callback>> CREATED = new WeakHashMap<>();

    private MediaStub() {}

    /** Registers every asset under videos/ with the player, and starts giving SurfaceViews surfaces. */
    public static void registerAssetVideos(Context ctx) {
        // Each openFd gives a new FileDescriptor object, so a source is known by the file it reads
        // and the offset in it, as a decoder on the phone would see it.
        DataSource.setFileDescriptorTransform(MediaStub::fileKey);
        try {
            String[] names = ctx.getAssets().list("videos");
            if (names != null) {
                for (String name : names) {
                    int ms;
                    try (InputStream in = ctx.getAssets().open("videos/" + name)) {
                        ms = mp4DurationMs(in);
                    }
                    if (ms < 0) continue; // not an MP4 the stand-in can read: the player reports an error
                    try (AssetFileDescriptor fd = ctx.getAssets().openFd("videos/" + name)) {
                        ShadowMediaPlayer.addMediaInfo(
                                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                                new ShadowMediaPlayer.MediaInfo(ms, 0));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("bundled videos unreadable", e);
        }
        Application app = (Application) ctx.getApplicationContext();
        synchronized (WATCHED) {
            if (WATCHED.put(app, Boolean.TRUE) != null) return;
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityPostCreated(Activity a, Bundle b) {
                View decor = a.getWindow().getDecorView();
                decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> giveSurfaces(decor));
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    // The file a descriptor reads, from the process's descriptor table, plus the offset.
    private static String fileKey(FileDescriptor fd, long offset) {
        try {
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))) + "@" + offset;
        } catch (Exception e) {
            return fd + "@" + offset;
        }
    }

    /** Length in ms from the movie header (moov/mvhd) of an MP4 stream, or -1 when there is none. */
    static int mp4DurationMs(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(raw);
        long end = Long.MAX_VALUE;
        long pos = 0;
        while (pos + 8 <= end) {
            long size;
            int type;
            try {
                size = in.readInt() & 0xffffffffL;
                type = in.readInt();
            } catch (java.io.EOFException e) {
                return -1;
            }
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            }
            if (type == 0x6d6f6f76) { // moov: read its children
                end = pos + size;
                pos += header;
                continue;
            }
            if (type == 0x6d766864) { // mvhd
                int version = in.readInt() >>> 24;
                long timescale;
                long duration;
                if (version == 1) {
                    in.skipBytes(16);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readLong();
                } else {
                    in.skipBytes(8);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readInt() & 0xffffffffL;
                }
                return timescale == 0 ? -1 : (int) (duration * 1000 / timescale);
            }
            if (size < header) return -1;
            in.skipNBytes(size - header);
            pos += size;
        }
        return -1;
    }

    // Surfaces come with layout, as the window manager gives them on a phone, and go with detach.
    private static void giveSurfaces(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) giveSurfaces(g.getChildAt(i));
        }
        if (!(v instanceof SurfaceView) || !v.isAttachedToWindow()) return;
        final SurfaceView sv = (SurfaceView) v;
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
        Set<SurfaceHolder.Callback> told = CREATED.get(sv);
        if (told == null) {
            told = new HashSet<>();
            CREATED.put(sv, told);
            final Set<SurfaceHolder.Callback> toldFinal = told;
            sv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                @Override public void onViewDetachedFromWindow(View view) {
                    for (SurfaceHolder.Callback c : toldFinal) c.surfaceDestroyed(holder);
                    toldFinal.clear();
                }
            });
        }
        for (SurfaceHolder.Callback c : new HashSet<>(holder.getCallbacks())) {
            if (told.add(c)) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, PixelFormat.RGBA_8888, sv.getWidth(), sv.getHeight());
            }
        }
    }
}
