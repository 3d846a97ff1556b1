/*
 * Shows and edits the signed-in user's profile. onCreate loads stored preferences, sets up the
 * navigation drawer, styles the fields and fills both spinners from array resources. It then asks
 * the "UserCS"/"Get" service for the current profile and uses the reply to prefill the form. The
 * save button runs validateForm, which resets and then reads the shared AppHelper.formHasErrors
 * flag, and then sends every field to "UserCS"/"Update". On an "Ok" reply the new name is written
 * to shared preferences and MainActivity starts. Both requests run through ServiceTask, and each
 * reply is handled in its onPostExecute override.
 */
package com.nordafen.progen.redxtodas;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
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

public class MisDatosActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * The form views are assigned in onCreate and read by validateForm and the save handler, so
     * neither may run before onCreate has finished.
     */
    EditText nameInput;
    EditText surnameInput;
    Spinner genderSpinner;
    EditText emailInput;
    Spinner questionSpinner;
    EditText answerInput;
    /**
     * Set to this in onCreate; the anonymous listeners and task callbacks use it as their Context
     * for toasts and the progress indicator.
     */
    Activity activity = null;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every drawer menu choice is handed to AppHelper, so this screen adds no routing of its
        // own.
        return AppHelper.handleNavigationItem(item, this);
    }

    /**
     * Returns true only when none of the checks below raised the flag. The flag is static, so it
     * must be cleared first; otherwise a failure left over from another form would make this one
     * fail too.
     */
    protected Boolean validateForm() {
        // Each validator sets the shared error flag when a field is invalid
        AppHelper.formHasErrors = false;
        AppHelper.validateRequired(nameInput, activity);
        AppHelper.validateRequired(surnameInput, activity);
        AppHelper.validateSpinner(genderSpinner, activity);
        AppHelper.validateRequired(emailInput, activity);
        AppHelper.validateEmail(emailInput, activity);
        AppHelper.validateSpinner(questionSpinner, activity);
        AppHelper.validateRequired(answerInput, activity);

        return !AppHelper.formHasErrors;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the default back behaviour runs only when the drawer
        // is already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_datos);
        this.activity = this;

        // Preferences are loaded before any AppHelper call below that builds a request.
        AppHelper.loadPreferences(getSharedPreferences(AppHelper.preferencesName, MODE_PRIVATE));

        AppHelper.setupNavigation(this);

        TextView lblNombre = findViewById(R.id.lblNombre);
        TextView lblApellido = findViewById(R.id.lblApellido);
        TextView lblSexo = findViewById(R.id.lblSexo);
        TextView lblEmail = findViewById(R.id.lblEmail);
        TextView lblPregunta = findViewById(R.id.lblPregunta);
        TextView lblRespuesta = findViewById(R.id.lblRespuesta);

        this.nameInput = findViewById(R.id.txtNombre);
        this.surnameInput = findViewById(R.id.txtApellido);
        this.genderSpinner = findViewById(R.id.spiSexo);
        this.emailInput = findViewById(R.id.txtEmail);
        this.questionSpinner = findViewById(R.id.spiPregunta);
        this.answerInput = findViewById(R.id.txtRespuesta);

        Button btnGuardar = findViewById(R.id.btnGuardar);
        Button btnCancelar = findViewById(R.id.btnCancelar);

        // One asset font is applied to every label, text field and button; the spinners keep their
        // default look.
        Typeface customFont = Typeface.createFromAsset(super.getAssets(), "fonts/FlamaSemicondensed_Basic.otf");
        lblNombre.setTypeface(customFont);
        lblApellido.setTypeface(customFont);
        lblSexo.setTypeface(customFont);
        lblEmail.setTypeface(customFont);
        lblPregunta.setTypeface(customFont);
        lblRespuesta.setTypeface(customFont);
        this.nameInput.setTypeface(customFont);
        this.surnameInput.setTypeface(customFont);
        this.emailInput.setTypeface(customFont);
        this.answerInput.setTypeface(customFont);
        btnGuardar.setTypeface(customFont);
        btnCancelar.setTypeface(customFont);

        // Spinner positions follow the order of the array resource; AppHelper's position and id
        // helpers convert between server ids and these positions.
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this, R.array.sexos_array, android.R.layout.simple_spinner_item);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.genderSpinner.setAdapter(genderAdapter);

        ArrayAdapter<CharSequence> questionAdapter = ArrayAdapter.createFromResource(this, R.array.preguntas_array, android.R.layout.simple_spinner_item);
        questionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.questionSpinner.setAdapter(questionAdapter);

        // The progress indicator shown here is hidden first thing in onPostExecute, so every path
        // through the response handler clears it, including a null result.
        AppHelper.showProgress(this.activity);

        String url = AppHelper.buildUrl("UserCS", "Get");
        // Query values are appended by hand; the user id and token are not passed through encode,
        // unlike the free-text fields in the update request.
        url = url + "&Usua_Id=" + AppHelper.getUserId();
        url = url + "&tk=" + AppHelper.getToken();

        new ServiceTask(this.activity) {
            @Override
            protected void onPostExecute(String result) {
                try {
                    AppHelper.hideProgress(MisDatosActivity.this.activity);

                    Logger.getLogger(getClass().getName()).log(Level.INFO, "RESULT: " + result);

                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        // A positive Usua_Id means the profile was returned; zero or a negative id
                        // shows the connection error instead. A null result skips both branches
                        // and leaves the form empty, with no toast.
                        if (json.getInt("Usua_Id") > 0) {
                            String name = json.getString("Usua_Nombre");
                            String surname = json.getString("Usua_Apellido");
                            String email = json.getString("Usua_Email");
                            int genderId = json.getInt("Usua_SexoId");
                            String questionId = json.getString("Usua_PreguntaId");

                            nameInput.setText(name);
                            surnameInput.setText(surname);
                            emailInput.setText(email);

                            genderSpinner.setSelection(AppHelper.getGenderPosition(genderId));

                            // The question id arrives as a string; when it is empty the spinner
                            // keeps its current selection.
                            if (!questionId.equals("")) {
                                questionSpinner.setSelection(AppHelper.getQuestionPosition(Integer.parseInt(questionId)));
                            }
                        } else {
                            Toast.makeText(MisDatosActivity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MisDatosActivity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(url);


        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel starts MainActivity without finishing this activity, so this screen stays
                // beneath it on the back stack.
                MisDatosActivity.this.startActivity(new Intent(MisDatosActivity.this, MainActivity.class));
            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless every field passes; otherwise a single generic
                // invalid-form toast is shown.
                if (validateForm()) {
                    AppHelper.showProgress(MisDatosActivity.this.activity);

                    String updateUrl = AppHelper.buildUrl("UserCS", "Update");
                    updateUrl = updateUrl + "&Usua_Id=" + AppHelper.getUserId();
                    // User-typed text goes through AppHelper.encode; numeric ids and the token are
                    // appended as they are.
                    updateUrl = updateUrl + "&Usua_Nombre=" + AppHelper.encode(nameInput.getText().toString());
                    updateUrl = updateUrl + "&Usua_Apellido=" + AppHelper.encode(surnameInput.getText().toString());
                    updateUrl = updateUrl + "&Usua_SexoId=" + AppHelper.getGenderId(genderSpinner);
                    updateUrl = updateUrl + "&Usua_Email=" + AppHelper.encode(emailInput.getText().toString());
                    updateUrl = updateUrl + "&Usua_PreguntaId=" + AppHelper.getQuestionId(questionSpinner);
                    updateUrl = updateUrl + "&Usua_RespuestaStr=" + AppHelper.encode(answerInput.getText().toString());
                    updateUrl = updateUrl + "&tk=" + AppHelper.getToken();

                    new ServiceTask(MisDatosActivity.this.activity) {
                        @Override
                        protected void onPostExecute(String result) {
                            try {
                                AppHelper.hideProgress(MisDatosActivity.this.activity);

                                Logger.getLogger(getClass().getName()).log(Level.INFO, "RESULT: " + result);

                                if (result != null) {
                                    JSONObject json = new JSONObject(result);
                                    String success = json.getString("result");
                                    // Only the exact string "Ok" counts as success; any other
                                    // value shows the server's msg text.
                                    if (success.equals("Ok")) {

                                        // Only the name is stored locally, under the usua_nombre
                                        // key. commit writes it synchronously, so it is stored
                                        // before MainActivity starts.
                                        SharedPreferences preferences = MisDatosActivity.this.activity.getSharedPreferences(AppHelper.preferencesName, MODE_PRIVATE);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("usua_nombre", nameInput.getText().toString());
                                        editor.commit();

                                        Toast.makeText(MisDatosActivity.this.activity, R.string.DatosActualizados, Toast.LENGTH_LONG).show();
                                        MisDatosActivity.this.startActivity(new Intent(MisDatosActivity.this, MainActivity.class));
                                    } else {
                                        String msg = json.getString("msg");
                                        Toast.makeText(MisDatosActivity.this.activity, msg, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(MisDatosActivity.this.activity, R.string.ErrorConexion, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute(updateUrl);
                } else {
                    Toast.makeText(activity, R.string.FormularioNoValido, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared main menu; returning true lets it be shown.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every choice goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
