/*
 * Closes the loading dialog, then shows the track-info dialog (id 2) using only the item's title
 * and description, with artist, album, year and shoutcast cleared.
 */
package com.fensaza.threedeesound;

final class TrackInfoRunnable implements Runnable {
	final Audio484692 owner;
	final AudioItem item;

	TrackInfoRunnable(final Audio484692 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// loading dialog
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
