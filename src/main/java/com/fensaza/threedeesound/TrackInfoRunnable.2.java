package com.fensaza.threedeesound;

/**
 * Same display steps as TrackInfoCallback but without a TrackInfo, so artist, album and year are
 * always blank.
 */
final class TrackInfoRunnable implements Runnable {
	@Override
	public final void run () {
		this$0.removeDialog(3);
		Audio484696.access$5300(this$0);
		Audio484696.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio484696.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	TrackInfoRunnable (Audio484696 audio484696, AudioItem item) {
		this$0 = audio484696;
		this.item = item;
	}

	final AudioItem item;
	final Audio484696 this$0;
}
