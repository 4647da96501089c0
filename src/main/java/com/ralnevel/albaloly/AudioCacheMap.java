/*
 * Keeps cache items in an access-ordered LinkedHashMap, so every lookup or write moves an entry to
 * the end and the head is the least recently used. Readers get a fresh, unstored empty item for an
 * unknown uri. Setters go through obtain, which creates the item, so only writes, merges and loads
 * grow the map and trigger eviction. Public methods lock on the map itself, and status listeners
 * run outside that lock. load and save round-trip the items as JSON in the app's private files and
 * keep their order.
 */
package com.ralnevel.albaloly;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by the uri they come from, in least recently used order. Past its capacity
 * the least recently used item goes and its file is deleted.
 */
public class AudioCacheMap {

    /**
     * Hears the outcome of deleting an evicted item's file.
     */
    public interface DeleteListener {
        /**
         * Called only for an item whose path resolves to a file that existed; success is the
         * result of File.delete.
         */
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity zero, every insert is evicted right after it is put, so this map never keeps
     * an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called after the lock is released, on whichever thread set the status.
     */
    AudioCacheControl.StatusListener statusListener;
    /**
     * May be null, in which case evicted files are deleted silently.
     */
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    /**
     * Uses the service's default capacity and has no delete listener.
     */
    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order: get, and put on an existing key, move
        // the entry to the end.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insert. For example, with capacity 2,
                // putting a third uri makes the size 3 and evicts the head.
                if (size() <= capacity) return false;
                // Uses the private overload so the eldest entry is not looked up again, because a
                // lookup in an access-ordered map would move it.
                String path = getPath(eldest.getKey(), eldest.getValue());
                // An item with no path and no file name, or whose file is already gone, is dropped
                // without a delete or a callback.
                if ((path.length() > 0) && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // The entry is removed even when deleting its file failed.
                return true;
            }
        };
    }

    public final String getDirectory() {
        // Paths derived from a file name alone land in the shared Music directory on external
        // storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public final synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Writing to the returned empty item changes nothing in the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Callers must hold the lock. Storing a new item may evict the least recently used other item.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * containsKey does not count as an access, so the order is left as it was.
     */
    public final synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public final synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public final synchronized String getFilename(String fromUri) {
        return getItem(fromUri).filename;
    }

    public final synchronized String getPath(String fromUri) {
        return getPath(fromUri, getItem(fromUri));
    }

    /**
     * An explicit path wins. Otherwise the path is the file name under getDirectory, so "a.mp3"
     * becomes <Music>/a.mp3, and it is empty when neither is set.
     */
    private String getPath(String fromUri, CacheItem item) {
        if (item.path.length() > 0) return item.path;
        if (item.filename.length() == 0) return "";
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    /**
     * The uri's last segment, with a number added before its extension while another item of the
     * map uses that name.
     */
    public final synchronized String createFilename(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        if (name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot as part of the base, so ".mp3" gets no extension.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String filename = name;
        // "song.mp3" becomes "song-1.mp3", then "song-2.mp3", until no other uri holds the name.
        // The result is not stored; callers must still call setFilename.
        for (int n = 1; isFilenameTaken(fromUri, filename); n++) {
            filename = base + "-" + n + extension;
        }
        return filename;
    }

    /**
     * The uri's own item is skipped, so renaming it to its current name is no clash. The scan is
     * linear in the item count and leaves the order unchanged.
     */
    private boolean isFilenameTaken(String fromUri, String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && entry.getValue().filename.equals(filename)) return true;
        }
        return false;
    }

    public final synchronized void setFilename(String fromUri, String filename) {
        obtain(fromUri).filename = filename;
    }

    public final synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public final synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    public final synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    /**
     * The listener is called even when the status did not change. Because the lock is released
     * first, the listener can call back into the map.
     */
    public final void setStatus(String fromUri, CacheItem.ItemStatus itemStatus) {
        synchronized (this) {
            obtain(fromUri).status = itemStatus;
        }
        if (statusListener != null) statusListener.onStatusChanged(fromUri, itemStatus);
    }

    public final void setSizeAndStatus(String fromUri, int size, CacheItem.ItemStatus itemStatus) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.size = size;
            item.status = itemStatus;
        }
        if (statusListener != null) statusListener.onStatusChanged(fromUri, itemStatus);
    }

    /**
     * Copies other's items in; other's item wins where both hold the same key.
     */
    public final void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and stored under this map's lock, so the two locks
        // are never held together, and no item is shared between maps.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll goes in other's order, so other's most recently used items end up most recent
            // here. It may evict this map's own items.
            items.putAll(copies);
        }
    }

    /**
     * Reads items saved by save from the app's private file. Stops between items once the token
     * is cancelled.
     */
    public final void load(Context context, String filename, CancellationToken token) throws IOException {
        JSONArray array;
        // A missing file surfaces as FileNotFoundException, which AudioCacheLoader reports apart
        // from other errors.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which stops the loop.
            for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
            // Decoded as UTF-8 to match the bytes save writes.
            array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            // Cancellation is checked before each item. Items read before it stay in the map.
            for (int i = 0; (i < array.length()) && !token.isCancelled(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filename = json.getString("filename");
                item.path = json.getString("path");
                item.size = json.getInt("size");
                item.downloaded = json.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown status name; it is
                // rewrapped below as an IOException.
                item.status = CacheItem.ItemStatus.valueOf(json.getString("status"));
                // Each put locks on its own, so readers can see a partly loaded map. Items go in
                // file order, so the last one ends up most recent, restoring save's order.
                synchronized (this) {
                    // A file holding more items than the capacity evicts, and deletes files, as it
                    // loads.
                    items.put(json.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + filename, e);
        }
    }

    /**
     * Writes the items, least recently used first, to the app's private file. A save cancelled
     * before it writes leaves the file as it was.
     */
    public final void save(Context context, String filename, CancellationToken token) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock is held only while the JSON is built; encoding and writing happen outside
            // it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    // Returning here leaves the file untouched.
                    if (token.isCancelled()) return;
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("filename", item.filename)
                            .put("path", item.path)
                            .put("size", item.size)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name()));
                }
            }
            byte[] bytes = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
            // This is the last check before openFileOutput truncates the file. Once writing
            // starts, cancellation no longer stops it.
            if (token.isCancelled()) return;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
