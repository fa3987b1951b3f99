/*
 * Receives a track-info result, fills the owner's detail fields from the item and that result,
 * then rebuilds the details and shows dialog 2.
 */
package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * A {@link TrackInfoListener} to handle track information
 * after retrieving audio track information from item
 */
final class AudioTrackInfoListener implements TrackInfoListener {

    private final AudioplayerActivity owner;
    private final AudioItem item;

    AudioTrackInfoListener(AudioplayerActivity owner,
                             AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		AudioplayerActivity.removeDetailsDialog(owner);
		owner.detailTitle = item.title;
		// A null result sets artist, album and genre to empty strings rather than null.
		if (result != null) {
			owner.detailArtist = result.artist;
			owner.detailAlbum = result.album;
			owner.detailGenre = result.genre;
		} else {
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailGenre = "";
		}
		owner.detailComment = "";
		owner.detailLocation = item.location;
		// This is called only after every detail field has been assigned.
		AudioplayerActivity.buildDetails(owner);
		owner.showingDetails = true;
		AudioplayerActivity.closeTrackMenu(owner);
		owner.showDialog(2);
	}
}
