package com.fensaza.threedeesound;

import android.widget.Toast;

final class Audio484698$19 implements Runnable {
    
    final Audio484698 this$0;
    
    Audio484698$19(Audio484698 this$0)
    {
        this.this$0 = this$0;
    }
    
    /**
     * Removes dialog 3 and tells the user the track info could not be fetched.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
