/*
 * Closes the loading dialog (id 3) and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fensaza.threedeesound;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio484692 owner;

	TrackInfoErrorRunnable(final Audio484692 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
