package com.ixlerel.dev28802.app853565;

/**
 * What a live stream's status page tells: the song on air and the listener figures.
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata(null);

	private final String songTitle;
	/** 0 = offline, otherwise online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	StreamMetadata(String songTitle) {
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	/** The shared "no data" instance; callers compare it with ==. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
