package com.ixlerel.dev28802.app853565;

/**
 * Tags of a track, for TrackInfoListener.
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
