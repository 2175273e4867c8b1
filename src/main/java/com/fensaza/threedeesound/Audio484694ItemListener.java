package com.fensaza.threedeesound;

/**
 * Passes data loader callbacks for one item to the outer activity. Only completion codes -3 and -1
 * keep the external info string; other codes leave lastHtml as it was.
 */
final class Audio484694ItemListener implements DataLoader.ItemListener
{
	final Audio484694 outer;
	final AudioItem item;
	
	Audio484694ItemListener(Audio484694 outer, AudioItem item)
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
    public final void onResponse(final String externalInfo, final int whichIntComplete)
	{
        switch (whichIntComplete)
        {
            case -3:
                // fall through
            case -1:
                outer.lastHtml = externalInfo;
                break;
        }
	}
}
