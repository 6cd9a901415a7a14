package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.aldetro.apkguard.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import phone.DocumentsStub;

/** The rules the scan verdicts rest on: scanApk's scores, the manifest parser, names, walk, throttle. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    static final File APKS = new File(System.getProperty("test.apks"));

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // the rain view asks for a frame after every frame
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("apkguard", 0).edit().putBoolean("agreed", true)
                .putBoolean("guide_shown", true).commit();
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void scanApkScoresLockerHighPlainAppNormalSelfSkippedBrokenFileNoted() throws Exception {
        ScanResult lock = LockScanner.scanApk(app, new File(APKS, "locker.apk"), "locker.apk", true);
        assertEquals(3, lock.riskLevel);
        assertFalse(lock.confirmed);
        assertEquals("高度可疑", lock.riskLabel());
        assertEquals("com.example.screenlock", lock.packageName);
        assertEquals("1.3", lock.versionName);
        assertTrue(lock.accessibility && lock.overlay && lock.lockScreen && lock.blocksBack
                && lock.deviceAdmin && lock.bootStart);
        assertTrue(lock.findings.contains("【旁证】声明了无障碍服务"));
        assertTrue(lock.findings.contains("【旁证】霸屏页面还把自己从最近任务里隐藏"));
        // empty hidden prefixes match nothing: no 【确诊】 line for an ordinary package name
        for (String f : lock.findings) assertFalse(f, f.startsWith("【确诊】"));
        assertEquals(3, lock.permissions.size());

        ScanResult plain = LockScanner.scanApk(app, new File(APKS, "notes.apk"), "notes.apk", true);
        assertEquals(0, plain.riskLevel);
        assertEquals("正常", plain.riskLabel());
        assertEquals("[没有命中任何已知的锁机/劫持特征]", plain.findings.toString());
        assertEquals("2.4.1", plain.versionName);
        assertEquals(new File(APKS, "notes.apk").length(), plain.fileSize);
        // nothing of a scanned file is left open (the host's archive reader, which holds it too, is kept out)
        File copy = tmp.newFile("copy.apk");
        Files.copy(new File(APKS, "locker.apk").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LockScanner.scanApk(new ContextWrapper(app) {
            @Override public PackageManager getPackageManager() {
                throw new UnsupportedOperationException();
            }
        }, copy, "copy.apk", true);
        assertEquals(0, openFiles(copy));

        // the app's own package (its resources.ap_ carries its manifest) is skipped
        ScanResult self = LockScanner.scanApk(app, new File(APKS.getParentFile(), "resources.ap_"), "self", true);
        assertEquals(0, self.riskLevel);
        assertEquals("[这是「APK 安检」自己，跳过]", self.findings.toString());

        File junk = tmp.newFile("junk.apk");
        try (FileOutputStream os = new FileOutputStream(junk)) {
            os.write("not a zip".getBytes());
        }
        ScanResult bad = LockScanner.scanApk(app, junk, "junk.apk", true);
        assertEquals(0, bad.riskLevel);
        assertEquals("", bad.packageName);
        assertTrue(bad.findings.toString(), bad.findings.get(0).endsWith("ZipException"));

        ScanResult confirmed = new ScanResult();
        confirmed.riskLevel = 3;
        confirmed.confirmed = true;
        assertEquals("确诊 · 锁机/勒索类", confirmed.riskLabel());
        confirmed.riskLevel = 2;
        assertEquals("可疑", confirmed.riskLabel());
        confirmed.riskLevel = 1;
        assertEquals("留意", confirmed.riskLabel());
    }

    /** How many of this process's file descriptors are open on f. */
    static long openFiles(File f) throws Exception {
        Path real = f.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void hashesAreHexAndAppListsGiveOneLinePerApp() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                LockScanner.sha256Hex("abc".getBytes()));
        LinkedHashSet<String> pkgs = new LinkedHashSet<>();
        for (int i = 0; i < 12; i++) pkgs.add("com.example.p" + i);
        StringBuilder sb = new StringBuilder();
        LockScanner.appendAppList(sb, app.getPackageManager(), pkgs, "无");
        String[] lines = sb.toString().split("\n");
        assertEquals(11, lines.length);
        assertEquals("   · com.example.p0（com.example.p0）", lines[0]);
        assertTrue(lines[9].trim().startsWith("·"));
        assertTrue(lines[10], lines[10].contains("2") && !lines[10].contains("·"));
        sb.setLength(0);
        LockScanner.appendAppList(sb, app.getPackageManager(), new LinkedHashSet<>(), "无");
        assertEquals("无\n", sb.toString());
    }

    @Test
    public void resourceParserReadsABinaryManifest() throws Exception {
        byte[] bin;
        try (ZipFile z = new ZipFile(new File(APKS, "locker.apk"))) {
            bin = LockScanner.readZipEntry(z, "AndroidManifest.xml");
        }
        TreeNode root = new ResourceParser().parse(bin);
        assertEquals("manifest", root.name);
        assertEquals("com.example.screenlock", root.getAttribute("package"));
        assertEquals("1.3", root.getAttribute("versionName"));
        assertEquals("26", root.findAll("uses-sdk").get(0).getAttribute("targetSdkVersion"));
        assertEquals(3, root.findAll("uses-permission").size());
        assertEquals("屏幕清理", root.findAll("application").get(0).getAttribute("label"));
        TreeNode act = root.findAll("activity").get(0);
        assertEquals("true", act.getAttribute("showWhenLocked"));
        assertEquals("false", act.getAttribute("exported"));
        TreeNode svc = root.findAll("service").get(0);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", svc.getAttribute("permission"));
        assertEquals("android.accessibilityservice.AccessibilityService",
                svc.findAll("action").get(0).getAttribute("name"));
        assertEquals(2, root.findAll("receiver").size());
        assertNull(root.getAttribute("nothing"));
        // data that is not binary XML gives no tree
        assertNull(new ResourceParser().parse("PK\u0003\u0004 text".getBytes()));
    }

    @Test
    public void nameOfKeepsSafeTailAndEndsInApk() {
        MainActivity a = main();
        String base = "content://" + DocumentsStub.AUTHORITY + "/document/";
        assertEquals("MyApp1.APK", MainActivity.fileNameOf(a, Uri.parse(base + Uri.encode("primary:Download/My App (1).APK"))));
        assertEquals("readme.txt.apk", MainActivity.fileNameOf(a, Uri.parse(base + "readme.txt")));
        assertEquals("unnamed.apk", MainActivity.fileNameOf(a, Uri.parse(base + Uri.encode("a/.."))));
        String longName = "x".repeat(70) + ".apk";
        assertEquals(longName.substring(longName.length() - 60), MainActivity.fileNameOf(a, Uri.parse(base + longName)));
    }

    @Test
    public void walkReadsFiveLevelsAndStopsEnteringPastSixty() throws Exception {
        DocumentsStub.register();
        MainActivity a = main();
        File deep = tmp.newFolder("deep");
        File dir = deep;
        for (int level = 0; level <= 5; level++) {
            new File(dir, "a" + level + (level == 1 ? ".APK" : ".apk")).createNewFile();
            new File(dir, "note.txt").createNewFile();
            dir = new File(dir, "L" + (level + 1));
            dir.mkdir();
        }
        assertEquals(5, walk(a, deep).size());

        File wide = tmp.newFolder("wide");
        for (int i = 0; i < 70; i++) new File(wide, String.format("f%02d.apk", i)).createNewFile();
        new File(wide, "sub").mkdir();
        new File(wide, "sub/late.apk").createNewFile();
        ArrayList<Uri> found = walk(a, wide);
        assertEquals(70, found.size());
        assertEquals(new File(wide, "f00.apk").getAbsolutePath(), DocumentsContract.getDocumentId(found.get(0)));
    }

    private static ArrayList<Uri> walk(MainActivity a, File root) {
        Uri tree = DocumentsStub.treeUri(root);
        ArrayList<Uri> found = new ArrayList<>();
        MainActivity.walkDocumentTree(a, tree,
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)), found);
        return found;
    }

    @Test
    public void externalIntentsAreThrottledToOnePer30Seconds() throws Exception {
        MainActivity a = main();
        Field ts = MainActivity.class.getDeclaredField("lastExternalTs");
        ts.setAccessible(true);
        ts.setLong(null, 0L);
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "看看 com.no.such.app");
        MainActivity.handleIntentFrom(a, share);
        MainActivity.handleIntentFrom(a, share);
        MainActivity.handleIntentFrom(a, new Intent(Intent.ACTION_MAIN));
        step();
        String out = MainActivity.getOutView(a).getText().toString();
        assertEquals(out, 1, out.split("没找到包名").length - 1);
        String log = GuardLog.readLog(a);
        assertEquals(log, 1, log.split("外部 Intent 过于频繁，已忽略").length - 1);

        ts.setLong(null, ts.getLong(null) - 31_000L); // the last accepted one is 31 s old
        MainActivity.handleIntentFrom(a, share);
        step();
        out = MainActivity.getOutView(a).getText().toString();
        assertEquals(out, 2, out.split("没找到包名").length - 1);
    }

    /** Runs the main looper a little (a drawn frame lifts the layout barrier that holds posts back). */
    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
