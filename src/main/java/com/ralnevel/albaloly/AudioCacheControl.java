/*
 * Declares the calls a bound client makes on the audio cache, each keyed by the uri a track comes
 * from. They cover reading an item and its file name, path and download state, setting its size,
 * download flag and status, and asking for a download or a deletion.
 */
package com.ralnevel.albaloly;

import android.app.PendingIntent;

/**
 * The public calls of the audio cache, as a client bound to AudioCacheService sees them.
 */
public interface AudioCacheControl {

    /**
     * AudioCacheMap calls this with the item's source uri as the first argument, after the status
     * is stored and outside the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.ItemStatus itemStatus);
    }

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    boolean hasItem(String fromUri);

    boolean isItemDownloaded(String fromUri);

    String getItemPath(String fromUri);

    String getItemFilename(String fromUri);

    void setItemSize(String fromUri, int size);

    void setItemDownloaded(String fromUri, boolean downloaded);

    void setItemStatus(String fromUri, CacheItem.ItemStatus itemStatus);

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.ItemStatus itemStatus);

    /**
     * AudioFetcher treats false as meaning no download could start, and reports a connection
     * error.
     */
    boolean requestDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String fromUri);
}
