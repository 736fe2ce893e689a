package com.ixlerel.dev28802.app853565;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file for FileDownloader.
 */
public final class FileFetcher {

    public interface FetchListener {
        // bytes between two progress reports
        int getBufferSize();

        // returns true when the download is cancelled
        boolean onProgress(long bytesRead);

        void setTotalBytes(long total);
    }

    private FileFetcher() {
    }

    /**
     * Writes the body into a ".part" file that becomes toFile when complete. A cancel leaves no
     * file; an HTTP error or a refused content type throws with a message.
     */
    public static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                long reported = 0;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    if (bytesRead - reported >= listener.getBufferSize()) {
                        reported = bytesRead;
                        cancelled = listener.onProgress(bytesRead);
                    }
                }
                // The last report also tells whether a cancel came in meanwhile.
                if (!cancelled) {
                    cancelled = listener.onProgress(bytesRead);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled && !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            // Left over only after an error or a cancel.
            partFile.delete();
            connection.disconnect();
        }
    }
}
