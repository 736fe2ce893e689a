/*
 * Takes a TrackInfo result for one AudioItem and copies it into the owner player's track info
 * fields. It then closes the wait dialog, stops the refresh spinner and opens the track info
 * dialog.
 */
package com.ixlerel.dev28802.app853565;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audioplayer_1596053650_5f32262b07 owner;
	final AudioItem item;
	
	TrackInfoCallback (Audioplayer_1596053650_5f32262b07 player, AudioItem item)
	{
		super ();
		owner = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		owner.removeDialog (Audioplayer_1596053650_5f32262b07.DIALOG_WAIT_TRACKINFO);
		owner.stopRefreshSpinner ();
		owner.trackInfoTitle = item.title;
		// Title and description always come from the item. A null trackInfo sets artist, album and
		// year to empty strings, so values from an earlier track are not kept.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Show the info screen
		owner.showingTrackInfo = true;
		owner.showDialog (Audioplayer_1596053650_5f32262b07.DIALOG_TRACKINFO);
	}
}
