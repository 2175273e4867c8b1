package com.fensaza.threedeesound;

final class TrackInfoCallback implements TrackInfoListener {
	@Override
	public final void onTrackInfo (TrackInfo paramTrackInfo) {
		// Dialog 3 is removed first and dialog 2 shown last, after every track field has been set.
		this$0.removeDialog(3);
		Audio484696.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// Without track info, artist, album and year are left blank.
		if (paramTrackInfo != null) {
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio484696.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio484696.access$5500(this$0);
		this$0.showDialog(2);
	}

	TrackInfoCallback (Audio484696 audio484696, AudioItem item) {
		this$0 = audio484696;
		this.item = item;
	}

	final AudioItem item;
	final Audio484696 this$0;
}
