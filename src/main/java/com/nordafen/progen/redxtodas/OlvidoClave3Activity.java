/*
 * Last step of password recovery: the user types a new password twice, and it is sent to
 * "UserCS"/"ChangePasswordByQuestion" for the account in AppHelper.registeredUserId. validateForm
 * checks that both fields are filled and identical. The request carries the identifiers in the
 * query and the password as a second execute argument. On "Ok" a toast asks the user to sign in,
 * and LoginActivity starts in a new task that clears the back stack.
 */
package com.nordafen.progen.redxtodas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OlvidoClave3Activity
        extends AppCompatActivity {
    EditText newPasswordInput;
    EditText retryPasswordInput;
    Activity activity = null;

    /**
     * Both fields must be filled and exactly equal. For example, "abc" against "abd" raises the
     * flag, shows the mismatch toast, empties both fields and returns false. Two empty fields
     * compare equal, so in that case only the required checks fail.
     */
    protected Boolean validateForm() {
        AppHelper.formHasErrors = false;
        AppHelper.validateRequired(this.newPasswordInput, this.activity);
        AppHelper.validateRequired(this.retryPasswordInput, this.activity);
        if (!this.newPasswordInput.getText().toString().equals(this.retryPasswordInput.getText().toString())) {
            AppHelper.formHasErrors = true;
            Toast.makeText(this.activity, R.string.FormularioClavesNoCoinciden, Toast.LENGTH_LONG).show();
            // Both fields are cleared on a mismatch, so the user must retype both rather than
            // correct one.
            this.newPasswordInput.setText("");
            this.retryPasswordInput.setText("");
        }
        return !AppHelper.formHasErrors;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_olvido_clave3);
        this.activity = this;

        TextView lblClaveNueva = findViewById(R.id.lblClaveNueva);
        TextView lblClaveNuevaRetry = findViewById(R.id.lblClaveNuevaRetry);
        this.newPasswordInput = findViewById(R.id.txtClaveNueva);
        this.retryPasswordInput = findViewById(R.id.txtClaveNuevaRetry);
        Button btnEnviar = findViewById(R.id.btnEnviar);
        Button btnCancelar = findViewById(R.id.btnCancelar);

        Typeface customFont = Typeface.createFromAsset(super.getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        lblClaveNueva.setTypeface(customFont);
        lblClaveNuevaRetry.setTypeface(customFont);
        this.newPasswordInput.setTypeface(customFont);
        this.retryPasswordInput.setTypeface(customFont);
        btnEnviar.setTypeface(customFont);
        btnCancelar.setTypeface(customFont);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel starts step two again without finishing this screen.
                OlvidoClave3Activity.this.startActivity(new Intent(OlvidoClave3Activity.this, OlvidoClave2Activity.class));
            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OlvidoClave3Activity.this.validateForm()) {
                    AppHelper.showProgress(OlvidoClave3Activity.this.activity);

                    String url = AppHelper.buildUrl("UserCS", "ChangePasswordByQuestion");
                    url = url + "&Usua_Id=" + AppHelper.getUserId();
                    url = url + "&Disp_Id=" + AppHelper.getDeviceId();
                    url = url + "&Usua_IdRegistered=" + AppHelper.registeredUserId;
                    url = url + "&tk=" + AppHelper.getToken();
                    // The password goes in the POST body, out of the logged address.
                    String form = "Usua_ClaveStr=" + AppHelper.encode(newPasswordInput.getText().toString());

                    new ServiceTask(activity) {
                        @Override
                        protected void onPostExecute(String result) {
                            try {
                                AppHelper.hideProgress(OlvidoClave3Activity.this.activity);

                                Logger.getLogger(getClass().getName()).log(Level.INFO, "RESULT: " + result);

                                if (result != null) {
                                    JSONObject json = new JSONObject(result);
                                    String success = json.getString("result");
                                    if (success.equals("Ok")) {
                                        // Builds the toast text from a fixed sign-in prompt
                                        // followed by the DatosActualizados string.
                                        String message = " Por favor inicia sesi\u00f3n para poder continuar. "
                                                + OlvidoClave3Activity.this.getResources().getString(R.string.DatosActualizados);

                                        Toast.makeText(OlvidoClave3Activity.this.activity, message, Toast.LENGTH_LONG).show();

                                        Intent loginIntent = new Intent(OlvidoClave3Activity.this, LoginActivity.class);
                                        // NEW_TASK with CLEAR_TASK empties the task before
                                        // LoginActivity starts, so back from the login screen
                                        // cannot return to the recovery steps or anything before
                                        // them.
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        OlvidoClave3Activity.this.startActivity(loginIntent);
                                    } else {
                                        // Any non-Ok reply shows the generic connection error;
                                        // unlike the earlier steps, the server's msg is not read.
                                        Toast.makeText(OlvidoClave3Activity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(OlvidoClave3Activity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute(url, form);
                } else {
                    Toast.makeText(OlvidoClave3Activity.this.activity, R.string.FormularioNoValido, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
