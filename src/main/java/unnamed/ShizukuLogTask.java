/*
 * Logs the outcome of a Shizuku command for one package as a single entry. It then posts a
 * BackgroundTask built from this task, with kind 1, to MainActivity's UI handler.
 */
package unnamed;

import com.aldetro.apkguard.MainActivity;

/** 把 Shizuku 命令结果写进日志，再向界面线程投递后续任务。 */
public final class ShizukuLogTask implements Runnable {

    public final MainActivity activity;
    public final String tag;
    public final String packageName;
    public final String detail;

    public ShizukuLogTask(MainActivity activity, String tag, String packageName, String detail) {
        this.activity = activity;
        this.tag = tag;
        this.packageName = packageName;
        this.detail = detail;
    }

    @Override
    public final void run() {
        MainActivity act = activity;

        // Newlines in the command output are replaced with spaces so the entry stays on one log
        // line.
        GuardLog.appendLog(act, "[Shizuku] " + tag + " " + packageName + " → " + detail.replace("\n", " "));
        MainActivity.getUiHandler(act).post(new BackgroundTask(this, 1));
    }
}
