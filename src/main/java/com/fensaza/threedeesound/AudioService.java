package com.fensaza.threedeesound;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the screens' playlists. */
public class AudioService extends Service {
    /** The playlist a manager loaded or expanded last, for a play request that waits on it. */
    private static volatile Playlist handedPlaylist;

    /** Called by the playlist managers on their worker thread after a fresh load. */
    static void onPlaylistLoaded(final Playlist playlist) {
        handedPlaylist = playlist;
    }

    /** Called by the playlist managers with the list they expanded from. */
    static void onPlaylistExpanded(final Playlist playlist) {
        handedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
