package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link android.app.IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 *
 */
public class PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Static so the playlist outlives each short-lived service instance; LOAD and EXPAND set it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Set on the main thread by a CANCEL intent and never cleared, so once this instance is
     * cancelled any later work it picks up reports as cancelled.
     */
    private volatile boolean cancelled = false;
    private static final String state_key = "com.sampledev.dj.kutikutikutikut.tiktok.viral.Audioplayer_1603935932_4085e96c02.PlaylistManager";
    private static final String action_prefix = "com.sampledev.dj.kutikutikutikut.tiktok.viral.Audioplayer_1603935932_4085e96c02.PlaylistManager.";
    private static final String extra_prefix = "com.sampledev.dj.kutikutikutikut.tiktok.viral.PlaylistManager.";
    private static final String ACTION_LOAD = action_prefix + "action.LOAD";
    private static final String ACTION_EXPAND = action_prefix + "action.EXPAND";
    private static final String ACTION_CANCEL = action_prefix + "action.CANCEL";
    private static final String ACTION_SAVE = action_prefix + "action.SAVE";
    private static final String PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = action_prefix + "broadcast.ERROR";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = extra_prefix + "extra.FILENAME";
    private static final String EXTRA_STATUS = extra_prefix + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = extra_prefix + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = extra_prefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = extra_prefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extra_prefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Kept in memory for broadcast extras and also stored in SharedPreferences, so other
     * components can read it with readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Create a new PlaylistManager
     */
    public PlaylistManager() {
        super("Audioplayer_1603935932_4085e96c02_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} for loading a playlist
     * @param context   the application's context
     * @param filename  the filename of the playlist to load
     * @return an {@link Intent} that will caused the playlist to be loaded
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the staleness check, so a load started by this intent
        // accepts a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     * @param filename          the filename of the playlist to load
     * @param maxAgeMillisecs   The maximum allowed age of the playlist, in milliseconds, before
     *                          it is considered too stale to use.
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(PlaylistManager.this, filename);
                // A cancelled load leaves the status at LOADING and returns null; the caller then
                // sees the cancellation and reports it.
                if (!loader.isCancelled() && !loader.isCancelling()) {
                    // Age is measured from when loading began. If the saved time is later than
                    // that, for example after a clock change, the age is negative and the playlist
                    // counts as stale unless the check is turned off.
                    long age = start - loader.savedTime;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the {@link PlaylistStatus} stored in the {@link SharedPreferences}.
     * @param context   the context in which the {@link SharedPreferences} are stored
     * @return  the PlaylistStatus read from the {@link SharedPreferences}, or UNKNOWN if none
     *          was stored
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(state_key, android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws if the stored string no longer names a PlaylistStatus constant, for
            // example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the prefix used for the actions and broadcasts of the PlaylistManager.
     * @return the key prefix
     */
    public static String getKeyPrefix() { return action_prefix ; }

    /**
     * Sets the {@link Playlist} instance for the current playlist
     * @param playlist the {@link Playlist} instance to set as the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * @param playlist  the playlist to save
     * @param filename  the filename to use for the saved playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is refused before any file is touched, and the error broadcast carries
        // the status ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated before the stored value, so broadcastError, which reads the field,
     * always sends the status just set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(state_key, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so other components reading the status see it as
                // soon as this returns. This is acceptable because it runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Gets the current playlist
     * @return the current {@link Playlist} instance
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the playlist expansion service is expanding a playlist.
     * @param context   the context in which the expansion service would be running
     * @return true if the playlist expansion service is expanding a playlist, or false otherwise
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist expansion service is loading or expanding a playlist.
     * @param context   the context in which the expansion service would be running
     * @return true if the playlist expansion service is loading or expanding a playlist, or false
     *          otherwise
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist expansion service is saving or expanding a playlist.
     * @param context   the context in which the expansion service would be running
     * @return true if the playlist expansion service is saving or expanding a playlist, or false
     *          otherwise
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates a {@link LocalBroadcastManager} instance for broadcasting the state of the
     * PlaylistManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Tidies up when the PlaylistManager is destroyed.
     */
    @Override
    public void onDestroy() {
        // An unfinished save is not interrupted, so a partly written file is less likely; loads
        // and other saves are marked for cancellation.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isStarting())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to a maximum age of one day, 24 * 3600 * 1000 =
                // 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // All three cancel signals are checked, because a CANCEL can arrive on the
                    // main thread while loadPlaylist is running.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playerIntent = new Intent();
                                playerIntent.setAction(PLAYLIST_LOADED);
                                playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is set before the broadcast is sent,
                                // so receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                playerIntent.putExtra(EXTRA_FILENAME, filename);
                                playerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playerIntent);
                            }
                        } else {
                            Intent playerIntent = new Intent();
                            playerIntent.setAction(PLAYLIST_NOT_LOADED);
                            playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers can tell from the status whether the file was NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            playerIntent.putExtra(EXTRA_STATUS, status.name());
                            playerIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playerIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // A missing resource ID becomes 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so savePlaylist must reject it itself,
                    // which it does.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist fullPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.category = sourcePlaylist.category;
                                expander.sortOrder = sourcePlaylist.sortOrder;
                                fullPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (fullPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener is passed the playlist from before expansion; the expanded
                        // one only becomes current just after this call.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (fullPlaylist != null) {
                            Intent playerIntent = new Intent();
                            playerIntent.setAction(PLAYLIST_EXPANDED);
                            playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = fullPlaylist;
                            playerIntent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
                            broadcastManager.sendBroadcast(playerIntent);
                        }
                        if (saveAfterExpanding == true) {
                            savePlaylist(fullPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, so it can signal work already under way on the
                // worker thread.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Calling super queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }
}
