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
		// Only status codes -3 and -1 keep the error text; all other failures are ignored.
		if (statusCode == -3 ||
				statusCode == -1) {
			owner.lastTrackError = error;
		}
	}
}
