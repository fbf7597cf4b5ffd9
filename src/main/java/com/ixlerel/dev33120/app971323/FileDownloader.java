/*
 * Downloads one URL per queued request to a file on the IntentService worker thread and reports
 * each stage through LocalBroadcastManager: DOWNLOADING before the transfer, PROGRESS from
 * ProgressReporter, then DOWNLOADED, ERROR or CANCELLED, each carrying a copy of the request's
 * extras. Cancel requests arrive through onStartCommand on the main thread, where they are matched
 * by URI and timestamp against the request being processed, and they stop it by setting the
 * cancelled flags that the worker reads. fromUri, timestamp and cancelled are volatile because the
 * main thread reads or writes them while the worker runs.
 */
package com.ixlerel.dev33120.app971323;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download in downloadFile and kept in a field so onStartCommand and
     * onDestroy can flag the running transfer as cancelled.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from the specified spec.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {

        File downloadedFile = null;

        if (fromUri != null && toPath != null) {

            File toFile = new File(toPath);

            // When toPath names an existing directory, a file name derived from the URL is
            // appended, so a request can target either a folder or a full file path.
            if (toFile.isDirectory()) {

                String fileName = URLUtil.guessFileName(fromUri, null, null);

                if (fileName != null) {

                    toFile = new File(toFile, fileName);

                } else {

                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename)
                    );
                }
            }

            // With overwrite false, an existing target is returned without any network access, and
            // onHandleIntent then reports it as DOWNLOADED like a fresh download.
            if (!overwrite) {

                // If the file exists, then don't overwrite
                if (toFile.exists()) {

                    return toFile;
                }
            }

            WifiManager wifiManager = (WifiManager)
                    getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // The Wi-Fi lock keeps the Wi-Fi radio on for the length of the transfer.
            WifiManager.WifiLock wifiLock =
                    wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {

                if (wifiLock != null) {
                    // The lock is not reference counted, so the single release in the finally
                    // block frees it however often it was acquired; if acquire is unsupported, the
                    // download goes ahead without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ignore) {
                        ignore.printStackTrace();
                    }
                }

                String filePath = toFile.getAbsolutePath();

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(
                        "com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // Request extras are copied first and FROM_URI and TO_PATH are written after
                    // them, so the resolved file path replaces the requested TO_PATH, which may
                    // have been a directory.
                    downloadingIntent.putExtras(originalIntent.getExtras());
                }
                downloadingIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(downloadingIntent);

                // Each download gets a fresh reporter holding a copy of the request intent, so
                // progress broadcasts carry the same extras as the other broadcasts.
                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                ProgressReporter reporter = progressReporter;

                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }

                HttpURLConnection connection = HttpDownloader.openConnection(
                        fromUri,
                        acceptHeader,
                        null,
                        30_000,
                        60_000
                );
                if (connection != null) {
                    if (unacceptableMimeTypes != null
                            && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so a rejected content type is
                        // caught below and reported as an ERROR broadcast with this message, and
                        // the method returns null.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.download(connection, toFile, reporter);
                }
                // This line runs only when nothing above threw, so an IOException leaves
                // downloadedFile null.
                downloadedFile = toFile;

            } catch (IOException e) {

                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);

            } finally {

                // Releasing in finally frees the lock on success and on failure alike; isHeld
                // skips the release when acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return downloadedFile;
    }

    private void broadcastCancelled(String toUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        // The parameter is written as FROM_URI, so receivers can match the cancellation to the URI
        // of the download.
        cancelledIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", toUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {

        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in this class goes through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging both the service and the current reporter lets a transfer still running on the
        // worker stop at its next progress callback.
        cancelled = true;

        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are fully handled in onStartCommand.
        if ("com.ixlerel.dev33120.app971323.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancel intents still reach this queue because onStartCommand passes every intent to
            // IntentService; they are dropped here.
            return;
        }
        // Stored in fields rather than locals so that a cancel arriving on the main thread can
        // compare against the request now running.
        fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
        // A missing timestamp reads as 0, which the cancel check treats as matching any cancel for
        // the same URI.
        timestamp = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes =
                intent.getStringArrayListExtra("com.ixlerel.dev33120.app971323.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so the target is replaced unless the request asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev33120.app971323.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {

            File downloadedFile = downloadFile(
                    fromUri,
                    toPath,
                    acceptHeader,
                    unacceptableContentTypes,
                    overwrite,
                    intent
            );

            // Checked before the success broadcast so a cancelled request never reports
            // DOWNLOADED, even when downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            if (downloadedFile != null) {
                String downloadedUri = fromUri;
                String absolutePath = downloadedFile.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", downloadedUri);
                downloadedIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TO_PATH", absolutePath);
                localBroadcastManager.sendBroadcast(downloadedIntent);
            }

        } else {

            // A missing FROM_URI or TO_PATH ends the request with an ERROR broadcast and no
            // download attempt.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev33120.app971323.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TIMESTAMP", 0);
                // A cancel is rejected only when both timestamps are set and the cancel's is
                // older: for a running request stamped 1000, a cancel stamped 900 is ignored,
                // while 1000, 1200 or 0 matches.
                boolean matchTimestamps =
                        timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp);
                // A cancel with no FROM_URI stops whatever is running; an empty FROM_URI never
                // matches; otherwise the URI must equal the current request's and the timestamps
                // must match.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchTimestamps)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel or not, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // Broadcasts download progress and tells the downloader when it has been cancelled.
    final class ProgressReporter implements HttpDownloader.ProgressListener {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5 percent of the total size but at least 2 MiB: a 100 MiB file gives 5
            // MiB, a 10 MiB file gives 2 MiB, and an unknown total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes stays 0, so earlier progress broadcasts report a
            // total of 0 and getBufferSize falls back to 2 MiB.
            this.totalBytes = totalBytes;
        }
    }
}
