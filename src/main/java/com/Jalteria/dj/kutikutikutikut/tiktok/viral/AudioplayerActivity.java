/*
 * Runs the track list screen. At creation it starts and binds AudioCacheService, registers for the
 * playlist manager's broadcasts and asks that manager to load the playlist file. A loaded or
 * expanded playlist refills the list, while a not-loaded one makes the activity build the shipped
 * playlist from resource arrays. Tapping a row plays the track from its cached file when the cache
 * service has one, else from its location. The context menu shows details, or downloads or deletes
 * through the cache service. The static helpers let the track loading callbacks update this
 * activity's fields, dialogs and player.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: lists the current playlist's tracks, plays a tapped
 * track, and offers a track's details, download and delete in its context menu.
 */
public class AudioplayerActivity extends Activity {
    private static final String ACTION_START = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.action.START";
    private static final int MENU_DETAILS = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_DELETE = 3;

    /**
     * Filled in before buildDetails runs; a null or empty one is left out of the details text.
     */
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailLocation;
    /**
     * The text shown by dialog 2, read when that dialog is created.
     */
    String details = "";
    boolean showingDetails;
    String lastTrackError;
    MediaPlayer player;
    /**
     * Null until the binding connects and again after a disconnect, so each use checks it first.
     */
    AudioCacheService cacheService;
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * The row whose context menu is open, kept because onContextItemSelected does not receive the
     * view.
     */
    private AudioItem menuItem;
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Selects the cache file named in resources as soon as the service is bound.
            cacheService.selectFile(getString(R.string.cache_file));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A not-loaded broadcast triggers expansion; loaded and expanded both replace the list
            // with the manager's current playlist and redraw every row.
            if (Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                tracks.clear();
                tracks.addAll(Audioplayer_1614622276_1487d64401_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.span_count)));
        list.setAdapter(adapter);

        Intent cacheIntent = new Intent(ACTION_START, null, this, AudioCacheService.class);
        // Starting the service as well as binding it lets it keep running after unbindService in
        // onDestroy.
        startService(cacheIntent);
        bindService(cacheIntent, connection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the load's broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1614622276_1487d64401_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    /** Makes the shipped playlist current and expands it from the track arrays, saving it. */
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.name = getString(R.string.playlist_name);
        // The new playlist is made current first; the expand request then names the four resource
        // arrays and the file to save to.
        Audioplayer_1614622276_1487d64401_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audioplayer_1614622276_1487d64401_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1614622276_1487d64401_PlaylistManager.class);
        intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file));
        intent.putExtra(Audioplayer_1614622276_1487d64401_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** The cached file's path when the cache holds the track, else the track's location. */
    private String cachedPath(AudioItem item) {
        // Returns null, not the location, when the service is not bound or the track is not
        // cached; callers fall back to the location themselves.
        return cacheService != null && cacheService.isCached(item.location) ? cacheService.getPath(item.location) : null;
    }

    private void play(AudioItem item) {
        String path = cachedPath(item);
        TrackLoader.load(path != null ? path : item.location, new AudioTrackLoadListener(this, item));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Rows carry their AudioItem as the view tag, set in onBindViewHolder.
        menuItem = (AudioItem) view.getTag();
        menu.add(0, MENU_DETAILS, 0, R.string.menu_details);
        menu.add(0, MENU_DOWNLOAD, 1, R.string.menu_download);
        menu.add(0, MENU_DELETE, 2, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem selected) {
        AudioItem item = menuItem;
        switch (selected.getItemId()) {
            case MENU_DETAILS:
                // Dialog 3 is the progress dialog shown while track info is read.
                showDialog(3);
                String path = cachedPath(item);
                if (path != null) {
                    // A cached file is read for its info; an uncached track goes straight to
                    // AudioTrackInfoRunnable on this thread.
                    TrackLoader.readInfo(path, new AudioTrackInfoListener(this, item), new AudioTrackErrorRunnable(this));
                } else {
                    new AudioTrackInfoRunnable(this, item).run();
                }
                return true;
            case MENU_DOWNLOAD:
                // Returns false when the service is not bound or the call returns false, so the
                // menu does not count the item as handled.
                return cacheService != null && cacheService.download(item.location);
            case MENU_DELETE:
                return cacheService != null && cacheService.deleteCachedFile(item.location);
            default:
                return super.onContextItemSelected(selected);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog keeps a created dialog, so the details message is fixed at creation;
        // removeDetailsDialog drops it so that the next showDialog(2) uses fresh text.
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_details)
                    .setMessage(details)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissal clears showingDetails.
            dialog.setOnDismissListener(dismissed -> showingDetails = false);
            return dialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Unbinding, unregistering and releasing the player undo the binding, registration and
        // player set up earlier in this activity's life.
        unbindService(connection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /** Drops the previous details dialog, so dialog 2 is built anew from the details. */
    static void removeDetailsDialog(AudioplayerActivity owner) {
        owner.removeDialog(2);
    }

    /** Builds the details text, one line a field that has a value. */
    static void buildDetails(AudioplayerActivity owner) {
        String[] values = {owner.detailTitle, owner.detailArtist, owner.detailAlbum, owner.detailGenre,
                owner.detailComment, owner.detailLocation};
        int[] labels = {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_genre,
                R.string.label_comment, R.string.label_location};
        StringBuilder text = new StringBuilder();
        // Example: title A and genre Pop with the rest empty give two lines, each the label string
        // formatted with its value, joined by one newline with none at the start.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(owner.getString(labels[i], values[i]));
            }
        }
        owner.details = text.toString();
    }

    /** Closes the track's context menu if it is still open. */
    static void closeTrackMenu(AudioplayerActivity owner) {
        owner.closeContextMenu();
    }

    /** Plays the loaded track in place of the one before, and shows its title. */
    static void playLoadedTrack(AudioplayerActivity owner, AudioItem item, TrackResult result) {
        if (owner.player != null) {
            // The old player is released before the reference is replaced, so only one player
            // holds media resources.
            owner.player.release();
        }
        owner.player = result.player;
        owner.player.start();
        owner.setTitle(item.title);
    }

    /** One row a track: its title, a tap plays it, a long press opens its context menu. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // The click reads the tag at click time, so one listener stays right as recycled rows
            // are rebound to other tracks.
            row.setOnClickListener(view -> play((AudioItem) view.getTag()));
            // Long-pressing the row then calls onCreateContextMenu with the row as the view.
            registerForContextMenu(row);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.itemView.setTag(item);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
