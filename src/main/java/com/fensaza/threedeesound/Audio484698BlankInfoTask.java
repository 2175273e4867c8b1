/*
 * Shows Audio484698's track-info dialog (dialog 2) using only an AudioItem's title and
 * description, with no lookup result, by writing Audio484698's shared track-info fields directly
 * and then opening the dialog.
 */
package com.fensaza.threedeesound;

final class Audio484698BlankInfoTask implements Runnable {
    
    final Audio484698 outer;
    final AudioItem item;
    
    Audio484698BlankInfoTask(Audio484698 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Opens dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * are reset to empty strings so stale values are not shown.
     */
    @Override
    public final void run() {
        // Dialog 3 is closed and the lookup state cleared before the fields are overwritten, so
        // dialog 2 opens showing only this item.
        outer.removeDialog(3);
        outer.clearTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
