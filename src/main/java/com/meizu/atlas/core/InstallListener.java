package com.meizu.atlas.core;

/**
 * Told how {@link AtlasCore#install(android.content.Context, InstallListener)} ended.
 */
public interface InstallListener {

    void onSuccess();

    void onError(String message);
}
