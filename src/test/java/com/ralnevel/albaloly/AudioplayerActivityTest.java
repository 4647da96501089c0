/*
 * Robolectric tests of the player activity's track grid and of ColumnGridLayoutManager. Playlists
 * are written beforehand with PlaylistFile so the activity loads them on launch, and cache entries
 * are seeded through an AudioCacheMap saved under the activity's cache filename. The tests tap or
 * long-press grid items and check the track status text, the status line, the info dialog, a toast
 * or the player, waiting on these where the work finishes later.
 */
package com.ralnevel.albaloly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevel.albaloly.Playlist.PlaylistExpander;
import com.ralnevel.albaloly.Playlist.PlaylistFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Host host = new Host();
    private AudioplayerActivity activity;
    private RecyclerView grid;

    /**
     * Waits until the grid shows the given number of tracks and the activity's cache field is set,
     * because both arrive after setup.
     */
    private void launch(int trackCount) {
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        grid = activity.findViewById(R.id.track_grid);
        host.waitUntil(() -> (grid.getChildCount() == trackCount) && (activity.cache != null));
    }

    /**
     * One T-index string serves as each track's title, description and type; the paths become the
     * track paths.
     */
    private void writePlaylist(String... paths) throws Exception {
        PlaylistExpander expander = new PlaylistExpander("test", "Test");
        String[] names = new String[paths.length];
        for (int i = 0; i < paths.length; i++) names[i] = "T" + i;
        expander.addTracks(paths, names, names, names);
        new PlaylistFile(expander.build()).save(host.app, AudioplayerActivity.PLAYLIST_FILENAME);
    }

    private String text(int track, int id) {
        return ((TextView) grid.getChildAt(track).findViewById(id)).getText().toString();
    }

    private String statusLine() {
        return ((TextView) activity.findViewById(R.id.status_line)).getText().toString();
    }

    @Test
    public void withNoPlaylistFileTheSampleTracksShow() {
        // With no playlist file, three sample tracks are expected, and the activity is expected to
        // write a playlist file.
        launch(3);
        assertEquals("Morning", text(0, R.id.track_name));
        assertEquals("Night", text(2, R.id.track_name));
        assertEquals("READY", text(1, R.id.track_status));
        assertEquals("", statusLine());
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        host.waitUntil(() -> host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void aTappedTrackDownloadsAndPlays() throws Exception {
        writePlaylist(Host.serve("tapped.mp3", 200, "audio/mpeg", new byte[]{7}));
        // The activity's cache is expected to store the file at this path in the default cache
        // directory.
        String path = new File(new AudioCacheMap().getDirectory(), "tapped.mp3").getPath();
        // Lets the shadow player prepare the downloaded file so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        launch(1);

        grid.getChildAt(0).performClick();
        host.waitUntil(() -> (grid.getChildCount() == 1) && "DOWNLOADED".equals(text(0, R.id.track_status))
                && (((AudioService) host.service(AudioService.class.getName())).player != null));

        assertTrue(((AudioService) host.service(AudioService.class.getName())).player.isPlaying());
        assertTrue(new File(path).exists());
    }

    @Test
    public void fetchErrorsShowTheirMessageInTheStatusLine() throws Exception {
        // The second URI points at port 9 and is expected to fail at once, but it is only used
        // after connectivity is turned off.
        writePlaylist(Host.serve("absent.mp3", 404, "audio/mpeg", new byte[0]), "http://127.0.0.1:9/b.mp3");
        launch(2);

        grid.getChildAt(0).performClick();
        host.waitUntil(() -> statusLine().equals("Download failed: 404 Not Found"));
        assertEquals("ERROR", text(0, R.id.track_status));

        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        // With no connection, the status line is expected to change at once, with no wait.
        grid.getChildAt(1).performClick();
        assertEquals("No network connection", statusLine());
    }

    @Test
    public void aLongPressShowsTheTracksInfo() throws Exception {
        // Three tracks: one cached with tags, one never cached, and one cached whose tag reading
        // throws.
        writePlaylist("http://h/tagged.mp3", "http://h/uncached.mp3", "http://h/unreadable.mp3");
        AudioCacheMap cache = new AudioCacheMap();
        for (String name : new String[]{"tagged.mp3", "unreadable.mp3"}) {
            cache.setFilename("http://h/" + name, name);
            cache.setDownloaded("http://h/" + name, true);
            // The cache directory may not exist yet, so it is created before the files are
            // written.
            new File(cache.getDirectory()).mkdirs();
            Files.write(new File(cache.getPath("http://h/" + name)).toPath(), new byte[]{1});
        }
        cache.save(host.app, AudioplayerActivity.CACHE_FILENAME, new SimpleCancellationToken());
        DataSource tagged = DataSource.toDataSource(cache.getPath("http://h/tagged.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getPath("http://h/unreadable.mp3")),
                new IllegalArgumentException("unreadable"));
        launch(3);
        host.waitUntil(() -> activity.cache.isItemDownloaded("http://h/tagged.mp3"));

        grid.getChildAt(0).performLongClick();
        host.waitUntil(() -> activity.infoLoaded);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name: T0\nArtist: Ann\nTitle: Song\nAlbum: Best\nComment: \nPath: http://h/tagged.mp3",
                shadowOf(dialog).getMessage().toString());

        grid.getChildAt(1).performLongClick();
        // Checked without waiting and on the same dialog, so the info of an uncached track is
        // expected to show at once with empty tags.
        assertEquals("Name: T1\nArtist: \nTitle: \nAlbum: \nComment: \nPath: http://h/uncached.mp3",
                shadowOf(dialog).getMessage().toString());

        grid.getChildAt(2).performLongClick();
        host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Tag reading that throws is expected to give a toast instead of a dialog.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Hosts a RecyclerView of the given pixel width with a manager that starts at three spans,
     * idles the looper so layout runs, and returns the span count the manager ends up with.
     */
    private int spanCountForWidth(int width) {
        Activity screen = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(screen);
        view.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(screen, 3);
        view.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(screen);
        frame.addView(view);
        screen.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void inLandscapeTheSpanCountFitsTheWidth() {
        // At mdpi a dp equals a pixel; 1800 px keeps three spans, while 3840 px gives six.
        assertEquals(3, spanCountForWidth(1800));
        assertEquals(6, spanCountForWidth(3840));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void inPortraitTheGivenSpanCountStays() {
        // In portrait the span count stays at three even at 3840 px.
        assertEquals(3, spanCountForWidth(3840));
    }

    @Test
    public void theDeclaredIntentReceiverIgnoresWhatItGets() {
        Intent intent = new Intent(host.app, AudioIntentReceiver.class);
        // The receiver is expected to be declared in the manifest exactly once and to start no
        // service when it gets a broadcast.
        assertEquals(1, host.app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        host.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
