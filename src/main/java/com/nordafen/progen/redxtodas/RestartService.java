package com.nordafen.progen.redxtodas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class RestartService
        extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.loadPreferences(context.getSharedPreferences(AppHelper.preferencesName, 0));

        if (AppHelper.isTrackingActive()) {
            Intent serviceIntent = new Intent(context, AlertaService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
