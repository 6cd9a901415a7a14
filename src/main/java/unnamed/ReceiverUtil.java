/*
 * Provides static helpers: a no-op and a registerReceiver wrapper that marks the receiver as not
 * exported, so other apps cannot send broadcasts to it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class ReceiverUtil {

    /** 空操作。 */
    public static void noop() {
    }

    /** 以 RECEIVER_NOT_EXPORTED 注册广播接收器。 */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
