package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * Keeps the playlist that playback follows, as the playlist managers hand it on.
 */
public class AudioService {
    /**
     * volatile so a playlist set on one thread is seen on the others. Each callback replaces the
     * previous playlist outright.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
