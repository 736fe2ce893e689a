package com.ixlerel.dev28802.app853565;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable (and not Serializable) so it goes into bundles and intents.
 */
public class AudioItem implements Parcelable {

	/** The kinds of entry of a screen's *_track_types array. */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Maps a *_track_types entry ("asset", "file", "stream", "playlist") to its type. */
		static TrackType fromString(String s) {
			return valueOf(s.trim().toUpperCase(java.util.Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", null, null, TrackType.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	/** Asset path relative to Playlist.assetFolder, or the URL of a remote file or stream. */
	public String uri;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The shared item that matches no row. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isWebLink() {
		return !isAsset();
	}

	public boolean isRemoteFile() {
		return type == TrackType.FILE;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		if (other == null || this == EMPTY || other == EMPTY) return false;
		return type == other.type && uri.equals(other.uri);
	}

	public static boolean same(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
