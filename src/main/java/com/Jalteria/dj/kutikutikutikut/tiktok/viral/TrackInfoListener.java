package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * Hears the tags read from a track's file.
 */
interface TrackInfoListener {
    /**
     * Runs on the main thread and never gets null; a failed read runs onError instead.
     */
    void onTrackInfo(TrackInfo result);
}
