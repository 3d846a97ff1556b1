/*
 * Turns each incoming Firebase data message into a system notification that opens MainActivity.
 * The message's data map is wrapped in a JSONObject. "title" and "message" become the notification
 * text, and an optional "data" value travels as the "url" extra. On Android O and later, a
 * high-importance channel is created first, because notifications there need a channel. Every
 * notification uses id 0, so a new message replaces any notification still on screen.
 */
package com.nordafen.progen.redxtodas;

import android.support.v4.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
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
        // Only the data map is read; any separate notification payload in the message is ignored
        // here.
        JSONObject json = new JSONObject(remoteMessage.getData());

        Intent intent = new Intent(this, MainActivity.class);
        try {
            String data = json.optString("data");
            // optString returns an empty string for a missing key, so the url extra is added only
            // when data has content.
            if ((data != null) && (!data.equals(""))) {
                intent.putExtra("url", data);
            }
            // CLEAR_TOP drops any activities above an existing MainActivity instead of stacking
            // another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT, so each message's url replaces the last one's
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


            NotificationCompat.Builder builder;
            // Creating a channel with an id that already exists is allowed, so this runs for every
            // message. However, importance and light settings are not changed once the channel
            // exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                String NOTIFICATION_CHANNEL_ID = "com.nordafen.progen.redxtodas";

                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Red x Todas", NotificationManager.IMPORTANCE_HIGH);

                mChannel.setDescription("Alerta de Red x Todas");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);

                mNotificationManager.createNotificationChannel(mChannel);

                builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

                // getString throws if title or message is missing; the exception skips the
                // notification and is caught below.
                builder.setContentTitle(json.getString("title"));
                builder.setContentText(json.getString("message"));
                builder.setAutoCancel(true);
                builder.setSound(defaultSoundUri);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.drawable.icon_notification);
                builder.setColor(Color.RED);
            } else {
                builder = new NotificationCompat.Builder(this);
                builder.setContentTitle(json.getString("title"));
                builder.setContentText(json.getString("message"));
                builder.setAutoCancel(true);
                builder.setSound(defaultSoundUri);
                builder.setContentIntent(pendingIntent);
                // Lollipop and later also get an accent colour from the launcher-background colour
                // resource; older versions get only the icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.icon_notification);

                    builder.setColor(getResources().getColor(R.color.ic_launcher_background));
                } else {
                    builder.setSmallIcon(R.drawable.icon_notification);
                }
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, builder.build());
        }
        catch (JSONException e) {
            // A missing title or message ends here, and no notification is posted.
            e.printStackTrace();
        }
    }
}
