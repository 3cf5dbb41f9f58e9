package com.raltaFen.zuB721Ay;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, kept for code that has no Context at hand.
 */
public class C0reC0ntext extends Application {

    private static C0reC0ntext sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static C0reC0ntext getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return getApplicationContext();
    }
}
