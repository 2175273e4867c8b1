/*
 * Runnable that closes dialog 3, fills the outer object's track-info fields from the item's title
 * and description only, blanks artist, album, year and shoutcast, then opens dialog 2.
 */
package com.fensaza.threedeesound;

final class ApplyTrackInfoTask implements Runnable {
	final AudioItem item;

	ApplyTrackInfoTask(final Audio484695 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	private final Audio484695 outer;
}
