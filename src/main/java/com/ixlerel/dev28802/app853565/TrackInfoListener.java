package com.ixlerel.dev28802.app853565;

/**
 * Receives a track's tags; the argument may be null.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
