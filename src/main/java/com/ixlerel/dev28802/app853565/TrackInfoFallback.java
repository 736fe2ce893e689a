package com.ixlerel.dev28802.app853565;

/**
 * Shows the info screen using only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable
{
	final Audioplayer_1596053650_5f32262b07 owner;
	final AudioItem item;
	
	TrackInfoFallback (Audioplayer_1596053650_5f32262b07 player, AudioItem cut)
	{
		super ();
		owner = player;
		item = cut;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog (3);
		owner.stopRefreshSpinner ();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Show info screen
		owner.showingTrackInfo = true;
		owner.showDialog (2);
	}
}
