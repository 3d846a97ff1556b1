/*
 * Broadcast receiver that reloads saved preferences and, when AppHelper reports tracking as
 * active, starts AlertaService again. On Android O and later it uses startForegroundService,
 * because the platform restricts background service starts there; the service must then call
 * startForeground promptly.
 */
package com.nordafen.progen.redxtodas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class RestartService
        extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.loadPreferences(context.getSharedPreferences(AppHelper.preferencesName, Context.MODE_PRIVATE));

        if (AppHelper.isTrackingActive()) {
            Intent serviceIntent = new Intent(context, AlertaService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
