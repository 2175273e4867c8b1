/*
 * Fills the owner's track-info fields from the item's title and description alone and blanks the
 * artist, album, year and shoutcast fields, then removes dialog 3 and shows dialog 2.
 */
package com.fensaza.threedeesound;

final class TrackInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Audio484697 owner;

	TrackInfoFallbackTask(Audio484697 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
