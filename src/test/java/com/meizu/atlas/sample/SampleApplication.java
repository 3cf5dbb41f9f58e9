package com.meizu.atlas.sample;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample plugin (manifest: src/test/plugin). Its classes note in EVENTS what is done to them.
 */
public class SampleApplication extends Application {
    public static final List<String> EVENTS = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        EVENTS.add("Application.onCreate");
    }
}
