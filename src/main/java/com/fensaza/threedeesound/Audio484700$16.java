package com.fensaza.threedeesound;

final class Audio484700$16 implements DataLoader.ItemListener
{
	final Audio484700 activity;
	final AudioItem item;

	Audio484700$16(Audio484700 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResponse(String message, int code) {
		// Only codes -3 and -1 store the message. Every other code is ignored.
		if ((code == -3) || (code == -1))
			activity.lastBadHtml = message;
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
