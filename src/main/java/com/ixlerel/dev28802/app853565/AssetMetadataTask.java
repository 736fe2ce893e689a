package com.ixlerel.dev28802.app853565;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packed in the app's assets. Closes the descriptor.
 */
public class AssetMetadataTask extends MetadataTaskBase<AssetFileDescriptor> {

	public AssetMetadataTask(MetadataTaskBase.Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return fromTags(retriever);
		} catch (RuntimeException e) {
			return StreamMetadata.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
			try {
				fd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
