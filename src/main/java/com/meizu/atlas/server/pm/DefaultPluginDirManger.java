/*
 * Supplies the on-disk folders for plugin files, all under a Plugin folder beside the app's cache
 * directory, and creates each folder when it is requested; signature locations are reported as
 * null.
 */
package com.meizu.atlas.server.pm;

import android.content.Context;

import com.meizu.atlas.core.IPluginDirManager;

import java.io.File;

public class DefaultPluginDirManger implements IPluginDirManager {

    /**
     * Shared by all instances and set once, from the first Context passed in; later calls with
     * other contexts reuse it.
     */
    private static File sRootDir;

    private static void init(Context context) {
        if (sRootDir == null) {
            sRootDir = new File(context.getCacheDir().getParentFile(), "Plugin");
            enforceDirExists(sRootDir);
        }
    }

    private static String enforceDirExists(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    @Override
    public String getRootDir(Context context) {
        init(context);
        // Checked again on every call, so the root folder is recreated if it was deleted after
        // init.
        return enforceDirExists(sRootDir);
    }

    @Override
    public String getPluginSignatureDir(Context context) {
        return null;
    }

    @Override
    public String getPluginDalvikCacheDir(Context context) {
        return enforceDirExists(new File(getRootDir(context), "dalvik-cache"));
    }

    @Override
    public String getPluginSignatureFile(Context context, int sigId) {
        return null;
    }

    @Override
    public String getPluginNativeLibraryDir(Context context) {
        return enforceDirExists(new File(getRootDir(context), "lib"));
    }

    @Override
    public String getPluginDataDir(Context context) {
        return enforceDirExists(new File(getRootDir(context), "data/"));
    }
}
