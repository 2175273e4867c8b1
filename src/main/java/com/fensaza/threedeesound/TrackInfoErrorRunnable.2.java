package com.fensaza.threedeesound;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run () {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	TrackInfoErrorRunnable (Audio484696 audio484696) {
		this$0 = audio484696;
	}

	final Audio484696 this$0;
}
