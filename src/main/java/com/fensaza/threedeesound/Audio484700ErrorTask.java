/*
 * A Runnable for a failed track info lookup in Audio484700: it removes dialog 3 and shows the
 * unable_to_get_track_info text in a long toast.
 */
package com.fensaza.threedeesound;

import android.widget.Toast;

final class Audio484700ErrorTask implements Runnable
{
	final Audio484700 activity;

	Audio484700ErrorTask(Audio484700 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
