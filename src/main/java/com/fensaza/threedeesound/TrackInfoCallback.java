package com.fensaza.threedeesound;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio484692 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio484692 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// loading dialog
		owner.removeDialog(3);
		// Null info leaves artist, album and year empty.
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are set before showDialog(2), so the dialog shows this item.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
