package com.ixlerel.dev28802.app853565;

import android.content.Context;

/**
 * Player settings read by the screens when they start.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
