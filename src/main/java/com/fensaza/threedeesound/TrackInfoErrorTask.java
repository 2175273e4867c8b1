/*
 * Runnable that closes dialog 3 on the outer object and shows a long toast saying track info could
 * not be fetched.
 */
package com.fensaza.threedeesound;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	TrackInfoErrorTask(final Audio484695 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
	
	private final Audio484695 outer;
}
