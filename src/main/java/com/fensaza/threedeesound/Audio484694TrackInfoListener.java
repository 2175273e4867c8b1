/*
 * Receives one item's track info lookup result, closes the progress dialog, fills the outer
 * activity's fields from the item and the result, then opens the track info dialog.
 */
package com.fensaza.threedeesound;

final class Audio484694TrackInfoListener implements TrackInfoListener
{
	final Audio484694 outer;
	final AudioItem item;
	
	Audio484694TrackInfoListener(Audio484694 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
        // 3: track info progress dialog
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, the same as the blank info
        // path.
        if (trackInfo == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // 2: track info dialog
        outer.showDialog(2);
	}
}
