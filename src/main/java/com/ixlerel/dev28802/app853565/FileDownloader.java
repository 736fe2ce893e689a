/*
 * Downloads a file from a URI to a path in a background service and reports each stage through
 * local broadcasts. Each started intent is queued and handled in turn by onHandleIntent on the
 * worker thread, which calls downloadFile. That method holds a Wi-Fi lock, sends DOWNLOADING, then
 * hands the transfer to FileFetcher with a DownloadListener that sends PROGRESS broadcasts. A
 * CANCEL intent is acted on at once in onStartCommand on the main thread, which sets the volatile
 * cancel flags shared with the worker. Every broadcast copies the starting intent's extras before
 * adding its own.
 */
package com.ixlerel.dev28802.app853565;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // IntentService can perform
    // tasks in the background, outside the scope of the user's current
    // context.

    LocalBroadcastManager broadcaster;

    /**
     * These three fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread (onHandleIntent), hence volatile; fromUri and timestamp identify the running
     * download so that a cancel can be matched to it.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        // Used to name the worker thread, important only for debugging.
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when fromUri or toPath is null or the fetch threw an
     * IOException, in which case ERROR has already been broadcast. A directory toPath gets a file
     * name guessed from the URI. With overwrite false, an existing file is returned with no
     * download and no broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent startIntent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
                // The IllegalArgumentException below is not handled here, since the catch block
                // only takes IOException.
                if (guessedFileName != null) {
                    toFile = new File(toFile, guessedFileName);
                } else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            if (!overwrite && toFile.exists())
                return toFile;

            final WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    // If the lock cannot be acquired, the download still goes ahead without it.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                String toFileAbsolutePath = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FileDownloader.Broadcast.DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Start extras are copied first so that FROM_URI and TO_PATH, set after them, win;
                // TO_PATH then holds the resolved file, which differs from the requested path when
                // that was a directory.
                if (startIntent != null)
                    broadcastIntent.putExtras(startIntent.getExtras());

                broadcastIntent.putExtra(FileDownloader.Extra.FROM_URI, fromUri);
                broadcastIntent.putExtra(FileDownloader.Extra.TO_PATH, toFileAbsolutePath);

                broadcaster.sendBroadcast(broadcastIntent);

                // The listener is stored in the shared field before fetching so onStartCommand and
                // onDestroy can flag it while the fetch runs; it gets its own copy of the start
                // intent.
                listener = new DownloadListener(fromUri, new Intent(startIntent));
                FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
                return toFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), startIntent);
            } finally {
                // Released only if still held, which covers the case where acquire failed.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent startIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.Broadcast.CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (startIntent != null && startIntent.getExtras() != null)
            broadcastIntent.putExtras(startIntent.getExtras());

        broadcastIntent.putExtra(FileDownloader.Extra.FROM_URI, fromUri);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Used both for an IOException from the fetch and for a work intent missing FROM_URI or
     * TO_PATH.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent startIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(FileDownloader.Broadcast.ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (startIntent != null)
            errorIntent.putExtras(startIntent.getExtras());

        errorIntent.putExtra(FileDownloader.Extra.FROM_URI, fromUri);
        errorIntent.putExtra(FileDownloader.Extra.ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast helper can use
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current listener, so a fetch still running gets true back
        // from its next onProgress call.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Listener of the latest download; written by downloadFile on the worker thread and read by
     * onStartCommand and onDestroy on the main thread.
     */
    volatile DownloadListener listener;

    /**
     * Turns FileFetcher callbacks into PROGRESS broadcasts and holds a per-download cancel flag
     * that onProgress hands back to the fetcher.
     */
    final class DownloadListener implements FileFetcher.FetchListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        DownloadListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2 MiB: a total of 104,857,600 bytes gives
            // 5,242,880, while 10,485,760 gives 524,288, so 2,097,152 is used; before
            // setTotalBytes runs, totalBytes is 0 and 2 MiB is returned.
            return Math.max((int) (0.05 * totalBytes), 2 * (1024 * 1024)); // 5%
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled, no further PROGRESS broadcasts are sent and true is returned to the
            // fetcher.
            if (!cancelled)
                broadcastProgress(fromUri, bytesRead, totalBytes, requestIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            // Kept for getBufferSize and for the TOTAL_BYTES extra of each PROGRESS broadcast.
            totalBytes = total;
        }
    }

    /**
     * TOTAL_BYTES is the value last given to setTotalBytes, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent startIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.Broadcast.PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (startIntent != null)
            broadcastIntent.putExtras(startIntent.getExtras());

        broadcastIntent.putExtra(FileDownloader.Extra.FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.Extra.PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(FileDownloader.Extra.TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Extras for both the started intent, and the broadcast intents. Each broadcast intent carries
     * the extras of the started intent plus its own.
     */
    public static final class Extra {
        private Extra() {
        }

        public static final String FROM_URI = "com.ixlerel.dev28802.app853565.extra.FROM_URI"; // string, required
        public static final String TO_PATH = "com.ixlerel.dev28802.app853565.extra.TO_PATH"; // string, required
        public static final String ACCEPT_HEADER = "com.ixlerel.dev28802.app853565.extra.ACCEPT_HEADER"; // string, optional
        public static final String UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev28802.app853565.extra.UNACCEPTABLE_MIME_TYPES"; // string array, optional
        public static final String OVERWRITE = "com.ixlerel.dev28802.app853565.extra.OVERWRITE"; // boolean, optional

        // extras for canceling
        public static final String TIMESTAMP = "com.ixlerel.dev28802.app853565.extra.TIMESTAMP"; // long, optional

        // extras for feedback from download process
        public static final String PROGRESS_BYTES = "com.ixlerel.dev28802.app853565.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES = "com.ixlerel.dev28802.app853565.extra.TOTAL_BYTES";
        public static final String ERROR_MESSAGE = "com.ixlerel.dev28802.app853565.extra.ERROR_MESSAGE"; // string
    }

    /**
     * Actions to start or interact with the service.
     */
    public static final class Action {
        private Action() {
        }

        public static final String CANCEL = "com.ixlerel.dev28802.app853565.FileDownloader.action.CANCEL";
    }

    /**
     * Intent actions for broadcasts about the download; each copies the extras of the started intent.
     */
    public static final class Broadcast {
        private Broadcast() {
        }

        public static final String DOWNLOADING = "com.ixlerel.dev28802.app853565.FileDownloader.broadcast.DOWNLOADING";
        public static final String DOWNLOADED = "com.ixlerel.dev28802.app853565.FileDownloader.broadcast.DOWNLOADED";
        public static final String PROGRESS = "com.ixlerel.dev28802.app853565.FileDownloader.broadcast.PROGRESS";
        public static final String CANCELLED = "com.ixlerel.dev28802.app853565.FileDownloader.broadcast.CANCELLED";
        public static final String ERROR = "com.ixlerel.dev28802.app853565.FileDownloader.broadcast.ERROR";
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A CANCEL intent was handled in onStartCommand; it is queued only so that the service
        // stops once the queue is empty.
        if (FileDownloader.Action.CANCEL.equals(workIntent.getAction()))
            return;
        // Each queued download starts uncancelled; a cancel only stops the one running.
        cancelled = false;
        // Stored in the shared fields so a CANCEL that arrives during this download can be checked
        // against it.
        fromUri = workIntent.getStringExtra(Extra.FROM_URI);
        // 0 means no timestamp, which onStartCommand treats as matching any cancel.
        timestamp = workIntent.getLongExtra(Extra.TIMESTAMP, 0);
        String toPath = workIntent.getStringExtra(Extra.TO_PATH);
        String acceptHeader = workIntent.getStringExtra(Extra.ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = workIntent.getStringArrayListExtra(Extra.UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = workIntent.getBooleanExtra(Extra.OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, workIntent);
            // cancelled is checked first, so a download stopped part way reports CANCELLED rather
            // than DOWNLOADED; a null result means ERROR was already sent, so nothing more
            // follows.
            if (cancelled) {
                broadcastCancelled(fromUri, workIntent);
            } else if (toFile != null) {
                // This also fires when overwrite was false and an existing file was returned
                // without downloading.
                broadcastDownloaded(fromUri, toFile.getAbsolutePath(), workIntent);
            }
        } else
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), workIntent);
    }

    private void broadcastDownloaded(String fromUri, String toFilePath, Intent startIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.Broadcast.DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (startIntent != null)
            broadcastIntent.putExtras(startIntent.getExtras());

        broadcastIntent.putExtra(FileDownloader.Extra.FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.Extra.TO_PATH, toFilePath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Handle actions from intents, such as cancel a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Any other action falls through to super and is queued as a download.
            if (action != null && action.equals(FileDownloader.Action.CANCEL)) {
                String fromUri = intent.getStringExtra(Extra.FROM_URI);
                long cancelTimestamp = intent.getLongExtra(Extra.TIMESTAMP, 0);
                // A cancel applies when either timestamp is 0 or the cancel is not older than the
                // running download: with the download at 1000, a cancel stamped 900 is ignored,
                // while 1000 or 1200 applies.
                boolean isTimestampOk = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                // A null URI cancels whatever is running, and an empty one never matches;
                // otherwise the URI must equal the running one and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isTimestampOk)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    // Reports this.fromUri, the running download, not the URI in the cancel
                    // intent. The service goes on with the downloads queued after it.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }

        // Queues the intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
