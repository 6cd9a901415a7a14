package unnamed;

import com.aldetro.apkguard.MainActivity;

/**
 * disable true runs pm disable-user for user 0; false revokes the overlay permission. The result is
 * logged and posted to the UI as TaskRunnable mode 0.
 */
public final class ShellCommandTask implements Runnable {
    public final MainActivity activity;
    public final boolean disable;
    public final String packageName;
    public final String label;

    public ShellCommandTask(MainActivity activity, String packageName, String label, boolean disable) {
        this.activity = activity;
        this.disable = disable;
        this.packageName = packageName;
        this.label = label;
    }

    @Override
        public final void run() {
        String target = this.packageName;
        String result;
        if (disable) {
            result = LockScanner.runShellCommand("pm", "disable-user", "--user", "0", target);
        } else {
            result = LockScanner.revokeOverlay(target);
        }
        // Newlines are flattened so the output stays on one log line.
        GuardLog.appendLog(this.activity, "[Shizuku] " + label + " " + target + " → " + result.replace("\n", " "));
        MainActivity.getUiHandler(this.activity).post(new TaskRunnable(this, result, 0));
    }
}
