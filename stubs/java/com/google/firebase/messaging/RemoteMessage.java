/*
 * Stand-in for Firebase Cloud Messaging (not served here): a started service hands the intent
 * extras to onMessageReceived as the message data.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
