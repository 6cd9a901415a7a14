package unnamed;

import java.util.ArrayList;

/**
 * One APK's verdict as LockScanner.scanApk fills it: what the file is, what its manifest declares,
 * the risk level 0-3 and the lines that explain it. MainActivity.emit counts and prints it.
 */
public final class ScanResult {
    /** The caller's display name: a file name, or "label（package）" for an installed app. */
    public String label = "";
    public String packageName = "";
    /** The application label the manifest claims, when it is plain text. */
    public String appLabel = "";
    public String versionName = "";
    public long fileSize;
    /** 0 normal, 1 note, 2 suspicious, 3 high risk. */
    public int riskLevel;
    /** Risk 3 from a hard hit (confirmed sample), not from the sum of soft signs. */
    public boolean confirmed;
    /** Verdict lines, the deciding one first. */
    public ArrayList<String> findings = new ArrayList<>();
    public ArrayList<String> details = new ArrayList<>();
    public ArrayList<String> permissions = new ArrayList<>();
    public boolean accessibility;
    public boolean overlay;
    public boolean lockScreen;
    public boolean blocksBack;
    public boolean deviceAdmin;
    public boolean bootStart;
    public boolean requestInstall;
    public boolean readSms;
    public boolean readContacts;
    public boolean recordAudio;
    public boolean notificationListener;
    public boolean usageStats;
    public boolean readStorage;
    public boolean location;
    public boolean callPhone;

    public String riskLabel() {
        switch (riskLevel) {
            case 3:
                return confirmed ? "确诊 · 锁机/勒索类" : "高度可疑";
            case 2:
                return "可疑";
            case 1:
                return "留意";
            default:
                return "正常";
        }
    }
}
