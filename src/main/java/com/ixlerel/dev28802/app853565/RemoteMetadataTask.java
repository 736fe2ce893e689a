package com.ixlerel.dev28802.app853565;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page (http://host:port/7.html), whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class RemoteMetadataTask extends MetadataTaskBase<String> {

	public interface TrackLookupListener {
		void onMetadata(StreamMetadata metadata);

		void onLookupMessage(String message, int code);
	}

	public RemoteMetadataTask(MetadataTaskBase.Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uris[0]);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			// The server sends the page only to browsers; any other client gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1 && !isCancelled()) {
				out.write(buffer, 0, n);
			}
			in.close();
			return parse(out.toString("UTF-8"));
		} catch (IOException e) {
			return StreamMetadata.empty();
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * The fields of the page, or StreamMetadata.empty() when it does not hold them. The song
	 * title is the rest of the line, commas included.
	 */
	static StreamMetadata parse(String page) {
		String body = page;
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		if (start >= 0) {
			int end = lower.indexOf("</body>", start);
			body = page.substring(start + 6, end >= 0 ? end : page.length());
		}
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 7) {
			return StreamMetadata.empty();
		}
		try {
			StreamMetadata metadata = new StreamMetadata(fields[6].trim());
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		} catch (NumberFormatException e) {
			return StreamMetadata.empty();
		}
	}
}
