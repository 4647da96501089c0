package com.ralnevel.albaloly;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME and reports SAVED, CANCELLED or ERROR by local broadcast
 * with the request's extras copied in. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private CancellationToken saveTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String outcome, Intent intent) {
        Intent localIntent = new Intent("com.ralnevel.albaloly.AudioCacheSaver.broadcast." + outcome);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) saveTask.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // AudioCacheService, which starts the saver, has made the "audio_cache" channel.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                startForeground(R.id.audio_cache_save_notification, notification);
            }
            if ("com.ralnevel.albaloly.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
                if (saveTask != null) saveTask.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || "com.ralnevel.albaloly.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getMapByName(filename);
        if (cacheMap == null) {
            broadcast("ERROR", intent);
            return;
        }
        CancellationToken token = new SimpleCancellationToken();
        saveTask = token;
        try {
            cacheMap.save(this, filename, token);
            broadcast(token.isCancelled() ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        } finally {
            saveTask = null;
        }
    }
}
