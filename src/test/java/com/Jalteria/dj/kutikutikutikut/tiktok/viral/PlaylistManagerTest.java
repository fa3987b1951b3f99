/*
 * Drives PlaylistManager through Host. Each test starts the service with an action intent, waits
 * for the local broadcast it sends, and checks that broadcast's extras, the status read back from
 * the context and the shared current playlist. setUp clears the services and receivers of earlier
 * tests, records every action checked here, and installs a one-track playlist with id "mix", which
 * a SAVE writes to the named file. Each await takes the matching broadcast out of the recorded
 * list, so a test can await the same action twice.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names are spelled out as this literal prefix plus a suffix, while actions and
     * broadcasts are built from getKeyPrefix().
     */
    private static final String EXTRA = "com.sampledev.dj.kutikutikutikut.tiktok.viral.PlaylistManager.extra.";
    private static final String LOADED = PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PlaylistManager.getKeyPrefix() + "broadcast.ERROR";
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Registered before any service starts, so no broadcast is missed; failures arrive as
        // either ERROR or NOT_LOADED.
        received = Host.record(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        Playlist playlist = new Playlist();
        playlist.id = "mix";
        playlist.name = "Mix";
        playlist.tracks.add(new AudioItem("http://localhost:8000/a.mp3", "A", "", "audio/mpeg"));
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Intent action(String name, String filename) {
        // Each action is getKeyPrefix() + "action." + a verb and targets the PlaylistManager
        // class, which Host.start runs as one shared service instance.
        Intent intent = new Intent(PlaylistManager.getKeyPrefix() + "action." + name, null, Host.context(), PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private void save(String filename) {
        Host.start(action("SAVE", filename));
        // SAVED carries the filename back, which confirms the save went to the file asked for.
        assertEquals(filename, Host.await(received, SAVED).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void savedPlaylistLoadsFresh() {
        save("mix.json");
        // Clearing the current playlist makes the later checks prove that the data came from the
        // file.
        PlaylistManager.setCurrentPlaylist(null);

        Host.start(PlaylistManager.createLoadIntent(Host.context(), "mix.json"));
        assertEquals("mix", Host.await(received, LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(Host.context()));
        assertEquals("A", PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
        // Loading also hands the same playlist object to AudioService.
        assertEquals(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void staleOrMissingFilesAreNotLoaded() throws Exception {
        save("mix.json");
        // Sleeping 20 ms before a load with a 10 ms maximum age makes the saved file older than
        // allowed, so the load reports STALE.
        Thread.sleep(20);
        Host.start(action("LOAD", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", Host.await(received, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        Host.start(PlaylistManager.createLoadIntent(Host.context(), "missing.json"));
        assertEquals("NOT_FOUND", Host.await(received, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void badFilenamesAndFilesAreErrors() throws Exception {
        // An empty filename comes as an ERROR broadcast, while a file with unparsable content
        // comes as NOT_LOADED; both carry status ERROR_LOADING.
        Host.start(PlaylistManager.createLoadIntent(Host.context(), ""));
        assertEquals("ERROR_LOADING", Host.await(received, ERROR).getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is private mode, which writes into the app's files directory; the load then finds
        // the file there rather than reporting NOT_FOUND.
        try (FileOutputStream out = Host.context().openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        Host.start(PlaylistManager.createLoadIntent(Host.context(), "broken.json"));
        assertEquals("ERROR_LOADING", Host.await(received, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        Host.start(action("SAVE", ""));
        assertEquals("ERROR_SAVING", Host.await(received, ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(Host.context()));
    }

    @Test
    public void expandBuildsOneTrackPerFileAndSavesIt() {
        // The four array resources supply each track's file, title, description and type. With
        // SAVE_AFTER_EXPANDING set, a SAVED broadcast follows EXPANDED.
        Host.start(action("EXPAND", "full.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("mix", Host.await(received, EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track Two", expanded.tracks.get(1).title);
        assertEquals("http://localhost:8000/track2.mp3", expanded.tracks.get(1).location);
        Host.await(received, SAVED);

        PlaylistManager.setCurrentPlaylist(null);
        Host.start(PlaylistManager.createLoadIntent(Host.context(), "full.json"));
        Host.await(received, LOADED);
        // The name "Mix" from setUp survives expanding, saving and loading.
        assertEquals("Mix", PlaylistManager.getCurrentPlaylist().name);
        assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void cancelMakesTheNextExpandAndLoadCancelled() {
        save("mix.json");
        // CANCEL needs no filename. It makes the next expand and the next load each end with an
        // ERROR broadcast, in the order they were started.
        Host.start(action("CANCEL", null));
        Host.start(action("EXPAND", null));
        Host.start(PlaylistManager.createLoadIntent(Host.context(), "mix.json"));
        assertEquals("CANCELLED_EXPANDING", Host.await(received, ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", Host.await(received, ERROR).getStringExtra(EXTRA + "STATUS"));
        // By then no other recorded broadcast had arrived.
        assertTrue(received.isEmpty());
    }
}
