/*
 * Keeps an in-memory cache of downloaded audio items, hands real work to other services, and
 * tracks their replies through local broadcasts. Downloads go to FileDownloader, cache files are
 * written by AudioCacheSaver and read by AudioCacheLoader, and downloads recorded in another cache
 * file go to AudioCacheUpdater. Four inner receivers take the replies and update currentMap, the
 * pending-download set and the foreground-notification count. The names in savingFilename,
 * loadingFilename and queuedLoadFilename put one save and one load of a file in order, and
 * lastChangeTime against lastSaveTime decides when a save is owed. onCreate must run before any
 * broadcast is sent, since it sets localBroadcastManager.
 */
package com.ralnevel.albaloly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers get the public item methods through the binder returned by onBind. The constructor
 * builds an empty map, but the status listener, notification channel and receivers are only
 * attached in onCreate.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Stays empty until switchToFile sets it. The SAVE_CACHE and LOAD_CACHE actions fall back to
     * it, and receivers compare broadcast filenames against it.
     */
    String currentFilename = "";
    /**
     * This is null after onDestroy, so every getter below returns a fallback value instead of
     * reading it.
     */
    AudioCacheMap currentMap;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Holds the URIs this service is tracking. It is created lazily and set back to null whenever
     * its last entry is removed.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * This is raised once for each download() call that starts a download and lowered by the
     * finish, cancel and error paths. When it reaches zero the foreground notification is removed.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Set to the current time on every item status change, and after a load or merge, so that
     * hasUnsavedChanges reports a save is owed.
     */
    private long lastChangeTime;
    /**
     * This is static, so registered maps outlive one service instance and are reachable through
     * getMapByName. A ConcurrentHashMap is created on the first registerMap call.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;
    private AudioCacheControl.StatusListener statusListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Names the file whose save is in flight. It is cleared by the saver receiver, and startSaving
     * uses it to ignore a repeat request for the same file.
     */
    private String savingFilename;
    private long lastSaveTime;
    /**
     * Names the file whose load is in flight, so startLoading can ignore repeat requests until the
     * loader replies.
     */
    private String loadingFilename;
    /**
     * A load asked for while the same file is being saved waits here. The saver receiver starts it
     * after the save succeeds, is cancelled or fails.
     */
    private String queuedLoadFilename = "";
    /**
     * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast with a
     * readable message naming the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            String warning = getString(R.string.unable_to_delete_file, toPath);
            broadcastErrorMessage(fromUri, warning);
        }
    };
    /**
     * startForeground and notify both use this id, so progress updates replace the foreground
     * notification instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Each item status change records the change time, so the next saveIfChanged writes it. It is
     * also broadcast by its enum name and passed to statusListener when one is set.
     */
    private StatusListener itemStatusListener = (filename, itemStatus) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(filename, itemStatus.name());
        if (statusListener != null) statusListener.onStatusChanged(filename, itemStatus);
    };

    /**
     * Only the delete listener is attached here. itemStatusListener is attached in onCreate or
     * when a map is switched in.
     */
    public AudioCacheService() {
        super();
        currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapDeleteListener);
    }

    /**
     * This is the starting capacity for every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * The builder is created once and reused, so settings such as the progress bar carry over from
     * one build to the next unless they are set again. The "audio_cache" channel it names is
     * created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises the count, even when the service is already in the foreground. Each raise
     * must be matched by one lowering on a finish, cancel or error path, or the notification stays
     * up.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount += 1;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * An ArraySet ignores duplicates, so adding a URI twice still leaves one entry, and one
     * removal clears it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * A null URI, or no set at all, counts as not pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null
            && fromUri != null
            && pendingDownloads.contains(fromUri);
    }

    /**
     * Moves the items of the current map into the map the loader registered under filename, makes
     * that map current, then deletes the file and forgets the name. It returns true only when it
     * gets that far.
     */
    private boolean mergeAndDelete(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return false;
        // Merging the current file into itself would delete its own backing file, so that case is
        // refused.
        if (filename.equals(currentFilename)) return false;
        AudioCacheMap cacheMap = getMapByName(filename);
        if (cacheMap == null) return false;

        if (cacheMap != null) {
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = itemStatusListener;
            // The merge direction is the current map into the loaded map, and the loaded map
            // object then becomes current.
            if ((cacheMap != currentMap) && (currentMap != null)) {
                // Merge current map into the loaded map
                cacheMap.merge(currentMap);
            }
            // When currentFilename is empty, the registerMap call after this line does nothing,
            // and the merged map is current but reachable by no name.
            currentMap = cacheMap;

            // Register merged map under currentFilename.
            registerMap(currentFilename, currentMap);
        }

        // The delete result is ignored. A missing file is skipped, though markNotFound still
        // records it.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            (new FileDeleteTask((res) -> {})).execute(path);
        }
        // The preference records that the file is gone, so the loader can tell it no longer
        // exists.
        markNotFound(this, filename);

        if ((filename != null) && (filename.length() > 0)) {
            // After this line, getMapByName(filename) returns null, and the merged map is
            // reachable only under currentFilename.
            if (cacheMapsByName != null) cacheMapsByName.remove(filename);
        }

        return true;
    }

    /**
     * This and the getters below pass the call to currentMap. When it is null they return an empty
     * item, "", or false.
     */
    public final CacheItem getItem(String fromUri) {
        return ((currentMap != null)
                ? currentMap.getItem(fromUri)
                : CacheItem.empty());
    }

    public final String getCacheDirectory() {
        return ((currentMap != null)
                ? currentMap.getDirectory()
                : "");
    }

    public final boolean hasItem(String fromUri) {
        return ((currentMap != null)
                ? currentMap.contains(fromUri)
                : false);
    }

    public final boolean isItemDownloaded(String fromUri) {
        return ((currentMap != null)
                ? currentMap.isDownloaded(fromUri)
                : false);
    }

    public final String getItemPath(String fromUri) {
        return
            ((currentMap != null)
                ? currentMap.getPath(fromUri)
                : "");
    }

    public final String getItemFilename(String fromUri) {
        return
            ((currentMap != null)
                ? currentMap.getFilename(fromUri)
                : "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on every bind and wraps this instance, so bound callers call the
        // service directly on its own thread.
        return new LocalServiceBinder<>(this);
    }

    /**
     * The save is skipped when filename is null or empty, or when that same file is already being
     * saved.
     */
    final void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * A save is owed only when an item changed after the last successful save. For example, a
     * change at 5000 ms and a save at 4000 ms gives true. The saver receiver moves lastSaveTime to
     * the time the save that reports SAVED was requested, so a change made while it ran stays owed.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The save goes under currentFilename, so nothing is saved while no file has been switched in.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentMap);
        }
    }

    /**
     * Static and given a Context, so it can run from the loader receiver as well as from
     * mergeAndDelete.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // Mark that file did not exist
            SharedPreferences sharedPrefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    // For a filename of "cache.dat", the key written is "notfound_cache.dat".
                    // apply() writes the value asynchronously.
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Registers the map and starts AudioCacheSaver with the filename and the request time. The
     * reply arrives at AudioCacheSaverReceiver.
     */
    private void startSaving(String filename, AudioCacheMap audioCacheMap) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (audioCacheMap == null) return;
        // Only a repeat of the same name is refused. A different filename may start while one save
        // is in flight and replaces savingFilename, after which a reply for the earlier name no
        // longer matches and is ignored.
        if (filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Register audio cache map under the filename
        registerMap(filename, audioCacheMap);
        // set filename to save as
        intent.putExtra("com.ralnevel.albaloly.extra.FILENAME", filename);
        // The request time goes with the save, so only changes made before this moment can count
        // as saved.
        intent.putExtra("com.ralnevel.albaloly.extra.TIMESTAMP", System.currentTimeMillis());

        // This must be set before the service starts, so that startLoading can see the save and
        // queue any load of the same file behind it.
        savingFilename = filename;
        // The saver is started as a foreground service, which on Android O and later lets it start
        // even while the app is in the background.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A null map removes the name, and a null or empty name is ignored. A second map registered
     * under the same name replaces the first.
     */
    public static void registerMap(String filename, AudioCacheMap audioCacheMap) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cacheMapsByName == null) cacheMapsByName = new ConcurrentHashMap<>();
        if (cacheMapsByName == null) return;
        if (audioCacheMap != null) {
            cacheMapsByName.put(filename, audioCacheMap);
        } else {
            cacheMapsByName.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name has no
     * map.
     */
    public static AudioCacheMap getMapByName(String filename) {
        return
            ((filename != null)
         && (filename.length() > 0)
         && (cacheMapsByName != null))
            ? cacheMapsByName.get(filename)
            : null;
    }

    /**
     * Each setter changes nothing once currentMap is null. Status changes made through the map
     * reach itemStatusListener.
     */
    public final void setItemSize(String fromUri, int size) {
        if (currentMap != null) currentMap.setSize(fromUri, size);
    }

    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (currentMap != null) currentMap.setDownloaded(fromUri, downloaded);
    }

    public final void setItemStatus(String fromUri, CacheItem.ItemStatus itemStatus) {
        if (currentMap != null) currentMap.setStatus(fromUri, itemStatus);
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.ItemStatus itemStatus) {
        if (currentMap != null) currentMap.setSizeAndStatus(fromUri, size, itemStatus);
    }

    /**
     * Each broadcast method sends a local broadcast inside this app with the default category.
     * Receivers therefore need CATEGORY_DEFAULT in their filters.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralnevel.albaloly.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralnevel.albaloly.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralnevel.albaloly.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralnevel.albaloly.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralnevel.albaloly.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralnevel.albaloly.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralnevel.albaloly.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralnevel.albaloly.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralnevel.albaloly.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE, for receivers that only need to know
     * something failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralnevel.albaloly.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralnevel.albaloly.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass either a cache filename or an item URI as filename, and both go out under the
     * FILE extra.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ralnevel.albaloly.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralnevel.albaloly.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ralnevel.albaloly.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralnevel.albaloly.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralnevel.albaloly.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralnevel.albaloly.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralnevel.albaloly.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String filename, String statusName) {
        Intent intent = new Intent();
        intent.setAction("com.ralnevel.albaloly.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralnevel.albaloly.extra.STATUS", statusName);
        intent.putExtra("com.ralnevel.albaloly.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralnevel.albaloly.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralnevel.albaloly.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralnevel.albaloly.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename the current cache. A registered map is reused, and otherwise a fresh empty
     * map is registered and a load is started into it. With merge set, the items of the old map
     * are copied into the found map first.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getMapByName(filename);
        if (cacheMap == null) {
            // filename not found.  Create new map and load into that.
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
            currentMap.statusListener = itemStatusListener;
            registerMap(filename, currentMap);
            // This runs after registerMap, so the fresh map already exists under the name. The
            // loader's LOADED reply then finds it through getMapByName.
            startLoading(filename);
        } else {
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = itemStatusListener;

            // merge is used only in this branch. When the file is not registered, the old map's
            // items are never copied.
            if (merge) {
                // Merge current map items into the found map before switching over.

                if ((currentMap != null) && (cacheMap != currentMap)) {
                    // Merge into cacheMap
                    cacheMap.merge(currentMap);
                }
            }

            currentMap = cacheMap;
        }

        // This is set after either branch, so a loader reply for filename matches currentFilename
        // even when the load had not started yet.
        currentFilename = filename;
    }

    /**
     * This never overwrites an existing file and never autoplays.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when a download is already pending, is already done, or has just been started.
     * It returns false for a null or empty URI, when there is no map, or when there is no
     * connectivity, and in those cases it changes nothing.
     */
    public final boolean download(String fromUri,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A second request for a pending URI sends no new intent and does not raise
        // activeDownloadCount.
        if (isPendingDownload(fromUri)) {
            // Download already pending.  Wait for that to finish.
            return true;
        }

        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // overwrite only decides whether this cache check runs. The downloader itself is
            // always told OVERWRITE false further down.
            if (!overwrite && (currentMap.isDownloaded(fromUri))) {
                // Check File to make sure it exists.  If not, download again.
                String filePath = currentMap.getPath(fromUri);
                File file = new File(filePath);
                // An item marked downloaded whose file has disappeared falls through and is
                // downloaded again under a newly created filename.
                if (file.exists()) {
                    // Already downloaded.  Do not overwrite.
                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            // Without connectivity the method returns false, and the item status is left as it
            // was.
            if (ConnectivityChecker.isAvailable()) {
                // Show permanent download notification
                Notification notification
                    = getNotificationBuilder()
                      .setContentText("")
                      .build();
                // Only a call that starts a download raises activeDownloadCount. The receivers'
                // finish, cancel and error paths lower it, and the foreground notification is
                // removed when it reaches zero.
                showForegroundNotification(notification);

                // Setting the status here fires itemStatusListener, so listeners see QUEUED before
                // the downloader reports DOWNLOADING.
                currentMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

                // Ensure directory exists
                File cacheDirectory = new File(currentMap.getDirectory());
                // The result of mkdirs is ignored. A directory that cannot be created shows up
                // later as a downloader error.
                cacheDirectory.mkdirs();

                // Assign a filename
                String filePath = currentMap.createFilename(fromUri);
                // The filename must be set before getPath is read for TO_PATH, so the path sent
                // out includes the new name.
                currentMap.setFilename(fromUri, filePath);

                // Set extras for intent
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralnevel.albaloly.extra.FROM_URI", fromUri);
                intent.putExtra("com.ralnevel.albaloly.extra.TO_PATH", currentMap.getPath(fromUri));
                intent.putExtra("com.ralnevel.albaloly.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralnevel.albaloly.extra.AUTOPLAY", autoplay);
                // The receiver compares this cache filename with currentFilename, so replies for
                // this download are still recognised after a switch to another file.
                intent.putExtra("com.ralnevel.albaloly.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ralnevel.albaloly.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.ralnevel.albaloly.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.ralnevel.albaloly.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // A response of type text/html is rejected, so an HTML error page cannot be stored
                // as an audio file.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.ralnevel.albaloly.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // Launch intent
                startService(intent);
                // The URI is marked pending only after the service is started, which is also when
                // the call becomes a true result.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Starts an asynchronous load. A repeat request for the filename already loading is ignored
     * until the loader replies. A load of the file being saved is queued until the saver replies.
     * Starting the load also clears the queued load when it names the same file.
     */
    final void startLoading(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (filename.equals(loadingFilename)) return;
        if (filename.equals(savingFilename)) {
            queuedLoadFilename = filename;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ralnevel.albaloly.extra.FILENAME", filename);

        // Load from file.
        loadingFilename = filename;
        startService(intent);

        // queuedLoadFilename is cleared here so the same load is not started a second time when
        // the save reply arrives.
        if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
    }

    /**
     * Returns true whenever the item is marked downloaded, even if the stored path is empty and
     * nothing is changed. When the file exists, it is removed asynchronously and the map is
     * updated in the callback. When the file is already gone, the map is updated at once.
     */
    public final boolean deleteItem(String fromUri) {
        if (currentMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (currentMap.isDownloaded(fromUri)) {
                    String path = currentMap.getPath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            (new FileDeleteTask((result) -> {
                                // The callback reads the currentMap field when it runs, so it
                                // updates whichever map is current at that moment.
                                if (result) {
                                    currentMap.setDownloaded(fromUri, false);
                                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    String warning = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(fromUri, warning);
                                }
                            })).execute(path);
                        } else {
                            // When the file is already gone there is nothing to delete. The item
                            // is reset at once and no DELETED broadcast is sent.
                            currentMap.setDownloaded(fromUri, false);
                            currentMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        }
                    }

                    // true is returned before the asynchronous delete finishes. Failure is
                    // reported only through the ERROR broadcast.
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method and receiver registration depends on this manager, so nothing may
        // broadcast before onCreate has run.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. Earlier versions take the
        // builder's settings directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel
                = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that onDestroy cleared, or the shared EMPTY map, is replaced with a fresh one, so
        // the listener below is never attached to EMPTY.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        // The constructor leaves this listener unset, so status broadcasts start only from here.
        currentMap.statusListener = itemStatusListener;

        // Each receiver is registered only when its field is null, and onDestroy sets the fields
        // back to null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnevel.albaloly.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralnevel.albaloly.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralnevel.albaloly.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralnevel.albaloly.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralnevel.albaloly.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnevel.albaloly.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralnevel.albaloly.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralnevel.albaloly.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No saver reply can reach this instance before its receiver exists, so any old
                // in-flight name is dropped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnevel.albaloly.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralnevel.albaloly.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralnevel.albaloly.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralnevel.albaloly.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnevel.albaloly.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralnevel.albaloly.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralnevel.albaloly.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply arrives while the service is shutting down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just cleared, so the same-name guard in startSaving cannot block this
        // last save. Its reply is not received, since the saver receiver is gone.
        saveIfChanged();

        // The map may still be registered under its name in the static registry, so its listeners
        // are detached to stop it calling back into this dead instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        // After this, every getter returns its fallback and every setter does nothing.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every command is dispatched on its action string, and every path returns
        // START_NOT_STICKY, so the system does not restart the service with a null intent.
        String action = intent.getAction();
        // START only makes sure the service is running. onCreate has already done the setup.
        if (action.equals("com.ralnevel.albaloly.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.ralnevel.albaloly.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                // When both the extra and currentFilename are empty, filename stays empty and
                // startSaving returns without saving.
                if ((currentFilename != null) && (currentFilename.length() > 0)) filename = currentFilename;
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.ralnevel.albaloly.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when an item changed after the last
            // successful save. Without it, the save always runs.
            if (!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }

        if (action.equals("com.ralnevel.albaloly.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) filename = currentFilename;
            }

            startLoading(filename);
            return START_NOT_STICKY;
        }

        // SET_ITEM is accepted but changes nothing.
        if (action.equals("com.ralnevel.albaloly.AudioCache.action.SET_ITEM")) {
            // Nothing to do here.
            return START_NOT_STICKY;
        }

        if (action.equals("com.ralnevel.albaloly.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.ralnevel.albaloly.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ralnevel.albaloly.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnevel.albaloly.extra.AUTOPLAY_INTENT");
            // The result is ignored. Callers learn the outcome only from the broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }

        if (action.equals("com.ralnevel.albaloly.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.FROM_URI");
            deleteItem(fromUri);
            return START_NOT_STICKY;
        }

        // Unknown actions are ignored.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on only when it names the current
     * cache file, or when its URI is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String broadcastFilename = intent.getStringExtra("com.ralnevel.albaloly.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra counts as not current.
            boolean isCurrentFilename =
                (broadcastFilename != null)
                    && (broadcastFilename.equals(currentFilename));

            if ("com.ralnevel.albaloly.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // An item may be updated here even when the broadcast named another cache
                    // file, as long as the current map holds the URI.
                    if (isCurrentFilename || currentMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.ralnevel.albaloly.extra.TO_PATH");

                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // A download started elsewhere becomes pending here without raising
                        // activeDownloadCount. The clamp to zero below covers its later finish.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.ralnevel.albaloly.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (isCurrentFilename || currentMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.ralnevel.albaloly.extra.TO_PATH");

                        // The map is marked downloaded before any broadcast, so a listener that
                        // reacts to DOWNLOADED reads the item as present.
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ralnevel.albaloly.extra.AUTOPLAY", false);
                        // The autoplay intent is sent only when AUTOPLAY is true. A pending intent
                        // its owner has cancelled is skipped without error.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnevel.albaloly.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // True when this download belongs to the current cache or was tracked as
                        // pending. It must be read before the URI is removed from the set.
                        boolean wasLastPendingDownload = isCurrentFilename || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, path);

                        // Example: two downloads raise the count to 2. The first finish lowers it
                        // to 1 and the notification stays. The second lowers it to 0, saves if
                        // anything changed, and removes the notification.
                        if (wasLastPendingDownload) {
                            activeDownloadCount -= 1;
                            // The clamp to zero keeps extra finishes, such as one for a download
                            // first seen through DOWNLOADING, from driving the count negative.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Let AudioCacheUpdater record the download in its cache
                    if (!isCurrentFilename) {
                        // A download for another cache file is passed to AudioCacheUpdater, which
                        // records it in that file, since currentMap belongs to a different file.
                        String path = intent.getStringExtra("com.ralnevel.albaloly.extra.TO_PATH");
                        if ((broadcastFilename != null) && !broadcastFilename.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (path != null) && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.ralnevel.albaloly.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                // The downloader's extras, including any autoplay ones, are copied
                                // first. The three puts after them then set or replace the cache
                                // filename, KEY and PATH.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // Add filename of cache to update
                            updateIntent.putExtra("com.ralnevel.albaloly.extra.AUDIO_CACHE_FILENAME", broadcastFilename);
                            updateIntent.putExtra("com.ralnevel.albaloly.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ralnevel.albaloly.extra.PATH", path);
                            // This service is started in the foreground, like the saver, so it can
                            // start while the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.ralnevel.albaloly.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFilename || currentMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.ralnevel.albaloly.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ralnevel.albaloly.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.ralnevel.albaloly.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            // The text after the last '/' is used, or after the last '\' when
                            // there is no '/'. For example, "a/b/c.mp3" gives "c.mp3", and a path
                            // with neither separator is used whole.
                            int ndx = filename.lastIndexOf('/');
                            if (ndx < 0) ndx = filename.lastIndexOf('\\');
                            if (ndx >= 0) filename = filename.substring(ndx + 1);
                        }

                        // Both byte counts are narrowed to int, so the bar holds up to
                        // Integer.MAX_VALUE bytes. A missing extra reads as 0.
                        Notification notification
                            = getNotificationBuilder()
                              .setContentText(filename)
                              .setProgress((int) totalBytes, (int) progressBytes, false)
                              .build();
                        // Reposting under the foreground id updates the notification in place.
                        // setOnlyAlertOnce keeps each update silent.
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            }

            if ("com.ralnevel.albaloly.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFilename || currentMap.contains(fromUri)) {
                        // Setting the status sends a STATUS_CHANGE broadcast. No separate
                        // cancellation broadcast is sent for downloads.
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                        // The bookkeeping matches DOWNLOADED, except the URI is removed only
                        // inside this branch.
                        boolean wasLastPendingDownload = isCurrentFilename || isPendingDownload(fromUri);
                        if (wasLastPendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloadCount -= 1;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ralnevel.albaloly.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFilename || currentMap.contains(fromUri)) {
                        // The status is set before the error is broadcast, so listeners reading
                        // the item already see ERROR.
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                        String message = intent.getStringExtra("com.ralnevel.albaloly.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the URI. Without one, the generic
                        // error goes out with an empty FILE extra.
                        if ((message != null) && (message.length() > 0)) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }

                        boolean wasLastPendingDownload = isCurrentFilename || isPendingDownload(fromUri);
                        if (wasLastPendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloadCount -= 1;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A MERGE_AND_DELETE reply folds another file into the
     * current map, and any other reply matters only for the current file or for the load in
     * flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralnevel.albaloly.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // Successfully loaded.
                    if (intent.getBooleanExtra("com.ralnevel.albaloly.extra.MERGE_AND_DELETE", false)) {
                        // A refused merge, such as one for the current file or an unregistered
                        // name, sends no LOADED broadcast.
                        if (mergeAndDelete(filename)) {
                            // The merged items exist only in memory, so the change time is moved
                            // forward to make the next saveIfChanged write them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The map the loader filled is registered under this name. switchToFile
                        // makes it current, and copies the old current map into it only when the
                        // two are different objects.
                        switchToFile(filename, true);

 // A load that finished on its own also answers a queued request for the same file.
 if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
 lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    // Loads for other files change nothing, but they still release the in-flight
                    // marker when the names match.
                    if (filename.equals(loadingFilename)) loadingFilename = "";
                }
                return;
            }

            if ("com.ralnevel.albaloly.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
                // A cancel for a file that is not the one in flight is ignored.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.ralnevel.albaloly.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Report error
                String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
                // In a merge, a missing file is only recorded in preferences. Nothing is
                // broadcast, and loadingFilename is left alone.
                if (intent.getBooleanExtra("com.ralnevel.albaloly.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.ralnevel.albaloly.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Report error
                String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
                // Errors during a merge are ignored. Otherwise the generic error is broadcast only
                // for the load in flight.
                if (!intent.getBooleanExtra("com.ralnevel.albaloly.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the file named in savingFilename. Every outcome frees
     * the saver slot and then starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralnevel.albaloly.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
                // Replies for a file other than the one in flight are ignored. Replies after
                // onDestroy never arrive.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Saved successfully, with the changes made before the save was requested
                    lastSaveTime = intent.getLongExtra("com.ralnevel.albaloly.extra.TIMESTAMP", System.currentTimeMillis());

                    // Broadcast success
                    Intent bcast = new Intent();
                    bcast.setAction("com.ralnevel.albaloly.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.ralnevel.albaloly.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bcast);

                    // savingFilename must be cleared before startLoading runs. Otherwise
                    // startLoading would see the same file still saving and queue the load again.
                    savingFilename = "";

                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        // queuedLoadFilename is cleared after the call as well, in case
                        // startLoading returned early, for example because that file was already
                        // loading.
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
                return;
            }

            if ("com.ralnevel.albaloly.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Cancelled saving
                    broadcastCancelled(filename);

                    // lastSaveTime is left as it was, so the changes stay owed and the next
                    // saveIfChanged retries them.
                    savingFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
                return;
            }

            if ("com.ralnevel.albaloly.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Report error
                String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // As with a cancel, lastSaveTime is left unchanged, so a failed save is still
                    // owed.
                    broadcastError();

                    savingFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which are keyed by item URI in KEY rather than by cache
     * filename. Only URIs still pending affect activeDownloadCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralnevel.albaloly.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                String toPath = intent.getStringExtra("com.ralnevel.albaloly.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.ralnevel.albaloly.extra.AUTOPLAY", false);
                // Autoplay is triggered again here, from whatever AUTOPLAY extras the updater's
                // reply carries.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnevel.albaloly.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // A URI already cleared by the DOWNLOADED handler is not pending any more, so the
                // count is not lowered twice. DOWNLOADED is still broadcast in either case.
                if (isPendingDownload(fromUri)) {
                    // This was a pending download operation
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // This was not a pending download.  Broadcast anyway to update listeners.
                    broadcastDownloaded(fromUri, toPath);
                }
                return;
            }

            if ("com.ralnevel.albaloly.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled downloading
                String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                // A cancel changes no item status and sends no broadcast. It only releases the
                // pending entry and its share of the foreground count.
                if (isPendingDownload(fromUri)) {
                    // Pending download is cancelled
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.ralnevel.albaloly.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Report error
                String fromUri = intent.getStringExtra("com.ralnevel.albaloly.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) return;
                // Failures are not broadcast. The pending entry and its share of the foreground
                // count are released, as for a cancel.
                if (isPendingDownload(fromUri)) {
                    // Pending download failed
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }
}
