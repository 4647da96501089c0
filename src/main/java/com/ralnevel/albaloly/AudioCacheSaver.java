/*
 * Writes the map registered under the request's file name through AudioCacheMap.save, on the
 * IntentService worker thread. On Android O and later, each start first puts the service in the
 * foreground with a "saving" notification and then queues the intent as usual. An unregistered
 * name ends in ERROR without touching the file.
 */
package com.ralnevel.albaloly;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME and reports SAVED, CANCELLED or ERROR. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends CancellableIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null redelivered intent gets no notification and is passed on.
        if ((intent != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            // AudioCacheService, which starts the saver, has made the "audio_cache" channel.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void handle(Intent intent, CancellationToken token) {
        String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getMapByName(filename);
        // The map exists only once AudioCacheLoader has registered it.
        if (cacheMap == null) {
            broadcast("ERROR", intent);
            return;
        }
        try {
            cacheMap.save(this, filename, token);
            // CANCELLED is reported whenever the token fired, including when that happened after
            // the file was written.
            broadcast(token.isCancelled() ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
