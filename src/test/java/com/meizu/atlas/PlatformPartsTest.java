/*
 * Robolectric tests of separate platform pieces. They cover native library extraction from an APK
 * by two routes, proxy activity choice by orientation, and class loader rewriting on a JVM that
 * refuses it. They also cover the package manager and Libcore hooks, plugin directory layout, and
 * the file, component name, property, user id and main thread helpers. Inputs are built in a
 * temporary folder or come from the Robolectric host application. Build's ABI fields and Libcore's
 * os are restored after the tests that change them.
 */
package com.meizu.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.meizu.atlas.hook.ClassLoaderHacker;
import com.meizu.atlas.server.am.ProxyActivityCollection;
import com.meizu.atlas.server.pm.DefaultPluginDirManger;
import com.meizu.atlas.server.pm.NativeLibParser;
import com.meizu.atlas.server.proxy.LibCoreProxy;
import com.meizu.atlas.server.proxy.PackageManagerProxy;
import com.meizu.atlas.utils.ComponentNameComparator;
import com.meizu.atlas.utils.FileTools;
import com.meizu.atlas.utils.SystemPropertiesCompat;
import com.meizu.atlas.utils.ThreadUtils;
import com.meizu.atlas.utils.UserHandleCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlatformPartsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context host = RuntimeEnvironment.getApplication();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Extracts an APK of the given entries (path, content) with the ZipFile way and the stream
     * way, into one folder each.
     */
    private File[] extractBothWays(String[][] entries) throws Exception {
        // The APK is a plain zip whose entries are written in the given order with UTF-8 contents.
        File apk = File.createTempFile("libs", ".apk", temp.getRoot());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        File zipFileWay = temp.newFolder();
        File streamWay = temp.newFolder();
        // Each route extracts into its own folder, so one route's output cannot satisfy the
        // other's assertions.
        NativeLibParser.extraNativeLibs1(apk.getPath(), zipFileWay.getPath());
        NativeLibParser.extraNativeLibs2(apk.getPath(), streamWay.getPath());
        return new File[]{zipFileWay, streamWay};
    }

    @Test
    public void nativeLibsOfThisAbiAreExtractedBothWays() throws Exception {
        // There is one entry for this ABI, two for mips, and one whose path climbs out of the ABI
        // folder with two .. steps. Only the first should come out as a file.
        String[][] entries = {{"lib/mips/libfoo.so", "other"}, {"lib/" + Build.CPU_ABI + "/libfoo.so", "host"},
                {"lib/mips/libbar.so", "other"}, {"lib/" + Build.CPU_ABI + "/../../libevil.so", "evil"}};
        for (File dir : extractBothWays(entries)) {
            assertEquals("host", read(new File(dir, "libfoo.so")));
            assertFalse(new File(dir, "libbar.so").exists());
            // The climbing entry must not appear in the folder as libevil.so. The mips-only
            // libbar.so must not appear either.
            assertFalse(new File(dir, "libevil.so").exists());
        }

        // An armeabi device takes its own copy, not the armeabi-v7a one whose folder name starts alike.
        String abi = Build.CPU_ABI;
        String abi2 = Build.CPU_ABI2;
        // Build's ABI fields are static and set by reflection, and the finally block restores
        // them. CPU_ABI2 is x86, so neither entry matches the secondary ABI.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "x86");
        try {
            for (File dir : extractBothWays(new String[][]{{"lib/armeabi/libfoo.so", "armeabi"}, {"lib/armeabi-v7a/libfoo.so", "v7a"}})) {
                // armeabi is a prefix of armeabi-v7a, so the armeabi content proves the folder was
                // matched exactly.
                assertEquals("armeabi", read(new File(dir, "libfoo.so")));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", abi2);
        }
    }

    @Test
    public void proxyActivityFollowsOrientation() {
        // Aligned by index with orientations. SENSOR maps to the config-changes proxy, and
        // UNSPECIFIED maps to the plain proxy.
        String[] expected = {"OrientationLProxyActivity", "OrientationPProxyActivity", "ConfigChangesProxyActivity", "ProxyActivity"};
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED};
        for (int i = 0; i < orientations.length; i++) {
            ActivityInfo info = new ActivityInfo();
            info.screenOrientation = orientations[i];
            String proxy = ProxyActivityCollection.resolveProxyActivity(info);
            assertEquals("com.meizu.atlas.server.am." + expected[i], proxy);
            assertTrue(ProxyActivityCollection.isProxyActivity(proxy));
        }
        // Only the full class name is recognised. A simple name and null both give false, and null
        // does not throw.
        assertFalse(ProxyActivityCollection.isProxyActivity("ProxyActivity"));
        assertFalse(ProxyActivityCollection.isProxyActivity(null));
    }

    /**
     * From Java 12 on the JVM hides ClassLoader's fields from reflection, so here the rewrite
     * fails, and the failure is only logged.
     */
    @Test
    public void classLoaderRewriteFailureIsOnlyLogged() {
        ClassLoader parent = getClass().getClassLoader();
        URLClassLoader origin = new URLClassLoader(new URL[0], parent);
        ClassLoaderHacker.insertParent(origin, new URLClassLoader(new URL[0], null));
        ClassLoaderHacker.setParent(origin, null);
        // An unchanged parent shows both rewrites failed. One log entry under each tag shows each
        // failure was logged once.
        assertSame(parent, origin.getParent());
        assertEquals(1, ShadowLog.getLogsForTag("insertParent").size());
        assertEquals(1, ShadowLog.getLogsForTag("setParent").size());
    }

    @Test
    public void contextPackageManagerIsPointedAtTheHookedOne() {
        PackageManagerProxy.install(host);
        PackageManager packageManager = host.getPackageManager();
        // Clearing mPM forces fixContextPackageManager to set it. The result is then checked
        // against ActivityThread's package manager, which install has hooked.
        ReflectionHelpers.setField(packageManager, "mPM", null);
        PackageManagerProxy.fixContextPackageManager(host);
        assertSame(ActivityThread.getPackageManager(), ReflectionHelpers.getField(packageManager, "mPM"));
    }

    @Test
    public void libCoreOsIsProxied() {
        // Libcore.os is a wrapper whose own os field is what the proxy replaces. The test saves
        // the inner object, installs the hook, reads the replacement and puts the saved object
        // back.
        Object parent = ReflectionHelpers.getStaticField(libcore.io.Libcore.class, "os");
        Object os = ReflectionHelpers.getField(parent, "os");
        LibCoreProxy.install(host);
        Object hooked = ReflectionHelpers.getField(parent, "os");
        ReflectionHelpers.setField(parent, "os", os);
        assertTrue(Proxy.getInvocationHandler(hooked) instanceof LibCoreProxy);
    }

    @Test
    public void pluginDirsLieUnderOneRoot() {
        DefaultPluginDirManger dirs = new DefaultPluginDirManger();
        // The root is a Plugin folder beside the cache folder, under the app's data folder.
        File root = new File(host.getCacheDir().getParentFile(), "Plugin");
        assertEquals(root.getPath(), dirs.getRootDir(host));
        // After the getter, the native library folder exists as a directory. The signature folder
        // is null rather than a path.
        assertTrue(new File(dirs.getPluginNativeLibraryDir(host)).isDirectory());
        assertEquals(new File(root, "data").getPath(), dirs.getPluginDataDir(host));
        assertNull(dirs.getPluginSignatureDir(host));
    }

    @Test
    public void utilsDoWhatTheySay() throws Exception {
        File dir = temp.newFolder("tree");
        File a = new File(dir, "a");
        FileTools.writeToFile("abc".getBytes(StandardCharsets.UTF_8), a);
        File b = new File(dir, "b");
        FileTools.copyFile(a, b);
        // moveFile reports success, and the moved file keeps the bytes that copyFile took from a.
        assertTrue(FileTools.moveFile(b.getPath(), new File(dir, "c").getPath()));
        assertEquals("abc", read(new File(dir, "c")));
        // deleteDir removes a non-empty tree, including the folder itself.
        assertTrue(FileTools.deleteDir(dir));
        assertFalse(dir.exists());

        ComponentNameComparator comparator = new ComponentNameComparator();
        // A relative class name starting with a dot is taken in its package, so both names compare
        // equal. null sorts before any name.
        assertEquals(0, comparator.compare(new ComponentName("com.a", ".Main"), new ComponentName("com.a", "com.a.Main")));
        assertTrue(comparator.compare(null, new ComponentName("com.a", ".Main")) < 0);
        // An unset property yields the given default.
        assertEquals("fallback", SystemPropertiesCompat.get("atlas.unset", "fallback"));
        assertEquals(0, UserHandleCompat.getCallingUserId());

        List<Boolean> ran = new ArrayList<Boolean>();
        // The task is queued, not run inline, so the list is still empty right after the call.
        // Idling the main looper runs it, and it sees itself on the main thread.
        ThreadUtils.doOnMainThread(() -> ran.add(ThreadUtils.isMainThread()));
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, ran.get(0));
    }
}
