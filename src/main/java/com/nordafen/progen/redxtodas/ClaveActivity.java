/*
 * Runs the password-change screen. Save checks that all three fields are filled and that the two
 * new entries match. It then posts the current and new passwords to CHANGEPASSWORD, with the user
 * id and token in the URL. A "result" of "Ok" shows a confirmation and opens MainActivity, while
 * Cancel opens MainActivity without sending anything. The drawer is set up through AppHelper and
 * is closed first when back is pressed.
 */
package com.nordafen.progen.redxtodas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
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

public class ClaveActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onCreate, and used as the context by the listeners and by the request callback.
     */
    Activity activity = null;

    EditText currentPasswordField;
    EditText newPasswordField;
    EditText retryPasswordField;

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        return AppHelper.handleNavigationItem(menuItem, this);
    }

    /**
     * The result is read from the shared AppHelper.formHasErrors, which is reset here first.
     * validateRequired runs for all three fields even when the first one fails.
     */
    protected Boolean validatePasswords() {
        AppHelper.formHasErrors = false;
        AppHelper.validateRequired(this.currentPasswordField, this.activity);
        AppHelper.validateRequired(this.newPasswordField, this.activity);
        AppHelper.validateRequired(this.retryPasswordField, this.activity);

        // Compares the text. On a mismatch, both new fields are cleared so the user retypes them,
        // while the current password stays; two empty new fields count as matching.
        if (newPasswordField.getText().toString().equals(retryPasswordField.getText().toString()) == false) {
            AppHelper.formHasErrors = true;
            Toast.makeText(activity, R.string.FormularioClavesNoCoinciden, Toast.LENGTH_LONG).show();
            newPasswordField.setText("");
            retryPasswordField.setText("");
        }

        return !AppHelper.formHasErrors;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press leaves the screen.
        DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clave);

        activity = this;

        AppHelper.setupNavigation(this);

        TextView currentPasswordLabel = findViewById(R.id.lblClaveActual);
        TextView newPasswordLabel = findViewById(R.id.lblClaveNueva);
        TextView retryPasswordLabel = findViewById(R.id.lblClaveNuevaRetry);

        currentPasswordField = findViewById(R.id.txtClaveActual);
        newPasswordField = findViewById(R.id.txtClaveNueva);
        retryPasswordField = findViewById(R.id.txtClaveNuevaRetry);

        Button guardarButton = findViewById(R.id.btnGuardar);
        Button cancelarButton = findViewById(R.id.btnCancelar);

        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        currentPasswordLabel.setTypeface(myFont);
        newPasswordLabel.setTypeface(myFont);
        retryPasswordLabel.setTypeface(myFont);
        currentPasswordField.setTypeface(myFont);
        newPasswordField.setTypeface(myFont);
        retryPasswordField.setTypeface(myFont);
        guardarButton.setTypeface(myFont);
        cancelarButton.setTypeface(myFont);

        cancelarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts MainActivity without finishing this screen, so the screen stays on the
                // back stack.
                Intent intent = new Intent(ClaveActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        guardarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Validations
                if (ClaveActivity.this.validatePasswords()) {

                    // The progress indicator is shown before the request and hidden first thing in
                    // onPostExecute, whatever the reply, null included.
                    AppHelper.showProgress(ClaveActivity.this.activity);

                    String url = AppHelper.buildUrl("UserCS", "CHANGEPASSWORD") +
                            "&Usua_Id=" + AppHelper.getUserId() +
                            "&tk=" + AppHelper.getToken();
                    // The passwords go in the POST body, out of the logged address.
                    String form = "Usua_ClaveActualStr=" + AppHelper.encode(currentPasswordField.getText().toString()) +
                            "&Usua_ClaveStr=" + AppHelper.encode(newPasswordField.getText().toString());

                    new ServiceTask(ClaveActivity.this.activity) {

                        @Override
                        protected void onPostExecute(String requestResult) {
                            try {
                                AppHelper.hideProgress(ClaveActivity.this.activity);
                                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "RESULT: " + requestResult);
                                if (requestResult != null) {
                                    JSONObject jsonObject = new JSONObject(requestResult);
                                    // getString throws if "result" is missing, which lands in the
                                    // catch and shows the connection error.
                                    String result = jsonObject.getString("result");
                                    // Ok
                                    if (result.equals("Ok")) {
                                        Toast.makeText(ClaveActivity.this.activity, R.string.DatosActualizados, Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent(ClaveActivity.this, MainActivity.class);
                                        startActivity(intent);
                                    }
                                    // Not Ok
                                    else {
                                        Toast.makeText(ClaveActivity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                Toast.makeText(ClaveActivity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute(url, form);

                } else {
                    // Field-level messages come from validateRequired; this toast marks the form
                    // as a whole invalid.
                    Toast.makeText(ClaveActivity.this.activity, R.string.FormularioNoValido, Toast.LENGTH_LONG).show();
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
