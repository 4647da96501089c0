/*
 * Plays one file at a time: each PLAY start releases the old MediaPlayer and prepares a new one on
 * the given path. The static running field lets playlist callbacks reach the live instance and
 * release its player. The service cannot be bound and returns START_NOT_STICKY.
 */
package com.ralnevel.albaloly;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays a track's cached file, started with ACTION_PLAY and the file's path.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.ralnevel.albaloly.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.ralnevel.albaloly.extra.PATH";

    /**
     * Set in onCreate and cleared in onDestroy. stopPlaying reads it on the main thread.
     */
    private static AudioService running;
    MediaPlayer player;

    /**
     * A playlist that is loaded replaces the one whose track plays, so that track stops.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        stopPlaying();
    }

    static void onPlaylistExpanded(Playlist playlist) {
        stopPlaying();
    }

    private static void stopPlaying() {
        // Posted to the main looper, so running and player are touched only on the main thread,
        // whatever thread the playlist callback came on.
        new Handler(Looper.getMainLooper()).post(() -> {
            // With no service alive this does nothing. A live service keeps running with no
            // player.
            if (running != null) running.release();
        });
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepare blocks the calling thread, here the main thread, until the file is
                // ready.
                player.prepare();
                player.start();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                release();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
