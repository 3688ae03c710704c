/*
 * Stand-in for Firebase Cloud Messaging (not served here): a started service hands the intent
 * extras to onMessageReceived as the message data.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        // Only stored; no token is requested.
        autoInitEnabled = enabled;
    }
}
