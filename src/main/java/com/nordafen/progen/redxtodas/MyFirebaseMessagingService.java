package com.nordafen.progen.redxtodas;

import a.b.d.a.b0;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService
        extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String str = "Data: " + remoteMessage.getData();


        JSONObject json = new JSONObject(remoteMessage.getData());

        Intent intent = new Intent(this, MainActivity.class);
        try {
            String data = json.getString("data");
            if ((data != null) && (!data.equals(""))) {
                intent.putExtra("url", data);
            }
            // FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(67108864);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 1073741824);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(2);


            b0.c_2 builder;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");

                String NOTIFICATION_CHANNEL_ID = "com.nordafen.progen.redxtodas";

                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Red x Todas", 4);

                mChannel.setDescription("Alerta de Red x Todas");
                mChannel.enableLights(true);
                mChannel.setLightColor(-65536);

                mNotificationManager.createNotificationChannel(mChannel);

                builder = new b0.c_2(this, NOTIFICATION_CHANNEL_ID);

                builder.b((CharSequence) json.getString("title"));
                builder.a((CharSequence) json.getString("message"));
                builder.a(true);
                builder.a(defaultSoundUri);
                builder.a(pendingIntent);
                builder.c(R.drawable.icon_notification);
                builder.a(-65536);
            } else {
                builder = new b0.c_2(this);
                builder.b((CharSequence) json.getString("title"));
                builder.a((CharSequence) json.getString("message"));
                builder.a(true);
                builder.a(defaultSoundUri);
                builder.a(pendingIntent);
                if (Build.VERSION.SDK_INT >= 21) {
                    builder.c(R.drawable.icon_notification);

                    builder.a(getResources().getColor(R.color.ic_launcher_background));
                } else {
                    builder.c(R.drawable.icon_notification);
                }
            }
            ((NotificationManager) getSystemService("notification")).notify(0, builder.a());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
