package com.fensaza.threedeesound;

final class ShowTrackInfoListener implements DataLoader.ItemListener {
	final AudioItem item;
	final Audio484697 owner;

	ShowTrackInfoListener(Audio484697 audio484697,
			AudioItem audioitem) {
		owner = audio484697;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
		owner.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onResponse(String s, int i) {
		// Only failure codes -3 and -1 keep the response text in lastBadHtml; other codes are
		// ignored.
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}
}
