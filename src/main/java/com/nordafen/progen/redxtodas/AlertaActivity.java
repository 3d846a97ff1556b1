/*
 * Runs the active-alert screen. On creation it requires coarse location permission, marks tracking
 * as active and starts AlertaService, which reports the position and warns the contacts. If the
 * permission is missing, it switches tracking off and returns to MainActivity with a cleared task
 * instead. The only way out is the deactivate button, which posts the typed password together with
 * the last position the service stored in its static fields. A true "Stoped" reply clears the
 * alert state in AppHelper, stops the service and reopens MainActivity.
 */
package com.nordafen.progen.redxtodas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertaActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this in onCreate, and used as the context by the anonymous listeners and by the
     * request callback.
     */
    Activity activity = null;

    /**
     * Holds the deactivation password, which is read only when sendCloseAlarm builds the form.
     */
    EditText claveField;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return AppHelper.handleNavigationItem(item, this);
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so the back key cannot leave this screen; the only exit is
        // deactivating the alert.
        Toast.makeText(activity, R.string.AlertaBack, Toast.LENGTH_LONG).show();
    }

    /**
     * Acts only when device location is off. It offers a dialog whose positive button opens the
     * system location settings and whose negative button just dismisses it. Nothing waits for the
     * answer, so onCreate starts the service either way.
     */
    private void checkLocationEnabled() {
        if(!AppHelper.isLocationEnabled(activity)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

            alertDialogBuilder.setMessage(activity.getResources().getString(R.string.GPSNotEnabled));
            alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.GPSOpenLocationSettings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent onGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(onGPS);
                }
            });
            alertDialogBuilder.setNegativeButton(activity.getString(R.string.GPSCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerta);

        activity = this;

        // Preferences are loaded before any AppHelper getter or setter below, so the tracking and
        // call flags reflect the stored values.
        AppHelper.loadPreferences(this.getSharedPreferences(AppHelper.preferencesName, MODE_PRIVATE));

        TextView lblTexto2Field = findViewById(R.id.lblTexto2);
        TextView lblTexto3Field = findViewById(R.id.lblTexto3);
        claveField = findViewById(R.id.txtClaveStr);

        Button desactivarButton = findViewById(R.id.btnDesactivar);

        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        lblTexto2Field.setTypeface(myFont);
        lblTexto3Field.setTypeface(myFont);
        claveField.setTypeface(myFont);
        desactivarButton.setTypeface(myFont);

        // Navigation is disabled while this screen is shown, unlike ClaveActivity, which calls
        // setupNavigation.
        AppHelper.setNavigationEnabled(this, false);

        desactivarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            sendCloseAlarm();
            }
        });

        AppHelper.applyTheme(activity);

        // Without coarse location the state is reset and the task is cleared to MainActivity:
        // tracking goes off and calling is allowed again. The return keeps AlertaService from
        // being started.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, R.string.NoPermiso, Toast.LENGTH_LONG).show();
            AppHelper.setTrackingActive(false);
            AppHelper.setCallAllowed(true);

            Intent mainActivity = new Intent(this.activity, MainActivity.class);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.activity.startActivity(mainActivity);
            return;
        }

        checkLocationEnabled();

        // If tracking was not already on, this is a fresh activation, so the single call that
        // AlertaService.makeCall places is re-armed. Re-entering while tracking is active leaves
        // the flag as makeCall left it (false), so no second call is placed.
        if (!AppHelper.isTrackingActive()) {
            AppHelper.setCallAllowed(true);
        }
        AppHelper.setTrackingActive(true);

        // Starting a service that is already running only reruns onStartCommand; its client and
        // timers are guarded by null checks there.
        startService(new Intent(this.activity, AlertaService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only reports refusals, with one toast for each refused entry. It never retries and never
     * changes the tracking state.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        if (grantResults.length > 0) {
            for(int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, R.string.NoPermiso, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends the close request. The position comes from the static AlertaService.latitude and
     * longitude, which hold the last values the service passed to sendLocation, or 0 and 0 if
     * there were none. Both the URL and the form body are handed to ServiceTask.execute.
     */
    private void sendCloseAlarm() {
        String url = AppHelper.buildUrl("UserCS", "CloseAlarm") +
                "&Usua_Id=" + AppHelper.getUserId() +
                "&Disp_Id=" + AppHelper.getDeviceId() +
                "&Aler_Id=" + AppHelper.alertaId +
                "&lat=" + AlertaService.latitude +
                "&lon=" + AlertaService.longitude +
                "&tk=" + AppHelper.getToken();
        // The password goes in the POST body, out of the logged address.
        String form = "ClaveStr=" + AppHelper.encode(claveField.getText().toString());

        new ServiceTask(activity) {

            @Override
            protected void onPostExecute(String requestResult) {
                try {
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "RESULT: " + requestResult);
                    // A null reply is ignored silently. A reply that is not JSON, or that lacks a
                    // boolean "Stoped", throws JSONException and shows the connection error.
                    if (requestResult != null) {
                        JSONObject jsonObject = new JSONObject(requestResult);
                        boolean result = jsonObject.getBoolean("Stoped");
                        // Success undoes what onCreate set up: tracking goes off, calling is
                        // allowed again, and the alert id is zeroed so the next SetAlarm request
                        // carries Aler_Id=0. Then the service is stopped and the task is cleared
                        // to MainActivity.
                        if (result) {
                            // Ok
                            AppHelper.setTrackingActive(false);
                            AppHelper.setCallAllowed(true);
                            AppHelper.alertaId = 0;
                            Intent serviceIntent = new Intent(AlertaActivity.this.activity, AlertaService.class);
                            AlertaActivity.this.stopService(serviceIntent);
                            Intent principalActivity = new Intent(AlertaActivity.this.activity, MainActivity.class);
                            principalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            AlertaActivity.this.activity.startActivity(principalActivity);
                            }
                        // Not Ok
                        else {
                            // A false "Stoped" is treated as a wrong password; the screen and the
                            // service keep running.
                            Toast.makeText(AlertaActivity.this.activity, R.string.AlertaClaveError , Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AlertaActivity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(url, form);
    }
}
