package com.soldelia.baseradio.utils.misc;

import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * A push message means the remote config changed: it is marked stale and StationsActivity is told
 * to fetch it again.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The flag is set before the broadcast goes out. apply updates the in-memory preferences
        // at once, so a receiver that reads the flag sees true.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("CONFIG_STALE", true).apply();

        Intent intent = new Intent("audio_player_service");
        // The action and the "update" extra are what the list screen listens for; the message's
        // own data is not read.
        intent.putExtra("message", "update");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
