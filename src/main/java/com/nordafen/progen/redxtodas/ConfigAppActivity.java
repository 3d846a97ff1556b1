/*
 * Lets the user enter a label and choose one of thirteen icon buttons, then creates a home-screen
 * shortcut that opens SplashActivity with that label and icon. The icon buttons share the
 * selectedIcon field through selectIcon, which dims every button and then highlights the chosen
 * one. Tapping create checks the label through validateForm, then checks that an icon was chosen,
 * then resolves the drawable named "btn_" plus that number. Below Android O it sends the launcher
 * install broadcast and returns to MainActivity. From O onward it asks ShortcutManager to pin the
 * shortcut, and any failure along the way ends in a toast.
 */
package com.nordafen.progen.redxtodas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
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

public class ConfigAppActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this activity in onCreate so the anonymous listeners and AppHelper calls have a
     * Context; it is null until then.
     */
    Activity activity = null;

    EditText labelField;

    /**
     * Each button's number (5 to 17) matches its layout id btn_N and is the value its listener
     * passes to selectIcon, so it also names the drawable used for the shortcut.
     */
    Button iconButton5;
    Button iconButton6;
    Button iconButton7;
    Button iconButton8;
    Button iconButton9;
    Button iconButton10;
    Button iconButton11;
    Button iconButton12;
    Button iconButton13;
    Button iconButton14;
    Button iconButton15;
    Button iconButton16;
    Button iconButton17;

    /**
     * Zero means no icon has been chosen yet, and the create handler refuses to proceed while it
     * stays zero; once an icon is chosen it holds a value from 5 to 17.
     */
    int selectedIcon = 0;

    /**
     * Resets every button before raising the chosen one to full opacity, so only one icon looks
     * selected at a time; resetting afterwards would dim the new choice as well.
     */
    private void selectIcon(Button iconButton, int index){
        this.resetIconButtons();
        iconButton.getBackground().setAlpha(255);
        selectedIcon = index;
    }

    /**
     * Alpha 150 out of 255 leaves each button at roughly 59% opacity, the unselected look.
     */
    private void resetIconButtons() {
        this.iconButton5.getBackground().setAlpha(150);
        this.iconButton6.getBackground().setAlpha(150);
        this.iconButton7.getBackground().setAlpha(150);
        this.iconButton8.getBackground().setAlpha(150);
        this.iconButton9.getBackground().setAlpha(150);
        this.iconButton10.getBackground().setAlpha(150);
        this.iconButton11.getBackground().setAlpha(150);
        this.iconButton12.getBackground().setAlpha(150);
        this.iconButton13.getBackground().setAlpha(150);
        this.iconButton14.getBackground().setAlpha(150);
        this.iconButton15.getBackground().setAlpha(150);
        this.iconButton16.getBackground().setAlpha(150);
        this.iconButton17.getBackground().setAlpha(150);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer menu selections are handed entirely to AppHelper, which receives this activity.
        return AppHelper.handleNavigationItem(item, this);
    }

    /**
     * Clears the shared AppHelper.formHasErrors flag before validateRequired runs, so a value left by
     * another screen cannot carry into this check. The result is derived from the flag as
     * validateRequired leaves it.
     */
    protected Boolean validateForm(){
        AppHelper.formHasErrors = false;
        AppHelper.validateRequired(labelField, activity);
        return !AppHelper.formHasErrors;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_config_app);
        activity = this;
        AppHelper.setupNavigation(this);

        labelField = findViewById(R.id.txtEtiqueta);

        Button createButton = findViewById(R.id.btnCrearAcceso);

        iconButton5 = findViewById(R.id.btn_5);
        iconButton6 = findViewById(R.id.btn_6);
        iconButton7 = findViewById(R.id.btn_7);
        iconButton8 = findViewById(R.id.btn_8);
        iconButton9 = findViewById(R.id.btn_9);
        iconButton10 = findViewById(R.id.btn_10);
        iconButton11 = findViewById(R.id.btn_11);
        iconButton12 = findViewById(R.id.btn_12);
        iconButton13 = findViewById(R.id.btn_13);
        iconButton14 = findViewById(R.id.btn_14);
        iconButton15 = findViewById(R.id.btn_15);
        iconButton16 = findViewById(R.id.btn_16);
        iconButton17 = findViewById(R.id.btn_17);

        // Starts every icon dimmed, which matches selectedIcon being 0.
        resetIconButtons();

        // Loads the font from the app's assets and applies it to the label field and the create
        // button.
        Typeface tfCaps = Typeface.createFromAsset(getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        labelField.setTypeface(tfCaps);

        createButton.setTypeface(tfCaps);
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each failure branch below assigns a message to tToast, and the single show() at
                // the end displays it; the success paths return before reaching that call.
                Toast tToast;
                // The label is checked first and the icon second, so an empty label is reported
                // even when no icon has been chosen.
                if(validateForm()){
                    if(selectedIcon > 0) {
                        final String packageName = getPackageName();
                        // Looks up the drawable by name at runtime, so selectedIcon 7 becomes
                        // "btn_7" in this app's package; getIdentifier returns 0 when no drawable
                        // has that name.
                        int iconId = getResources().getIdentifier("btn_" + selectedIcon, "drawable", packageName);

                        // Before API 26 the shortcut is requested with the launcher's install
                        // broadcast instead of ShortcutManager.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            // The shortcut's target is SplashActivity launched with ACTION_MAIN.
                            Intent shortcutIntent = new Intent(getApplicationContext(), SplashActivity.class);
                            shortcutIntent.setAction(Intent.ACTION_MAIN);

                            Intent addIntent = new Intent();
                            addIntent
                                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, labelField.getText().toString());
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                                            iconId));

                            // Launchers that honour the "duplicate" extra set to false skip adding
                            // a second shortcut with the same name.
                            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            addIntent.putExtra("duplicate", false);
                            getApplicationContext().sendBroadcast(addIntent);

                            // The confirmation toast is shown right after the broadcast is sent,
                            // with no reply from the launcher to wait for.
                            tToast = Toast.makeText(activity, "El acceso directo ha sido creado en tu escritorio.", Toast.LENGTH_LONG);
                            tToast.show();

                            // NEW_TASK with CLEAR_TOP brings up MainActivity, clearing any
                            // activities above an existing instance of it.
                            Intent intent = new Intent(ConfigAppActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            // Returning here skips the shared tToast.show() at the end, since this
                            // path has already shown its own toast.
                            return;
                        } else {

                            // From API 26 on, the same SplashActivity intent is wrapped in a
                            // ShortcutInfo and pinned through ShortcutManager.
                            Intent shortcutIntent = new Intent(getApplicationContext(), SplashActivity.class);
                            shortcutIntent.setAction(Intent.ACTION_MAIN);

                            ShortcutManager mShortcutManager = null;
                            // Inside this branch the SDK level is at least O, which is above
                            // N_MR1, so this check passes and mShortcutManager is set.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1)
                                mShortcutManager = activity.getSystemService(ShortcutManager.class);

                            // When the launcher cannot pin shortcuts, the "cannot create" toast is
                            // chosen instead.
                            if (mShortcutManager.isRequestPinShortcutSupported()) {

                                // A random UUID as the shortcut id makes each request a separate
                                // shortcut rather than an update to an earlier one; the label
                                // serves as both short and long label.
                                ShortcutInfo pinShortcutInfo =
                                        new ShortcutInfo.Builder(activity, UUID.randomUUID().toString()).
                                                setShortLabel(labelField.getText().toString()).
                                                setLongLabel(labelField.getText().toString()).
                                                setIcon(Icon.createWithResource(activity, iconId)).
                                                setIntent(shortcutIntent).
                                                build();

                                // The system shows its own confirmation for the pin; with a null
                                // callback the app is not told the result, and the user stays on
                                // this screen.
                                mShortcutManager.requestPinShortcut(pinShortcutInfo, null);
                                return;
                            } else
                                tToast = Toast.makeText(activity, "No podemos crear el acceso directo.", Toast.LENGTH_LONG);
                        }

                    }else{
                        // Reached when the label is valid but selectedIcon is still 0.
                        tToast = Toast.makeText(activity, "Tenes que seleccionar un icono para crear el acceso.", Toast.LENGTH_LONG);
                    }

                }else{
                    // Reached when validateForm reports an error on the label field.
                    tToast = Toast.makeText(activity, R.string.FormularioNoValido, Toast.LENGTH_LONG);
                }

                tToast.show();
            }
        });

        // Each icon listener passes its own button and that button's number, so the highlighted
        // button and selectedIcon always agree.
        this.iconButton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton5, 5);
            }
        });

        this.iconButton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton6, 6);
            }
        });

        this.iconButton7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton7, 7);
            }
        });

        this.iconButton8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton8, 8);
            }
        });

        this.iconButton9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton9, 9);
            }
        });

        this.iconButton10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton10, 10);
            }
        });

        this.iconButton11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton11, 11);
            }
        });

        this.iconButton12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton12, 12);
            }
        });

        this.iconButton13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton13, 13);
            }
        });

        this.iconButton14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton14, 14);
            }
        });

        this.iconButton15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton15, 15);
            }
        });

        this.iconButton16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton16, 16);
            }
        });

        this.iconButton17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectIcon(iconButton17, 17);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the main menu, and returning true makes it show.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This screen adds no menu handling of its own and defers to the default.
        return super.onOptionsItemSelected(item);
    }
}
