/*
 * Fetches the statistics page of a live stream's server and turns it into a ShoutcastInfo for a
 * listener. doInBackground runs fetch then parse and stores the URL and a failure flag in fields,
 * which onPostExecute reads afterwards, so it relies on being called after doInBackground. Any
 * failure is reduced to the shared empty instance plus an onError call.
 */
package com.mivorio.dev603083.app934728;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast statistics of a live stream from the 7.html page of its server.
 * The page body is one CSV line: currentListeners, status, peakListeners, maxListeners,
 * uniqueListeners, bitrate, songTitle.
 */
final class RemoteInfoTask extends InfoLoaderTask<String, ShoutcastInfo> {
    private final InfoLoaderListener listener;
    private String url;
    private boolean failed;

    RemoteInfoTask(InfoLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // A missing parameter leaves url null, which makes new URL throw, so it ends up as an
        // ordinary failure.
        url = params.length > 0 ? params[0] : null;
        try {
            return parse(fetch(url));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed = true;
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (listener != null) {
            if (failed) {
                // The listener always receives onInfoLoaded, even after an error; -1 stands in as
                // the code because no HTTP status is passed on.
                listener.onError(url, -1);
            }
            listener.onInfoLoaded(info != null ? info : ShoutcastInfo.empty());
        }
    }

    /**
     * GETs scheme://host:port/7.html of the stream URL and returns the page text.
     */
    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla");
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an IOException.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + page);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the CSV line inside the body element. The song title is the last field and may
     * itself contain commas.
     */
    private static ShoutcastInfo parse(String html) throws IOException {
        // The lowercased copy is used only to find the tags case-insensitively; the text itself is
        // cut from the original html.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            throw new IOException("No body in 7.html");
        }
        // The limit of 7 keeps commas in the title. For example, "12,1,40,100,9,128,Artist - Song,
        // Live" gives fields[6] = "Artist - Song, Live".
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 6) {
            throw new IOException("Unexpected 7.html content");
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        // Exactly six fields are accepted and yield an empty title.
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
