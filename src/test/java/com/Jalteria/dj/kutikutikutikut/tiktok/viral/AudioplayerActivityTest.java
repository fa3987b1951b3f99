/*
 * Runs the player activity under Robolectric with a real cache service bound in. setUp clears the
 * current playlist and binds the service instance it started, so each launch lists the playlist
 * again and the activity works with the very service the test inspects. The tests check that the
 * first launch lists three tracks and saves playlist.json, and that a second launch loads that
 * file. They also check that tapping a row plays it or records an open error, that details show
 * tags for a cached track and only title and location otherwise, and that the download item queues
 * the track.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private static final String TRACK2 = "http://localhost:8000/track2.mp3";
    private AudioCacheService service;
    private ActivityController<AudioplayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The current playlist is static state; clearing it keeps one test's playlist out of the
        // next.
        Audioplayer_1614622276_1487d64401_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.json", null);
        Intent start = new Intent("com.Jalteria.dj.kutikutikutikut.tiktok.viral.AudioCache.action.START", null,
                Host.context(), AudioCacheService.class);
        service = (AudioCacheService) Host.start(start);
        // From here on, the activity's bindService receives this service's binder.
        shadowOf(Host.context()).setComponentNameAndServiceForBindService(
                new ComponentName(Host.context(), AudioCacheService.class), service.onBind(start));
    }

    /** Launches the app as its launcher would, and runs until the playlist is listed. */
    private AudioplayerActivity launch() {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = controller.get();
        // Three rows mean the playlist has been listed; the tests read row views by index.
        Host.runUntil(() -> list(activity).getChildCount() == 3);
        return activity;
    }

    private static RecyclerView list(AudioplayerActivity activity) {
        return activity.findViewById(R.id.track_list);
    }

    /** Long-presses the row and picks the context menu's item. */
    private static void menu(AudioplayerActivity activity, int row, int item) {
        assertTrue(list(activity).getChildAt(row).performLongClick());
        // Picks a menu item by index: the tests use 0 for details and 1 for download.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test
    public void firstStartListsThePlaylistAndSavesIt() {
        AudioplayerActivity activity = launch();
        for (int i = 0; i < 3; i++) {
            System.out.println("row " + i + ": " + ((TextView) list(activity).getChildAt(i)).getText());
        }
        assertEquals("Track Two", ((TextView) list(activity).getChildAt(1)).getText().toString());
        // The playlist file is written after listing, so the test waits for it before destroying
        // the activity.
        Host.runUntil(() -> Host.context().getFileStreamPath("playlist.json").exists());
        controller.destroy();

        // Recording starts only now, so the count covers the second launch alone; exactly one
        // LOADED broadcast must arrive.
        List<Intent> loaded = Host.record(Audioplayer_1614622276_1487d64401_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        Audioplayer_1614622276_1487d64401_PlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = launch();
        assertEquals(1, loaded.size());
        assertEquals("Track Three", ((TextView) list(second).getChildAt(2)).getText().toString());
    }

    @Test
    public void tappingARowPlaysIt() {
        // Track two gets a 1000 ms duration so it can prepare and play; track three throws when
        // its source is set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK2), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/track3.mp3"), new IOException("cannot open"));
        AudioplayerActivity activity = launch();

        list(activity).getChildAt(1).performClick();
        Host.runUntil(() -> activity.player != null);
        assertTrue(activity.player.isPlaying());
        assertEquals("Track Two", activity.getTitle().toString());

        // No wait follows this click, so the error must be recorded while the click is handled;
        // the title stays on the track that is still playing.
        list(activity).getChildAt(2).performClick();
        assertTrue(activity.lastTrackError.contains("cannot open"));
        assertEquals("Track Two", activity.getTitle().toString());
    }

    @Test
    public void detailsOfACachedTrackShowItsTags() throws Exception {
        AudioplayerActivity activity = launch();
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.json");
        // Marks track two as cached with an empty file at its path, then attaches tags to that
        // path.
        cache.setFileName(TRACK2, cache.generateFileName(TRACK2));
        assertTrue(new File(cache.getPath(TRACK2)).createNewFile());
        cache.setCached(TRACK2, true);
        DataSource file = DataSource.toDataSource(cache.getPath(TRACK2));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");

        menu(activity, 1, 0);
        // The tags are read off the main thread, so the test waits for the dialog.
        Host.runUntil(() -> activity.showingDetails);
        String shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals("Title: Track Two\nArtist: The Band\nAlbum: First\nGenre: Pop\nLocation: " + TRACK2, shown);

        ShadowDialog.getLatestDialog().dismiss();
        Host.runUntil(() -> !activity.showingDetails);
        // The same file now throws when read, so no details dialog opens and a toast reports the
        // failure instead.
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        menu(activity, 1, 0);
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingDetails);
    }

    @Test
    public void detailsOfATrackNotCachedShowTitleAndLocation() {
        AudioplayerActivity activity = launch();
        menu(activity, 0, 0);
        // Checked without waiting: for a track that is not cached, the dialog appears at once.
        assertTrue(activity.showingDetails);
        String shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals("Title: Track One\nLocation: http://localhost:8000/track1.mp3", shown);
    }

    @Test
    public void downloadAsksTheCacheService() {
        AudioplayerActivity activity = launch();
        menu(activity, 1, 1);
        // The service marks the track QUEUED and starts FileDownloader with the URI as its
        // FROM_URI extra.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(TRACK2).status);
        Intent download = shadowOf(Host.context()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(TRACK2, download.getStringExtra("com.Jalteria.dj.kutikutikutikut.tiktok.viral.extra.FROM_URI"));
        assertNull(activity.lastTrackError);
    }
}
