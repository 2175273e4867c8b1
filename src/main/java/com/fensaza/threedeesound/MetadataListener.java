package com.fensaza.threedeesound;

final class MetadataListener implements DataLoader.ItemListener {
	final AudioItem item;
	final Audio484696 outer;

	@Override
	public final void onInfoLoaded (ShoutcastInfo info) {
		outer.showStreamInfo(item, info);
	}

	@Override
	public final void onResponse (String url, int code) {
		// Only ERROR_NOT_STATUS and ERROR_CONNECTION store the url in lastBadUrl; every other code
		// is ignored.
		if (DataLoader.ERROR_NOT_STATUS != code && DataLoader.ERROR_CONNECTION != code) {
			return;
		}
		outer.lastBadUrl = url;
	}

	MetadataListener (Audio484696 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
}
