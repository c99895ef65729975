package com.mivorio.dev603083.app934728;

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
 * Downloads a URL to a file over HTTP. The data is written to dest + ".part", which is renamed
 * to dest only when the download completed; a failed or stopped download leaves no file behind.
 */
final class HttpDownloader {
    /**
     * Told about the size and progress of a download.
     */
    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /**
         * The number of bytes between two onProgress calls.
         */
        int getChunkSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * GETs fromUri (redirects followed) and stores the body in dest.
     * @param acceptHeader the Accept request header, or null for none
     * @param unacceptableMimeTypes Content-Types that are refused with an IOException; may be null
     * @param listener progress listener; may be null
     * @throws IOException on a network or file error, a non-2xx response or a refused Content-Type
     */
    static void download(String fromUri, File dest, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        // The part file sits next to dest, so the final rename stays within one directory.
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Set only after the rename. The finally block deletes the part file whenever this is
        // still false: after an exception, an HTTP error or a stop by the listener.
        boolean complete = false;
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            // Any code outside 200..299, including a 3xx that was not followed, throws before
            // anything is written.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are ignored: "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptableMimeTypes) {
                    if (refused != null && mimeType.equals(refused.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                    }
                }
            }

            if (listener != null) {
                // getContentLength returns -1 when the length is unknown, and the listener gets
                // that value unchanged.
                listener.setTotalBytes(connection.getContentLength());
            }
            // With no listener or a chunk size of 0 or less, every read reaches the threshold. For
            // example, full 16384-byte reads with a chunk size of 65536 report at 65536, 131072
            // and so on.
            long chunkSize = listener != null ? listener.getChunkSize() : 0;
            long nextReport = chunkSize;

            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        total += n;
                        if (listener != null && total >= nextReport) {
                            // The next threshold is counted from the reported total, so one large
                            // read does not cause several catch-up reports.
                            nextReport = total + chunkSize;
                            if (listener.onProgress(total)) {
                                // stopped by the listener: the part file is deleted below
                                return;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // An existing dest is removed first so the rename can take its name. Between these two
            // steps no file exists at dest.
            if (dest.exists() && !dest.delete()) {
                throw new IOException("Unable to replace " + dest);
            }
            if (!part.renameTo(dest)) {
                throw new IOException("Unable to rename " + part + " to " + dest);
            }
            complete = true;
        } finally {
            // Runs on every path, including the early return after a stop.
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
