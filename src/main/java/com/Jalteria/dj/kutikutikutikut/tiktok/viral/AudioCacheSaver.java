package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link IntentService}, started in the foreground, that writes the map registered under
 * FILENAME to that file in the app's files folder and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.";
    private static final String BROADCAST = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheSaver.broadcast.";
    /**
     * Shared with AudioCacheUpdater through goForeground, so both show the same notification slot.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service that was started in the foreground there, on the audio_cache channel. */
    static void goForeground(Service service) {
        // The notification is built on the "audio_cache" channel id.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        goForeground(this);
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // Stays ERROR when no map is registered under FILENAME, as well as when the write fails.
        String outcome = "ERROR";
        try {
            if (cache != null) {
                cache.write(this, filename);
                outcome = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(BROADCAST + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // true removes the notification once the broadcast has gone out.
        stopForeground(true);
    }
}
