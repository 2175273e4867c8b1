package com.fensaza.threedeesound;

final class TrackInfoItemListener implements DataLoader.ItemListener {
	final Audio484692 owner;
	final AudioItem item;

	TrackInfoItemListener(final Audio484692 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onResponse(final String url, final int responseCode) {
		// Only ERROR_NOT_STATUS and ERROR_CONNECTION record the URL in lastBadUrl; other codes
		// are ignored.
		if (responseCode == DataLoader.ERROR_NOT_STATUS || responseCode == DataLoader.ERROR_CONNECTION) {
			owner.lastBadUrl = url;
		}
	}
}
