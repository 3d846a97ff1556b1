/*
 * Sign-in screen that sends the email and password to the "UserCS"/"SignIn" service through
 * ServiceTask and handles the JSON reply on the UI thread. When the reply's "result" is "Ok", it
 * stores the returned phone codes, central number, user id, device id, name and token through
 * AppHelper, marks the session, then opens MainActivity. Any other result clears both fields and
 * shows a login error, while malformed JSON shows a connection error. It also asks for permissions
 * when created and shows one toast for each permission that was denied.
 */
package com.nordafen.progen.redxtodas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Holds this activity for the anonymous listeners and the ServiceTask callback; it is set in
     * onCreate.
     */
    Activity activity = null;

    EditText emailField;
    EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        activity = this;

        TextView lblEmail = findViewById(R.id.lblEmail);
        TextView lblClave = findViewById(R.id.lblClave);

        emailField = findViewById(R.id.txtEmail);
        passwordField = findViewById(R.id.txtClave);

        Button btnIngresar = findViewById(R.id.btnIngresar);
        Button btnCancelar = findViewById(R.id.btnCancelar);
        Button btnOlvide = findViewById(R.id.btnOlvide);

        // All labels, fields and buttons share one Typeface loaded from the assets.
        Typeface tfCaps = Typeface.createFromAsset(getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        lblEmail.setTypeface(tfCaps);
        lblClave.setTypeface(tfCaps);
        emailField.setTypeface(tfCaps);
        passwordField.setTypeface(tfCaps);
        btnIngresar.setTypeface(tfCaps);
        btnCancelar.setTypeface(tfCaps);
        btnOlvide.setTypeface(tfCaps);

        btnIngresar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The progress indicator is shown before the request is built and is hidden first
                // thing in onPostExecute.
                AppHelper.showProgress(activity);
                // The parameters are appended with "&", which relies on buildUrl returning an
                // address that already has a query part; the stored user and device ids go along
                // with the email.
                String url = AppHelper.buildUrl("UserCS", "SignIn");
                url += "&Usua_Id=" + AppHelper.getUserId();
                url += "&Disp_Id=" + AppHelper.getDeviceId();
                // Email and password are user text, so both go through AppHelper.encode; the
                // password goes in the POST body, out of the logged address.
                url += "&Usua_Email=" + AppHelper.encode(emailField.getText().toString());
                String form = "Usua_Clave=" + AppHelper.encode(passwordField.getText().toString());

                // The anonymous subclass overrides only onPostExecute, which receives the response
                // text, or null when there is none.
                ServiceTask fetchTask = new ServiceTask(activity) {
                    @Override
                    protected void onPostExecute(String json) {
                        try {
                            AppHelper.hideProgress(activity);

                            // The response carries the session token, so its body is not logged
                            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "RESULT: " + (json != null ? "received" : "null"));

                            // A null response only hides the progress indicator: no toast is shown
                            // and both fields keep their text.
                            if (json != null) {
                                JSONObject jObject = new JSONObject(json);
                                // A missing "result" key throws JSONException here. That is caught
                                // by the outer handler, which prints the stack trace and shows the
                                // connection error.
                                String result = jObject.getString("result");

                                // The comparison is exact and case-sensitive, so "ok" or "OK"
                                // counts as a failed login.
                                if (result.equals("Ok")) {

                                    // All five values are read before anything is saved, so a
                                    // missing key throws before any partial login state is stored.
                                    int userId = jObject.getInt("Usua_Id");
                                    int deviceId = jObject.getInt("Disp_Id");
                                    String sToken = jObject.getString("tk");
                                    String name = jObject.getString("Name");
                                    String central = jObject.getString("Central");

                                    // A missing or malformed "Codes" array shows the connection
                                    // error but lets the login go on; codes read before the
                                    // failure stay saved.
                                    try {
                                        JSONArray codes = jObject.getJSONArray("Codes");

                                        for (int index = 0; index < codes.length(); index++) {
                                            String code = ((JSONObject)codes.get(index)).getString("p");
                                            // Codes go into slots from 1 upward, which leaves slot
                                            // 0 for the central number; for example, two codes
                                            // fill slots 1 and 2.
                                            AppHelper.savePhone(code, index+1);
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                                    }

                                    // Slot 0 holds the central number, which MainActivity checks
                                    // before it enables its alert button.
                                    AppHelper.savePhone(central, 0);

                                    AppHelper.saveUserId(userId);
                                    AppHelper.saveDeviceId(deviceId);
                                    AppHelper.saveName(name);
                                    AppHelper.saveToken(sToken);
                                    // The session is marked only after the ids, name and token
                                    // have been saved.
                                    AppHelper.saveSession();

                                    // MainActivity is started on top, and this screen is not
                                    // finished.
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                } else {
                                    // A rejected login clears both fields before the error toast
                                    // is shown.
                                    emailField.setText("");
                                    passwordField.setText("");
                                    Toast.makeText(activity, R.string.LoginIncorrecto, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                // The URL and the form body are passed to the task in that order.
                fetchTask.execute(url, form);
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel starts a new FirstActivity rather than finishing this one.
                startActivity(new Intent(LoginActivity.this, FirstActivity.class));
            }
        });

        btnOlvide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,OlvidoClave1Activity.class));
            }
        });

        // The permission check runs after the UI is set up; the answers arrive in
        // onRequestPermissionsResult.
        AppHelper.checkPermissions(activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Any entry other than PERMISSION_GRANTED counts as denied, giving one toast per
        // denied permission. An empty result array shows nothing.
        if(grantResults.length>0){
            for(int i=0;i<grantResults.length; i++){
                if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(activity, R.string.NoPermiso, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
