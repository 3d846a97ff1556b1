/*
 * Robolectric tests of the screens that need no server: launcher routing, the entry screen's
 * buttons, the drawer, pinned home-screen shortcuts, push notifications and form validation. Each
 * test points AppHelper at the application's preferences before anything reads them. The start and
 * nextScreen helpers, which AccountTest and AlertaTest also use, build a resumed activity and read
 * the next screen it opened.
 */
package com.nordafen.progen.redxtodas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void loadPreferences() {
        AppHelper.loadPreferences(RuntimeEnvironment.getApplication().getSharedPreferences(AppHelper.preferencesName, 0));
    }

    static <T extends Activity> T start(Class<T> screen) {
        // setup takes the activity through create, start, resume and visible, so its views and
        // listeners are ready to click.
        return Robolectric.buildActivity(screen).setup().get();
    }

    static String nextScreen(Activity activity) {
        // Takes the recorded intent, so each call sees only screens started since the previous
        // call; returns null when none was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launchOpensTheEntryScreenWithoutASessionAndTheMainScreenWithOne() {
        // Without saveSession, the launcher must open FirstActivity and finish itself.
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(FirstActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());

        // Once the session flag is saved, a new launcher opens MainActivity.
        AppHelper.saveSession();
        assertEquals(MainActivity.class.getName(), nextScreen(start(SplashActivity.class)));
    }

    @Test
    public void entryScreenButtonsOpenTheVictimPageSupportAndSignIn() {
        FirstActivity first = start(FirstActivity.class);
        first.findViewById(R.id.btnVictima).performClick();
        Intent victima = shadowOf(first).getNextStartedActivity();
        assertEquals(VictimaActivity.class.getName(), victima.getComponent().getClassName());
        Activity page = AccountTest.open(VictimaActivity.class, victima);
        // VictimaActivity sets the web view itself as its content, so the view is the only child
        // of the content frame.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AppHelper.BASE_URL + "/victima", shadowOf(webView).getLastLoadedUrl());

        first.findViewById(R.id.btnSoporte).performClick();
        // The other two buttons open the support page and the login screen.
        assertEquals(SoporteActivity.class.getName(), nextScreen(first));
        first.findViewById(R.id.btnTengo).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(first));
    }

    @Test
    public void drawerItemOpensItsScreen() {
        MainActivity main = start(MainActivity.class);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation so the menu action runs at once and the chosen item opens
        // ConfigAlertaActivity.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_config_alerta, 0);
        assertEquals(ConfigAlertaActivity.class.getName(), nextScreen(main));
    }

    static List<ShortcutInfo> pinnedShortcuts(Activity activity) {
        return activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    @Test
    public void appShortcutNeedsAnIconAndOpensTheLauncherScreen() {
        ConfigAppActivity config = start(ConfigAppActivity.class);
        ((EditText) config.findViewById(R.id.txtEtiqueta)).setText("Mi app");
        config.findViewById(R.id.btnCrearAcceso).performClick();
        // With no icon chosen, the app shortcut is refused with this message and nothing is
        // pinned.
        assertEquals("Tenes que seleccionar un icono para crear el acceso.", ShadowToast.getTextOfLatestToast());
        assertTrue(pinnedShortcuts(config).isEmpty());

        // After an icon button is chosen, the same request succeeds: the shortcut takes its label
        // from the field and launches SplashActivity.
        config.findViewById(R.id.btn_12).performClick();
        config.findViewById(R.id.btnCrearAcceso).performClick();
        ShortcutInfo shortcut = pinnedShortcuts(config).get(0);
        assertEquals("Mi app", shortcut.getShortLabel().toString());
        assertEquals(SplashActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
    }

    @Test
    public void alertShortcutNeedsALabelAndOpensTheAlert() {
        ConfigAlertaActivity config = start(ConfigAlertaActivity.class);
        // With an empty label the alert shortcut fails validation and nothing is pinned.
        config.findViewById(R.id.btnCrearAcceso).performClick();
        assertEquals(config.getString(R.string.FormularioNoValido), ShadowToast.getTextOfLatestToast());
        assertTrue(pinnedShortcuts(config).isEmpty());

        ((EditText) config.findViewById(R.id.txtEtiqueta)).setText("Ayuda");
        config.findViewById(R.id.btnCrearAcceso).performClick();
        ShortcutInfo shortcut = pinnedShortcuts(config).get(0);
        assertEquals("Ayuda", shortcut.getShortLabel().toString());
        // This shortcut opens AlertaActivity directly, so the alert can be raised from the home
        // screen.
        assertEquals(AlertaActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheMainScreenOnItsUrl() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with no data url still posts a notification with its title.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Recordatorio")
                .addData("message", "Sin enlace").build());
        assertEquals("Recordatorio", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle().toString());

        String url = AppHelper.BASE_URL + "/app/aviso";
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Aviso")
                .addData("message", "Hay novedades").addData("data", url).build());
        // Both messages are read back under id 0, so the second one replaced the first.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Aviso", shadowOf(notification).getContentTitle().toString());
        assertEquals("Hay novedades", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens MainActivity with the data url as its url extra.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra("url"));
    }

    @Test
    public void formsRejectEmptyFieldsBadEmailsUnchosenOptionsAndDifferentPasswords() {
        OlvidoClave1Activity recovery = start(OlvidoClave1Activity.class);
        EditText email = recovery.findViewById(R.id.txtEmail);
        // An empty email fails and puts an error on the field; one without an @ fails as well.
        assertFalse(recovery.validateForm());
        assertNotNull(email.getError());
        email.setText("ana.example.com");
        assertFalse(recovery.validateForm());
        email.setText("ana@example.com");
        assertTrue(recovery.validateForm());

        OlvidoClave2Activity question = start(OlvidoClave2Activity.class);
        ((EditText) question.findViewById(R.id.txtRespuesta)).setText("Firulais");
        // The answer alone is not enough while the spinner sits on its prompt at position 0;
        // choosing position 1 makes the form pass.
        assertFalse(question.validateForm());
        ((Spinner) question.findViewById(R.id.spiPregunta)).setSelection(1);
        assertTrue(question.validateForm());

        OlvidoClave3Activity passwords = start(OlvidoClave3Activity.class);
        EditText retry = passwords.findViewById(R.id.txtClaveNuevaRetry);
        ((EditText) passwords.findViewById(R.id.txtClaveNueva)).setText("nueva1");
        retry.setText("nueva2");
        // Different new passwords fail the form, show FormularioClavesNoCoinciden and empty the
        // retry field.
        assertFalse(passwords.validateForm());
        assertEquals(passwords.getString(R.string.FormularioClavesNoCoinciden), ShadowToast.getTextOfLatestToast());
        assertEquals("", retry.getText().toString());
    }
}
