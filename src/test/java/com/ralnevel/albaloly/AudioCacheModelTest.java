/*
 * Robolectric tests of the cache map and of the updater service that records a finished download
 * in a named cache file. Each test gets a fresh Host and its own cancellation token. Tests that
 * start a service register a listener for the expected broadcast first and then wait until a reply
 * arrives, so no reply is missed. The map tests cover eviction past capacity, merging, filename
 * creation, a save and load round trip, and a cancelled save.
 */
package com.ralnevel.albaloly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheModelTest {
    private final Host host = new Host();
    private final SimpleCancellationToken token = new SimpleCancellationToken();

    /**
     * Builds the SET_DOWNLOADED request aimed at other.json; a null key leaves out the KEY extra
     * so the error path can be tested.
     */
    private Intent setDownloaded(String key) {
        Intent intent = new Intent("com.ralnevel.albaloly.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra("com.ralnevel.albaloly.extra.AUDIO_CACHE_FILENAME", "other.json")
                .putExtra("com.ralnevel.albaloly.extra.PATH", "/music/b.mp3")
                .putExtra("com.ralnevel.albaloly.extra.AUTOPLAY", true);
        return (key != null) ? intent.putExtra("com.ralnevel.albaloly.extra.KEY", key) : intent;
    }

    @Test
    public void updaterRecordsADownloadInItsCacheFile() throws Exception {
        // A file saved beforehand with item a lets the test check that the updater keeps existing
        // entries rather than writing a file with only the new one.
        AudioCacheMap saved = new AudioCacheMap();
        saved.setFilename("http://h/a.mp3", "a.mp3");
        saved.save(host.app, "other.json", token);
        List<Intent> replies = host.listen("com.ralnevel.albaloly.AudioCacheUpdater.broadcast.SAVED");

        host.app.startService(setDownloaded("http://h/b.mp3"));
        host.waitUntil(() -> !replies.isEmpty());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(host.app, "other.json", token);
        assertEquals("a.mp3", loaded.getFilename("http://h/a.mp3"));
        assertTrue(loaded.isDownloaded("http://h/b.mp3"));
        assertEquals("/music/b.mp3", loaded.getPath("http://h/b.mp3"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, loaded.getItem("http://h/b.mp3").status);
        // The reply is expected to carry back the key and the AUTOPLAY flag from the request.
        assertEquals("http://h/b.mp3", replies.get(0).getStringExtra("com.ralnevel.albaloly.extra.KEY"));
        assertTrue(replies.get(0).getBooleanExtra("com.ralnevel.albaloly.extra.AUTOPLAY", false));
    }

    @Test
    public void updaterWithoutKeyReportsErrorAndWritesNothing() {
        List<Intent> replies = host.listen("com.ralnevel.albaloly.AudioCacheUpdater.broadcast.ERROR");
        // Without a key the updater is expected to send ERROR and create no cache file.
        host.app.startService(setDownloaded(null));
        host.waitUntil(() -> !replies.isEmpty());
        assertFalse(host.app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedItemAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity two; the listener records each eviction as uri, path and whether the file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        File a = File.createTempFile("aaa", ".mp3");
        File b = File.createTempFile("bbb", ".mp3");
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a makes it the most recently used, so when c arrives as the third item, b is the
        // one evicted even though a went in first.
        map.getItem("a");
        map.setStatus("c", CacheItem.ItemStatus.QUEUED);

        assertFalse(map.contains("b"));
        assertFalse(b.exists());
        assertTrue(a.exists());
        // The listener is expected exactly once, for b with success true.
        assertEquals(List.of("b " + b.getPath() + " true"), deleted);
        assertTrue(map.contains("a") && map.contains("c"));
    }

    @Test
    public void mergeCopiesTheOtherMapsItemsAndTheyWin() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilename("a", "mine.mp3");
        map.setFilename("b", "b.mp3");
        AudioCacheMap other = new AudioCacheMap();
        other.setFilename("a", "theirs.mp3");
        other.setDownloaded("c", true);

        // Items from other replace same-key items here, so a becomes theirs.mp3, while b stays and
        // c is added; other itself is not expected to change.
        map.merge(other);

        assertEquals("theirs.mp3", map.getFilename("a"));
        assertEquals("b.mp3", map.getFilename("b"));
        assertTrue(map.isDownloaded("c"));
        assertFalse(other.contains("b"));
    }

    @Test
    public void createFilenameTakesTheLastSegmentUnusedByOtherItems() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilename("http://one/song.mp3", map.createFilename("http://one/song.mp3"));
        assertEquals("song.mp3", map.getFilename("http://one/song.mp3"));
        // Asking again for a URI whose filename is already set returns that same name rather than
        // a new one.
        assertEquals("song.mp3", map.createFilename("http://one/song.mp3"));
        // A different URI ending in the same segment gets a numbered name, song-1.mp3, so two
        // items never share a file.
        assertEquals("song-1.mp3", map.createFilename("http://two/song.mp3"));
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), map.getPath("http://one/song.mp3"));
    }

    @Test
    public void aSavedMapLoadsBackWithEveryField() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilename("u", "u.mp3");
        map.setSizeAndStatus("u", 42, CacheItem.ItemStatus.DOWNLOADED);
        map.setDownloaded("u", true);
        map.setPath("v", "/music/v.mp3");
        // Item u sets every field, while v gets only a path, to check that a path-only item loads
        // back too.
        map.save(host.app, "saved.json", token);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(host.app, "saved.json", token);
        CacheItem item = loaded.getItem("u");
        assertEquals("u.mp3", item.filename);
        assertEquals(42, item.size);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertEquals("/music/v.mp3", loaded.getPath("v"));
        try {
            // A file that was never saved must throw FileNotFoundException.
            loaded.load(host.app, "missing.json", token);
            throw new AssertionError("a missing file loaded");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aCancelledSaveLeavesTheFileAsItWas() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilename("u", "u.mp3");
        map.save(host.app, "saved.json", token);
        byte[] before = Files.readAllBytes(host.app.getFileStreamPath("saved.json").toPath());

        map.setFilename("w", "w.mp3");
        // Cancelling before the second save is expected to stop it from writing, so the file keeps
        // the first save's bytes without w.
        token.cancel();
        map.save(host.app, "saved.json", token);

        byte[] after = Files.readAllBytes(host.app.getFileStreamPath("saved.json").toPath());
        assertEquals(new String(before), new String(after));
        // Guards against both reads being empty, which would make the equality check meaningless.
        assertNotEquals(0, after.length);
    }
}
