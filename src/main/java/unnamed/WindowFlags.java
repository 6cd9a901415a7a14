/*
 * Static helpers that let RescueActivity appear over the lock screen and turn the screen on.
 */
package unnamed;

import com.aldetro.apkguard.RescueActivity;

public abstract class WindowFlags {

    public static void showWhenLocked(RescueActivity act) {
        act.setShowWhenLocked(true);
    }

    public static void turnScreenOn(RescueActivity act) {
        act.setTurnScreenOn(true);
    }
}
