/*
 * Home screen that shows a web page in a WebView, by default AppHelper.BASE_URL plus "/app", or a
 * "url" extra if isAppUrl accepts it. A floating alert button opens AlertaActivity in a cleared
 * task. It is visible only when phone slot 0, the central number stored at login, is non-empty and
 * no "url" extra was used. If tracking is active when the screen is created, it jumps straight to
 * AlertaActivity. Back closes the drawer first, then steps through the web history, and only then
 * leaves the screen.
 */
package com.nordafen.progen.redxtodas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    Activity activity = null;

    WebView webView;

    /**
     * Default start address, set when the instance is created and replaced in onCreate only by an
     * accepted "url" extra.
     */
    String url = AppHelper.BASE_URL + "/app";

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return AppHelper.handleNavigationItem(item, this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then goes back in the WebView's history, and only then
        // leaves the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else if(webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        // Preferences must be loaded before isTrackingActive and getPhone read them below.
        AppHelper.loadPreferences(getSharedPreferences(AppHelper.preferencesName, MODE_PRIVATE));

        final FloatingActionButton fab = findViewById(R.id.fab);

        // The two-argument getDrawable with a theme needs API 21; older devices use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            fab.setImageDrawable(getResources().getDrawable(R.drawable.button_alerta, activity.getTheme()));
        else
            fab.setImageDrawable(getResources().getDrawable(R.drawable.button_alerta));


        Intent intent = getIntent();
        // A "url" extra is used only when it points to the same scheme, host and port as BASE_URL,
        // and using one also hides the alert button.
        if (intent.getStringExtra("url") != null && isAppUrl(intent.getStringExtra("url"))) {
            url = intent.getStringExtra("url");
            fab.setVisibility(View.INVISIBLE);
        }

        // CLEAR_TASK removes this activity from the task, but the rest of onCreate still runs
        // after startActivity returns.
        if (AppHelper.isTrackingActive()) {
            Intent alertaIntent = new Intent(activity, AlertaActivity.class);
            alertaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(alertaIntent);
        }

        // With no central number the button is hidden; when one is present, visibility is left as
        // it is, so a button already hidden by a "url" extra stays hidden.
        if (AppHelper.getPhone(0) != null && !AppHelper.getPhone(0).equals("")) {

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent alertaIntent = new Intent(activity, AlertaActivity.class);
                    alertaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(alertaIntent);
                }
            });

        }else
            fab.setVisibility(View.INVISIBLE);

        AppHelper.setupNavigation(this);

        webView = findViewById(R.id.webMain);
        // A scale of 1 combined with the wide viewport lets the page open zoomed out to fit the
        // screen width.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

    }

    private static boolean isAppUrl(String candidate) {
        Uri target = Uri.parse(candidate);
        Uri base = Uri.parse(AppHelper.BASE_URL);
        return target.getScheme() != null && target.getHost() != null
                && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the main menu, and returning true makes it show.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No items are handled here; the default handling is used.
        return super.onOptionsItemSelected(item);
    }
}
