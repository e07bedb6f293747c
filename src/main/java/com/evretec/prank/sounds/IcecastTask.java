/*
 * Fetches the status page that sits beside a stream URL and turns its comma-separated fields into
 * StreamMetadata on the AsyncTask's background thread. A non-200 answer, an I/O failure, a page
 * with too few fields or a non-numeric count each yield the empty item instead of an exception.
 */
package com.evretec.prank.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, 7.html beside the stream: current listeners,
 * stream status, peak, max, unique listeners, bitrate and song title, separated by commas.
 */
public class IcecastTask extends MetadataTask<String> {

    public IcecastTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata load(String uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            // Shoutcast answers its status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.emptyItem();
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    // A cancel stops reading early; the partial page is still parsed and is
                    // rejected if it has fewer than seven fields.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                return parse(bytes.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.emptyItem();
        }
    }

    private static StreamMetadata parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps commas inside the title:
        // "12,1,40,100,30,128,Song, Live" gives the title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.emptyItem();
        }
        try {
            StreamMetadata md = new StreamMetadata(fields[6].trim());
            md.currentListeners = Integer.parseInt(fields[0].trim());
            // The stream status field is stored as a number, not as a boolean.
            md.online = Integer.parseInt(fields[1].trim());
            md.peakListeners = Integer.parseInt(fields[2].trim());
            md.maxListeners = Integer.parseInt(fields[3].trim());
            md.totalListeners = Integer.parseInt(fields[4].trim());
            md.bitrate = Integer.parseInt(fields[5].trim());
            return md;
        } catch (NumberFormatException e) {
            return StreamMetadata.emptyItem();
        }
    }
}
