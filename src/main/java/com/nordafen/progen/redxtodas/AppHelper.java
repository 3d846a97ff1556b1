/*
 * Holds the state the screens share and the helpers they call. It reads and writes typed values in
 * one SharedPreferences store, builds server addresses from BASE_URL and keeps a single progress
 * dialog. Form checks set formHasErrors, drawer items are routed to screens, missing permissions
 * are requested, and a phone-state listener clears callInProgress. Everything is static, so every
 * screen and service sees the same values. loadPreferences must run before any preference getter
 * or setter, because they all use the stored preferences object; the launcher and the tests call
 * it first.
 */
package com.nordafen.progen.redxtodas;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state and helpers of the screens: the stored preferences, the server's address, the
 * progress dialog, form validation, the navigation drawer, permissions and the call in progress.
 */
public class AppHelper {

    /**
     * Name of the preferences file that the launcher and the tests open; a different name would
     * start from an empty store.
     */
    public static final String preferencesName = "RedxTodas";

    /** The server's address: the system property "redxtodas.url", by default this machine. */
    public static final String BASE_URL = System.getProperty("redxtodas.url", "http://localhost:8080");

    /**
     * The runtime permissions checkPermissions asks for: location for the position, and CALL_PHONE
     * and SEND_SMS for calling the central and texting the contacts.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS};

    /**
     * Set only by loadPreferences and null until then, so every getter and setter below throws if
     * called earlier.
     */
    private static SharedPreferences preferences;
    /**
     * The dialog showProgress last opened; hideProgress dismisses it and sets it back to null.
     */
    private static ProgressDialog progressDialog;

    /**
     * Plain static fields, not stored in preferences, so they return to their defaults when the
     * process restarts; alertaId stays 0 until the server's answer gives an alert id.
     */
    public static int alertaId = 0;
    public static int registeredUserId = 0;
    public static boolean callInProgress = false;
    public static boolean formHasErrors = false;

    public static void loadPreferences(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    /**
     * Chooses the editor method by the value's runtime type: Integer, Boolean, and anything else
     * is cast to String; a null value fails both instanceof tests and goes through putString.
     * commit writes synchronously, so a read right after sees the new value.
     */
    private static void save(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    public static int getUserId() {
        return preferences.getInt("usua_id", 0);
    }

    public static void saveUserId(int userId) {
        save("usua_id", userId);
    }

    public static int getDeviceId() {
        return preferences.getInt("disp_id", 0);
    }

    public static void saveDeviceId(int deviceId) {
        save("disp_id", deviceId);
    }

    /**
     * Returns an empty string, not null, when no token was saved.
     */
    public static String getToken() {
        return preferences.getString("tk", "");
    }

    public static void saveToken(String token) {
        save("tk", token);
    }

    public static void saveName(String name) {
        save("usua_nombre", name);
    }

    /** Slot 0 holds the central's phone, slots 1 to n the contacts'. */
    public static void savePhone(String phone, int slot) {
        // The key is "phone_" plus the slot, so slot 2 gives "phone_2"; saving the same slot again
        // overwrites it.
        save("phone_" + slot, phone);
    }

    public static String getPhone(int slot) {
        // Returns null, not an empty string, for a slot that was never saved.
        return preferences.getString("phone_" + slot, null);
    }

    public static void saveSession() {
        save("session", true);
    }

    public static boolean hasSession() {
        // False until saveSession runs; nothing in this class clears it.
        return preferences.getBoolean("session", false);
    }

    public static boolean isTrackingActive() {
        return preferences.getBoolean("tracking", false);
    }

    public static void setTrackingActive(boolean active) {
        save("tracking", active);
    }

    public static boolean isCallAllowed() {
        return preferences.getBoolean("call_allowed", true);
    }

    public static void setCallAllowed(boolean allowed) {
        save("call_allowed", allowed);
    }

    public static void setPushToken(String token, Boolean refreshed) {
        // Written as two separate commits; a null refreshed flag fails the Boolean test in save
        // and is written with putString.
        save("push_token", token);
        save("push_token_refreshed", refreshed);
    }

    /** The address of an action, to which callers append "&name=value" parameters. */
    public static String buildUrl(String controller, String action) {
        // Nothing is encoded here: buildUrl("a", "b") gives BASE_URL + "/a?action=b", so parameter
        // values must pass through encode first.
        return BASE_URL + "/" + controller + "?action=" + action;
    }

    public static String encode(String text) {
        try {
            // Spaces become "+" and reserved characters become percent escapes, so "mi clave&1"
            // gives "mi+clave%261"; UTF-8 is always supported, so the catch only rethrows
            // unchecked.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void showProgress(Activity activity) {
        // Indeterminate, with no title, showing the Cargando text; the reference is kept so that
        // hideProgress called from any screen can close it.
        progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.Cargando), true);
    }

    public static void hideProgress(Activity activity) {
        // The null check makes an extra hide, or a hide before any show, do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the message on the field itself and records the failure in the shared flag for the
     * caller to read.
     */
    private static void markError(TextView field, Activity activity, int message) {
        field.setError(activity.getString(message));
        formHasErrors = true;
    }

    public static void validateRequired(EditText field, Activity activity) {
        // trim makes an entry of only spaces count as empty.
        if (field.getText().toString().trim().isEmpty()) {
            markError(field, activity, R.string.CampoRequerido);
        }
    }

    public static void validateEmail(EditText field, Activity activity) {
        if (!Patterns.EMAIL_ADDRESS.matcher(field.getText().toString().trim()).matches()) {
            markError(field, activity, R.string.EmailNoValido);
        }
    }

    /** Position 0 of each spinner is its "choose one" prompt. */
    public static void validateSpinner(Spinner spinner, Activity activity) {
        // Position 0 (the prompt) and -1 (nothing selected) both count as missing.
        if (spinner.getSelectedItemPosition() <= 0) {
            // Set here as well because markError runs only when the selected view is a TextView,
            // and the form must still fail when it is not.
            formHasErrors = true;
            View selected = spinner.getSelectedView();
            if (selected instanceof TextView) {
                markError((TextView) selected, activity, R.string.OpcionRequerida);
            }
        }
    }

    /** The server's gender ids are the positions in sexos_array, 0 being none. */
    public static int getGenderId(Spinner spinner) {
        // Identity mapping in both directions: position 3 is sent as id 3, and id 3 comes back as
        // position 3.
        return spinner.getSelectedItemPosition();
    }

    public static int getGenderPosition(int genderId) {
        return genderId;
    }

    /** The server's question ids are the positions in preguntas_array, 0 being none. */
    public static int getQuestionId(Spinner spinner) {
        return spinner.getSelectedItemPosition();
    }

    public static int getQuestionPosition(int questionId) {
        return questionId;
    }

    /** Puts the toolbar up as the action bar, with the drawer's toggle, and listens to the drawer. */
    public static void setupNavigation(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The toggle puts the menu icon on the toolbar and opens and closes the drawer; syncState
        // makes the icon match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.AbrirMenu, R.string.CerrarMenu);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // The activity must implement OnNavigationItemSelectedListener, or this cast throws
        // ClassCastException.
        navigationView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener) activity);
    }

