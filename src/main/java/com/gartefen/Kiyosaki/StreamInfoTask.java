/*
 * Fetches a stream server's status page on the TrackInfoTask worker thread and parses it into a
 * TrackInfo. A page with fewer than seven fields gives null, which the task reports as an error.
 */
package com.gartefen.Kiyosaki;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the live stream's server:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(final StreamInfoListener listener) {
        super(listener);
    }

    @Override
    TrackInfo load(final String streamUri) throws Exception {
        // Resolving an absolute path against the stream uri keeps its scheme, host and port and
        // drops the stream's own path.
        final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
        // These servers send the page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        final StringBuilder html = new StringBuilder();
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line);
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        // Strips tags, then splits at most 7 ways so a title with commas stays whole: a body of
        // 5,1,9,50,20,128,A, B gives the title A, B.
        final String[] fields = html.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // The constructor takes fields out of page order. A field that is not a number throws,
        // which the task also treats as an error.
        return new TrackInfo(fields[6].trim(), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()));
    }
}
