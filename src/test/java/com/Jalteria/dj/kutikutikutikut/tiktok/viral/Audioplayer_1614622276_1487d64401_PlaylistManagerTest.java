/*
 * Checks that the playlist manager service saves, loads and expands the static current playlist,
 * each step confirmed by its broadcast. setUp records the three broadcasts and sets a playlist
 * with an id, a name and an author, so the tests can tell whether these values carry through.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1614622276_1487d64401_PlaylistManagerTest {
    private static final String EXTRA = "com.Jalteria.dj.kutikutikutikut.tiktok.viral.PlaylistManager.extra.";
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        received = Host.record(Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        Playlist playlist = new Playlist();
        playlist.id = "mix";
        playlist.name = "Mix";
        playlist.author = "Someone";
        Audioplayer_1614622276_1487d64401_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Builds an intent aimed at the manager class from its action prefix, with FILENAME as the
     * only extra; the expand test passes null for it.
     */
    private Intent action(String name, String filename) {
        return new Intent(Audioplayer_1614622276_1487d64401_PlaylistManager.getActionPrefix() + "action." + name, null,
                Host.context(), Audioplayer_1614622276_1487d64401_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saves() {
        Host.start(action("SAVE", "mix.json"));
        Host.await(received, Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // After the SAVED broadcast, the stored status must read SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1614622276_1487d64401_PlaylistManager.getStatus(Host.context()));
    }

    @Test
    public void loads() {
        Host.start(action("SAVE", "mix.json"));
        Host.await(received, Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // Clearing the current playlist shows that the loaded one came from mix.json: the
        // broadcast's PLAYLIST_ID and the playlist's author must both match what was saved.
        Audioplayer_1614622276_1487d64401_PlaylistManager.setCurrentPlaylist(null);

        Host.start(Audioplayer_1614622276_1487d64401_PlaylistManager.createLoadIntent(Host.context(), "mix.json"));
        Intent loaded = Host.await(received, Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Someone", Audioplayer_1614622276_1487d64401_PlaylistManager.getCurrentPlaylist().author);
    }

    @Test
    public void expands() {
        // Four array resources supply the files, titles, descriptions and track types; no file
        // name is involved.
        Host.start(action("EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        Host.await(received, Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        Playlist expanded = Audioplayer_1614622276_1487d64401_PlaylistManager.getCurrentPlaylist();
        // The arrays give three tracks, and the author of the current playlist is kept on the
        // expanded one.
        assertEquals(3, expanded.tracks.size());
        assertEquals("Someone", expanded.author);
    }
}
