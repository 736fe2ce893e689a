package com.ixlerel.dev28802.app853565;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch track info in the background. The listener gets the result once,
 * on the main thread, and never after the task was cancelled.
 */
public abstract class MetadataTaskBase<P> extends AsyncTask<P, Void, StreamMetadata> {

	public interface Listener {
		void onMetadataLoaded(StreamMetadata metadata);
	}

	private final Listener listener;

	protected MetadataTaskBase(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}

	/**
	 * Song title ("Artist - Title") and bitrate from a file's tags, or StreamMetadata.empty()
	 * when it has neither title nor artist.
	 */
	static StreamMetadata fromTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		boolean hasTitle = title != null && title.length() > 0;
		boolean hasArtist = artist != null && artist.length() > 0;
		if (!hasTitle && !hasArtist) {
			return StreamMetadata.empty();
		}
		StreamMetadata metadata = new StreamMetadata(hasTitle && hasArtist
				? artist + " - " + title
				: hasTitle ? title : artist);
		// The file answered, so it counts as online; it has no listeners.
		metadata.status = 1;
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			try {
				metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
			} catch (NumberFormatException e) {
				// no bitrate tag value
			}
		}
		return metadata;
	}
}
