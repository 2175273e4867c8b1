package com.fensaza.threedeesound;

/**
 * Listener tied to one item; loaded info is passed to the enclosing activity together with that
 * item.
 */
final class Audio484698$16 implements DataLoader.ItemListener {
    
    final Audio484698 this$0;
    final AudioItem item;
    
    Audio484698$16(Audio484698 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo si) {
        this$0.showTrackInfo(item, si);
    }
    
    @Override
    public final void onResponse(String html, int result) {
        // Only result codes -3 and -1 keep the response HTML in lastBadHtml; any other code leaves
        // it unchanged.
        switch(result) {
        case -3:
        case -1:
            this$0.lastBadHtml = html;
            break;
        default:
            return;
        }
    }
}
