package com.ixlerel.dev28802.app853565;

/**
 * How the screens play audio. Only the streaming player exists.
 */
public enum PlayerType {
	STREAM
}
