package com.meizu.atlas.server.am.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The host's stand-in service: every start or bind of a plugin service arrives here with the
 * plugin intent under key_deliver_intent, and each lifecycle call is handed to ServcesManager,
 * which runs the plugin service itself.
 */
public class ProxyService extends Service {
    private static final String TAG = "ProxyService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ServcesManager.getDefault().onStart(this, intent, flags, startId);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            return ServcesManager.getDefault().onBind(this, intent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        try {
            ServcesManager.getDefault().onRebind(this, intent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        try {
            return ServcesManager.getDefault().onUnbind(intent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            ServcesManager.getDefault().onTaskRemoved(this, rootIntent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onDestroy() {
        ServcesManager.getDefault().onDestroy();
        super.onDestroy();
    }
}
