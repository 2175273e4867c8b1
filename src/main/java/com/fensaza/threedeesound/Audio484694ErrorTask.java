/*
 * Runnable that closes the track info progress dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.fensaza.threedeesound;

import android.widget.Toast;

final class Audio484694ErrorTask implements Runnable
{
	final Audio484694 outer;
	
	Audio484694ErrorTask(Audio484694 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
        // 3: track info progress dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
