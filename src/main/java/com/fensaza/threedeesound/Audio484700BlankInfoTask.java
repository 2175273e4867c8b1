/*
 * A Runnable that opens Audio484700's track info dialog for one AudioItem when there is no lookup
 * result, keeping only the item's title and description.
 */
package com.fensaza.threedeesound;

final class Audio484700BlankInfoTask implements Runnable
{
	final Audio484700 activity;
	final AudioItem item;

	Audio484700BlankInfoTask(Audio484700 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Used when no track info is available: every field except title and description is
		// blanked before dialog 2 is shown.
		activity.removeDialog(3);
		// The item's fields are read when the task runs, not when it is made.
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
