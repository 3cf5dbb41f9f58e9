package com.meizu.atlas.sample;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class SampleService extends Service {
    public static final Binder BINDER = new Binder();
    public static SampleService instance;

    @Override
    public void onCreate() {
        instance = this;
        SampleApplication.EVENTS.add("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SampleApplication.EVENTS.add("onStartCommand " + startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        SampleApplication.EVENTS.add("onBind");
        return BINDER;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SampleApplication.EVENTS.add("onUnbind");
        return true;
    }

    @Override
    public void onDestroy() {
        SampleApplication.EVENTS.add("onDestroy");
    }
}
