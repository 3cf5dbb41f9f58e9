/*
 * Copies an APK's native libraries from its lib/ entries into one flat target folder, choosing for
 * each library the copy built for the device's primary ABI, or failing that its secondary ABI. The
 * entry point first tries a random-access pass over ZipFile; if that throws, it falls back to a
 * sequential pass over ZipInputStream that logs and swallows exceptions. Both passes skip any
 * entry whose name contains "../" and share findSoPath for ABI selection. A file of the same name
 * already in the target is deleted and replaced.
 */
package com.meizu.atlas.server.pm;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class NativeLibParser {

    /**
     * 128 KiB, used in the sequential pass both as the BufferedInputStream size and as the copy
     * buffer size.
     */
    private static final int BUFFER = 128 * 1024;
    private static final String TAG = NativeLibParser.class.getSimpleName();

    public static void extraNativeLibs(String apkSrc, String targetPath) {
        try {
            extraNativeLibs1(apkSrc, targetPath);
        } catch (Exception e) {
            // Reached when the ZipFile pass fails, including midway through copying; libraries it
            // already wrote stay in place, and the streaming pass deletes and rewrites each file
            // it selects.
            extraNativeLibs2(apkSrc, targetPath);
        }
    }

    public static void extraNativeLibs1(String apkSrc, String targetPath) throws Exception {
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(apkSrc);
            Enumeration<?> entries = zipfile.entries();
            // zipEntriesMap: entry path -> entry
            // abiPathMap: so name -> entry paths of that so for every abi
            Map<String, ZipEntry> zipEntriesMap = new HashMap<String, ZipEntry>();
            // Keyed by library file name, so lib/armeabi/libfoo.so and lib/x86/libfoo.so fall into
            // one set under libfoo.so; each TreeSet keeps its paths sorted, which fixes the order
            // findSoPath sees.
            Map<String, Set<String>> abiPathMap = new HashMap<String, Set<String>>(1);
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String absoluteEntryPath = entry.getName();
                // Such entries are logged and never considered for extraction.
                if (absoluteEntryPath.contains("../")) {
                    Log.d(TAG, "Path traversal attack prevented");
                    continue;
                }
                // Only files under lib/ are collected; directory entries and all other entries are
                // ignored.
                if (absoluteEntryPath.startsWith("lib/")
                        && !entry.isDirectory()) {
                    zipEntriesMap.put(absoluteEntryPath, entry);
                    File f = new File(absoluteEntryPath);
                    //f.getName(): xxx.so
                    Set<String> pathSet = abiPathMap.get(f.getName());
                    if (pathSet == null) {
                        pathSet = new TreeSet<String>();
                        abiPathMap.put(f.getName(), pathSet);
                    }
                    pathSet.add(absoluteEntryPath);
                }
            }

            // HashMap gives no fixed order, so libraries are copied in an arbitrary order, each
            // independently of the others.
            for (Iterator<String> it = abiPathMap.keySet().iterator(); it.hasNext(); ) {
                //so_name
                final String soName = it.next();
                Set<String> set = abiPathMap.get(soName);
                Log.e(TAG, ".so name=" + soName);
                // Null when no candidate lies under CPU_ABI or CPU_ABI2; such a library is not
                // copied at all.
                final String zipPath = findSoPath(set);
                if (zipPath == null)
                    continue;

                // The ABI folder is dropped: the file lands at targetPath/soName, so one library
                // name yields one file.
                File soFile = new File(targetPath, soName);
                if (soFile.exists()) {
                    soFile.delete();
                }

                FileOutputStream fos = null;
                InputStream inputStream = null;
                try {
                    inputStream = zipfile.getInputStream(zipEntriesMap.get(zipPath));
                    fos = new FileOutputStream(soFile);
                    byte[] buffer = new byte[8192];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    // Forces the bytes to storage before the copy is reported as done.
                    fos.getFD().sync();
                    Log.i(TAG,
                            String.format("copy so(%s) for %s to %s ok!", soName, zipPath, soFile.getPath()));

                } catch (Exception e) {
                    // A failed copy deletes its partial file and rethrows; the outer handler logs
                    // and rethrows again, so extraNativeLibs switches to the streaming pass.
                    Log.i(TAG, "interrupt, " + String.format("copy so(%s) for %s to %s failed!", soName, zipPath, soFile.getPath()) + ", delete this file later if exists.");
                    if (soFile.exists()) {
                        soFile.delete();
                    }
                    throw e;
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (Exception ignore) {
                    }

                    try {
                        if (fos != null)
                            fos.close();
                    } catch (Exception ignore) {
                    }
                }

            }
        } catch (final Exception e) {
            Log.w(TAG, e);
            throw e;
        } finally {
            if (zipfile != null)
                try {
                    zipfile.close();
                } catch (Exception ignore) {

                }
        }
    }


    /**
     * Reads the archive front to back and judges each entry alone with a one-element set, so every
     * lib/ entry under CPU_ABI or CPU_ABI2 is written; when a library exists for both ABIs, the
     * copy that appears later in the archive is the one that remains.
     */
    public static void extraNativeLibs2(String apkSrc, String targetPath) {
        ZipInputStream soZipStream = null;
        FileOutputStream fout = null;
        try{
            File file = new File(apkSrc);
            FileInputStream fins = new FileInputStream(file);
            CheckedInputStream checksum = new CheckedInputStream(fins, new CRC32());
            BufferedInputStream bins = new BufferedInputStream(checksum, BUFFER);
            soZipStream = new ZipInputStream(bins);
            ZipEntry soEntry = null;
            while ((soEntry = soZipStream.getNextEntry()) != null) {
                String absoluteEntryPath = soEntry.getName();
                if (absoluteEntryPath.contains("../")) {
                    Log.d(TAG, "Path traversal attack prevented");
                    continue;
                }
                if (absoluteEntryPath.startsWith("lib/") && !soEntry.isDirectory()) {
                    File f = new File(absoluteEntryPath);
                    //f.getName(): xxx.so
                    final String soName = f.getName();
                    Set<String> set = new TreeSet<String>();
                    set.add(absoluteEntryPath);
                    final String zipPath = findSoPath(set);
                    if (zipPath == null) {
                        continue;
                    }

                    if (soEntry.isDirectory()) {
                        File en = new File(targetPath, soName);
                        en.mkdirs();
                    } else {
                        File soFile = new File(targetPath, soName);
                        if (soFile.exists()) {
                            soFile.delete();
                        }

                        // Creates the target folder if it is missing before the output file is
                        // opened.
                        File fo = new File(soFile.getParent());
                        fo.mkdirs();

                        fout = new FileOutputStream(soFile);
                        int len = 0;
                        byte[] buffer = new byte[BUFFER];
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while ((len = soZipStream.read(buffer, 0, BUFFER)) != -1) {
                            fout.write(buffer, 0, len);
                        }

                        fout.flush();
                        fout.getFD().sync();
                        fout.close();
                        // Cleared after closing so the finally block does not close it a second
                        // time; a non-null value there means a copy was cut short.
                        fout = null;
                        Log.i(TAG,
                                String.format("copy so(%s) for %s to %s ok!", soName, zipPath, soFile.getPath()));

                    }

                }
            }
        }catch (Exception e){
            // Any failure ends the pass with a log entry and no exception; files written before
            // the failure are kept.
            Log.w(TAG,e);
            return;
        }finally {
            try {
                if (soZipStream != null)
                    soZipStream.close();
            } catch (Exception ignore) {

            }
            try {
                if (fout != null)
                    fout.close();
            } catch (Exception ignore) {

            }
        }
    }


    /**
     * Prefers a path in the lib/ folder of Build.CPU_ABI, then of Build.CPU_ABI2. Returns null for
     * an empty set or no match. The folder name must match whole: on an "armeabi" device,
     * lib/armeabi/libfoo.so is chosen and lib/armeabi-v7a/libfoo.so is not.
     */
    private static String findSoPath(Set<String> soPathSet) {
        if (soPathSet == null || soPathSet.size() <= 0) {
            return null;
        }


        for (final String soPath : soPathSet) {
            if (!TextUtils.isEmpty(Build.CPU_ABI)) {
                if (soPath.startsWith("lib/" + Build.CPU_ABI + "/")) {
                    return soPath;
                }
            }
        }

        for (final String soPath : soPathSet) {
            if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                if (soPath.startsWith("lib/" + Build.CPU_ABI2 + "/")) {
                    return soPath;
                }
            }
        }

        return null;
    }


}
