package com.ralnevel.albaloly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME into a new map, registers it under that name and reports
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast with the request's extras copied in.
 */
public class AudioCacheLoader extends IntentService {
    private CancellationToken loadTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String outcome, Intent intent) {
        Intent localIntent = new Intent("com.ralnevel.albaloly.AudioCacheLoader.broadcast." + outcome);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) loadTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.ralnevel.albaloly.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (loadTask != null) loadTask.cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || "com.ralnevel.albaloly.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
        CancellationToken token = new SimpleCancellationToken();
        loadTask = token;
        try {
            AudioCacheMap cacheMap = new AudioCacheMap();
            cacheMap.load(this, filename, token);
            if (token.isCancelled()) {
                broadcast("CANCELLED", intent);
            } else {
                AudioCacheService.registerMap(filename, cacheMap);
                broadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        } finally {
            loadTask = null;
        }
    }
}
