/*
 * Scans an APK file for lock-screen-malware traits and turns them into a risk level with readable
 * findings. It also reports which installed apps hold powerful rights, and runs cleanup shell
 * commands through Shizuku. scanApk parses the binary manifest into a TreeNode tree and derives
 * capability flags from it. It hashes the signing certificate, optionally searches dex bytecode
 * for feature words, then combines hard hits, soft points and legitimacy points into a level. A
 * cosine-similarity check against two weight profiles can then adjust that level. Keyword tables
 * are decoded lazily into shared volatile caches. The confirmed-package and bad-signature lists
 * are stored in SharedPreferences as AES-GCM text under one AndroidKeyStore key.
 */
package unnamed;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.aldetro.apkguard.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import rikka.shizuku.Shizuku;

public abstract class LockScanner {
    /**
     * Base64-decodes the input and XORs byte i with xorKey[i % 8], then reads the result as UTF-8.
     * A null input returns null. Any thrown error returns an empty string rather than null, so
     * callers see "" and not an exception.
     */
    public static String decryptString(String enc) {
        if (enc == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(enc, 2);
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ xorKey[i % 8]);
            }
            return new String(data, "UTF-8");
        } catch (Throwable th) {
            return "";
        }
    }
    /**
     * The encoded tables on these lines are only read through decryptAll, which fills the matching
     * volatile caches below on first use.
     */
    public static final String[] encFeatureWordsA = {"", "", "", "", "", "", ""};
    public static final String[] encFeatureWordsB = {"", "", "", ""};
    public static final String[] encFeatureWordsC = {"", ""};
    public static final String[] encPackagePrefixes = {"", "", ""};
    public static final String[] encBrandKeywords = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Parallel to the brand keyword table: entry bi is the package expected for keyword bi.
     * scanApk indexes both arrays with the same bi, so the two must keep the same length (20
     * each).
     */
    public static final String[] officialPackages = {"", "com.tencent.tmgp.sgame", "com.tencent.mm", "com.tencent.mobileqq", "com.ss.android.ugc.aweme", "com.eg.android.AlipayGphone", "com.smile.gifmaker", "", "com.mojang.minecraftpe", "", "com.tencent.lolm", "", "com.netease.party", "", "com.xunmeng.pinduoduo", "com.sankuai.meituan", "com.jingdong.app.mall", "com.ss.android.article.news", "", "tv.danmaku.bili"};
    public static final byte[] xorKey = {};
    /**
     * These caches start null and are filled on first use. If two threads race, both decode and
     * write equal arrays, and volatile makes the stored reference visible to later readers.
     */
    public static volatile String[] featureWordsA = null;
    public static volatile String[] featureWordsB = null;
    public static volatile String[] featureWordsC = null;
    public static volatile String[] packagePrefixes = null;
    public static volatile String[] brandKeywords = null;
    /**
     * Profile of a typical lock-screen sample, one weight per slot of the 20-entry feature vector
     * built in scanApk (slot 0 accessibility through slot 19 Telegram lure).
     */
    public static final double[] weightsA = {1.0d, 1.0d, 1.0d, 1.0d, 0.2d, 1.0d, 0.3d, 0.3d, 0.2d, 0.2d, 0.2d, 0.2d, 0.2d, 0.3d, 0.1d, 1.0d, 1.0d, 0.9d, 0.8d, 0.5d};
    /**
     * Profile of an ordinary app over the same 20 slots. scanApk lowers the risk when the features
     * sit clearly closer to this profile than to weightsA.
     */
    public static final double[] weightsB = {0.3d, 0.35d, 0.4d, 0.1d, 0.0d, 0.05d, 0.35d, 0.1d, 0.55d, 0.3d, 0.15d, 0.1d, 0.65d, 0.55d, 0.15d, 0.0d, 0.0d, 0.0d, 0.05d, 0.05d};

    /**
     * Writes one "label（package）" line per entry in set order, using the installed app label when
     * PackageManager can resolve it and the package name otherwise. An empty set produces a single
     * line carrying emptyMsg instead.
     */
    public static void appendAppList(StringBuilder sb, PackageManager pm, LinkedHashSet<String> pkgs, String emptyMsg) {
        if (pkgs.isEmpty()) {
            sb.append("");
            sb.append(emptyMsg);
            sb.append("\n");
            return;
        }
        Iterator<String> it = pkgs.iterator();
        int n = 0;
        while (it.hasNext()) {
            String pkg = it.next();
            // The check fires on the eleventh element, so at most 10 lines print. With 13
            // packages, 10 lines are written and then the count 3 follows; exactly 10 packages
            // never reach this branch.
            if (n >= 10) {
                sb.append("");
                sb.append(pkgs.size() - 10);
                sb.append("\n");
                return;
            }
            String label = pkg;
            try {
                label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
            } catch (Throwable th) {
            }
            sb.append("   · ");
            sb.append(label);
            sb.append("（");
            sb.append(pkg);
            sb.append("）\n");
            n++;
        }
    }

    /**
     * Returns the three word groups concatenated in the order A, B, C. scanApk relies on that
     * layout: the first A entries are hard words, the next B are soft words, and the last two are
     * the Telegram words. With lengths 7, 4 and 2, the Telegram words sit at indexes 11 and 12.
     */
    public static String[] getAllFeatureWords() {
        if (featureWordsA == null) {
            featureWordsA = decryptAll(encFeatureWordsA);
        }
        String[] wordsA = featureWordsA;
        if (featureWordsB == null) {
            featureWordsB = decryptAll(encFeatureWordsB);
        }
        String[] wordsB = featureWordsB;
        if (featureWordsC == null) {
            featureWordsC = decryptAll(encFeatureWordsC);
        }
        String[] wordsC = featureWordsC;
        String[] all = new String[wordsA.length + wordsB.length + wordsC.length];
        System.arraycopy(wordsA, 0, all, 0, wordsA.length);
        System.arraycopy(wordsB, 0, all, wordsA.length, wordsB.length);
        System.arraycopy(wordsC, 0, all, wordsA.length + wordsB.length, wordsC.length);
        return all;
    }

    /**
     * Turns a colon-separated settings value of "package/class" entries into package names. The
     * LinkedHashSet drops duplicates and keeps first-seen order, so "a.b/.S:c.d/x.Y:a.b/.T"
     * becomes {a.b, c.d}. An entry that starts with "/" has slash index 0 and is kept whole.
     */
    public static LinkedHashSet<String> parseComponentSet(String raw) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (raw != null) {
            for (String c : raw.split(":")) {
                if (c != null && !c.isEmpty()) {
                    int slash = c.indexOf('/');
                    String pkg = slash > 0 ? c.substring(0, slash) : c;
                    set.add(pkg);
                }
            }
        }
        return set;
    }

    /**
     * Returns 1 when a line was written and 0 otherwise, so callers can add the results up into a
     * hit count.
     */
    public static int appendIfTrue(StringBuilder sb, boolean cond, String a, String b) {
        if (!cond) {
            return 0;
        }
        sb.append("");
        sb.append(a);
        sb.append("");
        sb.append(b);
        sb.append("\n");
        return 1;
    }

    /**
     * Decodes each element with decryptString into a new array of the same length. Null elements
     * stay null, and failed ones become "".
     */
    public static String[] decryptAll(String[] enc) {
        String[] out = new String[enc.length];
        for (int i = 0; i < enc.length; i++) {
            out[i] = decryptString(enc[i]);
        }
        return out;
    }

    /**
     * Hashes the first signer certificate of an installed package with SHA-256. Multi-signer
     * packages use the APK content signers, and single-signer ones use the certificate history. A
     * missing package, absent signing data or any error returns null. findInstalledLockApps and
     * addBadSignature both go through this method, so stored and compared hashes are made the same
     * way.
     */
    public static String getSignatureHash(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Signature[] sigs = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo != null) {
                    sigs = pi.signingInfo.hasMultipleSigners()
                            ? pi.signingInfo.getApkContentsSigners()
                            : pi.signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (pi.signatures != null) {
                    sigs = pi.signatures;
                }
            }
            if (sigs == null || sigs.length == 0) {
                return null;
            }
            return sha256Hex(sigs[0].toByteArray());
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Produces lowercase hex, two digits per byte, so a SHA-256 digest always gives 64 characters.
     * Masking with 255 stops negative bytes from sign-extending into longer hex.
     */
    public static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", new Object[]{Integer.valueOf(b & 255)}));
            }
            return sb.toString();
        } catch (Throwable th) {
            return null;
        }
    }
    /**
     * Hashes this app's own first signer and compares it, ignoring case, with a decoded reference
     * value. It returns true when there are no signatures or any error is thrown, so false appears
     * only when the hash was computed and differed.
     */
    public static boolean checkSignatureMatches(MainActivity a) {
        try {
            PackageManager pm = a.getPackageManager();
            Signature[] sigs = null;
            if (Build.VERSION.SDK_INT >= 28) {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(a.getPackageName(), 134217728);
                sigs = pi.signingInfo == null ? null : pi.signingInfo.getApkContentsSigners();
            } else {
                android.content.pm.PackageInfo pi2 = pm.getPackageInfo(a.getPackageName(), 64);
                sigs = pi2.signatures;
            }
            if (sigs == null || sigs.length == 0) {
                return true;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "", new Object[]{Byte.valueOf(b)}));
            }
            return sb.toString().equalsIgnoreCase(decryptString(""));
        } catch (Throwable th) {
            return true;
        }
    }
    public static ScanResult scanApk(Context ctx, File apkFile, String fileName, boolean alsoDeepScan) {
        // Every field is set before parsing starts, so a file that fails to open or parse still
        // yields a complete result with empty strings and lists.
        ScanResult r = new ScanResult();
        r.label = "";
        r.packageName = "";
        r.appLabel = "";
        r.versionName = "";
        r.fileSize = 0L;
        r.riskLevel = 0;
        r.confirmed = false;
        r.findings = new ArrayList<>();
        r.details = new ArrayList<>();
        r.permissions = new ArrayList<>();
        r.label = fileName;
        // File.length() returns 0 for a missing file. The small-app rule below requires a size
        // above 0, so such a file never counts as small.
        r.fileSize = apkFile.length();
        ArrayList<String> perms = new ArrayList<>();
        TreeNode root = null;
        ZipFile zip = null;
        boolean hasA11y = false;
        boolean hasDeviceAdmin = false;
        boolean hasShowOnLock = false;
        boolean hidesFromRecents = false;
        String appName = null;
        try {
            zip = new ZipFile(apkFile);
            // readZipEntry returns null for a missing or oversized manifest. Parsing is tried only
            // for 8 bytes or more, and a parse failure leaves root null, so every manifest-derived
            // flag stays false.
            byte[] manifestBin = readZipEntry(zip, "AndroidManifest.xml");
            if (manifestBin != null && manifestBin.length >= 8) {
                try {
                    ResourceParser parser = new ResourceParser();
                    parser.strings = new String[0];
                    parser.resourceIds = new int[0];
                    root = parser.parse(manifestBin);
                } catch (Throwable th) {
                    root = null;
                }
            }
            if (root != null) {
                // Attributes are looked up by local name. A missing package or versionName becomes
                // "", which later skips the prefix and brand checks because they test for an empty
                // package name.
                String pkg = root.getAttribute("package");
                if (pkg == null) {
                    pkg = "";
                }
                r.packageName = pkg;
                String vn = root.getAttribute("versionName");
                if (vn == null) {
                    vn = "";
                }
                r.versionName = vn;
                // Both permission element forms go into one list without deduplication. Only
                // contains() is used for the flag checks, but the details summary lists duplicates
                // twice.
                for (TreeNode node : root.findAll("uses-permission")) {
                    String name = node.getAttribute("name");
                    if (name != null) {
                        perms.add(name);
                    }
                }
                for (TreeNode node : root.findAll("uses-permission-sdk-23")) {
                    String name = node.getAttribute("name");
                    if (name != null) {
                        perms.add(name);
                    }
                }
                // When several application elements pass the label checks, the last one wins
                // because the loop keeps overwriting appName.
                for (TreeNode app : root.findAll("application")) {
                    String lb = app.getAttribute("label");
                    if (lb != null && !lb.startsWith("@") && !lb.startsWith("")) {
                        appName = lb;
                    }
                }
                // Accessibility is detected in two ways: by the bind permission on the service, or
                // by the service action inside any child intent filter.
                for (TreeNode service : root.findAll("service")) {
                    String perm = service.getAttribute("permission");
                    if (perm != null && perm.contains("BIND_ACCESSIBILITY_SERVICE")) {
                        hasA11y = true;
                    }
                    for (TreeNode intentFilter : service.children) {
                        for (TreeNode action : intentFilter.findAll("action")) {
                            String actionName = action.getAttribute("name");
                            if (actionName != null && actionName.contains("accessibilityservice.AccessibilityService")) {
                                hasA11y = true;
                            }
                        }
                    }
                }
                // A raw byte search on the manifest acts as a fallback when tree parsing misses
                // the action string. It only matches when the string is stored as UTF-8 bytes in
                // the binary XML.
                if (indexOfBytes(manifestBin, "android.accessibilityservice.AccessibilityService".getBytes("UTF-8")) >= 0) {
                    hasA11y = true;
                }
                // Device admin is flagged by the bind permission on a receiver or by a meta-data
                // name containing "device_admin" anywhere under it.
                for (TreeNode receiver : root.findAll("receiver")) {
                    String perm = receiver.getAttribute("permission");
                    if (perm != null && perm.contains("BIND_DEVICE_ADMIN")) {
                        hasDeviceAdmin = true;
                    }
                    for (TreeNode md : receiver.findAll("meta-data")) {
                        String mdName = md.getAttribute("name");
                        if (mdName != null && mdName.contains("device_admin")) {
                            hasDeviceAdmin = true;
                        }
                    }
                }
                for (TreeNode act : root.findAll("activity")) {
                    // Only the literal value "true" counts. An attribute stored as a reference or
                    // in another form is ignored.
                    if ("true".equals(act.getAttribute("showWhenLocked")) || "true".equals(act.getAttribute("turnScreenOn"))) {
                        hasShowOnLock = true;
                    }
                    if ("true".equals(act.getAttribute("excludeFromRecents"))) {
                        hidesFromRecents = true;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a file that is not a zip, is recorded as a finding with the
            // exception class name. Scoring still goes on with whatever flags were set before the
            // failure.
            r.findings.add("" + e.getClass().getSimpleName());
        }
        boolean hasOverlay = perms.contains("android.permission.SYSTEM_ALERT_WINDOW");
        boolean hasBoot = perms.contains("android.permission.RECEIVE_BOOT_COMPLETED");
        // Either of the two keyguard or status-bar permissions is enough to set the flag that is
        // stored as lockScreen.
        boolean hasExpandKl = perms.contains("android.permission.DISABLE_KEYGUARD") || perms.contains("android.permission.EXPAND_STATUS_BAR");
        int activityCount = 0;
        boolean hasLauncher = false;
        int target = 0;
        // A second pass over the tree gathers signs of a normal app: activity count, launcher
        // entry and target SDK. These feed legitScore and the suspRelax rule below.
        if (root != null) {
            try {
                activityCount = root.findAll("activity").size();
                for (TreeNode act : root.findAll("activity")) {
                    // An activity counts as a launcher entry if any intent filter has either the
                    // MAIN action or the LAUNCHER category; both are not required.
                    for (TreeNode intentFilter : act.children) {
                        for (TreeNode cat : intentFilter.findAll("category")) {
                            if ("android.intent.category.LAUNCHER".equals(cat.getAttribute("name"))) {
                                hasLauncher = true;
                            }
                        }
                        for (TreeNode action : intentFilter.findAll("action")) {
                            if ("android.intent.action.MAIN".equals(action.getAttribute("name"))) {
                                hasLauncher = true;
                            }
                        }
                    }
                }
                // If several uses-sdk elements exist, the last parsable targetSdkVersion wins. An
                // unparsable value keeps the previous one, which starts at 0.
                for (TreeNode sdk : root.findAll("uses-sdk")) {
                    String targetAttr = sdk.getAttribute("targetSdkVersion");
                    if (targetAttr != null) {
                        try {
                            target = Integer.parseInt(targetAttr);
                        } catch (Throwable th) {
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
        if (appName != null) {
            r.appLabel = appName;
        }
        r.permissions.addAll(perms);
        r.accessibility = hasA11y;
        r.overlay = hasOverlay;
        r.bootStart = hasBoot;
        r.lockScreen = hasExpandKl;
        r.deviceAdmin = hasDeviceAdmin;
        // blocksBack holds the showWhenLocked/turnScreenOn flag, not a back-key check.
        r.blocksBack = hasShowOnLock;
        r.requestInstall = perms.contains("android.permission.REQUEST_INSTALL_PACKAGES");
        r.readSms = perms.contains("android.permission.READ_SMS") || perms.contains("android.permission.RECEIVE_SMS");
        r.readContacts = perms.contains("android.permission.READ_CONTACTS");
        r.recordAudio = perms.contains("android.permission.RECORD_AUDIO");
        r.notificationListener = perms.contains("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE");
        r.usageStats = perms.contains("android.permission.PACKAGE_USAGE_STATS");
        r.readStorage = perms.contains("android.permission.READ_MEDIA_IMAGES") || perms.contains("android.permission.READ_EXTERNAL_STORAGE");
        r.location = perms.contains("android.permission.ACCESS_FINE_LOCATION") || perms.contains("android.permission.ACCESS_COARSE_LOCATION");
        r.callPhone = perms.contains("android.permission.CALL_PHONE");
        try {
            if (ctx.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0) != null) {
                int archiveTargetSdk = ctx.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0).applicationInfo.targetSdkVersion;
            }
        } catch (Throwable th2) {
        }
        // The scanner's own package returns early at level 0 with a single finding. The zip is
        // closed here because the normal close further down is never reached on this path.
        if ("com.aldetro.apkguard".equals(r.packageName)) {
            r.riskLevel = 0;
            r.findings.clear();
            r.findings.add("这是「APK 安检」自己，跳过");
            try {
                if (zip != null) zip.close();
            } catch (Throwable th) {
            }
            return r;
        }
        for (String p : perms) {
            p.startsWith("android.permission.");
        }
        // Each hard hit is conclusive on its own: any value above zero later forces level 3 with
        // confirmed set to true.
        int hardCount = 0;
        if (!r.packageName.isEmpty()) {
            if (packagePrefixes == null) {
                packagePrefixes = decryptAll(encPackagePrefixes);
            }
            for (String pref : packagePrefixes) {
                // Empty prefixes, including ones that failed to decode, are skipped, because every
                // package name starts with "".
                if (!pref.isEmpty() && r.packageName.startsWith(pref)) {
                    hardCount++;
                    r.findings.add("【确诊】包名前缀命中已知锁机生成器：" + pref + "*");
                }
            }
        }
        // Soft points add up from independent signals: brand mismatch +2 each, accessibility +1,
        // overlay +1, boot +1, keyguard +2, accessibility with overlay +2 more, device admin +3,
        // show-on-lock +5 or +3, hidden from recents +1, self-install +1, then +2 and +1 per dex
        // file and +2 for a small app.
        int softRealistic = 0;
        boolean brandFlag = false;
        // The brand check needs both a package name and a literal app label. Each keyword found in
        // the label whose expected package differs adds 2 points and sets brandFlag.
        if (!r.packageName.isEmpty() && appName != null) {
            if (brandKeywords == null) {
                brandKeywords = decryptAll(encBrandKeywords);
            }
            String[] keywords = brandKeywords;
            for (int bi = 0; bi < keywords.length; bi++) {
                if (appName.contains(keywords[bi]) && !r.packageName.equals(officialPackages[bi])) {
                    softRealistic += 2;
                    r.findings.add("" + appName + "」，官方包名应为 " + officialPackages[bi] + "" + r.packageName);
                    brandFlag = true;
                }
            }
        }
        if (hasA11y) {
            softRealistic++;
            r.findings.add("【旁证】声明了无障碍服务");
        }
        if (hasOverlay) {
            softRealistic++;
            r.findings.add("【旁证】申请悬浮窗（可在任何界面之上盖一层）");
        }
        if (hasBoot) {
            softRealistic++;
            r.findings.add("【旁证】开机自启");
        }
        if (hasExpandKl) {
            softRealistic += 2;
            r.findings.add("");
        }
        if (hasA11y && hasOverlay) {
            softRealistic += 2;
            r.findings.add("");
        }
        if (hasDeviceAdmin) {
            softRealistic += 3;
            r.findings.add("");
        }
        if (hasShowOnLock) {
            r.findings.add("【旁证】有 Activity 声明 showWhenLocked / turnScreenOn");
            // An app that asks for no permissions yet shows over the lock screen scores 5. With
            // any permission declared it scores 3.
            if (perms.isEmpty()) {
                softRealistic += 5;
                r.findings.add("【旁证】一个危险权限都不要，只求霸屏：最原始的锁机形态");
            } else {
                softRealistic += 3;
            }
        }
        if (hidesFromRecents && hasShowOnLock) {
            softRealistic++;
            r.findings.add("【旁证】霸屏页面还把自己从最近任务里隐藏");
        }
        if (perms.contains("android.permission.REQUEST_INSTALL_PACKAGES")) {
            softRealistic++;
            r.findings.add("【旁证】可自己拉起安装界面");
        }
        String certSha = null;
        // The signing certificate is read from the archive file itself, not from an installed
        // package. On older platforms, or when signingInfo is absent, the legacy signatures array
        // is used.
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archiveInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES)
                    : pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo != null) {
                Signature[] sigs = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || archiveInfo.signingInfo == null)
                        ? archiveInfo.signatures
                        : (archiveInfo.signingInfo.hasMultipleSigners()
                                ? archiveInfo.signingInfo.getApkContentsSigners()
                                : archiveInfo.signingInfo.getSigningCertificateHistory());
                if (sigs != null && sigs.length != 0) {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] digest = md.digest(sigs[0].toByteArray());
                    StringBuilder hb = new StringBuilder();
                    for (byte b : digest) {
                        // Formatting a Byte with %02x prints negative values as their unsigned
                        // two-digit form (−1 gives "ff"), so this matches what sha256Hex produces.
                        hb.append(String.format(Locale.US, "%02x", new Object[]{Byte.valueOf(b)}));
                    }
                    certSha = hb.toString();
                }
            }
        } catch (Throwable th4) {
        }
        if (certSha != null) {
            // Only the first 16 hex characters go into the details, while the full 64-character
            // hash is used for the comparison.
            r.details.add("" + certSha.substring(0, 16) + "");
            if (certSha.equalsIgnoreCase(decryptString(""))) {
                hardCount++;
                r.findings.add("【确诊】证书与已知锁机样本 " + decryptString("") + "");
            }
        }
        boolean hasAssetCfg = false;
        boolean hasDexScan = false;
        boolean hasTelegramLure = false;
        // The deep scan needs an open zip and the caller's opt-in. Without it, hasAssetCfg,
        // hasDexScan and hasTelegramLure stay false in the feature vector.
        if (zip != null && alsoDeepScan) {
            try {
                byte[] cfg = readZipEntry(zip, "assets/cfg.bin");
                // The config asset must be longer than 8 bytes. Its first 4 bytes, read one char
                // per byte, are compared with two decoded reference headers.
                if (cfg != null && cfg.length > 8) {
                    String head = new String(cfg, 0, 4, "ISO-8859-1");
                    if (head.equals(decryptString("")) || head.equals(decryptString(""))) {
                        hardCount++;
                        hasAssetCfg = true;
                        r.findings.add("" + head + "" + decryptString("") + "");
                    }
                }
                Enumeration<? extends ZipEntry> en = zip.entries();
                int dexCount = 0;
                while (true) {
                    if (en.hasMoreElements()) {
                        ZipEntry ze = en.nextElement();
                        String entryName = ze.getName();
                        // Only entries named like classes*.dex with a declared size of at most
                        // 14680064 bytes are scanned. An unknown size (−1) also passes this check.
                        if (entryName.startsWith("classes") && entryName.endsWith(".dex") && ze.getSize() <= 14680064) {
                            dexCount++;
                            // getAllFeatureWords has already filled the A and B caches, so the
                            // null checks that follow find them set.
                            String[] words = getAllFeatureWords();
                            if (featureWordsA == null) {
                                featureWordsA = decryptAll(encFeatureWordsA);
                            }
                            String[] wordsA = featureWordsA;
                            if (featureWordsB == null) {
                                featureWordsB = decryptAll(encFeatureWordsB);
                            }
                            String[] wordsB = featureWordsB;
                            boolean[] found = scanDexForKeywords(zip, ze, words);
                            int wi = 0;
                            // Each dex file adds at most one hard hit, for the first hard word
                            // found in it. Two dex files that both contain hard words add 2 to
                            // hardCount and give two findings.
                            while (true) {
                                if (wi >= wordsA.length) {
                                    break;
                                }
                                if (found[wi]) {
                                    hardCount++;
                                    r.findings.add("【确诊】字节码里出现锁机特征词「" + wordsA[wi] + "");
                                    hasDexScan = true;
                                    break;
                                }
                                wi++;
                            }
                            int wi2 = 0;
                            // The soft words sit right after the A words in the found array, hence
                            // the offset. At most one soft finding (+2) is added per dex file.
                            while (true) {
                                if (wi2 >= wordsB.length) {
                                    break;
                                } else if (found[wordsA.length + wi2]) {
                                    softRealistic += 2;
                                    r.findings.add("【旁证】字节码里出现「" + wordsB[wi2] + "");
                                    break;
                                } else {
                                    wi2++;
                                }
                            }
                            // The last two feature words point users to a Telegram channel
                            if (found[words.length - 2] || found[words.length - 1]) {
                                softRealistic++;
                                hasTelegramLure = true;
                                r.findings.add("【旁证】把用户往 Telegram 频道引");
                            }
                        }
                    } else {
                        // Reached once the entries run out. It records how many dex files were
                        // examined, including 0 when none matched the name pattern.
                        r.details.add("" + dexCount + "");
                        break;
                    }
                }
            } catch (Throwable throwable) {
            }
        }
        try {
            // Closed here on every path except the early return for the scanner's own package.
            if (zip != null) zip.close();
        } catch (Throwable th) {
        }
        boolean smallApp = false;
        // The small-app rule needs a known size under 307200 bytes and a literal label. The first
        // word found in the label adds 2 points and sets smallApp.
        if (r.fileSize > 0 && r.fileSize < 307200 && appName != null) {
            boolean keywordHit = false;
            for (String word : new String[]{"", "", "", "", "", "", "", "", "", ""}) {
                if (appName.contains(word)) {
                    keywordHit = true;
                    break;
                }
            }
            if (keywordHit) {
                softRealistic += 2;
                r.findings.add("【旁证】整包只有 " + (r.fileSize / 1024) + "" + appName + "");
                smallApp = true;
            }
        }
        // Signals that the package looks like an ordinary, full-sized app
        int legitScore = r.fileSize > 2097152 ? 1 : 0;
        // legitScore ranges from 0 to 5: one point each for a size above 2097152 bytes, at least 3
        // activities, a launcher entry, target SDK 29 or higher, and having none of the four
        // hallmark flags.
        if (activityCount >= 3) {
            legitScore++;
        }
        if (hasLauncher) {
            legitScore++;
        }
        if (target >= 29) {
            legitScore++;
        }
        if (!hasA11y && !hasOverlay && !hasDeviceAdmin && !hasShowOnLock) {
            legitScore++;
        }
        // A launcher app larger than 1048576 bytes that targets SDK 29 or higher loses 2 soft
        // points, floored at 0, before the level is chosen.
        boolean suspRelax = hasLauncher && r.fileSize > 1048576 && target >= 29;
        if (suspRelax) {
            softRealistic = Math.max(0, softRealistic - 2);
        }
        // Capability vector compared against the lock-screen profile and the normal-app profile
        double[] features = {hasA11y ? 1.0d : 0.0d, hasOverlay ? 1.0d : 0.0d, hasBoot ? 1.0d : 0.0d, hasExpandKl ? 1.0d : 0.0d, hasDeviceAdmin ? 1.0d : 0.0d, hasShowOnLock ? 1.0d : 0.0d, perms.contains("android.permission.REQUEST_INSTALL_PACKAGES") ? 1.0d : 0.0d, r.readSms ? 1.0d : 0.0d, r.readContacts ? 1.0d : 0.0d, r.recordAudio ? 1.0d : 0.0d, r.notificationListener ? 1.0d : 0.0d, r.usageStats ? 1.0d : 0.0d, r.readStorage ? 1.0d : 0.0d, r.location ? 1.0d : 0.0d, r.callPhone ? 1.0d : 0.0d, hasAssetCfg ? 1.0d : 0.0d, hasDexScan ? 1.0d : 0.0d, smallApp ? 1.0d : 0.0d, brandFlag ? 1.0d : 0.0d, hasTelegramLure ? 1.0d : 0.0d};
        // Only accessibility and overlay set gives a simA of about 0.47 and a simB of about 0.35.
        // Neither adjustment below fires, because simA is not above 0.85 and simB does not exceed
        // simA.
        double simA = cosineSimilarity(features, weightsA);
        double simB = cosineSimilarity(features, weightsB);
        r.details.add("AI 相似度：锁机样本 " + formatPercent(simA) + "" + formatPercent(simB));
        // Levels are tested in order: any hard hit gives 3 (confirmed); at least 6 soft points
        // with no legit points gives 3 (unconfirmed); net of 3 or more gives 2; at least 2 soft
        // points gives 1; otherwise 0. For example, soft 5 reduced to 3 with legit 3 gives net 0,
        // which ends at level 1.
        int net = softRealistic - legitScore;
        if (hardCount > 0) {
            r.riskLevel = 3;
            r.confirmed = true;
        } else if (softRealistic >= 6 && legitScore == 0) {
            r.riskLevel = 3;
            r.confirmed = false;
        } else if (net >= 3) {
            r.riskLevel = 2;
        } else if (softRealistic >= 2) {
            r.riskLevel = 1;
        } else {
            r.riskLevel = 0;
        }
        // Similarity only adjusts unconfirmed results, and at most one direction applies. It
        // raises to 2 when simA is above 0.85 and leads simB by more than 0.15. Otherwise it drops
        // one level when simB leads simA by more than 0.05, which can take level 3 down to 2.
        if (hardCount == 0) {
            if (simA > 0.85d && simA - simB > 0.15d && r.riskLevel < 2) {
                r.riskLevel = 2;
                r.findings.add("【AI】能力画像与已知锁机样本高度相似（" + formatPercent(simA) + "");
            } else if (simB > simA + 0.05d && r.riskLevel > 0) {
                r.riskLevel--;
                r.findings.add("【AI】能力画像更像正常应用（" + formatPercent(simB) + "），风险下调一档");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(hardCount);
        sb.append("");
        sb.append(softRealistic);
        sb.append("");
        sb.append(legitScore);
        sb.append(suspRelax ? "（已扣减：像正经应用）" : "");
        r.details.add(sb.toString());
        StringBuilder sb2 = new StringBuilder();
        for (String perm : perms) {
            // Keeps only the text after the last dot, so "android.permission.CAMERA" is shown as
            // "CAMERA". A name without a dot is kept whole.
            String name = perm.substring(perm.lastIndexOf('.') + 1);
            if (sb2.length() > 0) {
                sb2.append(", ");
            }
            sb2.append(name);
        }
        if (sb2.length() > 0) {
            r.details.add("" + sb2);
        }
        // Guarantees at least one finding, so the caller never shows an empty list for a clean
        // package.
        if (r.findings.isEmpty()) {
            r.findings.add("没有命中任何已知的锁机/劫持特征");
        }
        return r;
    }
    /**
     * Walks only the length of the shorter array. Returns 0 when either vector has zero length,
     * which avoids dividing by zero for an APK with no flags set.
     */
    public static double cosineSimilarity(double[] x, double[] y) {
        double dot = 0.0d, nx = 0.0d, ny = 0.0d;
        for (int i = 0; i < x.length && i < y.length; i++) {
            dot += x[i] * y[i];
            nx += x[i] * x[i];
            ny += y[i] * y[i];
        }
        if (nx == 0.0d || ny == 0.0d) {
            return 0.0d;
        }
        return dot / (Math.sqrt(nx) * Math.sqrt(ny));
    }

    public static String formatPercent(double v) {
        // Rounds to the nearest whole percent: 0.4658 becomes "47%" and 0.855 becomes "86%".
        long p = Math.round(v * 100.0d);
        StringBuilder sb = new StringBuilder();
        sb.append(p);
        sb.append("%");
        return sb.toString();
    }
    /**
     * Streams the dex entry in 65536-byte chunks and searches each window for every needle not yet
     * found. A match anywhere in the stream sets that keyword's slot. Reading stops at end of
     * stream, at the 64 MiB budget, or once every keyword is found. An error stops early and
     * returns whatever was found so far.
     */
    public static boolean[] scanDexForKeywords(ZipFile zf, ZipEntry ze, String[] keywords) {
        boolean[] found = new boolean[keywords.length];
        int maxK = 1;
        byte[][] needles = new byte[keywords.length][];
        InputStream is = null;
        try {
            for (int i = 0; i < keywords.length; i++) {
                // Needles are matched as UTF-8 bytes, and maxK tracks the longest one to size the
                // carried tail. It starts at 1, so the tail is never negative.
                needles[i] = keywords[i].getBytes("UTF-8");
                if (needles[i].length > maxK) {
                    maxK = needles[i].length;
                }
            }
            is = zf.getInputStream(ze);
            byte[] buf = new byte[65536];
            byte[] tail = new byte[0];
            long budget = 64L * 1024 * 1024;
            while (true) {
                int n = is.read(buf);
                if (n <= 0) {
                    break;
                }
                // The budget is reduced before the check, so the chunk that reaches 64 MiB is
                // dropped without being scanned.
                budget -= n;
                if (budget <= 0) {
                    break;
                }
                // Keep the last (longest needle - 1) bytes so matches across chunk borders are found
                byte[] window = new byte[tail.length + n];
                System.arraycopy(tail, 0, window, 0, tail.length);
                System.arraycopy(buf, 0, window, tail.length, n);
                for (int j = 0; j < needles.length; j++) {
                    if (!found[j] && indexOfBytes(window, needles[j]) >= 0) {
                        found[j] = true;
                    }
                }
                // With a longest needle of 10 bytes, 9 bytes are carried over. A word split 4
                // bytes into one chunk and 6 into the next is then whole in the next window.
                int keep = Math.min(maxK - 1, window.length);
                byte[] newTail = new byte[keep];
                System.arraycopy(window, window.length - keep, newTail, 0, keep);
                tail = newTail;
                boolean all = true;
                int k = 0;
                while (true) {
                    if (k >= found.length) {
                        break;
                    } else if (!found[k]) {
                        all = false;
                        break;
                    } else {
                        k++;
                    }
                }
                if (all) {
                    break;
                }
            }
            is.close();
        } catch (Throwable th) {
            try {
                if (is != null) is.close();
            } catch (Throwable ignored) {
            }
        }
        return found;
    }
    /**
     * Reads a whole zip entry into memory, or returns null when it is missing, larger than 8388608
     * bytes, or fails to read. The size is checked both from the header and by counting the bytes
     * actually read, so an entry with an unknown or understated size is still capped.
     */
    public static byte[] readZipEntry(ZipFile zf, String name) {
        InputStream is = null;
        try {
            ZipEntry e = zf.getEntry(name);
            if (e == null || e.getSize() > 8388608) {
                return null;
            }
            is = zf.getInputStream(e);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            while (true) {
                int n = is.read(buf);
                if (n <= 0) {
                    break;
                }
                total += n;
                if (total > 8388608) {
                    is.close();
                    return null;
                }
                bos.write(buf, 0, n);
            }
            is.close();
            return bos.toByteArray();
        } catch (Throwable th) {
            try {
                if (is != null) is.close();
            } catch (Throwable ignored) {
            }
            return null;
        }
    }
    /**
     * Plain byte-by-byte search that returns the first match position. It returns −1 for a null
     * input, an empty needle, or a needle longer than the haystack, since the outer loop then
     * never runs.
     */
    public static int indexOfBytes(byte[] hay, byte[] needle) {
        if (hay == null || needle == null || needle.length == 0) {
            return -1;
        }
        for (int i = 0; i <= hay.length - needle.length; i++) {
            boolean ok = true;
            int j = 0;
            while (true) {
                if (j >= needle.length) {
                    break;
                } else if (hay[i + j] != needle[j]) {
                    ok = false;
                    break;
                } else {
                    j++;
                }
            }
            if (ok) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Prefers the encrypted newline-joined value and skips blank lines. If it is absent or cannot
     * be decrypted, it falls back to the older plain string set and re-saves that set in encrypted
     * form, which also removes the old key. Any error yields whatever was gathered so far.
     */
    public static HashSet<String> loadConfirmedSet(Context c) {
        HashSet<String> s = new HashSet<>();
        try {
            SharedPreferences p = c.getSharedPreferences("apkguard", Context.MODE_PRIVATE);
            String enc = p.getString("confirmed_enc", null);
            if (enc != null) {
                String dec = decryptAesGcm(enc);
                if (dec != null) {
                    for (String k : dec.split("\n")) {
                        String k2 = k.trim();
                        if (!k2.isEmpty()) {
                            s.add(k2);
                        }
                    }
                    return s;
                }
            }
            Set<String> legacy = p.getStringSet("confirmed", null);
            if (legacy != null) {
                s.addAll(legacy);
                if (!s.isEmpty()) {
                    saveConfirmedSet(c, s);
                }
            }
        } catch (Throwable th) {
        }
        return s;
    }
    /**
     * Writes only when encryption succeeded; otherwise the stored value is left as it was. apply()
     * persists the change asynchronously.
     */
    public static void saveConfirmedSet(Context c, HashSet<String> s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (String k : s) {
                sb.append(k).append("\n");
            }
            String enc = encryptAesGcm(sb.toString());
            if (enc != null) {
                c.getSharedPreferences("apkguard", Context.MODE_PRIVATE)
                        .edit().putString("confirmed_enc", enc).remove("confirmed").apply();
            }
        } catch (Throwable th) {
        }
    }
    /**
     * Expects "v1:" followed by Base64 of a 12-byte IV and then ciphertext with a 128-bit tag. A
     * string without the prefix is returned unchanged. Data of 12 bytes or fewer, a tag mismatch,
     * or a missing key all return null.
     */
    public static String decryptAesGcm(String stored) {
        if (!stored.startsWith("v1:")) {
            return stored;
        }
        try {
            byte[] all = Base64.decode(stored.substring(3), Base64.NO_WRAP);
            if (all.length <= 12) {
                return null;
            }
            byte[] iv = new byte[12];
            System.arraycopy(all, 0, iv, 0, 12);
            Cipher cp = Cipher.getInstance("AES/GCM/NoPadding");
            cp.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
            byte[] pt = cp.doFinal(all, 12, all.length - 12);
            return new String(pt, "UTF-8");
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Rebuilds the colon-separated accessibility setting without the entries whose package equals
     * pkg, keeping the others in order. If nothing was removed, it returns early without running a
     * command. When no entries remain, it writes the literal "null" through the Shizuku shell.
     */
    public static String disableAccessibility(Context ctx, String pkg) {
        try {
            String old = Settings.Secure.getString(ctx.getContentResolver(), "enabled_accessibility_services");
            if (old == null) {
                old = "";
            }
            StringBuilder kept = new StringBuilder();
            boolean found = false;
            for (String c : old.split(":")) {
                if (c != null && !c.isEmpty()) {
                    int slash = c.indexOf('/');
                    String p = slash > 0 ? c.substring(0, slash) : c;
                    if (p.equals(pkg)) {
                        found = true;
                    } else {
                        if (kept.length() > 0) {
                            kept.append(':');
                        }
                        kept.append(c);
                    }
                }
            }
            if (!found) {
                return "它本来就没开无障碍";
            }
            String newVal = kept.toString();
            String out = runShellCommand("settings", "put", "secure", "enabled_accessibility_services", newVal.isEmpty() ? "null" : newVal);
            return "已拔掉无障碍 → " + out.replace("\n", " ").trim();
        } catch (Throwable th) {
            return "拔无障碍失败：" + th.getClass().getSimpleName();
        }
    }

    /**
     * Sets the overlay app-op of the package to ignore through the Shizuku shell and returns the
     * command's output text.
     */
    public static String revokeOverlay(String pkg) {
        return runShellCommand("appops", "set", pkg, "SYSTEM_ALERT_WINDOW", "ignore");
    }

    /**
     * Any error, such as the Shizuku binder not being available, is treated as not granted.
     */
    public static boolean hasShizukuPermission() {
        try {
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Starts the process through Shizuku's newProcess, which is looked up by reflection and made
     * accessible. It collects all stdout lines, then all stderr lines prefixed "[err] ", then
     * "exit=N". On an exception it appends the class name and message instead, so callers always
     * get a string.
     */
    public static String runShellCommand(String... argv) {
        StringBuilder sb = new StringBuilder();
        try {
            Method m = Shizuku.class.getDeclaredMethod("newProcess", String[].class, String[].class, String.class);
            m.setAccessible(true);
            Process p = (Process) m.invoke(null, argv, null, null);
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while (true) {
                String l = r.readLine();
                if (l == null) {
                    break;
                }
                sb.append(l).append("\n");
            }
            BufferedReader er = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while (true) {
                String l2 = er.readLine();
                if (l2 == null) {
                    break;
                }
                sb.append("[err] ").append(l2).append("\n");
            }
            r.close();
            er.close();
            int code = p.waitFor();
            sb.append("exit=").append(code);
        } catch (Throwable th) {
            sb.append("").append(th.getClass().getSimpleName()).append(" ").append(th.getMessage());
        }
        return sb.toString();
    }

    /**
     * Copies only the file at sourceDir into backup/<package>.apk under the app's external files
     * directory, overwriting any earlier copy. On success it returns the path and size in KiB;
     * otherwise it returns text with the exception class name.
     */
    public static String backupApk(Context ctx, String pkg) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            File src = new File(ai.sourceDir);
            File dir = new File(ctx.getExternalFilesDir(null), "backup");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File dst = new File(dir, pkg + ".apk");
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            byte[] buf = new byte[65536];
            while (true) {
                int n = fis.read(buf);
                if (n <= 0) {
                    break;
                }
                fos.write(buf, 0, n);
            }
            fis.close();
            fos.close();
            return dst.getAbsolutePath() + " (" + (dst.length() / 1024) + "";
        } catch (Throwable th) {
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (Throwable ignored) {
            }
            return "".concat(th.getClass().getSimpleName());
        }
    }

    /**
     * Returns immediately when no bad signatures are stored, so installed packages are not
     * enumerated. Otherwise every installed package except this app is hashed and kept in
     * enumeration order when its hash is in the stored set.
     */
    public static LinkedHashSet<String> findInstalledLockApps(Context ctx) {
        HashSet<String> bad = loadBadSignatures(ctx);
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (bad.isEmpty()) {
            return out;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                if (ai.packageName != null && !ai.packageName.equals(ctx.getPackageName())) {
                    String sig = getSignatureHash(ctx, ai.packageName);
                    if (sig != null && bad.contains(sig)) {
                        out.add(ai.packageName);
                    }
                }
            }
        } catch (Throwable th) {
        }
        return out;
    }

    public static String uninstallForUser(String pkg) {
        // Removes the package for user 0 only, through the Shizuku shell.
        return runShellCommand("pm", "uninstall", "--user", "0", pkg);
    }

    /**
     * Adds the package's signer hash to the stored set and rewrites the whole set encrypted. It
     * does nothing when the hash is unknown or already present. The log line with the first 12 hex
     * characters is written after the save attempt, whether or not encryption succeeded.
     */
    public static void addBadSignature(Context ctx, String pkg) {
        String sig = getSignatureHash(ctx, pkg);
        if (sig == null) {
            return;
        }
        HashSet<String> s = loadBadSignatures(ctx);
        if (s.contains(sig)) {
            return;
        }
        s.add(sig);
        try {
            StringBuilder sb = new StringBuilder();
            for (String k : s) {
                sb.append(k).append("\n");
            }
            String enc = encryptAesGcm(sb.toString());
            if (enc != null) {
                ctx.getSharedPreferences("apkguard", Context.MODE_PRIVATE)
                        .edit().putString("bad_signatures_enc", enc).apply();
            }
        } catch (Throwable th) {
        }
        GuardLog.appendLog(ctx, "" + sig.substring(0, 12) + "" + pkg + "");
    }
    /**
     * The keystore key requires randomized encryption, so the cipher picks its own IV. The IV is
     * prepended to the ciphertext, and decryptAesGcm reads the first 12 bytes back as that IV.
     */
    public static String encryptAesGcm(String plain) {
        try {
            Cipher cp = Cipher.getInstance("AES/GCM/NoPadding");
            cp.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cp.getIV();
            byte[] ct = cp.doFinal(plain.getBytes("UTF-8"));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            return "v1:" + Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Loads the AES key under a fixed alias, or creates a 256-bit GCM/NoPadding key on first use.
     * If the key is ever lost, existing stored text can no longer be decrypted and the load
     * methods return empty sets.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias("apkguard_store_v1")) {
            return (SecretKey) ks.getKey("apkguard_store_v1", null);
        }
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("apkguard_store_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding").setKeySize(256).setRandomizedEncryptionRequired(true).build();
        kg.init(spec);
        return kg.generateKey();
    }

    /**
     * Unlike loadConfirmedSet there is no plain-text fallback. An absent or undecryptable value
     * gives an empty set.
     */
    public static HashSet<String> loadBadSignatures(Context ctx) {
        HashSet<String> s = new HashSet<>();
        try {
            SharedPreferences p = ctx.getSharedPreferences("apkguard", Context.MODE_PRIVATE);
            String enc = p.getString("bad_signatures_enc", null);
            if (enc != null) {
                String dec = decryptAesGcm(enc);
                if (dec != null) {
                    for (String k : dec.split("\n")) {
                        String k2 = k.trim();
                        if (!k2.isEmpty()) {
                            s.add(k2);
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
        return s;
    }
    /**
     * Gathers accessibility and notification-listener packages from secure settings, active device
     * admins from DevicePolicyManager, and overlay and usage-stats holders from AppOps. AppOps is
     * checked only for non-system apps other than this one. Each group is printed with
     * appendAppList, then apps holding both accessibility and overlay are listed together.
     */
    public static String buildAccessibilityReport(Context ctx) {
        StringBuilder sb = new StringBuilder();
        PackageManager pm = ctx.getPackageManager();
        String self = ctx.getPackageName();
        LinkedHashSet<String> accessibility = parseComponentSet(Settings.Secure.getString(ctx.getContentResolver(), "enabled_accessibility_services"));
        LinkedHashSet<String> notifAccess = parseComponentSet(Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners"));
        ArrayList<String> admins = new ArrayList<>();
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> al = dpm.getActiveAdmins();
            if (al != null) {
                for (ComponentName cn : al) {
                    admins.add(cn.getPackageName());
                }
            }
        } catch (Throwable th) {
            // On failure the error text is added as an entry, so the device-admin section shows it
            // and the closing admin warning also fires.
            admins.add("".concat(th.getClass().getSimpleName()));
        }
        ArrayList<String> overlay = new ArrayList<>();
        ArrayList<String> usage = new ArrayList<>();
        try {
            AppOpsManager aom = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                String pkg = ai.packageName;
                if (!self.equals(pkg) && (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    try {
                        if (aom.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, ai.uid, pkg) == AppOpsManager.MODE_ALLOWED) {
                            overlay.add(pkg);
                        }
                    } catch (Throwable th2) {
                    }
                    try {
                        if (aom.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, ai.uid, pkg) == AppOpsManager.MODE_ALLOWED) {
                            usage.add(pkg);
                        }
                    } catch (Throwable th3) {
                    }
                }
            }
        } catch (Throwable e) {
            sb.append("");
            sb.append(e.getMessage());
            sb.append("\n");
        }
        // This app is removed from the settings-based sets. The AppOps lists already exclude it
        // through the loop condition.
        accessibility.remove(self);
        notifAccess.remove(self);
        sb.append("【无障碍服务】能读取屏幕内容、模拟点击，锁机软件的必经之路\n");
        appendAppList(sb, pm, accessibility, "没有任何应用开启，很好");
        sb.append("\n【悬浮窗授权】可以在任何界面之上盖一层（只列第三方）\n");
        appendAppList(sb, pm, new LinkedHashSet<>(overlay), "没有任何应用持有");
        sb.append("");
        appendAppList(sb, pm, new LinkedHashSet<>(admins), "没有任何应用注册，很好");
        sb.append("\n【通知监听】能读你所有通知（验证码、聊天）\n");
        appendAppList(sb, pm, notifAccess, "没有任何应用开启");
        sb.append("\n【使用情况访问】知道你在用哪个 App（只列第三方）\n");
        appendAppList(sb, pm, new LinkedHashSet<>(usage), "没有任何应用持有");
        ArrayList<String> danger = new ArrayList<>();
        // The intersection keeps accessibility order. Because overlay holds only non-system apps,
        // a system accessibility service never lands in this list.
        for (String pkg : accessibility) {
            if (overlay.contains(pkg)) {
                danger.add(pkg);
            }
        }
        sb.append("");
        if (!danger.isEmpty()) {
            sb.append("");
            sb.append(danger.size());
            sb.append(" 个应用同时握有无障碍 + 悬浮窗：\n");
            for (String pkg : danger) {
                sb.append("   ");
                String label = pkg;
                try {
                    label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
                } catch (Throwable th4) {
                }
                sb.append(label);
                sb.append("");
                sb.append(pkg);
                sb.append("");
            }
            sb.append("   这种组合等于把屏幕的控制权交出去了，如果来路不明，建议立刻关掉。\n");
        } else {
            sb.append("没有应用同时握有无障碍 + 悬浮窗，暂时安全。\n");
        }
        if (!admins.isEmpty()) {
            sb.append("注意：有应用注册了设备管理器，它能直接锁屏，先确认是不是你自己授权过的。\n");
        }
        return sb.toString();
    }

    /**
     * Returns an empty string when nothing suspicious is found; otherwise each problem is a clause
     * ending in "；".
     */
    public static String buildSecurityReport(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        boolean debug = false;
        try {
            debug = Debug.isDebuggerConnected();
        } catch (Throwable th) {
        }
        if (debug) {
            sb.append("调试器已附加；");
        }
        boolean traced = false;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/self/status"));
            while (true) {
                String l = br.readLine();
                if (l == null) {
                    break;
                } else if (l.startsWith("TracerPid:")) {
                    // Any TracerPid value other than "0" means another process is tracing this
                    // one.
                    traced = !l.substring("TracerPid:".length()).trim().equals("0");
                    break;
                }
            }
        } catch (Throwable th2) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable th3) {
                }
            }
        }
        if (traced) {
            sb.append("进程被动态跟踪；");
        }
        if (!checkSignatureMatches(a)) {
            sb.append("安装包签名与原版不符（可能被重新打包）；");
        }
        String installer = null;
        try {
            PackageManager pm = a.getPackageManager();
            String self = a.getPackageName();
            if (Build.VERSION.SDK_INT >= 30) {
                installer = pm.getInstallSourceInfo(self).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(self);
            }
        } catch (Throwable th4) {
        }
        // A null or empty installer is never flagged. Any other installer is flagged unless its
        // name contains one of the three listed substrings.
        if (installer != null && !installer.isEmpty() && !installer.contains("vending") && !installer.contains("packageinstaller") && !installer.contains("apkguard")) {
            sb.append("安装来源异常：");
            sb.append(installer);
            sb.append("");
        }
        return sb.toString();
    }

}
