package com.fensaza.threedeesound;

final class ShowTrackInfoListener implements DataLoader.ItemListener {
	final AudioItem item;
	final Audio484697 owner;

	ShowTrackInfoListener(Audio484697 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onResponse(String url, int code) {
		// Only ERROR_NOT_STATUS and ERROR_CONNECTION record the url in lastBadUrl; other codes
		// are ignored.
		if (code == DataLoader.ERROR_NOT_STATUS || code == DataLoader.ERROR_CONNECTION)
			owner.lastBadUrl = url;
	}
}
