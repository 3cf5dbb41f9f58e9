package com.meizu.atlas.loader;

import dalvik.system.DexClassLoader;

/**
 * Loads a plugin APK's classes and native libraries.
 */
public class ApkClassLoader extends DexClassLoader {

    public ApkClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
