/*
 * Provides the three HTTP steps of a download, used in order on one connection. connect builds a
 * configured connection without sending anything, hasUnacceptableType checks the response's media
 * type, and download sends the request, streams the body into a file and always disconnects.
 * Progress and cancellation pass through a shared ProgressListener.
 */
package com.gartefen.Kiyosaki;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** The HTTP part of FileDownloader. */
final class HttpDownloader {

    private HttpDownloader() {
    }

    /* Summary Open a connection to the uri; null when the uri is not http(s) */
    static HttpURLConnection connect(final String uri, final String accept, final String userAgent,
            final int connectMs, final int readMs) throws IOException {
        final URLConnection conn = new URL(uri).openConnection();
        // openConnection on a scheme such as file: gives another URLConnection type; no network
        // traffic has happened yet.
        if (!(conn instanceof HttpURLConnection)) {
            return null;
        }
        // Both timeouts are in milliseconds; zero means wait forever.
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) conn;
    }

    /* Summary Tell whether the response's content type (without parameters) is one of types */
    static boolean hasUnacceptableType(final HttpURLConnection conn, final Collection<String> types) {
        String type = conn.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters are cut off, so "Audio/MPEG; charset=x" compares as "audio/mpeg"; a response
        // without the header counts as acceptable.
        final int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (final String unacceptable : types) {
            if (type.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy the response body to file. An HTTP error status throws IOException. Returns false when
     * the listener was cancelled; a cancelled or failed transfer deletes the partial file.
     */
    static boolean download(final HttpURLConnection conn, final File file, final ProgressListener listener) throws IOException {
        try {
            // Reading the status sends the request; an error status throws before the file is
            // opened, so no partial file is created.
            final int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            // -1 when the server sends no length, passed on as is to the listener.
            final long total = conn.getContentLengthLong();
            boolean complete = false;
            final InputStream in = new BufferedInputStream(conn.getInputStream());
            try {
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    long bytes = 0;
                    int count;
                    // Cancelled is checked before each read, so a cancel stops the copy within one
                    // 8192-byte chunk.
                    while (!listener.cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        listener.update(bytes, total, false);
                    }
                    complete = !listener.cancelled;
                    if (complete) {
                        // The last=true call bypasses the listener's 500 ms throttle, so the final
                        // byte count is always reported.
                        listener.update(bytes, total, true);
                    }
                } finally {
                    out.close();
                    // Runs on cancel and on exceptions from read or write; the stream is closed
                    // first so the delete acts on a closed file.
                    if (!complete) {
                        file.delete();
                    }
                }
            } finally {
                in.close();
            }
            return complete;
        } finally {
            conn.disconnect();
        }
    }
}
