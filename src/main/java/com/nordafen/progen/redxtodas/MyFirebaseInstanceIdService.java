/*
 * Receives the new Firebase messaging token whenever it changes and passes it to
 * AppHelper.setPushToken with the flag set to true.
 */
package com.nordafen.progen.redxtodas;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService
        extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        AppHelper.setPushToken(token, true);
    }
}
