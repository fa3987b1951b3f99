package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * A {@link TrackLoader.TrackLoadListener} to handle load results
 * after retrieving audio track information from item
 */
final class AudioTrackLoadListener implements TrackLoader.TrackLoadListener {

    final AudioplayerActivity owner;
    final AudioItem item;

    /**
     * Create a {@link TrackLoader.TrackLoadListener} to handle load results
     * after retrieving audio track information from item
     */
    AudioTrackLoadListener(AudioplayerActivity owner,
                              AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public void onTrackLoaded(TrackResult result) {
		AudioplayerActivity.playLoadedTrack(owner, item, result);
	}

    @Override
    public void onTrackLoadError(String error, int statusCode) {
		// Only these two status codes keep the error text; all other failures are ignored.
		if (statusCode == TrackLoader.STATUS_CANNOT_PREPARE ||
				statusCode == TrackLoader.STATUS_CANNOT_OPEN) {
			owner.lastTrackError = error;
		}
	}
}
