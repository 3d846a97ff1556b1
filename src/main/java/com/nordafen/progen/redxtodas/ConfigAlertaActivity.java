/*
 * Lets the user put a home-screen shortcut to AlertaActivity, under a label they type. Before
 * Android O, it broadcasts the launcher install-shortcut intent and returns to MainActivity. From
 * O on, it asks ShortcutManager to pin a shortcut with a random id, when the launcher supports
 * pinning. Either way, the shortcut opens AlertaActivity with ACTION_MAIN, whose onCreate starts
 * the alert.
 */
package com.nordafen.progen.redxtodas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;

public class ConfigAlertaActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    Activity activity = null;

    /**
     * The label is used for the shortcut's name, and for both its short and long labels on O and
     * later.
     */
    EditText labelField;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return AppHelper.handleNavigationItem(item, this);
    }

    /**
     * Follows the shared-flag pattern: it resets formHasErrors, runs validateRequired on the label
     * and returns the inverse of the flag.
     */
    protected Boolean validateLabel() {
        AppHelper.formHasErrors = false;
        AppHelper.validateRequired(this.labelField, this.activity);
        return !AppHelper.formHasErrors;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_alerta);

        activity = this;

        AppHelper.setupNavigation(this);

        labelField = findViewById(R.id.txtEtiqueta);

        Button crearButton = findViewById(R.id.btnCrearAcceso);

        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        labelField.setTypeface(myFont);
        crearButton.setTypeface(myFont);

        crearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Validations
                if (ConfigAlertaActivity.this.validateLabel()) {
                    // Looks up the drawable by name at run time; getIdentifier returns 0 when no
                    // such resource exists.
                    int icon = ConfigAlertaActivity.this.getResources().getIdentifier("btn_1", "drawable", ConfigAlertaActivity.this.getPackageName());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Intent alertaActivity = new Intent(getApplicationContext(), AlertaActivity.class);
                        alertaActivity.setAction(Intent.ACTION_MAIN);
                        Intent shortcutIntent = new Intent();
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, alertaActivity);
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, labelField.getText().toString());
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), icon));
                        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        // A "duplicate" value of false asks launchers that honour it not to add a
                        // second shortcut with the same name.
                        shortcutIntent.putExtra("duplicate", false);
                        getApplicationContext().sendBroadcast(shortcutIntent);
                        Toast.makeText(ConfigAlertaActivity.this.activity, "El acceso directo ha sido creado en tu escritorio.", Toast.LENGTH_LONG).show();
                        Intent mainActivity = new Intent(ConfigAlertaActivity.this, MainActivity.class);
                        // Only this branch returns to MainActivity; the pinning branch stays on
                        // this screen while the system asks for confirmation.
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ConfigAlertaActivity.this.activity.startActivity(mainActivity);
                    } else {
                        ShortcutManager mShortcutManager = null;
                        Intent alertaActivity = new Intent(getApplicationContext(), AlertaActivity.class);
                        alertaActivity.setAction(Intent.ACTION_MAIN);
                        // This branch runs only from O up, so the N_MR1 check always holds and the
                        // manager is always fetched.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            mShortcutManager = ConfigAlertaActivity.this.activity.getSystemService(ShortcutManager.class);
                        }
                        // Verifies if the operating system already support the creation of shortcuts
                        if (mShortcutManager.isRequestPinShortcutSupported()) {
                            // A random UUID as the id means every request makes a separate
                            // shortcut, even under the same label.
                            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(ConfigAlertaActivity.this.activity, UUID.randomUUID().toString())
                                    .setShortLabel(ConfigAlertaActivity.this.labelField.getText().toString())
                                    .setLongLabel(ConfigAlertaActivity.this.labelField.getText().toString())
                                    .setIcon(Icon.createWithResource(ConfigAlertaActivity.this.activity, icon))
                                    .setIntent(alertaActivity)
                                    .build();

                            // No callback intent is passed, so the app is not told whether the
                            // user accepted the pin.
                            mShortcutManager.requestPinShortcut(pinShortcutInfo, null);
                        } else {
                            // Shown when the launcher reports that pinning is unsupported; no
                            // shortcut is created and the screen stays open.
                            Toast.makeText(ConfigAlertaActivity.this.activity, "No podemos crear el acceso directo.", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(ConfigAlertaActivity.this.activity, R.string.FormularioNoValido, Toast.LENGTH_LONG).show();
                }
            }
        });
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
}
