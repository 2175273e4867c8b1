/*
 * Handles the end of a track info lookup for one AudioItem in Audio484700. It copies the item's
 * title and description, and the result's artist, album and year, into the activity's fields, then
 * sets showingTrackInfo and opens dialog 2.
 */
package com.fensaza.threedeesound;

final class Audio484700TrackInfoListener implements TrackInfoListener
{
	final Audio484700 activity;
	final AudioItem item;

	Audio484700TrackInfoListener(Audio484700 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end, once every field is filled in.
		activity.removeDialog(3);
		activity.trackInfoTitle = this.item.title;
		// With no track info, the fields are blanked so no values from an earlier item remain.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared on this path, whether or not info was found.
		activity.trackInfoShoutcast = "";
		// The description comes from the item, never from the lookup result.
		activity.trackInfoDescription = this.item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
