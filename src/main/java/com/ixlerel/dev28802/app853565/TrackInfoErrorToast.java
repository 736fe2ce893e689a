package com.ixlerel.dev28802.app853565;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows an error toast. The track info fields are not touched.
 */
final class TrackInfoErrorToast implements Runnable
{
	final Audioplayer_1596053650_5f32262b07 owner;
	
	TrackInfoErrorToast (Audioplayer_1596053650_5f32262b07 player)
	{
		super ();
		owner = player;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog (Audioplayer_1596053650_5f32262b07.DIALOG_WAIT_TRACKINFO);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
