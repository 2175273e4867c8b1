package com.fensaza.threedeesound;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the lookup failure with a long toast.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio484697 owner;

	TrackInfoErrorTask(Audio484697 audio484697) {
		owner = audio484697;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
