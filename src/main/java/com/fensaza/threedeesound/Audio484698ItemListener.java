/*
 * Shows loaded Shoutcast info in Audio484698 together with the AudioItem captured at construction,
 * and records in the activity's lastBadUrl the url of a response that failed on status or
 * connection.
 */
package com.fensaza.threedeesound;

/**
 * Listener tied to one item; loaded info is passed to the enclosing activity together with that
 * item.
 */
final class Audio484698ItemListener implements DataLoader.ItemListener {
    
    final Audio484698 outer;
    final AudioItem item;
    
    Audio484698ItemListener(Audio484698 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        // The item is the one given at construction, not whatever the activity shows now, so a
        // late reply stays paired with its own request.
        outer.showTrackInfo(item, info);
    }
    
    @Override
    public final void onResponse(String url, int code) {
        // Only ERROR_NOT_STATUS and ERROR_CONNECTION record the url in lastBadUrl; any other code
        // leaves it unchanged.
        switch(code) {
        case DataLoader.ERROR_NOT_STATUS:
        case DataLoader.ERROR_CONNECTION:
            outer.lastBadUrl = url;
            break;
        default:
            return;
        }
    }
}
