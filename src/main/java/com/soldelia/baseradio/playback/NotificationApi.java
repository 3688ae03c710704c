/*
 * Wraps platform calls that exist only on newer Android versions, creating a notification channel
 * and starting a typed foreground service, so the player service can reach them from its
 * version-checked branches.
 */
package com.soldelia.baseradio.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Service;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O)
final class NotificationApi {

    private NotificationApi() {
    }

    static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    static void startForeground(@NonNull Service service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
