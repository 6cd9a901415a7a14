package unnamed;

import android.os.IBinder;

import rikka.shizuku.Shizuku;

/**
 * Calls Shizuku.b() when the watched binder dies.
 */
public final class BinderDeathRecipient implements IBinder.DeathRecipient {
    @Override
    public final void binderDied() {
        Shizuku.b();
    }
}
