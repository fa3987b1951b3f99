/*
 * Marks one downloaded key as cached and saves the change. It uses the map registered under the
 * given file name, else reads the file, else starts an empty map. It then sets the file name,
 * cached flag and DOWNLOADED status and writes the whole map back. A local broadcast reports SAVED
 * with the path and autoplay extras, or ERROR, and both carry the key.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService}, started in the foreground, that records a finished download as cached
 * in the cache file AUDIO_CACHE_FILENAME (its registered map if there is one, else the file) and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = AudioCacheSaver.EXTRA;
    private static final String ACTION_SET_DOWNLOADED = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored before the service goes to the foreground.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.goForeground(this);
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The result starts as ERROR and is replaced only after write succeeds, so any IOException
        // leaves an ERROR broadcast.
        Intent result = new Intent(BROADCAST + "ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename, AudioCacheService.defaultCapacity());
                } catch (FileNotFoundException e) {
                    // A missing cache file is not an error here; a new map is started in its
                    // place.
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the file's last name segment is stored; getPath later joins it with the map's
            // shared directory.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            // Each setter may evict, and for a registered map the status listener fires here if
            // the status changed.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.write(this, filename);
            result = new Intent(BROADCAST + "SAVED");
            result.putExtra(EXTRA + "PATH", path);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            if (intent.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
                result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
