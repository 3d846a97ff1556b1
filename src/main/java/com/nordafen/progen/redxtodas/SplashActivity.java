/*
 * Loads the shared preferences, chooses the next screen from the saved session flag, and finishes
 * so that Back does not return here.
 */
package com.nordafen.progen.redxtodas;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: opens the main screen when a session was saved, else the entry screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before hasSession, which reads the stored preferences.
        AppHelper.loadPreferences(getSharedPreferences(AppHelper.preferencesName, MODE_PRIVATE));
        startActivity(new Intent(this, AppHelper.hasSession() ? MainActivity.class : FirstActivity.class));
        finish();
    }
}
