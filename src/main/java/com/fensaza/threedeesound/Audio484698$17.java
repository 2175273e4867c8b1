package com.fensaza.threedeesound;

final class Audio484698$17 implements TrackInfoListener {
    
    final Audio484698 this$0;
    final AudioItem item;
    
    Audio484698$17(Audio484698 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        this$0.removeDialog(3);
        this$0.clearTrackInfoLookup();
        this$0.trackInfoTitle = item.title;
        
        if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
