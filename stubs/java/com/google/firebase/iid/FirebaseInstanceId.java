/* Stand-in for Firebase instance id, which is not served; see the README. */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/** The device's push token: a random one, kept until deleteInstanceId. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
