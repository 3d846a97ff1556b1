/*
 * Keeps an alert running as a foreground service. onStartCommand connects a Play services location
 * client, starts two timers and may place one phone call. Every location fix is posted to
 * SetAlarm, whose reply supplies the alert id and a phone list; the first valid reply sends an SMS
 * with the coordinates to each phone, and the SMS timer repeats it every minute. If no valid reply
 * has arrived by the first timer tick, the SMS uses phones 1 to 3 stored in AppHelper instead. The
 * static coordinates let AlertaActivity send the last position when it closes the alert.
 */
package com.nordafen.progen.redxtodas;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertaService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    // Client
    GoogleApiClient locationClient;

    /**
     * Shared with AlertaActivity. It holds the last position passed to sendLocation (0 before
     * any), and that position is what the SMS text reports.
     */
    static double latitude = 0;
    static double longitude = 0;

    /**
     * Entries carry the number under "p" and a boolean under "n"; entries whose "n" is true get no
     * SMS. The list is filled from the server reply or from the fallback phones.
     */
    JSONArray phones = new JSONArray();
    /**
     * Becomes true after the first SMS round and is reset only in onDestroy. From then on,
     * sendLocation leaves further sending to the timer.
     */
    Boolean smsInProgress = false;
    /**
     * Stays true until the server returns a positive alert id. Together with smsAttempts, it
     * decides whether the fallback phone list is used.
     */
    Boolean alarmNotSet = true;
    /**
     * Counts SMS timer ticks since the last onStartCommand.
     */
    int smsAttempts = 0;

    // Timers
    Timer smsTimer;
    /**
     * Runs every 5 s to reconnect the client and to report 0,0 while device location is off.
     */
    Timer locationTimer;

    // Context
    Context context;

    @Override
    public IBinder onBind(Intent mIntent) {
        // The service cannot be bound; it is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O, a foreground notification needs a channel, which
        // createForegroundNotification builds. Earlier versions get an empty Notification with id
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotification();
        } else {
            startForeground(1, new Notification());
        }
    }

    @Override
    public void onDestroy() {
        // Zeroing the alert id makes the next SetAlarm request carry Aler_Id=0.
        AppHelper.alertaId = 0;
        // Relies on onStartCommand having run, since the client and both timers are created there.
        this.locationClient.disconnect();
        this.smsTimer.cancel();
        this.locationTimer.cancel();
        Toast.makeText(this.context, R.string.AlertaDesactivada, Toast.LENGTH_LONG).show();
        this.smsTimer = null;
        this.locationTimer = null;
        this.smsInProgress = false;
        this.alarmNotSet = true;
        this.smsAttempts = 0;
        super.onDestroy();
        // After cleanup, the stop is announced with a "RestartService" broadcast, the same one
        // onTaskRemoved sends.
        Intent broadcastIntent = new Intent("RestartService");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The application context is kept for toasts and ServiceTask, because the timers and
        // callbacks outlive this call.
        this.context = getApplicationContext();
        // Reset on every start so the fallback decision counts again from attempt zero.
        // smsInProgress and phones are not reset here.
        this.alarmNotSet = true;
        this.smsAttempts = 0;
        AppHelper.callInProgress = false;
        AppHelper.loadPreferences(this.getSharedPreferences(AppHelper.preferencesName, MODE_PRIVATE));

        // Both calls check for null, so a repeated start keeps the existing client and timers;
        // only makeCall runs again.
        initLocationClient();
        this.startTimers();

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Builds and connects the client once. Location updates are requested later, in onConnected.
     */
    public void initLocationClient() {
        if (this.locationClient == null)
        {
            final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            this.locationClient = builder.build();
            this.locationClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once, and onConnected then requests the updates again.
        this.locationClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.sendLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without coarse location no updates are requested, so sendLocation is reached only from
        // the location timer or from onConnectionFailed.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            LocationRequest request = new LocationRequest();
            // Asks for a high-accuracy fix about every 5 s, never faster, and with no batching
            // beyond 5 s.
            request.setInterval(5000L);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setFastestInterval(5000L);
            request.setMaxWaitTime(5000L);
            LocationServices.FusedLocationApi.requestLocationUpdates(this.locationClient, request, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Reports only while no position has been stored, so the server still receives 0,0.
        if (this.latitude == 0 && this.longitude == 0) {
            this.sendLocation(this.latitude, this.longitude);
        }
    }

    /**
     * Stores the position first, then posts SetAlarm with the current alert id. The reply
     * overwrites AppHelper.alertaId, so the first request (id 0) obtains an id and later requests
     * reuse it.
     */
    private void sendLocation(final double lat, final double lon) {
        String url = AppHelper.buildUrl("UserCS", "SetAlarm") +
                "&Usua_Id=" + AppHelper.getUserId() +
                "&Disp_Id=" + AppHelper.getDeviceId() +
                "&Aler_Id=" + AppHelper.alertaId +
                "&lat=" + lat +
                "&lon=" + lon +
                "&tk=" + AppHelper.getToken();

        this.latitude = lat;
        this.longitude = lon;

        new ServiceTask(this.context) {

            @Override
            protected void onPostExecute(String requestResult) {
                try {
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "RESULT: " + requestResult);
                    if (requestResult != null) {
                        JSONObject jsonObject = new JSONObject(requestResult);
                        // A missing "Aler_Id" or "Phones" throws JSONException, which is only
                        // printed. An id of zero or less shows the connection error toast and
                        // leaves alarmNotSet true.
                        AppHelper.alertaId = jsonObject.getInt("Aler_Id");
                        if (AppHelper.alertaId > 0) {
                            AlertaService.this.alarmNotSet = false;
                            // The server's list replaces any fallback list, so later rounds use
                            // it.
                            AlertaService.this.phones = jsonObject.getJSONArray("Phones");
                            // Only the first valid reply sends at once. Later replies only refresh
                            // the list and leave sending to the timer.
                            if (!AlertaService.this.smsInProgress) {
                                AlertaService.this.sendSms(false);
                            }
                        }
                        // Error
                        else {
                            Toast.makeText(AlertaService.this.context, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }.execute(url);
    }

    /**
     * check is true from the timer and false from sendLocation. The timer skips a round only when
     * one has already run and smsAttempts is 0 or 1. For example, if a reply sends at 15 s, the 20
     * s tick makes attempts 1 and is skipped, and repeats begin at 80 s.
     */
    private void sendSms(Boolean check) {

        Boolean proceed = true;

        if (check && this.smsInProgress && this.smsAttempts <=1) {
            proceed = false;
        }

        // Nothing is sent once tracking has been switched off in AppHelper.
        if (proceed && AppHelper.isTrackingActive()) {

            this.smsInProgress = true;

            try {

                // The fallback needs both no positive id yet and at least one tick, so the server
                // gets about 20 s before the stored phones are used.
                Boolean useFallBackData = this.alarmNotSet && this.smsAttempts > 0;

                // Fallback data
                if (this.phones.length() == 0 && useFallBackData) {
                    // Builds JSON text from phones 1 to 3 that are not null. Each entry has "n"
                    // false, so every one of them gets the SMS.
                    String phones = "";
                    String phone1 = AppHelper.getPhone(1);
                    String phone2 = AppHelper.getPhone(2);
                    String phone3 = AppHelper.getPhone(3);

                    if (phone1 != null) {
                        phones = "{\"p\":\"" + phone1 + "\",\"c\":false,\"n\":false}";
                    }
                    if (phone2 != null) {
                        phones += ",{\"p\":\"" + phone2 + "\",\"c\":false,\"n\":false}";
                    }
                    if (phone3 != null) {
                        phones += ",{\"p\":\"" + phone3 + "\",\"c\":false,\"n\":false}";
                    }

                    this.phones = new JSONArray("[" + phones + "]");
                }

                // The text uses the static last position, not necessarily the fix that triggered
                // this round.
                String message = getString(R.string.SmsAlerta, String.valueOf(latitude), String.valueOf(longitude));
                for (int index = 0; index < this.phones.length(); index++) {
                    JSONObject phone = this.phones.getJSONObject(index);
                    if (!phone.getBoolean("n")) {
                        // No sent or delivery intents are passed, so send failures are not
                        // reported back here.
                        SmsManager.getDefault().sendTextMessage(phone.getString("p"), null, message, null, null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Each timer is created only when null, so a start while running adds no duplicates. makeCall
     * still runs on every start, limited by the call-allowed flag.
     */
    private void startTimers() {
        // Starts "send sms" timer
        if (this.smsTimer == null) {
            this.smsTimer = new Timer();
            TimerTask smsTimerTask = new TimerTask() {
                @Override
                public void run() {
                    AlertaService.this.smsAttempts++;
                    AlertaService.this.sendSms(true);
                }
            };
            // The first SMS tick comes after 20 s, then one every 60 s; each tick counts an
            // attempt before calling sendSms.
            this.smsTimer.scheduleAtFixedRate(smsTimerTask, 20000, 60000);
        }
        // Starts "get location" timer
        if (this.locationTimer == null) {
            this.locationTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {

                    // Runs on the timer thread every 5 s from the start. It reconnects a dropped
                    // client and, while device location is off, reports 0,0.
                    if (!AlertaService.this.locationClient.isConnected()) {
                        AlertaService.this.locationClient.connect();
                    }

                    if (!AppHelper.isLocationEnabled(AlertaService.this.context)) {
                        AlertaService.this.sendLocation(0, 0);
                    }

                }
            };
            AlertaService.this.locationTimer.scheduleAtFixedRate(timerTask, 0, 5000);
        }
        this.makeCall();
    }

    /**
     * Places at most one call per activation, to AppHelper.getPhone(0), after AppHelper.beginCall.
     * The allowed flag is cleared before the permission check, so a refused permission also uses
     * it up.
     */
    private void makeCall() {
        if (AppHelper.isCallAllowed()) {
            AppHelper.setCallAllowed(false);
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                AppHelper.callInProgress = true;
                AppHelper.beginCall(getApplicationContext());

                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                        Intent.FLAG_FROM_BACKGROUND);
                intent.setData(Uri.parse("tel://" + AppHelper.getPhone(0)));
                startActivity(intent);

            } else {
                Toast.makeText(context, R.string.NoPermiso, Toast.LENGTH_LONG).show();
            }
        } else {
            // When no call is placed, callInProgress is cleared.
            AppHelper.callInProgress = false;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // From API 19 up, removing the app's task broadcasts "RestartService".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent restartServiceIntent = new Intent( "RestartService");
            sendBroadcast( restartServiceIntent);
        }
    }

    private void createForegroundNotification() {

        String channelId = "com.nordafen.progen.redxtodas";
        // The channel uses IMPORTANCE_NONE; the notification is ongoing and posted as foreground
        // id 2.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "RedxTodasChannel", NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.icon);
        notificationBuilder.setContentTitle("Alerta Activada");
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.build();
        startForeground(2, notification);
    }
}
