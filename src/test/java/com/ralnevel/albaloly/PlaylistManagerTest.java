/*
 * Tests PlaylistManager as a started service. Each test sends an intent through the application,
 * and Host runs the queued start and the main looper until enough replies have arrived. Replies
 * collect in one list from construction onward. Because the count runs across the whole test, the
 * nth request waits for size n and reads entry n-1. Host resets the static current playlist for
 * each test, and setCurrentPlaylist seeds it where a test needs one.
 */
package com.ralnevel.albaloly;

import static com.ralnevel.albaloly.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.MediaPlayer;

import com.ralnevel.albaloly.Playlist.PlaylistExpander;
import com.ralnevel.albaloly.Playlist.PlaylistFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Initialised before replies, which needs its application and fresh broadcast manager.
     */
    private final Host host = new Host();
    /**
     * Registered before any request so no reply is missed; it takes success and failure actions
     * alike.
     */
    private final List<Intent> replies = host.listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
            BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

    private Intent intent(String action) {
        // The explicit component lets runStartedServices find PlaylistManager's class name in the
        // queued intent.
        return new Intent(action, null, host.app, PlaylistManager.class);
    }

    /**
     * replyCount is the running total of replies expected in the test, not the count for this
     * intent alone.
     */
    private Intent run(Intent intent, int replyCount) {
        host.app.startService(intent);
        return reply(replyCount);
    }

    /**
     * For example, reply(2) waits until two replies exist and returns the one at index 1; Host
     * fails the test after ten seconds.
     */
    private Intent reply(int replyCount) {
        host.waitUntil(() -> replies.size() >= replyCount);
        return replies.get(replyCount - 1);
    }

    private void savePlaylist(String filename) throws Exception {
        // Builds a one-track playlist with id "mine" and saves it in the app's private files under
        // the given name.
        PlaylistExpander expander = new PlaylistExpander("mine", "Mine");
        expander.addTracks(new String[]{"http://h/a.mp3"}, new String[]{"A"}, new String[]{"a"}, new String[]{"audio/mpeg"});
        new PlaylistFile(expander.build()).save(host.app, filename);
    }

    @Test
    public void loadingASavedPlaylistMakesItCurrent() throws Exception {
        savePlaylist("mine.json");

        Intent reply = run(createLoadIntent(host.app, "mine.json"), 1);

        assertEquals(BROADCAST_PLAYLIST_LOADED, reply.getAction());
        assertEquals("mine", reply.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertFalse(isLoadingOrExpanding(host.app));
        assertEquals("http://h/a.mp3", getCurrentPlaylist().tracks.get(0).path);
    }

    @Test
    public void aLoadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
        Intent reply = run(createLoadIntent(host.app, "missing.json"), 1);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA_STATUS));

        savePlaylist("old.json");
        // After the sleep the file is at least 20 ms old, more than the 10 ms max age below, so
        // the load finds it STALE.
        Thread.sleep(20);
        // Count 2 because the missing-file reply is still first in the list.
        reply = run(createLoadIntent(host.app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L), 2);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, reply.getAction());
        assertEquals(PlaylistStatus.STALE, readStatus(host.app));

        // Mode 0 is private; a lone opening brace is JSON that cannot be parsed.
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("{".getBytes());
        }
        reply = run(createLoadIntent(host.app, "broken.json"), 3);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, reply.getAction());
        assertEquals("ERROR_LOADING", reply.getStringExtra(EXTRA_STATUS));
        // None of the three failed loads sets a current playlist.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandingTheCurrentPlaylistAddsTheTracksSavesAndStopsPlayback() {
        // Gives the shadow player a 1000 ms duration for this path so it can prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, "/music/a.mp3"));
        // Runs the play start now so AudioService holds a player before the expand.
        host.runStartedServices();
        // Kept so the player's state can still be checked after the service drops its reference.
        MediaPlayer player = ((AudioService) host.service(AudioService.class.getName())).player;
        setCurrentPlaylist(new PlaylistExpander("sample", "Sample").build());

        Intent expand = intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILENAME, "sample.json")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.sample_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.sample_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.sample_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.sample_track_types);
        // One expand with saving asked for yields two broadcasts in order: expanded, then saved.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, run(expand, 1).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, reply(2).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertNull(((AudioService) host.service(AudioService.class.getName())).player);
        // The shadow reaches END on release, so the player was released and not only unreferenced.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) org.robolectric.shadow.api.Shadow.extract(player)).getState());

        // Cleared so the load has to read the saved file back.
        setCurrentPlaylist(null);
        run(createLoadIntent(host.app, "sample.json"), 3);
        assertEquals(3, getCurrentPlaylist().tracks.size());
        assertEquals("River", getCurrentPlaylist().tracks.get(1).name);
        assertEquals("https://example.com/audio/river.mp3", getCurrentPlaylist().tracks.get(1).path);
    }

    @Test
    public void expandingWithoutACurrentPlaylistFails() {
        // Host cleared the current playlist, so there is nothing to expand.
        Intent reply = run(intent(ACTION_EXPAND), 1);
        assertEquals(BROADCAST_ERROR, reply.getAction());
        assertEquals("ERROR_EXPANDING", reply.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void savingNeedsAPlaylistAndAFilename() throws Exception {
        // Fails first with no current playlist, then with a playlist but no filename; the third
        // request has both.
        assertEquals("ERROR_SAVING", run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "x.json"), 1).getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(new PlaylistExpander("sample", "Sample").build());
        assertEquals("ERROR_SAVING", run(intent(ACTION_SAVE), 2).getStringExtra(EXTRA_STATUS));

        Intent reply = run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "x.json"), 3);
        assertEquals(BROADCAST_PLAYLIST_SAVED, reply.getAction());
        assertEquals("x.json", reply.getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void aCancelBeforeExpandingCancelsIt() {
        setCurrentPlaylist(new PlaylistExpander("sample", "Sample").build());
        // Both starts sit in the queue and run in order in one pass, so the cancel reaches the
        // service before the expand.
        host.app.startService(intent(ACTION_CANCEL));
        Intent reply = run(intent(ACTION_EXPAND), 1);
        assertEquals(BROADCAST_ERROR, reply.getAction());
        assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(EXTRA_STATUS));
        assertEquals("sample", reply.getStringExtra(EXTRA_PLAYLIST_ID));
    }
}
