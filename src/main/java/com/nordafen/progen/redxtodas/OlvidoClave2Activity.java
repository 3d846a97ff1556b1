/*
 * Second step of password recovery: the user picks a security question and types the answer. The
 * "UserCS"/"CheckQuestion" service verifies them for the account id that step one left in
 * AppHelper.registeredUserId. The question list uses the same array resource as the profile
 * screen, and AppHelper.getQuestionId turns the selected position into the id that is sent. An
 * "Ok" reply opens OlvidoClave3Activity; any other reply shows the server's msg.
 */
package com.nordafen.progen.redxtodas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OlvidoClave2Activity
        extends AppCompatActivity {
    Spinner questionSpinner;
    EditText answerInput;
    /**
     * Set in onCreate; used as the Context by the listeners and the task callback.
     */
    Activity activity = null;

    /**
     * Resets the shared flag, then checks the spinner choice and that the answer is filled in;
     * returns true only when neither check set the flag.
     */
    protected Boolean validateForm() {
        AppHelper.formHasErrors = false;

        AppHelper.validateSpinner(this.questionSpinner, this.activity);
        AppHelper.validateRequired(this.answerInput, this.activity);

        return !AppHelper.formHasErrors;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_olvido_clave2);
        this.activity = this;

        TextView lblPregunta = findViewById(R.id.lblPregunta);
        TextView lblRespuesta = findViewById(R.id.lblRespuesta);
        this.questionSpinner = findViewById(R.id.spiPregunta);
        this.answerInput = findViewById(R.id.txtRespuesta);
        Button btnEnviar = findViewById(R.id.btnEnviar);
        Button btnCancelar = findViewById(R.id.btnCancelar);

        Typeface customFont = Typeface.createFromAsset(super.getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        lblPregunta.setTypeface(customFont);
        lblRespuesta.setTypeface(customFont);
        this.answerInput.setTypeface(customFont);
        btnEnviar.setTypeface(customFont);
        btnCancelar.setTypeface(customFont);

        // Positions in this spinner must match the ones getQuestionId expects, so it uses the same
        // array resource as the profile form.
        ArrayAdapter<CharSequence> questionAdapter = ArrayAdapter.createFromResource(this, R.array.preguntas_array, android.R.layout.simple_spinner_item);
        questionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.questionSpinner.setAdapter(questionAdapter);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel starts a fresh step-one screen rather than finishing this one, so earlier
                // instances stay on the back stack.
                OlvidoClave2Activity.this.startActivity(new Intent(OlvidoClave2Activity.this, OlvidoClave1Activity.class));
            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OlvidoClave2Activity.this.validateForm()) {
                    AppHelper.showProgress(OlvidoClave2Activity.this.activity);

                    String url = AppHelper.buildUrl("UserCS", "CheckQuestion");
                    url = url + "&Usua_Id=" + AppHelper.getUserId();
                    url = url + "&Disp_Id=" + AppHelper.getDeviceId();
                    // This step relies on step one having set registeredUserId earlier in the same
                    // run.
                    url = url + "&Usua_IdRegistered=" + AppHelper.registeredUserId;
                    url = url + "&Usua_PreguntaId=" + AppHelper.getQuestionId(questionSpinner);
                    // Only the answer is encoded; the ids and the token are appended as they are.
                    url = url + "&Usua_RespuestaStr=" + AppHelper.encode(answerInput.getText().toString());
                    url = url + "&tk=" + AppHelper.getToken();

                    new ServiceTask(activity) {
                        @Override
                        protected void onPostExecute(String result) {
                            try {
                                AppHelper.hideProgress(OlvidoClave2Activity.this.activity);

                                Logger.getLogger(getClass().getName()).log(Level.INFO, "RESULT: " + result);

                                if (result != null) {
                                    JSONObject json = new JSONObject(result);
                                    String success = json.getString("result");
                                    // Only "Ok" moves on. Nothing is stored here, so step three
                                    // again identifies the account through registeredUserId and
                                    // the token.
                                    if (success.equals("Ok")) {
                                        OlvidoClave2Activity.this.startActivity(new Intent(OlvidoClave2Activity.this, OlvidoClave3Activity.class));
                                    } else {
                                        // A missing msg in a non-Ok reply throws, which falls
                                        // through to the connection-error toast.
                                        String msg = json.getString("msg");
                                        Toast.makeText(OlvidoClave2Activity.this.activity, msg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(OlvidoClave2Activity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute(url);
                } else {
                    Toast.makeText(OlvidoClave2Activity.this.activity, R.string.FormularioNoValido, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
