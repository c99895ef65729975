/*
 * Downloads one request at a time on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the
 * request's extras plus the source URI. onHandleIntent reads the request, then downloadFile
 * resolves the target file, holds a Wi-Fi lock and passes the transfer to HttpDownloader with a
 * ProgressReporter. A CANCEL intent is handled in onStartCommand on the main thread, which sets
 * the volatile cancelled flags that the worker and the reporter read. broadcastManager is set in
 * onCreate, before any intent is handled.
 */
package com.mivorio.dev603083.app934728;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The URI and timestamp of the request now being handled; onStartCommand reads them on another
     * thread to decide whether a CANCEL matches, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile ProgressReporter reporter;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Returns null for a missing URI or path, or after an IOException has been broadcast as ERROR.
     * Returns the existing file untouched when overwrite is false. Throws IllegalArgumentException
     * when a directory target yields no filename.
     */
    private File downloadFile(final String fromUri, final String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              final Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file skips the DOWNLOADING broadcast, but onHandleIntent still reports it as
        // DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally undoes this acquire. If
                // acquire is unsupported, the error is logged and the download runs without the
                // lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String filePath = file.getAbsolutePath();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev603083.app934728.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Caller extras are copied first, so the FROM_URI and TO_PATH put after them override
            // any caller values; TO_PATH becomes the resolved absolute path.
            if (originalIntent != null) {
                broadcast.putExtras(originalIntent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev603083.app934728.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(broadcast);

            // The reporter is stored in the field before the transfer starts, so a cancel from
            // onStartCommand or onDestroy can reach it during the download.
            reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, reporter);
            return file;
        }
        catch (final IOException error) {
            error.printStackTrace();
            broadcastError(fromUri, error.getMessage(), originalIntent);
        }
        finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app934728.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev603083.app934728.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev603083.app934728.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper and onHandleIntent depend on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks both the service and any running reporter as cancelled.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Stored in fields so a CANCEL intent can be matched against this request; a missing
        // TIMESTAMP reads as 0, which passes any timestamp check.
        fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev603083.app934728.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev603083.app934728.extra.UNACCEPTABLE_MIME_TYPES");

        // OVERWRITE defaults to true, so a request that leaves it out replaces an existing file.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app934728.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before the result, so a cancelled request broadcasts CANCELLED
        // even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (file != null) {
            final String fromUri = this.fromUri;
            final String filePath = file.getAbsolutePath();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev603083.app934728.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev603083.app934728.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev603083.app934728.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FROM_URI");
                    final long timestamp = intent.getLongExtra("com.mivorio.dev603083.app934728.extra.TIMESTAMP", 0);
                    // Accepts the cancel unless both timestamps are set and the cancel is older.
                    // Cancel 100 against current 150 is rejected; 200 against 150 or 0 on either
                    // side is accepted.
                    boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A null FROM_URI cancels whatever is running; an empty one cancels nothing;
                    // otherwise it must equal the current URI and pass the timestamp check.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                        cancelled = true;
                        if (reporter != null) {
                            reporter.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One instance per download. It turns progress callbacks into PROGRESS broadcasts and passes
     * cancellation back to HttpDownloader.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        /**
         * Set through setTotalBytes and read by getChunkSize and every PROGRESS broadcast.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * With 100,000,000 total bytes the chunk is 5,000,000. With 10,000,000 it is 500,000, so
         * the 2,097,152 floor wins, as it also does for 0.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return (int)Math.max((0.05d * totalBytes), 2097152);
        }

        /**
         * Broadcasts progress only while not cancelled. The return value tells the caller whether
         * the download has been cancelled.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev603083.app934728.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev603083.app934728.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev603083.app934728.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }
}
