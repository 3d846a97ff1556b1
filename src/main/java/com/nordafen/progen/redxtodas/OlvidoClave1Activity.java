/*
 * First step of password recovery: the user enters an email, and the "UserCS"/"IsRegistered"
 * service checks it. On "Ok" the returned token is saved and the matched account id goes into the
 * static AppHelper.registeredUserId, which the next two steps send back; then OlvidoClave2Activity
 * starts. Any other result shows the server's msg, and cancel goes to FirstActivity.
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

public class OlvidoClave1Activity
        extends AppCompatActivity {
    EditText emailInput;
    /**
     * Set in onCreate; used as the Context by the button listeners and the task callback.
     */
    Activity activity = null;

    /**
     * Clears the static flag, then runs the required and email-format checks on the single field;
     * returns true only if neither check set the flag.
     */
    protected Boolean validateForm() {
        AppHelper.formHasErrors = false;
        AppHelper.validateRequired(this.emailInput, this.activity);
        AppHelper.validateEmail(this.emailInput, this.activity);

        return !AppHelper.formHasErrors;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_olvido_clave1);
        this.activity = this;

        TextView lblEmail = findViewById(R.id.lblEmail);
        this.emailInput = findViewById(R.id.txtEmail);
        Button btnEnviar = findViewById(R.id.btnEnviar);
        Button btnCancelar = findViewById(R.id.btnCancelar);

        Typeface customFont = Typeface.createFromAsset(super.getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        lblEmail.setTypeface(customFont);
        this.emailInput.setTypeface(customFont);
        btnEnviar.setTypeface(customFont);
        btnCancelar.setTypeface(customFont);

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OlvidoClave1Activity.this.validateForm()) {
                    AppHelper.showProgress(OlvidoClave1Activity.this.activity);

                    String url = AppHelper.buildUrl("UserCS", "IsRegistered");
                    // Usua_Id and Disp_Id come from AppHelper; only the email is encoded, because
                    // it is the one user-typed value.
                    url = url + "&Usua_Id=" + AppHelper.getUserId();
                    url = url + "&Disp_Id=" + AppHelper.getDeviceId();
                    url = url + "&Usua_Email=" + AppHelper.encode(emailInput.getText().toString());
                    url = url + "&tk=" + AppHelper.getToken();

                    new ServiceTask(activity) {
                        @Override
                        protected void onPostExecute(String result) {
                            try {
                                AppHelper.hideProgress(OlvidoClave1Activity.this.activity);

                                // The response carries the session token, so its body is not logged
                                Logger.getLogger(getClass().getName()).log(Level.INFO, "RESULT received");

                                if (result != null) {
                                    JSONObject json = new JSONObject(result);

                                    String success = json.getString("result");
                                    // Success is the exact string "Ok"; a null result skips all
                                    // handling and shows no toast.
                                    if (success.equals("Ok")) {
                                        // The token and the matched account id are stored before
                                        // moving on, because step two reads registeredUserId when
                                        // it builds its request.
                                        AppHelper.saveToken(json.getString("tk"));
                                        AppHelper.registeredUserId = json.getInt("Usua_IdRegistered");

                                        OlvidoClave1Activity.this.startActivity(new Intent(OlvidoClave1Activity.this, OlvidoClave2Activity.class));
                                    } else {
                                        // A non-Ok reply must carry msg; if it does not, getString
                                        // throws and the generic connection error appears instead.
                                        String msg = json.getString("msg");
                                        Toast.makeText(OlvidoClave1Activity.this.activity, msg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(OlvidoClave1Activity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute(url);
                } else {
                    Toast.makeText(OlvidoClave1Activity.this.activity, R.string.FormularioNoValido, Toast.LENGTH_LONG).show();
                }
            }
        });
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel starts FirstActivity without finishing this screen.
                OlvidoClave1Activity.this.startActivity(new Intent(OlvidoClave1Activity.this, FirstActivity.class));
            }
        });
    }
}
