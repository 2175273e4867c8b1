package com.fensaza.threedeesound;

final class TrackInfoItemListener implements DataLoader.ItemListener {
	final Audio484692 owner;
	final AudioItem item;

	TrackInfoItemListener(final Audio484692 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo si) {
		owner.showTrackInfo(item, si);
	}

	@Override
	public final void onResponse(final String url, final int responseCode) {
		// Only codes -3 and -1 record the URL in lastBadUrl; other errors are ignored.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadUrl = url;
		}
	}
}
