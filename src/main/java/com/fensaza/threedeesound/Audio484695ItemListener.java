package com.fensaza.threedeesound;

/**
 * Forwards received info to the outer activity. It records the url of a stream whose status
 * could not be read.
 */
final class Audio484695ItemListener implements DataLoader.ItemListener {
	final AudioItem item;

	Audio484695ItemListener(final Audio484695 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(final String url, final int code) {
		switch (code) {
		// Only these two codes record the url; every other code is ignored.
		case DataLoader.ERROR_CONNECTION:
		case DataLoader.ERROR_NOT_STATUS:
			outer.lastBadUrl = url;
			return;
		}
	}
	
	private final Audio484695 outer;
}
