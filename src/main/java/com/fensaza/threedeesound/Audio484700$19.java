package com.fensaza.threedeesound;

import android.widget.Toast;

final class Audio484700$19 implements Runnable
{
	final Audio484700 activity;

	Audio484700$19(Audio484700 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
