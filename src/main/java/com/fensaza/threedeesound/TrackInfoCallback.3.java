package com.fensaza.threedeesound;

/**
 * Closes dialog 3, fills the owner's track info fields from the item and result, then shows dialog
 * 2. A null result leaves artist, album and year empty.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio484697 owner;

	TrackInfoCallback(Audio484697 audio484697,
			AudioItem audioitem) {
		owner = audio484697;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackImages();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trimTrackInfo();
		owner.showingTrackInfo = true;
		owner.clearFullAlbumArt();
		owner.showDialog(2);

	}
}