    public static boolean handleNavigationItem(MenuItem item, Activity activity) {
        // Any item not tested below opens MainActivity.
        Class<?> screen = MainActivity.class;
        int id = item.getItemId();
        if (id == R.id.nav_mis_datos) {
            screen = MisDatosActivity.class;
        } else if (id == R.id.nav_clave) {
            screen = ClaveActivity.class;
        } else if (id == R.id.nav_config_app) {
            screen = ConfigAppActivity.class;
        } else if (id == R.id.nav_config_alerta) {
            screen = ConfigAlertaActivity.class;
        }
        activity.startActivity(new Intent(activity, screen));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /** Puts the toolbar up as the action bar, with the drawer usable or locked shut as the flag says. */
    public static void setNavigationEnabled(Activity activity, boolean navigationEnabled) {
        ((AppCompatActivity) activity).setSupportActionBar(activity.findViewById(R.id.toolbar));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores the swipe gesture.
        drawer.setDrawerLockMode(navigationEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /** Paints the toolbar in the alert's colour. */
    public static void applyTheme(Activity activity) {
        activity.findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(activity, R.color.alerta));
    }

    /** Asks for the permissions the jobs need and lack; the answers arrive in onRequestPermissionsResult. */
    public static void checkPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        // Only the permissions not yet granted are requested; when all are granted, no dialog
        // appears.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Request code 1 is the code onRequestPermissionsResult receives with the answers.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; this returns false only when both GPS and network location
        // are off.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Follows the call that is about to be placed, and clears callInProgress when it ends. */
    public static void beginCall(Context context) {
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(new PhoneStateListener() {
            // On registration the listener is called at once with the current state, usually idle;
            // this flag stops that first idle from ending the call before the off-hook state has
            // been seen.
            boolean started = false;

            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    started = true;
                } else if (state == TelephonyManager.CALL_STATE_IDLE && started) {
                    // This method never sets callInProgress to true; it only clears it once the
                    // line goes idle after having been off-hook.
                    callInProgress = false;
                    // Unregisters the listener, so each call clears the flag once and the listener
                    // is not kept afterwards.
                    telephony.listen(this, PhoneStateListener.LISTEN_NONE);
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
