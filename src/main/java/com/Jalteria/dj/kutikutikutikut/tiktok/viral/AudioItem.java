package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** the track's file or URL */
    final String location;
    final String title;
    final String description;
    /**
     * Passed through to the cache as given.
     */
    final String type;

    /**
     * Every field is final, so an item never changes after it is built.
     */
    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
