package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    /**
     * Each tag is null when the file does not carry it.
     */
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
