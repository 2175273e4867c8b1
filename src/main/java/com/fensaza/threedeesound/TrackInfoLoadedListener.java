/*
 * Listener that closes dialog 3 on the outer object, stores the item's title and description plus
 * the track's artist, album and year, then opens dialog 2.
 */
package com.fensaza.threedeesound;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem item;

	TrackInfoLoadedListener(final Audio484695 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track) {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		// A null track leaves artist, album and year empty, the same as ApplyTrackInfoTask does.
		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	private final Audio484695 outer;
}
