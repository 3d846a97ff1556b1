/*
 * Entry screen with three buttons, each starting a different activity: VictimaActivity,
 * SoporteActivity or LoginActivity. It loads saved preferences into AppHelper first, then applies
 * a font from the assets to the buttons. The activities are started on top of this one without
 * finishing it, so pressing Back returns here.
 */
package com.nordafen.progen.redxtodas;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class FirstActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        // Loads stored preferences into AppHelper when this screen starts.
        AppHelper.loadPreferences(getSharedPreferences(AppHelper.preferencesName, MODE_PRIVATE));

        Button btnVictima = findViewById(R.id.btnVictima);
        Button btnSoporte = findViewById(R.id.btnSoporte);
        Button btnTengo = findViewById(R.id.btnTengo);

        // One Typeface instance from the assets is shared by all three buttons.
        Typeface tfCaps = Typeface.createFromAsset(getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        btnVictima.setTypeface(tfCaps);
        btnSoporte.setTypeface(tfCaps);
        btnTengo.setTypeface(tfCaps);

        // Each listener only starts its target activity; this screen stays in the back stack.
        btnVictima.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(FirstActivity.this, VictimaActivity.class));
            }
        });

        btnSoporte.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(FirstActivity.this, SoporteActivity.class));
            }
        });

        btnTengo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(FirstActivity.this, LoginActivity.class));
            }
        });
    }
}
