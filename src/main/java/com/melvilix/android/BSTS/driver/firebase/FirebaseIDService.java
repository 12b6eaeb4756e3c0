package com.melvilix.android.BSTS.driver.firebase;

import android.util.Log;

import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/* firebase ID service classes are used for registering a new device or refreshing a previously added device */
public class FirebaseIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // This runs when a token is first issued or rotated, so the value read here is the current
        // one.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("@onTokenRefresh", "@Token refreshed");

        SpData spData = new SpData(this);
        // The new token is saved locally before it is sent, so the stored copy is always the
        // latest one.
        spData.setDeviceToken(refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {

    }
}
