/*
 * Invokes a stored Shizuku listener when run. Action 0 treats it as a binder-received listener and
 * any other code as a binder-dead listener, so a listener whose type doesn't match its code throws
 * ClassCastException.
 */
package unnamed;

import rikka.shizuku.Shizuku;

public final class ShizukuCallbackRunner implements Runnable {
    public final int action;
    public final Object listener;

    public ShizukuCallbackRunner(Object listener, int action) {
        this.action = action;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ((Shizuku.OnBinderReceivedListener) this.listener).onBinderReceived();
                return;
            default:
                ((Shizuku.OnBinderDeadListener) this.listener).onBinderDead();
                return;
        }
    }
}
