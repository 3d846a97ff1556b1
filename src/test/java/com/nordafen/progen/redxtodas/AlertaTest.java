/*
 * Robolectric tests of the alert. Raising it from its screen turns tracking on and asks for
 * AlertaService. The service is driven by hand with a position and a start command, and must then
 * call the central, report the position to the server and text the contacts. Only the signed-in
 * user's exact password stops the alert, and the restart broadcast revives the service only while
 * tracking is on. Each test starts its own UserServer and loads AppHelper's preferences before
 * anything reads them.
 */
package com.nordafen.progen.redxtodas;

import static com.nordafen.progen.redxtodas.AccountTest.clickAndWaitForToast;
import static com.nordafen.progen.redxtodas.AccountTest.signIn;
import static com.nordafen.progen.redxtodas.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import server.UserServer;

@RunWith(RobolectricTestRunner.class)
public class AlertaTest {

    Application application = RuntimeEnvironment.getApplication();
    UserServer server;

    @Before
    public void startServer() throws Exception {
        server = new UserServer("stubs/server/users.txt").start();
        AppHelper.loadPreferences(application.getSharedPreferences(AppHelper.preferencesName, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Raises the alert from its screen, and gives back the service it starts. */
    AlertaActivity raise() {
        // Opening AlertaActivity raises the alert, and the asserts check that tracking was saved
        // as active and AlertaService was requested. The service start is only recorded, so the
        // tests build and drive the service themselves.
        AlertaActivity alerta = AppTest.start(AlertaActivity.class);
        assertTrue(AppHelper.isTrackingActive());
        assertEquals(AlertaService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        return alerta;
    }

    @Test
    public void raisedAlertSendsThePositionSmsToTheContactsAndCallsTheCentral() throws Exception {
        // Granted before sign-in and before the alert screen opens; without them the screen
        // refuses, as the permission test below shows.
        AccountTest.grantPermissions();
        signIn("ana@example.com", "clave123");
        raise();
        ServiceController<AlertaService> controller = Robolectric.buildService(AlertaService.class).create();
        try {
            // The location provider's part, done before the start: Play services are missing here
            // and fail the connection, which sends 0,0 only while no position has come.
            Location location = new Location("gps");
            location.setLatitude(-34.6);
            location.setLongitude(-58.4);
            controller.get().onLocationChanged(location);
            // Start flags 0 and start id 1; the call and the position report follow from this
            // start.
            controller.startCommand(0, 1);

            // The first screen started is the call to the central's number from slot 0, and
            // nothing else is started after it.
            Intent call = shadowOf(application).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel://1130000000", call.getDataString());
            assertNull(shadowOf(application).getNextStartedActivity());

            // alertaId turns positive once the server's answer to the position report arrives.
            waitFor(() -> AppHelper.alertaId > 0);
            // Exactly one position is stored under that alert, with the coordinates given above.
            assertEquals(1, server.positions(AppHelper.alertaId).size());
            assertEquals(-34.6, server.positions(AppHelper.alertaId).get(0)[0], 0);
            assertEquals(-58.4, server.positions(AppHelper.alertaId).get(0)[1], 0);
            // The last SMS goes to the slot 2 contact and carries both coordinates.
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            assertEquals("1142222222", sms.getDestinationAddress());
            assertTrue(sms.getText().contains("-34.6") && sms.getText().contains("-58.4"));
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void onlyTheUsersPasswordStopsTheAlert() throws Exception {
        AccountTest.grantPermissions();
        // This password holds a space and an ampersand, so stopping the alert depends on correct
        // encoding.
        signIn("carla@example.com", "mi clave&1");
        AlertaActivity alerta = raise();
        EditText password = alerta.findViewById(R.id.txtClaveStr);

        // A prefix of the password is rejected: the error toast shows and tracking stays on.
        password.setText("mi clave");
        clickAndWaitForToast(alerta, R.id.btnDesactivar);
        assertEquals(alerta.getString(R.string.AlertaClaveError), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHelper.isTrackingActive());

        password.setText("mi clave&1");
        Intent main = AccountTest.clickAndWaitForScreen(alerta, R.id.btnDesactivar);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(AppHelper.isTrackingActive());
        // The right password stops the service and clears tracking.
        assertEquals(AlertaService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        // The encoded form of the password must not appear in any query string the server logged.
        assertFalse(server.queries.toString().contains("mi+clave"));
    }

    @Test
    public void withoutLocationPermissionTheAlertScreenSaysSoAndOpensTheMainScreen() {
        // No permissions are granted here, so the screen refuses: it shows NoPermiso and opens the
        // main screen, and it neither saves tracking nor starts the service.
        AlertaActivity alerta = AppTest.start(AlertaActivity.class);
        assertEquals(alerta.getString(R.string.NoPermiso), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), AppTest.nextScreen(alerta));
        assertFalse(AppHelper.isTrackingActive());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void whenTheServerOpensNoAlertTheTimerTextsTheStoredContacts() throws Exception {
        AccountTest.grantPermissions();
        // With no sign-in, the only stored phone is this contact in slot 1.
        AppHelper.savePhone("1141111111", 1);
        raise();
        ServiceController<AlertaService> controller = Robolectric.buildService(AlertaService.class).create();
        try {
            // Without a session the server answers the position with no alert id.
            Location location = new Location("gps");
            controller.get().onLocationChanged(location);
            controller.startCommand(0, 1);
            waitFor(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(application.getString(R.string.ErrorConexion), ShadowToast.getTextOfLatestToast());

            // The SMS timer's first run comes 20 s after the start.
            Thread.sleep(20000);
            // The sleep lets the timer's first run come; waitFor then idles the looper until the
            // SMS is recorded.
            waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
            assertEquals("1141111111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void restartBroadcastStartsTheServiceOnlyWhileTheAlertIsOn() {
        // The broadcast's action is "RestartService", and each broadcast is judged by the tracking
        // flag stored at that moment.
        AppHelper.setTrackingActive(true);
        application.sendBroadcast(new Intent("RestartService"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlertaService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

        AppHelper.setTrackingActive(false);
        application.sendBroadcast(new Intent("RestartService"));
        shadowOf(Looper.getMainLooper()).idle();
        // With tracking off, the same broadcast starts nothing.
        assertNull(shadowOf(application).getNextStartedService());
    }
}
