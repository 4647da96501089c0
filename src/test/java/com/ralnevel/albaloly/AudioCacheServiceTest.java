/*
 * Robolectric tests of the cache service, driven by intents and by direct calls against local HTTP
 * servers from Host.serve. They cover a download with autoplay and a repeat request for it, failed
 * fetches, cancelling a running download, having no connection, saving and reloading the cache
 * file, merging in another file, deleting items, a download that ends after a switch of cache
 * file, and eviction past capacity. Listeners for the expected broadcasts are registered before
 * the triggering intent so no reply is missed.
 */
package com.ralnevel.albaloly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and broadcast names are this prefix plus action. or broadcast. and the name.
     */
    private static final String PREFIX = "com.ralnevel.albaloly.AudioCache.";
    private static final String FROM_URI = "com.ralnevel.albaloly.extra.FROM_URI";
    private final Host host = new Host();
    private final AudioCacheService service = host.cacheService;

    /**
     * Starts the service with one action for one item URI.
     */
    private void send(String action, String fromUri) {
        host.app.startService(new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(FROM_URI, fromUri));
    }

    /**
     * A file in the cache directory, the file of item http://h/name.
     */
    private File cachedFile(String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        // The cache directory may not exist yet, so it is created before the one-byte file is
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        service.currentMap.setFilename("http://h/" + name, name);
        return file;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void downloadFetchesIntoTheCacheReadThroughTheBinder() throws Exception {
        byte[] audio = "ID3 audio".getBytes();
        String uri = Host.serve("song.mp3", 200, "audio/mpeg", audio);
        service.switchToFile("downloads.json", false);
        List<Intent> downloaded = host.listen(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE");
        List<Intent> saved = host.listen(PREFIX + "broadcast.SAVED");

        String path = new File(service.getCacheDirectory(), "song.mp3").getPath();
        // Registers the downloaded path with the shadow player so the autoplay request can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_PATH, path);
        host.app.startService(new Intent(PREFIX + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(FROM_URI, uri)
                .putExtra("com.ralnevel.albaloly.extra.AUTOPLAY", true)
                .putExtra("com.ralnevel.albaloly.extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        // The wait covers the download broadcast, the cache file save and the player created by
        // the autoplay intent, since these happen at different times.
        host.waitUntil(() -> !downloaded.isEmpty() && !saved.isEmpty()
                && (((AudioService) host.service(AudioService.class.getName())).player != null));

        // The binder returns the service itself as its AudioCacheControl view.
        AudioCacheControl cache = ((LocalServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.isItemDownloaded(uri));
        // The filename is expected to be the URI's last path segment, song.mp3.
        assertEquals("song.mp3", cache.getItemFilename(uri));
        assertEquals(new File(cache.getCacheDirectory(), "song.mp3").getPath(), cache.getItemPath(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
        assertTrue(host.app.getFileStreamPath("downloads.json").exists());

        // The same URI requested again is expected to answer ALREADY_IN_CACHE and to leave the
        // foreground state.
        send("DOWNLOAD", uri);
        host.waitUntil(() -> downloaded.size() == 2);
        assertEquals(PREFIX + "broadcast.ALREADY_IN_CACHE", downloaded.get(1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadReportsTheDownloadersMessage() throws Exception {
        // One server answers 404, the other answers 200 but with an HTML content type; each is
        // expected to give an ERROR broadcast with its own message.
        String missing = Host.serve("missing.mp3", 404, "audio/mpeg", new byte[0]);
        String page = Host.serve("page.mp3", 200, "text/html", "<html>".getBytes());
        List<Intent> errors = host.listen(PREFIX + "broadcast.ERROR");

        send("DOWNLOAD", missing);
        send("DOWNLOAD", page);
        host.waitUntil(() -> errors.size() == 2);

        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(missing).status);
        assertEquals(missing, errors.get(0).getStringExtra("com.ralnevel.albaloly.extra.FILE"));
        assertEquals("Download failed: 404 Not Found", errors.get(0).getStringExtra("com.ralnevel.albaloly.extra.ERROR_MESSAGE"));
        assertEquals("Unacceptable content type: text/html", errors.get(1).getStringExtra("com.ralnevel.albaloly.extra.ERROR_MESSAGE"));
        assertFalse(service.isItemDownloaded(page));
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception {
        CountDownLatch cancelSent = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler sends one of two bytes and then blocks until the cancel has been sent, so
        // the download is certain to be running when the cancel arrives.
        server.createContext("/slow.mp3", exchange -> {
            // A declared length of two bytes keeps the client waiting for the second byte.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(1);
            exchange.getResponseBody().flush();
            try {
                cancelSent.await();
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseBody().write(2);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        List<Intent> downloading = host.listen(PREFIX + "broadcast.DOWNLOADING");

        send("DOWNLOAD", uri);
        host.waitUntil(() -> !downloading.isEmpty());
        host.app.startService(new Intent("com.ralnevel.albaloly.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        // Delivers the CANCEL intent to the downloader before the server is let go.
        host.runStartedServices();
        cancelSent.countDown();
        // The cancelled download is expected to leave no partial file and not to be marked
        // downloaded.
        host.waitUntil(() -> service.getItem(uri).status == CacheItem.ItemStatus.CANCELLED);
        server.stop(0);

        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(service.isItemDownloaded(uri));
    }

    @Test
    public void withoutConnectionNoDownloadStarts() {
        host.app.registerReceiver(new ConnectivityChecker(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Idling the main looper runs the receiver, so the service sees no connectivity before
        // download is called.
        shadowOf(Looper.getMainLooper()).idle();

        // With no connection, download is expected to return false without starting a service or
        // showing a foreground notification.
        assertFalse(service.download("http://127.0.0.1:9/a.mp3", false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aSavedCacheLoadsBackAfterTheSaveAndInANewService() {
        List<Intent> errors = host.listen(PREFIX + "broadcast.ERROR");
        List<Intent> saved = host.listen(PREFIX + "broadcast.SAVED");
        List<Intent> loaded = host.listen(PREFIX + "broadcast.LOADED");
        service.switchToFile("saved.json", false);
        // saved.json doesn't exist yet, so switching to it is expected to give an ERROR first.
        host.waitUntil(() -> !errors.isEmpty());
        service.setItemDownloaded("http://h/a.mp3", true);
        service.setItemStatus("http://h/a.mp3", CacheItem.ItemStatus.DOWNLOADED);

        // Called straight on onStartCommand so the test decides when the started service runs.
        service.onStartCommand(new Intent(PREFIX + "action.SAVE_CACHE")
                .putExtra("com.ralnevel.albaloly.extra.ONLY_IF_CHANGED", true), 0, 1);
        service.onStartCommand(new Intent(PREFIX + "action.LOAD_CACHE"), 0, 2);
        Intent saver = shadowOf(host.app).getNextStartedService();
        // The save and the load together are expected to start only one service, which the test
        // then starts itself.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.app.startService(saver);
        host.waitUntil(() -> !loaded.isEmpty());
        // By the time LOADED arrives, exactly one SAVED is expected.
        assertEquals(1, saved.size());

        Host next = new Host();
        List<Intent> loadedAgain = next.listen(PREFIX + "broadcast.LOADED");
        // A fresh Host reading the same file shows the item was written to disk, not just kept in
        // memory.
        next.cacheService.switchToFile("saved.json", true);
        next.waitUntil(() -> !loadedAgain.isEmpty());
        assertTrue(next.cacheService.isItemDownloaded("http://h/a.mp3"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, next.cacheService.getItem("http://h/a.mp3").status);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        old.setDownloaded("http://h/old.mp3", true);
        old.save(host.app, "old.json", new SimpleCancellationToken());
        service.setItemDownloaded("http://h/new.mp3", true);
        List<Intent> loaded = host.listen(PREFIX + "broadcast.LOADED");

        // Loading old.json with MERGE_AND_DELETE is expected to add its items, keep the current
        // ones and delete the file.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.ralnevel.albaloly.extra.FILENAME", "old.json")
                .putExtra("com.ralnevel.albaloly.extra.MERGE_AND_DELETE", true));
        host.waitUntil(() -> !loaded.isEmpty() && !host.app.getFileStreamPath("old.json").exists());

        assertTrue(service.isItemDownloaded("http://h/old.mp3"));
        assertTrue(service.isItemDownloaded("http://h/new.mp3"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        File file = cachedFile("gone.mp3");
        service.setItemDownloaded("http://h/gone.mp3", true);
        File folder = new File(service.getCacheDirectory(), "kept.mp3");
        // A directory with a child in it, named like the item's file, makes File.delete fail for
        // this item.
        new File(folder, "inside").mkdirs();
        service.currentMap.setFilename("http://h/kept.mp3", "kept.mp3");
        service.setItemDownloaded("http://h/kept.mp3", true);
        List<Intent> deleted = host.listen(PREFIX + "broadcast.DELETED");
        List<Intent> errors = host.listen(PREFIX + "broadcast.ERROR");

        send("DELETE", "http://h/gone.mp3");
        // deleteItem is expected to return true here, while the failure itself arrives later as an
        // ERROR broadcast.
        assertTrue(service.deleteItem("http://h/kept.mp3"));
        host.waitUntil(() -> !deleted.isEmpty() && !errors.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isItemDownloaded("http://h/gone.mp3"));
        // A deleted item is expected to go back to READY rather than vanish.
        assertEquals(CacheItem.ItemStatus.READY, service.getItem("http://h/gone.mp3").status);
        assertEquals("Unable to delete " + folder.getPath(), errors.get(0).getStringExtra("com.ralnevel.albaloly.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String uri = Host.serve("late.mp3", 200, "audio/mpeg", new byte[]{1, 2});
        service.switchToFile("first.json", false);
        host.waitUntil(() -> true);
        List<Intent> downloaded = host.listen(PREFIX + "broadcast.DOWNLOADED");

        send("DOWNLOAD", uri);
        // Runs the started download service so the download is under way before the switch.
        host.runStartedServices();
        service.switchToFile("second.json", false);
        host.waitUntil(() -> !downloaded.isEmpty());

        AudioCacheMap first = new AudioCacheMap();
        first.load(host.app, "first.json", new SimpleCancellationToken());
        // The download belongs to first.json and is expected to be recorded there, not in the map
        // now in use.
        assertTrue(first.isDownloaded(uri));
        assertEquals(new File(first.getDirectory(), "late.mp3").getPath(), first.getPath(uri));
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void pastItsCapacityTheCacheDeletesTheLeastRecentlyUsedFile() throws Exception {
        File file = cachedFile("old.mp3");
        List<Intent> deleted = host.listen(PREFIX + "broadcast.DELETED");

        // Adding as many new items as the capacity makes one more than fits, so the oldest,
        // old.mp3, is expected to be evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) service.setItemDownloaded("http://h/" + i, false);
        host.waitUntil(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertEquals("http://h/old.mp3", deleted.get(0).getStringExtra(FROM_URI));
    }
}
