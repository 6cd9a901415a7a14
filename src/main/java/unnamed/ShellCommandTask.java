package unnamed;

import com.aldetro.apkguard.MainActivity;

/**
 * enable true runs pm disable-user for user 0; false revokes the overlay permission. The result is
 * logged and posted to the UI as TaskRunnable mode 0.
 */
public final class ShellCommandTask implements Runnable {
    public final MainActivity activity;
    public final boolean enable;
    public final String packageName;
    public final String label;

    public ShellCommandTask(MainActivity activity, String packageName, String label, boolean enable) {
        this.activity = activity;
        this.enable = enable;
        this.packageName = packageName;
        this.label = label;
    }

    @Override
        public final void run() {
        boolean action = this.enable;
        String target = this.packageName;
        String result;
        if (action) {
            result = LockScanner.runShellCommand("pm", "disable-user", "--user", "0", target);
        } else {
            result = LockScanner.revokeOverlay(target);
        }
        String outcome = result;
        String tag = this.label;
        // Newlines are flattened so the output stays on one log line.
        GuardLog.appendLog(this.activity, "[Shizuku] " + tag + " " + target + " → " + outcome.replace("\n", " "));
        MainActivity.getUiHandler(this.activity).post(new TaskRunnable(this, outcome, 0));
    }
}
