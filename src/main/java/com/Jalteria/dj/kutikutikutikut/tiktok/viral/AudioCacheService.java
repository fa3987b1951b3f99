/*
 * Keeps an in-memory map of audio cache entries for the selected cache file, starts helper
 * services that download, save, load and update those entries, and relays their local broadcasts
 * as its own AudioCache events. Commands arrive as onStartCommand actions or as calls on a bound
 * instance. enqueueDownload puts the service in the foreground and records the URI as pending
 * until the downloader or updater reports an outcome. Four receivers, registered in onCreate,
 * apply each report to currentCache and call releaseForeground, which leaves the foreground once
 * foregroundCount reaches zero. One save and one load are tracked at a time, and a static registry
 * maps cache filenames to AudioCacheMap instances so caches can be switched or merged in memory.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients and onStartCommand share one instance, so all entry points act on the same
 * currentCache and tracking fields.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Capacity given to every AudioCacheMap this service creates: the field initializer, the
     * onCreate fallback and the registry miss in switchCache all build maps of this size.
     */
    static int defaultCapacity() {
        return 1024;
    }
    /**
     * Wall-clock milliseconds of the last status change or load. hasUnsavedChanges compares it
     * with lastSaveTime, and both start at 0, so nothing counts as unsaved until the first change.
     */
    private long lastChangeTime;
    /**
     * Set when a tracked save reports SAVED, using the time the report arrives. For example, a
     * change at 1000 followed by SAVED at 1200 gives 1000 > 1200, which is false, so the change
     * counts as saved.
     */
    private long lastSaveTime;
    /**
     * Assigned in onCreate. The PROGRESS handler uses it to repost the download notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused. Every setContentText or setProgress call mutates this shared builder,
     * so any field not set again keeps its value from the previous notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    // number of downloads currently holding the service in the foreground
    private int foregroundCount;
    /**
     * URIs whose outcome will call releaseForeground. The set is created lazily and reset to null
     * when it empties, so every read goes through isPending, which accepts null.
     */
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate before any receiver is registered. All incoming reports and outgoing
     * events pass through this app-local broadcast manager.
     */
    LocalBroadcastManager bm;

    /**
     * A null receiver field means not registered. onCreate registers only null receivers, and
     * onDestroy unregisters them and nulls them again.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file that currentCache belongs to. The empty string means none is
     * selected. It is sent as AUDIO_CACHE_FILENAME with each download so reports can be matched
     * back to it.
     */
    private String currentFilename = "";
    /**
     * The saver receiver loads this file after the tracked save ends. startLoad and a LOADED
     * report for it clear it.
     */
    private String nextFilename = "";
    /**
     * File whose save is in flight. startSave drops a second save of the same name while it is
     * set. Any SAVED, CANCELLED or ERROR report for this name clears it.
     */
    private String savingFilename;
    /**
     * File whose ordinary load is in flight. Loader reports for any other name are ignored, except
     * merge-only LOADED and FILE_NOT_FOUND.
     */
    private String loadingFilename;

    /**
     * Optional second listener. statusListener calls it after broadcasting, and only when it is
     * not null.
     */
    private AudioCacheListener.StatusListener externalListener;

    /**
     * Attached to every map that becomes current. A successful eviction is reported as DELETED
     * with the file path. A failure is reported as an ERROR for the key, carrying a formatted
     * message.
     */
    private AudioCacheMap.EvictionListener evictionListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Replaced on each switch or merge and set to null in onDestroy. For this reason the public
     * accessors check it for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), evictionListener);

    /**
     * Every status change in the current map passes through here. It stamps lastChangeTime, which
     * makes hasUnsavedChanges true until the next save, then broadcasts STATUS_CHANGE.
     */
    private AudioCacheListener.StatusListener statusListener = (key, newStatus) -> {
        updateChangeTime();
        broadcastStatusChange(key, newStatus);
        if (externalListener != null) {
            externalListener.onStatusChanged(key, newStatus);
        }
    };


    /**
     * Applies FileDownloader reports to currentCache. A report is accepted when it is tagged with
     * currentFilename, or when the current map already holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while cache "a" was selected carries "a". If "b" is
            // selected now, isCurrent is false, and the report reaches b only if b holds the URI.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TO_PATH");
                    // DOWNLOADING re-adds the URI to the pending set. Because the set ignores
                    // duplicates, a URI already queued by enqueueDownload is not counted twice.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TO_PATH");
                        // The cached flag is set first, so the item is already marked cached when
                        // its status changes to DOWNLOADED.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The caller's autoplay PendingIntent is sent once the file is ready. If
                        // that intent was cancelled, the exception is swallowed and the rest of
                        // the handling continues.
                        if (intent.getBooleanExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be computed before removePendingDownload, because isPending
                        // returns false once the URI is removed, and the foreground hold would
                        // then never be released.
                        boolean wasTracked = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasTracked) {
                            AudioCacheService.this.releaseForeground();
                        }
                    }
                    // This check runs whether or not the branch above matched. A report tagged
                    // with another file whose URI the current map also holds is therefore applied
                    // here and handed to the updater as well. startUpdater drops reports that have
                    // no filename.
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.contains(fromUri))) {
                    // Missing extras default to 0. The int casts wrap any byte count above
                    // Integer.MAX_VALUE.
                    long progressBytes = intent.getLongExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TO_PATH");
                    // For example, "/files/audio/track.mp3" becomes "track.mp3" in the
                    // notification text.
                    String baseFilename = toPath != null ? baseName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(baseFilename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting with the notification id used by startForeground replaces the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.contains(fromUri))) {
                    // Status is set for any accepted report, but the foreground hold is released
                    // only for downloads that were tracked.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        AudioCacheService.this.releaseForeground();
                    }
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.ERROR_MESSAGE");
                    // The downloader's message goes in the FILE extra. broadcastErrorFor instead
                    // puts the key in FILE and the message in ERROR_MESSAGE, so receivers of ERROR
                    // see both layouts.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILE", errorMessage);
                        AudioCacheService.this.bm.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        AudioCacheService.this.releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader reports. Merge-only loads started by requestLoad go to mergeCache.
     * Ordinary loads count only when they match currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeOnly = intent.getBooleanExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.MERGE_AND_DELETE", false);
                    // A merge-only LOADED is broadcast only when mergeCache accepts it. A file
                    // that is empty, is currently selected or is missing from the registry is
                    // dropped without an event.
                    if (mergeOnly) {
                        if (mergeCache(filename)) {
                            AudioCacheService.this.updateChangeTime();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename still equals filename at this point. If switchCache
                        // misses the registry, its own startLoad call is therefore skipped rather
                        // than starting a second load. The field is cleared only after the switch.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        AudioCacheService.this.updateChangeTime();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.MERGE_AND_DELETE", false);
                // A merge file that is not found is flagged in preferences, so requestLoad will
                // not ask for it again.
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.MERGE_AND_DELETE", false);
                // Errors on merge-only loads raise no event, because those loads are not tracked
                // by loadingFilename.
                if (!mergeOnly) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver reports for the tracked save. Every outcome clears savingFilename
     * and then starts any load queued in nextFilename, so a queued load runs whether the save
     * succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    AudioCacheService.this.updateSaveTime();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        AudioCacheService.this.startLoad(nextFilename);
                        // startLoad clears nextFilename only when it actually starts. Clearing it
                        // here also drops the name when startLoad skipped it because that file was
                        // already loading.
                        nextFilename = "";
                    }
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        AudioCacheService.this.startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        AudioCacheService.this.startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater reports for downloads recorded in a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.PATH");
                    if (intent.getBooleanExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key is pending. Only pending keys
                    // also release the foreground hold.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.releaseForeground();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.KEY");
                // Cancellations and errors from the updater raise no event of their own. They only
                // end the tracking of a pending key.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.releaseForeground();
                }
            } else if ("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.releaseForeground();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this instance. Clients use it to call
        // the public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before anything is broadcast.
        bm = LocalBroadcastManager.getInstance(this);
        // A static field, so every AudioCacheMap shares the app's internal files directory.
        AudioCacheMap.directory = getFilesDir().getPath();
        // Static handle read by NetworkUtils.isAvailable, which enqueueDownload checks before
        // queuing.
        NetworkUtils.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The "audio_cache" id must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // EMPTY is treated like null here, so the service always starts with a writable map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity(), evictionListener);
        }
        // Without this, status changes in the map would neither stamp lastChangeTime nor reach
        // broadcasts.
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.DOWNLOADING");
            fileFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                bm.registerReceiver(downloaderReceiver, fileFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                bm.registerReceiver(saverReceiver, saverFilter);
                // Tracking restarts empty on a fresh registration, so no save report from before
                // it is matched.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                bm.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                bm.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no report arrives while the cache is being torn
            // down.
            bm.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            bm.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here means saveIfChanged below is not blocked by a save of
            // the same file still marked in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            bm.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            bm.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentCache is still set, because startSave needs the map.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching both listeners stops the map from calling into this destroyed service.
            // Other services may still hold the map through the registry.
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions fall through. START_NOT_STICKY keeps the system from restarting the
        // service after it is killed with no pending start requests.
        String action = intent.getAction();
        if (action.equals("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME");
            // An empty FILENAME defaults to the current file. If both are empty, startSave
            // receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save happens only when lastChangeTime is later than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoad ignores empty names and a file that is already loading.
            startLoad(filename);
        } else if (action.equals("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped. A refused download releases its own foreground hold
            // inside enqueueDownload.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * This and the accessors below forward to currentCache. When it is null, as after onDestroy,
     * setters do nothing and getters return an empty item, "" or false.
     */
    public final void setStatus(String key, CacheItem.CacheStatus newStatus) {
        if (currentCache != null) {
            currentCache.setStatus(key, newStatus);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus newStatus) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, newStatus);
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setCached(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final boolean contains(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    /**
     * filename must not be null. Selecting the current file is a no-op. With no file selected yet,
     * the switch carries existing entries across. Otherwise the old map is registered and saved
     * under its own name before switching without carrying.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // The carry only takes effect when the registry already holds a map for
                    // filename. On a miss, switchCache starts with a fresh map and loads the file.
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFilename, currentCache);
                // Registering before saving lets a later selectFile of the old name pick up this
                // map from the registry.
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Asks the loader for a merge-only load. Files flagged "notfound_" in preferences and the
     * currently selected file are skipped. The load is not recorded in loadingFilename.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean skip = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    skip = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!skip && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME", filename);
                loadIntent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * A cancel is sent only for items that are QUEUED or DOWNLOADING. Status and foreground
     * release change only when the downloader reports CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus cacheStatus = currentCache.getStatus(fromUri);
            if (cacheStatus == CacheItem.CacheStatus.QUEUED
                    || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.Jalteria.dj.kutikutikutikut.tiktok.viral.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI", fromUri);
                intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached in the current map, even if deletion later fails or
     * the path is empty. Deletion runs asynchronously through FileDeleteTask, and the callback
     * resets the item to READY, not cached.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && currentCache.isCached(fromUri)) {
            String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask((success) -> {
                        if (success) {
                            currentCache.setCached(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(fromUri, path);
                        } else {
                            AudioCacheService.this.broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once with no DELETED
                    // broadcast.
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Passing null as cache removes the entry, and an empty filename is ignored. These guards keep
     * null keys and values out of the ConcurrentHashMap, which rejects them.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unused registry or an unknown file.
     */
    public static AudioCacheMap findCache(String filename) {
        return filename != null && filename.length() > 0
                && cacheRegistry != null
                ? cacheRegistry.get(filename)
                : null;
    }


    /**
     * On a registry hit, the found map is rewired to this service's listeners and, if carry is
     * set, merged from the outgoing map. On a miss, a fresh map is registered and the file is
     * loaded. When LOADED then arrives, the loader receiver calls this again and takes whatever
     * map the registry holds at that moment.
     */
    private void switchCache(String filename, boolean carry) {
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCapacity(), evictionListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoad(filename);
        } else {
            cache.evictionListener = evictionListener;
            cache.statusListener = statusListener;
            if (carry) {
                if (currentCache != null && cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        // currentFilename changes last, after currentCache is in place. Downloads started
        // afterwards are then tagged with the new name.
        currentFilename = filename;
    }

    /**
     * Used for merge-only loads. For example, with "main" current and "old" loaded, the "old" map
     * is merged from main and then registered as "main". After that, the old file is deleted,
     * flagged as not found and dropped from the registry. currentFilename stays "main".
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(currentFilename))
            return false;
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            return false;
        }
        if (cache != null) {
            cache.evictionListener = evictionListener;
            cache.statusListener = statusListener;
            if (cache != currentCache) {
                if (currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
            // The merged map now stands for the current file under its name, so later lookups and
            // saves of currentFilename use it.
            registerCache(currentFilename, currentCache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // loaded file lives.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            // the merged file is deleted; the result is ignored
            FileDeleteTask task = new FileDeleteTask((success) -> {
            });
            task.execute(path);
        }
        // The flag stops requestLoad from asking for this file again once it has been merged.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                cacheRegistry.remove(filename);
            }
        }
        return true;
    }

    /**
     * The backslash is tried only when there is no forward slash. So "C:\\a\\b.ogg" gives "b.ogg",
     * "dir/x.mp3" gives "x.mp3", a bare name is returned as is, and null gives "".
     */
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * The map is registered before the saver starts, so findCache returns this in-memory map while
     * its file is being written. A save of a different name replaces savingFilename, and reports
     * for the earlier save are then ignored.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME", filename);
            savingFilename = filename;
            // AudioCacheSaver is started as a foreground service, which on API 26+ requires that
            // service to call startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Only ordinary loads go through here. loadingFilename lets the loader receiver match LOADED,
     * CANCELLED and error reports to this request.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Both values come from System.currentTimeMillis. A change and a save stamped in the same
        // millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME", filename);
        bm.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME", filename);
        bm.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILENAME", filename);
        bm.sendBroadcast(intent);
    }


    /**
     * The generic error carries an empty FILE extra, because no file or key applies.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILE", "");
        bm.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the file already exists and overwrite was not
     * requested.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI", fromUri);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TO_PATH", toPath);
        bm.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI", fromUri);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TO_PATH", toPath);
        bm.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI", fromUri);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TO_PATH", toPath);
        bm.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI", fromUri);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TO_PATH", toPath);
        bm.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILE", key);
        bm.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheStatus newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the enum name, so newStatus must not be null. Receivers can rebuild the value with
        // CacheStatus.valueOf.
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.STATUS", newStatus.name());
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FILE", key);
        bm.sendBroadcast(intent);
    }




    /**
     * Returns true for a URI that is already pending, without counting it again. Otherwise the
     * service enters the foreground first, and every exit that does not hand the URI to
     * FileDownloader calls releaseForeground to balance that.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        startForegroundWith(getNotificationBuilder().setContentText("").build());
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only bypasses this check. The downloader itself is always sent OVERWRITE
            // false.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String path = currentCache.getPath(fromUri);
                if (new File(path).exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyCached(fromUri, path);
                    releaseForeground();
                    return true;
                }
            }
            // The network is checked after the cache, so files already cached are still reported
            // offline.
            if (!NetworkUtils.isAvailable()) {
                releaseForeground();
                return false;
            }
            // Marked QUEUED before the downloader starts. cancelDownload accepts QUEUED, so a
            // cancel can be sent before any DOWNLOADING report arrives.
            currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // The cache directory is created on demand. The mkdirs result is not checked.
            new File(currentCache.getDirectory())
                    .mkdirs();
            // The generated name is stored on the entry first, so the getPath call below returns
            // the destination for this download.
            String name = currentCache.generateFileName(fromUri);
            currentCache.setFileName(fromUri, name);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI", fromUri);
            intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TO_PATH", currentCache.getPath(fromUri));
            intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUTOPLAY", autoplay);
            // The outgoing filename tag lets the receivers tell whether the report still belongs
            // to the cache selected later, through isCurrent.
            intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            // The URI stays pending, and foregroundCount stays raised, until a DOWNLOADED,
            // CANCELLED or ERROR report removes it.
            addPendingDownload(fromUri);
            return true;
        }
        releaseForeground();
        return false;
    }

    /**
     * With no file selected, currentFilename is empty and startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, currentCache);
        }
    }

    private void updateSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    private void updateChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Each call raises the count that releaseForeground lowers. Two concurrent downloads give 2,
     * and the service leaves the foreground only after both report.
     */
    private void startForegroundWith(Notification notification) {
        foregroundCount++;
        // Uses the same id as the progress notifications, so they update this foreground
        // notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * The count is clamped at zero, so extra releases cannot push it negative. Reaching zero
     * starts a save if anything changed, then removes the notification with stopForeground(true).
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * setOnlyAlertOnce keeps repeated progress updates from alerting again. setOngoing keeps the
     * user from dismissing the notification while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns early unless the file, key and path are all non-empty. All of the downloader's
     * extras are copied, including the autoplay ones, and the three fields it needs are then
     * overwritten.
     */
    private void startUpdater(String filename, String key, String path, Intent downloaderIntent) {
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
            return;
        Intent intent = new Intent("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (downloaderIntent != null) {
            intent.putExtras(downloaderIntent.getExtras());
        }
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.KEY", key);
        intent.putExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.PATH", path);
        // Started as a foreground service, like the saver.
        ContextCompat.startForegroundService(this, intent);
    }


    /**
     * The write uses apply, so the flag is visible to later reads in this process at once and is
     * written to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Shared by every instance in the process and created lazily by registerCache. It maps each
     * cache filename to its in-memory map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;


}
