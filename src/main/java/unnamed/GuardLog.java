/*
 * Appends timestamped lines to guard.log in the internal files directory, mirrors each line to the
 * app's external directory, and reads the internal copy back. appendLog and readLog are static
 * synchronized, so they share the class monitor, which DialogClickListener also takes when
 * deleting the logs. Each copy gets its own size cap, checked before the write. Failures are
 * swallowed: appending never throws, and reading returns a message instead.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 操作日志：双写到内部 files 目录和外部 app 专属目录。
public abstract class GuardLog {

    /**
     * SimpleDateFormat is not thread-safe. This shared instance is used only inside appendLog,
     * which holds the class lock. The pattern has no year.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);

    public static synchronized void appendLog(Context ctx, String msg) {
        // A null context drops the message silently.
        if (ctx == null) return;

        try {
            File f = new File(ctx.getFilesDir(), "guard.log");
            // 超过 200KB 只留最后 300 行
            if (f.length() > 200 * 1024) trimLog(f);
            String line = timeFormat.format(new Date()) + "  " + msg + "\n";
            FileOutputStream fos = new FileOutputStream(f, true);
            try {
                fos.write(line.getBytes("UTF-8"));
            } finally {
                fos.close();
            }

            // Separate try: a failure on the external copy does not affect the internal line
            // already written.
            try {
                // 外部专属目录：超过 400KB 直接删掉重写
                File d = ctx.getExternalFilesDir(null);
                if (d != null) {
                    if (!d.exists()) d.mkdirs();
                    File ef = new File(d, "guard.log");
                    if (ef.length() > 400 * 1024) ef.delete();
                    FileOutputStream efos = new FileOutputStream(ef, true);
                    try {
                        efos.write(line.getBytes("UTF-8"));
                    } finally {
                        efos.close();
                    }
                }
            } catch (Throwable th) {
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Reads the whole file into memory. It is not synchronized itself and relies on appendLog
     * holding the class lock. The kept lines go to a side file that replaces the log only once
     * written, so a failed write leaves the log as it was.
     */
    public static void trimLog(File f) {
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            byte[] buf = new byte[(int) raf.length()];
            raf.readFully(buf);
            raf.close();
            // split drops trailing empty strings, so the final newline does not create an extra
            // line.
            String[] lines = new String(buf, "UTF-8").split("\n");
            int keep = Math.max(0, lines.length - 300);
            StringBuilder sb = new StringBuilder();
            for (int i = keep; i < lines.length; i++) {
                sb.append(lines[i]);
                sb.append("\n");
            }
            File tmp = new File(f.getPath() + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp, false);
            try {
                fos.write(sb.toString().getBytes("UTF-8"));
            } finally {
                fos.close();
            }
            tmp.renameTo(f);
        } catch (Throwable th) {
        }
    }

    public static synchronized String readLog(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), "guard.log");
            // A missing file and an empty file both return the same placeholder text.
            if (!f.exists()) return "还没有日志。";
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            byte[] buf = new byte[(int) raf.length()];
            raf.readFully(buf);
            raf.close();
            String s = new String(buf, "UTF-8");
            return s.isEmpty() ? "还没有日志。" : s;
        } catch (Throwable th) {
            // Any read error becomes a message string, so callers always get text to display.
            return "读日志失败：" + th.getMessage();
        }
    }
}
