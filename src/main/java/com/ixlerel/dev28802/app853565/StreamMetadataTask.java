/*
 * Runs on the task's background thread: it points a MediaMetadataRetriever at the URI and turns
 * its tags into StreamMetadata with fromTags, and any runtime failure yields the shared empty
 * instance.
 */
package com.ixlerel.dev28802.app853565;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) audio file.
 */
public class StreamMetadataTask extends MetadataTaskBase<String> {

	public StreamMetadataTask(MetadataTaskBase.Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return fromTags(retriever);
		} catch (RuntimeException e) {
			return StreamMetadata.empty();
		} finally {
			// Release runs on every path, so the retriever's native resources are freed.
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}
}
