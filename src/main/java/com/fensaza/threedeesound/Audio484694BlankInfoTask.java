/*
 * Runnable that closes the track info progress dialog and opens the track info dialog with only
 * the item's title and description, setting artist, album, year and shoutcast to empty strings.
 */
package com.fensaza.threedeesound;

final class Audio484694BlankInfoTask implements Runnable
{
	final Audio484694 outer;
	final AudioItem item;
	
	Audio484694BlankInfoTask(Audio484694 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
        // 3: track info progress dialog
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // 2: track info dialog
        outer.showDialog(2);
	}
}
