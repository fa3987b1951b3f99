/*
 * Loads a saved cache file on a worker thread and makes the result visible to others. The parsed
 * map is registered with AudioCacheService under its file name, and a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR reports the outcome with the file name.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the cache file FILENAME from the app's files folder,
 * registers its map with AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = AudioCacheSaver.EXTRA;
    private static final String BROADCAST = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String outcome;
        try {
            AudioCacheService.registerCache(filename,
                    AudioCacheMap.read(this, filename, AudioCacheService.defaultCapacity()));
            outcome = "LOADED";
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        Intent result = new Intent(BROADCAST + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, defaulting to false, so the receiver can act
        // on it.
        result.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
