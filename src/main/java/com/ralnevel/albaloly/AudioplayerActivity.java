/*
 * Binds AudioCacheService, starts the playlist load, and refreshes the grid and status line on
 * each playlist or cache broadcast. Tracks come from PlaylistManager's current playlist, and each
 * row reads its status from the cache when bound. A tap creates an AudioFetcher whose listener
 * leads to onFetchStatus, which starts AudioService on the cached path. A long press reads tags on
 * a single background thread while a progress dialog shows.
 */
package com.ralnevel.albaloly;

import static com.ralnevel.albaloly.PlaylistManager.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevel.albaloly.Playlist.PlaylistExpander;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The player screen: the current playlist's tracks in a grid, each with its fetch status, and a
 * status line. A tap fetches and plays a track, a long press shows its info.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Handed to PlaylistManager both to load and to save the expanded sample.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The private file the cache service is switched to once bound.
     */
    static final String CACHE_FILENAME = "audio_cache.json";

    /**
     * refreshState shows this in the status line.
     */
    String errorMessage = "";
    String infoName = "";
    String infoArtist = "";
    String infoTitle = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoPath = "";
    /**
     * Reset to false on each long press, before any lookup starts.
     */
    boolean infoLoaded;
    private String infoText = "";
    private AlertDialog infoDialog;
    AudioCacheService cache;
    private TextView statusLine;
    /**
     * Registered for the platform's connectivity broadcasts while the activity lives, which keeps
     * ConnectivityChecker's static flag current.
     */
    private final ConnectivityChecker connectivityChecker = new ConnectivityChecker();
    /**
     * A single thread runs lookups one at a time. shutdownNow in onDestroy interrupts a running
     * one.
     */
    private final ExecutorService infoExecutor = Executors.newSingleThreadExecutor();
    /**
     * The lookup from the last long press; cancel(true) interrupts its thread.
     */
    private Future<?> infoLookup;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only if the service's binder is a LocalServiceBinder of
            // AudioCacheService. Until this runs, cache is null, rows show no status and taps are
            // ignored.
            cache = ((LocalServiceBinder<AudioCacheService>) binder).getService();
            cache.switchToFile(CACHE_FILENAME, true);
            refreshState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // fetch and showInfo check for null, so taps after a disconnect are ignored.
            cache = null;
        }
    };

    /**
     * Shows the playlist once loaded or expanded, and the cache once loaded. When no playlist
     * loads, the sample playlist is expanded and saved.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandSamplePlaylist();
            }
            // Every action refreshes, NOT_LOADED included, so the sample playlist set just before
            // shows at once.
            refreshState();
        }
    };

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            name = view.findViewById(R.id.track_name);
            status = view.findViewById(R.id.track_status);
        }
    }

    private final RecyclerView.Adapter<TrackHolder> adapter = new RecyclerView.Adapter<TrackHolder>() {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // position stays below getItemCount, which reads the same playlist.
            AudioItem item = getCurrentPlaylist().tracks.get(position);
            holder.name.setText(item.name);
            holder.status.setText((cache != null) ? cache.getItem(item.path).status.name() : "");
            // Listeners are set again on each bind, so a recycled row acts on the track it now
            // shows.
            holder.itemView.setOnClickListener(view -> fetch(item));
            holder.itemView.setOnLongClickListener(view -> showInfo(item));
        }

        @Override
        public int getItemCount() {
            Playlist playlist = getCurrentPlaylist();
            // Before any playlist is set the grid is empty.
            return (playlist != null) ? playlist.tracks.size() : 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusLine = findViewById(R.id.status_line);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        // Connectivity is a platform broadcast, so it goes through the context; the app's own
        // outcomes come through LocalBroadcastManager.
        registerReceiver(connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction("com.ralnevel.albaloly.AudioCache.broadcast.LOADED");
        // The services' broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it holds
        // every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Binding is asynchronous, so the playlist may arrive before the cache does; both paths
        // call refreshState.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(connectivityChecker);
        unbindService(cacheConnection);
        infoExecutor.shutdownNow();
        super.onDestroy();
    }

    private void expandSamplePlaylist() {
        // The current playlist is set at once, while PlaylistManager expands the resource arrays
        // and saves the result to PLAYLIST_FILENAME; its EXPANDED broadcast then refreshes.
        setCurrentPlaylist(new PlaylistExpander("sample", getString(R.string.sample_playlist_name)).build());
        startService(new Intent(ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(EXTRA_FILES_RES_ID, R.array.sample_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.sample_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.sample_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.sample_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void fetch(AudioItem item) {
        if (cache == null) return;
        // Each tap makes a new fetcher, which registers itself and unregisters once the fetch
        // ends.
        new AudioFetcher(this, cache, item.path, new AudioPlayerItemListener(this, item)).fetch();
        refreshState();
    }

    /**
     * A track that is in the cache plays.
     */
    void onFetchStatus(AudioItem item, CacheItem.ItemStatus status) {
        if ((status == CacheItem.ItemStatus.DOWNLOADED) || (status == CacheItem.ItemStatus.READY)) {
            // Plays the cache's path for the track's uri, not the uri itself.
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_PATH, cache.getItemPath(item.path)));
        }
        refreshState();
    }

    /**
     * Reads a cached track's tags in the background while dialog 3 shows. A lookup still running
     * from an earlier press is cancelled.
     */
    private boolean showInfo(AudioItem item) {
        // Interrupts a lookup still running for an earlier track, so its result does not land
        // after this one's.
        if (infoLookup != null) infoLookup.cancel(true);
        infoLoaded = false;
        showDialog(3);
        // Tags are read only from a file already downloaded. Any other track gets the fallback
        // text.
        if ((cache != null) && cache.isItemDownloaded(item.path)) {
            String path = cache.getItemPath(item.path);
            TrackInfoListener listener = new AudioInfoLoadedListener(this, item);
            // path is read on the main thread before submitting, so the worker does not touch the
            // cache.
            infoLookup = infoExecutor.submit(() -> {
                try {
                    TrackInfo trackInfo = new TrackInfo(path);
                    // The listener runs on the UI thread, where it can touch views.
                    runOnUiThread(() -> listener.onTrackInfo(trackInfo));
                } catch (RuntimeException e) {
                    runOnUiThread(new TrackInfoErrorTask(this));
                }
            });
        } else {
            // Already on the UI thread, so runOnUiThread runs the fallback before this method
            // returns.
            runOnUiThread(new AudioInfoFallbackTask(this, item));
        }
        // Returning true consumes the long press, so no click follows.
        return true;
    }

    void finishInfoLookup() {
        infoLookup = null;
    }

    void refreshState() {
        statusLine.setText(errorMessage);
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts the info fields into dialog 2, also when it was made for an earlier track.
     */
    void applyInfoFields() {
        // infoDialog is null until dialog 2 is first created. After that the platform reuses the
        // same dialog, so setMessage is what updates it.
        infoText = getString(R.string.track_info_text, infoName, infoArtist, infoTitle, infoAlbum, infoComment, infoPath);
        if (infoDialog != null) infoDialog.setMessage(infoText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The platform calls onCreateDialog once per id and caches the result.
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        // A progress dialog with no set end.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
