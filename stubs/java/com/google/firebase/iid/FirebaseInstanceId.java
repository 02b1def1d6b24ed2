// Stand-in for Firebase Instance ID: without Google Play services no push token is issued, so
// getToken() answers null until a token has been delivered to FirebaseMessagingService (stand-in).
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    /**
     * Stand-in only: the messaging stand-in hands over the token it was given.
     */
    public void setToken(String token) {
        this.token = token;
    }
}
