package com.ralnevel.albaloly;

/**
 * One cached audio file. The path is empty unless it was set explicitly; the map then derives it
 * from its directory and the file name.
 */
public class CacheItem {

    /**
     * New and empty items start READY.
     */
    public enum ItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * The strings start empty, never null, and an empty string means not set.
     */
    String filename = "";
    String path = "";
    int size;
    boolean downloaded;
    ItemStatus status = ItemStatus.READY;

    /**
     * What readers get when there is no item.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * An independent copy, so merged maps never share an item.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.path = path;
        item.size = size;
        item.downloaded = downloaded;
        item.status = status;
        return item;
    }
}
