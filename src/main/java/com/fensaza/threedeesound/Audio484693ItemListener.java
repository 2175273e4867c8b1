package com.fensaza.threedeesound;

/**
 * Passes data loader callbacks for one item to the outer activity. Only ERROR_NOT_STATUS and
 * ERROR_CONNECTION record the stream's url in lastBadUrl; other codes leave it as it was.
 */
final class Audio484693ItemListener implements DataLoader.ItemListener
{
	final Audio484693 outer;
	final AudioItem item;
	
	Audio484693ItemListener(Audio484693 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo)
	{
        outer.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
    public final void onResponse(final String url, final int code)
	{
        switch (code)
        {
            case DataLoader.ERROR_NOT_STATUS:
                // fall through
            case DataLoader.ERROR_CONNECTION:
                outer.lastBadUrl = url;
                break;
        }
	}
}
