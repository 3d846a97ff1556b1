/*
 * Robolectric tests of the account flows against a local UserServer loaded from a stub file of
 * users. They cover sign-in, recovery by security question, editing the profile, changing the
 * password, and which url the main screen opens. Each test gets its own server and points
 * AppHelper at the application's preferences first. The static helpers here drive the screens, and
 * AlertaTest reuses them: a click starts a ServiceTask, and waitFor idles the main looper until
 * its answer arrives and the screen reacts.
 */
package com.nordafen.progen.redxtodas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.UserServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    UserServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, built from the same stub file and stopped afterwards.
        server = new UserServer("stubs/server/users.txt").start();
        grantPermissions();
        // Required before any AppHelper preference call, since the screens read and write through
        // it.
        AppHelper.loadPreferences(RuntimeEnvironment.getApplication().getSharedPreferences(AppHelper.preferencesName, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The permissions the user grants when LoginActivity asks for them. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
    }

    /** Idles the main looper until the condition holds, as ServiceTask's answer comes. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s in all; each round runs what is queued on the
        // main looper so a finished ServiceTask's onPostExecute can run. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Clicks and waits for the next screen the activity opens. */
    static Intent clickAndWaitForScreen(Activity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        // peek leaves the intent in place so the check can repeat; getNextStartedActivity then
        // takes it, so later calls see only newer screens.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void clickAndWaitForToast(Activity activity, int button) throws InterruptedException {
        // Counts the toasts before the click so that an older toast cannot satisfy the wait.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static String text(Activity activity, int field) {
        return ((EditText) activity.findViewById(field)).getText().toString();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and becoming visible, with the
        // given intent as its starting intent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static LoginActivity fillLogin(String email, String password) {
        LoginActivity login = AppTest.start(LoginActivity.class);
        type(login, R.id.txtEmail, email);
        type(login, R.id.txtClave, password);
        return login;
    }

    static void signIn(String email, String password) throws InterruptedException {
        // Fails unless the login opens MainActivity, so any test that needs a session stops here
        // when sign-in breaks.
        Intent main = clickAndWaitForScreen(fillLogin(email, password), R.id.btnIngresar);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void signInStoresTheAccountAndOpensTheMainScreenOrClearsTheForm() throws Exception {
        // A wrong password must show LoginIncorrecto, empty both fields and leave no session.
        LoginActivity login = fillLogin("ana@example.com", "otra");
        clickAndWaitForToast(login, R.id.btnIngresar);
        assertEquals(login.getString(R.string.LoginIncorrecto), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(login, R.id.txtEmail));
        assertEquals("", text(login, R.id.txtClave));
        assertFalse(AppHelper.hasSession());

        signIn("ana@example.com", "clave123");
        // The stub server's data for this user is stored: id, device, token and name, then the
        // phones, with slot 0 for the central and slots 1 and 2 for the contacts; slot 3 was never
        // saved, so it reads null.
        assertEquals(1, AppHelper.getUserId());
        assertTrue(AppHelper.getDeviceId() > 0);
        assertFalse(AppHelper.getToken().isEmpty());
        assertEquals("Ana", RuntimeEnvironment.getApplication().getSharedPreferences(AppHelper.preferencesName, 0).getString("usua_nombre", null));
        assertEquals("1130000000", AppHelper.getPhone(0));
        assertEquals("1141111111", AppHelper.getPhone(1));
        assertEquals("1142222222", AppHelper.getPhone(2));
        assertNull(AppHelper.getPhone(3));
        assertTrue(AppHelper.hasSession());
    }

    @Test
    public void recoveryByQuestionSetsANewPasswordThatSignsIn() throws Exception {
        OlvidoClave1Activity email = AppTest.start(OlvidoClave1Activity.class);
        type(email, R.id.txtEmail, "berta@example.com");
        OlvidoClave2Activity question = open(OlvidoClave2Activity.class, clickAndWaitForScreen(email, R.id.btnEnviar));

        ((Spinner) question.findViewById(R.id.spiPregunta)).setSelection(2);
        // Position 2 of the question spinner is chosen above; this answer is wrong for it and the
        // toast says so, while the next answer is right.
        type(question, R.id.txtRespuesta, "Córdoba");
        clickAndWaitForToast(question, R.id.btnEnviar);
        assertEquals("La pregunta o la respuesta no son correctas.", ShadowToast.getTextOfLatestToast());

        type(question, R.id.txtRespuesta, "rosario");
        OlvidoClave3Activity password = open(OlvidoClave3Activity.class, clickAndWaitForScreen(question, R.id.btnEnviar));
        // A space and an ampersand check that the new password survives encoding and still signs
        // in afterwards.
        type(password, R.id.txtClaveNueva, "nueva & segura");
        type(password, R.id.txtClaveNuevaRetry, "nueva & segura");
        Intent login = clickAndWaitForScreen(password, R.id.btnEnviar);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        signIn("berta@example.com", "nueva & segura");
        // The new password must never appear in the query strings the server logged.
        assertFalse(server.queries.toString().contains("nueva"));
    }

    @Test
    public void myDataLoadsTheProfileAndSavesAChange() throws Exception {
        signIn("ana@example.com", "clave123");
        MisDatosActivity data = AppTest.start(MisDatosActivity.class);
        // The profile arrives asynchronously, so the test waits until the name field is filled.
        waitFor(() -> !text(data, R.id.txtNombre).isEmpty());
        assertEquals("Pérez", text(data, R.id.txtApellido));
        assertEquals("ana@example.com", text(data, R.id.txtEmail));
        // The gender and question spinners are set from the ids the server sends, which equal
        // their positions.
        assertEquals(1, ((Spinner) data.findViewById(R.id.spiSexo)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) data.findViewById(R.id.spiPregunta)).getSelectedItemPosition());

        type(data, R.id.txtApellido, "Pérez Díaz");
        type(data, R.id.txtRespuesta, "Firulais");
        ((Spinner) data.findViewById(R.id.spiSexo)).setSelection(3);
        // Saving returns to the main screen; opening the screen again reloads from the server and
        // shows the change.
        assertEquals(MainActivity.class.getName(), clickAndWaitForScreen(data, R.id.btnGuardar).getComponent().getClassName());

        MisDatosActivity again = AppTest.start(MisDatosActivity.class);
        waitFor(() -> !text(again, R.id.txtNombre).isEmpty());
        assertEquals("Pérez Díaz", text(again, R.id.txtApellido));
        assertEquals(3, ((Spinner) again.findViewById(R.id.spiSexo)).getSelectedItemPosition());
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAndThenSignsInWithTheNewOne() throws Exception {
        signIn("ana@example.com", "clave123");
        ClaveActivity clave = AppTest.start(ClaveActivity.class);
        type(clave, R.id.txtClaveActual, "equivocada");
        type(clave, R.id.txtClaveNueva, "otra456");
        type(clave, R.id.txtClaveNuevaRetry, "otra456");
        clickAndWaitForToast(clave, R.id.btnGuardar);
        // With a wrong current password the screen shows the ErrorConexion text and stays open.
        assertEquals(clave.getString(R.string.ErrorConexion), ShadowToast.getTextOfLatestToast());

        type(clave, R.id.txtClaveActual, "clave123");
        clickAndWaitForScreen(clave, R.id.btnGuardar);
        assertEquals(clave.getString(R.string.DatosActualizados), ShadowToast.getTextOfLatestToast());
        signIn("ana@example.com", "otra456");
        String queries = server.queries.toString();
        // Neither the old nor the new password may appear in the logged query strings.
        assertFalse(queries.contains("clave123") || queries.contains("otra456"));
    }

    static String loadedUrl(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", extra);
        // Opens MainActivity with the given url extra and returns the url its web view last
        // loaded.
        WebView webView = open(MainActivity.class, intent).findViewById(R.id.webMain);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void mainScreenShowsTheAppPageOrAUrlOnTheServersHostOnly() {
        // Without an extra, the screen opens BASE_URL/app; an extra on the server's host is loaded
        // as given; an extra on another host falls back to BASE_URL/app.
        assertEquals(AppHelper.BASE_URL + "/app", loadedUrl(null));
        assertEquals(AppHelper.BASE_URL + "/app/avisos/3", loadedUrl(AppHelper.BASE_URL + "/app/avisos/3"));
        assertEquals(AppHelper.BASE_URL + "/app", loadedUrl("http://example.com/app"));
    }
}
