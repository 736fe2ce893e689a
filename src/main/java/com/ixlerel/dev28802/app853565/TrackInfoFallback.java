/*
 * Runs as a Runnable to show the track info dialog for one AudioItem using only its title and
 * description, after closing the wait dialog and stopping the refresh spinner.
 */
package com.ixlerel.dev28802.app853565;

final class TrackInfoFallback implements Runnable
{
	final Audioplayer_1596053650_5f32262b07 owner;
	final AudioItem item;
	
	TrackInfoFallback (Audioplayer_1596053650_5f32262b07 player, AudioItem item)
	{
		super ();
		owner = player;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog (Audioplayer_1596053650_5f32262b07.DIALOG_WAIT_TRACKINFO);
		owner.stopRefreshSpinner ();
		owner.trackInfoTitle = item.title;
		// Blanking these fields replaces any values left over from a track shown earlier.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Show info screen
		owner.showingTrackInfo = true;
		owner.showDialog (Audioplayer_1596053650_5f32262b07.DIALOG_TRACKINFO);
	}
}
