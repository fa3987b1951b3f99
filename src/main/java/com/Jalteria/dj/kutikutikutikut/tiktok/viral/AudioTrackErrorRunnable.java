/*
 * Reports a failed track-info lookup on the owning activity by dismissing dialog 3 and showing a
 * long toast.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.widget.Toast;

/**
 * A {@link Runnable} to handle track information errors
 */
final class AudioTrackErrorRunnable implements Runnable {

    private final AudioplayerActivity owner;

    AudioTrackErrorRunnable(AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// This is the same dialog that the success path removes.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
