package com.ralnevel.albaloly;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME into a new map, registers it under that name and reports
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends CancellableIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    void handle(Intent intent, CancellationToken token) {
        String filename = intent.getStringExtra("com.ralnevel.albaloly.extra.FILENAME");
        try {
            AudioCacheMap cacheMap = new AudioCacheMap();
            // The map is registered only when the load was not cancelled, so a cancelled load
            // never replaces a registered map with a partial one.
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
        }
    }
}
