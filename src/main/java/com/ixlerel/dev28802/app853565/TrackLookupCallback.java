/*
 * Passes the results of a remote metadata lookup for one AudioItem to the owner. Metadata goes to
 * loadTrackInfo along with the item, and some lookup messages are stored on the owner.
 */
package com.ixlerel.dev28802.app853565;

final class TrackLookupCallback implements RemoteMetadataTask.TrackLookupListener
{
	final Audioplayer_1596053650_5f32262b07 owner;
	final AudioItem item;
	
	TrackLookupCallback (Audioplayer_1596053650_5f32262b07 player, AudioItem item)
	{
		super ();
		owner = player;
		this.item = item;
	}

	@Override
	public final void onMetadata (StreamMetadata metadata)
	{
		owner.loadTrackInfo (item, metadata);
	}

	@Override
	public final void onLookupMessage (String message, int code)
	{
		// Keep the message only for these result codes
		if (code == -3 || code == -1)
		{
			// Any other code leaves the earlier trackLookupMessage in place.
			owner.trackLookupMessage = message;
		}
	}
}
