package com.fensaza.threedeesound;

/**
 * Forwards received info to the outer activity. It keeps only the HTML of certain failed
 * responses.
 */
final class TrackSelectionCallback implements DataLoader.ItemListener {
	final AudioItem item;

	TrackSelectionCallback(final Audio484695 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(final String html, final int status) {
		switch (status) {
		// Only these two statuses keep the HTML; every other status is ignored.
		case -1:
		case -3:
			outer.lastBadAudio484695_html = html;
			return;
		}
	}
	
	private final Audio484695 outer;
}
