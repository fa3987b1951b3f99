package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * A {@link Runnable} that shows the details of an item
 * without further track information
 */
final class AudioTrackInfoRunnable implements Runnable {

    private final AudioplayerActivity owner;
    private final AudioItem item;

    AudioTrackInfoRunnable(AudioplayerActivity owner,
                             AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		AudioplayerActivity.removeDetailsDialog(owner);
		// Runs the same steps as AudioTrackInfoListener but with empty artist, album and genre,
		// and calls closeTrackMenu before the fields are set rather than after.
		AudioplayerActivity.closeTrackMenu(owner);
		owner.detailTitle = item.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailGenre = "";
		owner.detailComment = "";
		owner.detailLocation = item.location;
		AudioplayerActivity.buildDetails(owner);
		owner.showingDetails = true;
		owner.showDialog(2);
	}
}
