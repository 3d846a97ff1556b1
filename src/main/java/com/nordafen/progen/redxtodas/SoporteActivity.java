/*
 * Reuses VictimaActivity's web screen and changes only the path appended to BASE_URL.
 */
package com.nordafen.progen.redxtodas;

/**
 * Shows the server's support page, in the same web view as the victims' page.
 */
public class SoporteActivity extends VictimaActivity {

    @Override
    protected String page() {
        return "/soporte";
    }
}
