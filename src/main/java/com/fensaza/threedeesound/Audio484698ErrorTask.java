/*
 * Ends a track-info fetch as a failure without opening dialog 2, using only the Audio484698
 * instance it was given.
 */
package com.fensaza.threedeesound;

import android.widget.Toast;

final class Audio484698ErrorTask implements Runnable {
    
    final Audio484698 outer;
    
    Audio484698ErrorTask(Audio484698 outer)
    {
        this.outer = outer;
    }
    
    /**
     * Removes dialog 3 and tells the user the track info could not be fetched.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Audio484698 serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
