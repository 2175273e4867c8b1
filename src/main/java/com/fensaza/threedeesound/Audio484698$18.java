package com.fensaza.threedeesound;

final class Audio484698$18 implements Runnable {
    
    final Audio484698 this$0;
    final AudioItem item;
    
    Audio484698$18(Audio484698 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }
    
    /**
     * Opens dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * are reset to empty strings so stale values are not shown.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoLookup();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
