/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a playlist
 * file and checks its age, EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in the volatile status field and in private SharedPreferences, so other
 * components can read progress through getStatus and the static query methods without a service
 * instance. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * EXPAND and SAVE read the static currentPlaylist, so a successful LOAD or a setCurrentPlaylist
 * call must come first; a CANCEL intent is acted on in onStartCommand on the main thread.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audioplayer_1614622276_1487d64401_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance, since an IntentService stops itself once its
     * queue is empty; a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it as their
     * input.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander, status and cancelled flag are volatile because the worker thread
     * writes them while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    // prefs
    private static final String STATUS_KEY = "STATUS";

    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public Audioplayer_1614622276_1487d64401_PlaylistManager() {
        super("Audioplayer_1614622276_1487d64401_PlaylistManager");
    }

    /**
     * Actions and broadcast names share this prefix, while extras use the different EXTRA_PREFIX
     * below, so senders and receivers must use these constants rather than rebuild the strings.
     */
    private static final String ACTION_PREFIX = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.Audioplayer_1614622276_1487d64401.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.PlaylistManager.";

    /**
     * Name of the private preferences file where updateStatus stores the status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.Audioplayer_1614622276_1487d64401.PlaylistManager";

    private static final String ACTION_LOAD =
            Audioplayer_1614622276_1487d64401_PlaylistManager.ACTION_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND =
            Audioplayer_1614622276_1487d64401_PlaylistManager.ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            Audioplayer_1614622276_1487d64401_PlaylistManager.ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            Audioplayer_1614622276_1487d64401_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME =
            Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";

    static final String EXTRA_TITLES_RES_ID =
            Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_FILES_RES_ID =
            Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = Audioplayer_1614622276_1487d64401_PlaylistManager.ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED =
            Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PREFIX + "ERROR";

    /**
     * Creates an intent that loads the given playlist file; a maximum age of 0
     * accepts the file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this class, so the request is queued for onHandleIntent with
        // ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614622276_1487d64401_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Put as a long literal so getLongExtra in onHandleIntent finds it; an int 0 would not be
        // read as a long and the one-day default would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the file loads, the loader is neither cancelled nor
     * cancelling, and the age check passes; otherwise it returns null, with STALE, NOT_FOUND or
     * ERROR_LOADING recorded, or with the status left unchanged on cancellation for onHandleIntent
     * to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can set its
        // cancelMode while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so a slow load does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();

                // load file
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isCancelling()) {
                    long playlistAge =  now - playlistLoader.savedTime;

                    // A max age of 0 or less skips the check. Example: maxAge 86400000 and a file
                    // saved 90000000 ms ago gives age 90000000, which is over the limit, so STALE;
                    // a savedTime later than now gives a negative age, also STALE.
                    if (maxAgeMilliSecs > 0 &&
                            (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = playlistLoader.createPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent sets
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file is recorded as NOT_FOUND, apart from ERROR_LOADING for other IO
                // failures; both paths return null.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last stored by updateStatus in any instance, and gives UNKNOWN when none is
     * stored; valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(Audioplayer_1614622276_1487d64401_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(Audioplayer_1614622276_1487d64401_PlaylistManager.STATUS_KEY)) {
            result = PlaylistStatus.valueOf(settings.getString(Audioplayer_1614622276_1487d64401_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests act on, without
     * going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success status becomes SAVED and
     * PLAYLIST_SAVED is broadcast; on bad arguments or an IOException status becomes ERROR_SAVING
     * and an ERROR broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a loader held in the field, so a CANCEL arriving during
            // the save can reach it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    success = true;
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every state change goes through here, keeping the in-memory status and the stored preference
     * in step.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatusPref(Audioplayer_1614622276_1487d64401_PlaylistManager.STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The parameter named status is the preference key, not the value; commit writes
     * synchronously, so a getStatus call right after sees the new value.
     */
    private void saveStatusPref(String status, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(Audioplayer_1614622276_1487d64401_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(status, value.name());

                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so callers record the failure status before calling; a
     * null filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored preference rather than the field, so they work from any
     * component, whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up in onCreate because the service's Context is attached only by then; every
        // broadcast method depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not flagged, so a running save continues as the
        // service is torn down; an active expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isStarting())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here on the main thread, because onHandleIntent would only reach it
        // after the running request ends; loadPlaylist and onHandleIntent then see the flag and
        // the cancelMode.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // replaces the previous status.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Any cancel source ends the request with CANCELLED_LOADING, replacing whatever
                // status loadPlaylist recorded.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast is sent, so receivers can call
                        // getCurrentPlaylist and get this playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null result without cancellation: EXTRA_STATUS carries the reason
                    // loadPlaylist recorded, such as STALE or NOT_FOUND.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on currentPlaylist; each of the four resource ids defaults to 0
                // when absent, and getStringArray throws Resources.NotFoundException for an id
                // that names no array, so callers pass all four.
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                Playlist input = currentPlaylist;

                if (input != null) {
                    final String playlistId = input.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off, while a null filename keeps the flag,
                    // and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                            false;

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);

                        return;
                    }
                    else if (input != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // The expanded playlist keeps the input's id and name through the
                            // constructor and its description, author, category and artwork
                            // through the fields set below.
                            playlistExpander = new Playlist.PlaylistExpander(input.id, input.name);

                            if (playlistExpander != null) {
                                final String[] filesArray = r.getStringArray(filesResId);
                                final String[] titlesArray = r.getStringArray(titlesResId);
                                final String[] descriptionsArray = r.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = r.getStringArray(trackTypesResId);

                                playlistExpander.description = input.description;
                                playlistExpander.author = input.author;
                                playlistExpander.category = input.category;
                                playlistExpander.artwork = input.artwork;

                                result = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Checked after the build, so a cancel arriving during addTracks overrides a
                    // finished result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (result != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the input playlist, while currentPlaylist and the
                        // broadcast receivers get the expanded result.
                        AudioService.onPlaylistExpanded(input);

                        if (result != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = result;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs within this same request, so SAVED or ERROR_SAVING
                        // replaces EXPANDED as the stored status.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; when it is null, savePlaylist moves
                // straight to ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
