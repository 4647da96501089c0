package com.ralnevel.albaloly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks the audio cache for one track and hands the cache's status changes for it to its listener
 * until the track is in the cache, or the fetch failed or was cancelled.
 */
final class AudioFetcher extends BroadcastReceiver {

    /**
     * Error codes: -1 is an error reported by the cache, -2 a cancelled download, -3 a download
     * that could not start.
     */
    interface Listener {
        void onStatus(CacheItem.ItemStatus status);

        void onError(String message, int errorCode);
    }

    private final Context context;
    private final AudioCacheControl cache;
    private final String uri;
    private final Listener listener;

    AudioFetcher(Context context, AudioCacheControl cache, String uri, Listener listener) {
        this.context = context;
        this.cache = cache;
        this.uri = uri;
        this.listener = listener;
    }

    void fetch() {
        IntentFilter filter = new IntentFilter("com.ralnevel.albaloly.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.ralnevel.albaloly.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the request means no broadcast the request triggers is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        if (!cache.requestDownload(uri)) {
            // No download could start, as without a connection
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onError(context.getString(R.string.no_connection), -3);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every fetcher hears every cache broadcast. FILE carries the uri, and only this fetcher's
        // uri counts.
        if (!uri.equals(intent.getStringExtra("com.ralnevel.albaloly.extra.FILE"))) return;
        if ("com.ralnevel.albaloly.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
            finish(intent.getStringExtra("com.ralnevel.albaloly.extra.ERROR_MESSAGE"), -1, CacheItem.ItemStatus.ERROR);
            return;
        }
        CacheItem.ItemStatus status = CacheItem.ItemStatus.valueOf(intent.getStringExtra("com.ralnevel.albaloly.extra.STATUS"));
        if (status == CacheItem.ItemStatus.CANCELLED) {
            finish(context.getString(R.string.download_cancelled), -2, status);
            return;
        }
        // DOWNLOADED and READY end the fetch. QUEUED and DOWNLOADING keep it listening. The final
        // status still goes to the listener.
        if ((status == CacheItem.ItemStatus.DOWNLOADED) || (status == CacheItem.ItemStatus.READY)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
        listener.onStatus(status);
    }

    /**
     * The error goes first, so the status that follows shows with its message.
     */
    private void finish(String message, int errorCode, CacheItem.ItemStatus status) {
        // Unregistered first, so no later broadcast reaches the listener after the error.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onError(message, errorCode);
        listener.onStatus(status);
    }
}
