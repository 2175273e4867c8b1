/*
 * Fills Audio484698's track info fields for one AudioItem when a lookup finishes, then opens
 * dialog 2 to show them. Artist, album and year come from the TrackInfo when there is one and are
 * blanked otherwise, while title and description always come from the item.
 */
package com.fensaza.threedeesound;

final class Audio484698TrackInfoListener implements TrackInfoListener {
    
    final Audio484698 outer;
    final AudioItem item;
    
    Audio484698TrackInfoListener(Audio484698 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        // Dialog 3 is removed and the lookup cleared before any field changes, so the new values
        // are set only after both are gone.
        outer.removeDialog(3);
        outer.clearTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
