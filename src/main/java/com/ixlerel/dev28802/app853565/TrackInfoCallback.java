package com.ixlerel.dev28802.app853565;

/**
 * Fills the player's track info fields from a lookup result and shows the info screen.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audioplayer_1596053650_5f32262b07 owner;
	final AudioItem item;
	
	TrackInfoCallback (Audioplayer_1596053650_5f32262b07 player, AudioItem cut)
	{
		super ();
		owner = player;
		item = cut;
	}

	@Override
	public final void onTrackInfo (TrackInfo i)
	{
		owner.removeDialog (3);
		owner.stopRefreshSpinner ();
		owner.trackInfoTitle = item.title;
		// A null result leaves the fields empty rather than null.
		if (i != null)
		{
			owner.trackInfoArtist = i.artist;
			owner.trackInfoAlbum = i.album;
			owner.trackInfoYear = i.year;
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
		owner.showDialog (2);
	}
}
