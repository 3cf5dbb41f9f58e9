package com.meizu.atlas.sample;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SampleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SampleApplication.EVENTS.add("onReceive " + intent.getAction());
    }
}
