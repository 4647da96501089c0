/*
 * Runs an update of one cache entry on the IntentService worker thread. For a SET_DOWNLOADED
 * request it loads the cache map from the named file, records the key's path and downloaded
 * status, and saves the map back. It then sends a SAVED, CANCELLED or ERROR local broadcast
 * carrying the request's extras. On the main thread, onStartCommand puts the service in the
 * foreground from Android O and handles CANCEL at once through the shared volatile token. The
 * foreground flag tells each exit path whether stopForeground is still needed.
 */
package com.ralnevel.albaloly;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Every startForeground call uses this one id, so repeated starts update the same notification
     * rather than adding new ones.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    /**
     * Token for the load or save in progress; volatile because the worker thread sets it while
     * onStartCommand and onDestroy read and cancel it on the main thread.
     */
    private volatile CancellationToken runningTask;
    /**
     * True between startForeground and the matching stopForeground, which the worker path, CANCEL
     * and onDestroy each reset.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras into the broadcast so receivers can tell which key and file the
     * cancellation belongs to.
     */
    private void broadcastCancelled(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ralnevel.albaloly.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Like the cancel broadcast, this echoes the request's extras so listeners can match the
     * failure to their request.
     */
    private void broadcastError(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction(
                "com.ralnevel.albaloly.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) localIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; low importance with no lights,
        // vibration, badge or lock-screen display keeps the saving notice unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here lets a load or save still running on the worker thread stop when the
        // service is destroyed.
        if (runningTask != null) {
            runningTask.cancel();
            runningTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each failure or cancellation leave with break while still reaching the
        // foreground cleanup after the block.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralnevel.albaloly.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must each be non-null and non-empty; if any is missing
                // the request ends with an ERROR broadcast and no file is touched.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra("com.ralnevel.albaloly.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.ralnevel.albaloly.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap cacheMap =  new AudioCacheMap();

                            // A fresh token is set before loading so a CANCEL arriving meanwhile
                            // can stop the load.
                            runningTask =  new SimpleCancellationToken();

                            try {
                                cacheMap.load(this, filename, runningTask);

                                // The null check covers onDestroy clearing the field from the main
                                // thread while the load was running.
                                if (runningTask != null && runningTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    runningTask = null;
                                    break handling;
                                }

                                runningTask = null;
                            } catch (FileNotFoundException e) {
                                // a missing cache file is not an error
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                runningTask = null;
                                break handling;
                            }

                            // The changes go into whatever the load left in the map, or into the
                            // freshly constructed map when the file was not found.
                            cacheMap.setPath(key, path);
                            cacheMap.setDownloaded(key, true);
                            cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);

                            if (filename != null && filename.length() > 0) {
                                // A new token for the save, so a cancel now yields CANCELLED
                                // instead of SAVED.
                                runningTask = new SimpleCancellationToken();
                                try {
                                    cacheMap.save(this, filename, runningTask);

                                    if (runningTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    }

                                    runningTask = null;

                                    // Success is reported only after the save returns uncancelled,
                                    // again carrying the request's extras.
                                    Intent localIntent = new Intent();
                                    localIntent.setAction(
                                            "com.ralnevel.albaloly.AudioCacheUpdater.broadcast.SAVED");
                                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) localIntent.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(localIntent);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                }
                            } else {
                                broadcastError(intent);
                            }
                        } else {
                            broadcastError(intent);
                        }
                    } else {
                        broadcastError(intent);
                    }
                } else {
                    broadcastError(intent);
                }
            } else if ("com.ralnevel.albaloly.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }

        // Reached after every outcome, including each break, so the notification posted in
        // onStartCommand is removed once this request finishes.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for each start request before the super call queues the intent
        // for onHandleIntent.
        if (intent != null) {
            // From Android O, every non-null intent, CANCEL included, posts the saving
            // notification and moves the service to the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL is handled here rather than in the queue, because the worker would reach it
            // only after the current request had already finished.
            if (action != null && action.equals("com.ralnevel.albaloly.AudioCacheUpdater.action.CANCEL")) {
                if (runningTask != null) runningTask.cancel();

                stopForeground(true);
                foreground = false;
                // Stopping the service leads to onDestroy, which cancels and clears the token
                // again.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is queued for onHandleIntent, where the CANCEL branch has
        // nothing left to do.
        return super.onStartCommand(intent, flags, startId);
    }
}
