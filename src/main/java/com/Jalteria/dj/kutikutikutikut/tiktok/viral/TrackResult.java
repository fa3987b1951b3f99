package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.media.MediaPlayer;

/**
 * A loaded track: its player, prepared to start.
 */
public class TrackResult {
    /**
     * Not released here; whoever gets the result owns the player.
     */
    final MediaPlayer player;

    TrackResult(MediaPlayer player) {
        this.player = player;
    }
}
