package com.meizu.atlas.core;

import android.content.Context;

/**
 * Names the directories that plugins keep their files in.
 */
public interface IPluginDirManager {

    String getRootDir(Context context);

    String getPluginSignatureDir(Context context);

    String getPluginDalvikCacheDir(Context context);

    String getPluginSignatureFile(Context context, int sigId);

    String getPluginNativeLibraryDir(Context context);

    String getPluginDataDir(Context context);
}
