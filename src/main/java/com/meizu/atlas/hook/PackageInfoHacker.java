package com.meizu.atlas.hook;

import com.meizu.atlas.reflect.Reflect;

/**
 * Edits a LoadedApk (the framework's record of a loaded package).
 */
public class PackageInfoHacker {

    private final Object mLoadedApk;

    public PackageInfoHacker(Object loadedApk) {
        mLoadedApk = loadedApk;
    }

    /**
     * The package's classes then load through cl.
     */
    public void setClassLoader(ClassLoader cl) {
        Reflect.on(mLoadedApk).set("mClassLoader", cl);
    }
}
