/*
 * Passes a data loader's callbacks for one AudioItem on to Audio484700. Loaded info goes to
 * showTrackInfo with that item, and a failed status or connection leaves its url in lastBadUrl.
 */
package com.fensaza.threedeesound;

final class Audio484700ItemListener implements DataLoader.ItemListener
{
	final Audio484700 activity;
	final AudioItem item;

	Audio484700ItemListener(Audio484700 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResponse(String url, int code) {
		// Only ERROR_NOT_STATUS and ERROR_CONNECTION store the url. Every other code is ignored.
		if ((code == DataLoader.ERROR_NOT_STATUS) || (code == DataLoader.ERROR_CONNECTION))
			activity.lastBadUrl = url;
		else
			return;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		// Forwards the result together with the item this listener was made for.
		activity.showTrackInfo(this.item, info);
	}
}
