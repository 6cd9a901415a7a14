// Stand-in for the Shizuku server (the privileged shell service the Shizuku app runs on a phone):
// an IShizukuService binder with uid 2000 that runs commands on PhoneShell and asks for the
// user's consent only in the sense that requestPermission grants it, as tapping 「允许」 would.
package phone;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Imitates the Shizuku server binder: attach hands a new instance to the app's provider and detach
 * marks it dead, while commands run through PhoneShell once permission has been requested.
 */
public final class ShizukuServer extends IShizukuService.Stub {
    private static ShizukuServer current;

    private final Context ctx;
    private volatile boolean dead;
    private volatile boolean granted;
    private volatile IShizukuApplication app;

    private ShizukuServer(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /** Starts a fresh server and hands its binder to the app through the app's ShizukuProvider. */
    public static synchronized ShizukuServer attach(Context ctx) {
        detach();
        ShizukuServer s = new ShizukuServer(ctx);
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(s));
        ctx.getContentResolver().call(Uri.parse("content://" + ctx.getPackageName() + ".shizuku"),
                "sendBinder", null, extras);
        current = s;
        return s;
    }

    /** The running server dies: its binder stops answering and the app is told, as on a phone. */
    public static synchronized void detach() {
        if (current != null) {
            current.dead = true;
            current = null;
        }
        Shizuku.onBinderReceived(null, null);
    }

    public boolean isPermissionGranted() {
        return granted;
    }

    @Override
    public boolean pingBinder() {
        return !dead;
    }

    @Override
    public boolean isBinderAlive() {
        return !dead;
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override
    public int getUid() {
        return PhoneShell.SHELL_UID;
    }

    @Override
    public String getSELinuxContext() {
        return "u:r:shell:s0";
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        app = application;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, PhoneShell.SHELL_UID);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION,
                ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext());
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        application.bindApplication(reply);
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        // Grants at once and replies allowed, where the real Shizuku server asks the user first
        // and may report a denial.
        granted = true;
        Bundle reply = new Bundle();
        reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
        if (app != null) app.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
        if (!granted) throw new SecurityException("Permission Denial: not granted by the user");
        // Joins cmd with spaces and ignores env and dir, and the command has finished before a
        // process is returned, whereas the real server starts a live process with the given array,
        // environment and directory.
        PhoneShell.Result r = PhoneShell.run(ctx, String.join(" ", cmd));
        try {
            return new Proc(temp(r.out), temp(r.err), r.exit);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File temp(String text) throws IOException {
        File f = File.createTempFile("shell", ".txt");
        f.deleteOnExit();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A finished shell process: its output and error text and its exit code. */
    private static final class Proc extends IRemoteProcess.Stub {
        private final File out;
        private final File err;
        private final int exit;

        Proc(File out, File err, int exit) {
            this.out = out;
            this.err = err;
            this.exit = exit;
        }

        private static ParcelFileDescriptor open(File f) {
            try {
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Unlike a real remote process, this one has already ended: input written here goes to a
         * file nothing reads, destroy does nothing, and waitForTimeout returns true without
         * waiting.
         */
        @Override public ParcelFileDescriptor getOutputStream() {
            try {
                return ParcelFileDescriptor.open(File.createTempFile("stdin", ".txt"),
                        ParcelFileDescriptor.MODE_WRITE_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public ParcelFileDescriptor getInputStream() { return open(out); }
        @Override public ParcelFileDescriptor getErrorStream() { return open(err); }
        @Override public int waitFor() { return exit; }
        @Override public int exitValue() { return exit; }
        @Override public void destroy() {}
        @Override public boolean alive() { return false; }
        @Override public boolean waitForTimeout(long timeout, String unit) { return true; }
    }

    // Not used by the app; the stand-in serves none of them.
    @Override public int checkPermission(String permission) { throw unused(); }
    @Override public String getSystemProperty(String name, String def) { throw unused(); }
    @Override public void setSystemProperty(String name, String value) { throw unused(); }
    @Override public int addUserService(IShizukuServiceConnection c, Bundle b) { throw unused(); }
    @Override public int removeUserService(IShizukuServiceConnection c, Bundle b) { throw unused(); }
    @Override public void exit() { throw unused(); }
    @Override public void attachUserService(android.os.IBinder b, Bundle o) { throw unused(); }
    @Override public void dispatchPackageChanged(android.content.Intent i) { throw unused(); }
    @Override public boolean isHidden(int uid) { throw unused(); }
    @Override public void dispatchPermissionConfirmationResult(int a, int b, int c, Bundle d) { throw unused(); }
    @Override public int getFlagsForUid(int uid, int mask) { throw unused(); }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { throw unused(); }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not served by this stand-in");
    }
}
