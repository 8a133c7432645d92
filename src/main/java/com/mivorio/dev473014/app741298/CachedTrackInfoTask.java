/*
 * Runs one HTTP GET for a stream's status page off the main thread. doInBackground builds the page
 * URL, checks the response code, reads at most MAX_PAGE_CHARS and parses the text, recording an
 * error code on any failure. url and errorCode carry the outcome to onPostExecute on the main
 * thread, which turns a null result into onFailure plus an empty status. onCancelled shares the
 * listener field and clears it.
 */
package com.mivorio.dev473014.app741298;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTCAST status page (7.html) of a live stream, in the background, and hands the
 * status to a ShoutcastReceiver.Listener on the main thread. Run it with the stream URL.
 * <p>
 * A failed request calls onFailure(url, code) and then onShoutcastInfo(ShoutcastInfo.empty()), so
 * the caller always gets one status. A cancelled task calls neither.
 */
public final class CachedTrackInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {

    /**
     * A server that accepts no connection, or sends nothing for 10 s during a read, ends the
     * request with an IOException reported as ERROR_IO.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 10000;
    /**
     * A status page is one short line. A longer answer is the audio stream itself or another page.
     */
    private static final int MAX_PAGE_CHARS = 4096;

    /**
     * Set to null on cancel, so a late result has nowhere to go.
     */
    private ShoutcastReceiver.Listener listener;
    private String url;
    private int errorCode;

    public CachedTrackInfoTask(final ShoutcastReceiver.Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the status, or null with errorCode set.
     */
    @Override
    protected ShoutcastInfo doInBackground(final String... params) {
        url = params[0];
        final URL pageUrl = ShoutcastReceiver.statusPageUrl(url);
        // A stream URL from which no status page URL can be built is reported like an unrecognised
        // page, and no request is made.
        if (pageUrl == null) {
            errorCode = ShoutcastReceiver.ERROR_NOT_STATUS_PAGE;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) pageUrl.openConnection();
            // The server sends the audio stream instead of the page unless the client looks like
            // a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Any code but 200, such as 404 or 503, fails with ERROR_HTTP_STATUS before the body
            // is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ShoutcastReceiver.ERROR_HTTP_STATUS;
                return null;
            }
            final String page = readPage(connection.getInputStream());
            // An over-long body skips parsing; it and a body that parse() rejects both end as
            // ERROR_NOT_STATUS_PAGE.
            final ShoutcastInfo info = page != null ? ShoutcastReceiver.parse(page) : null;
            if (info == null) {
                errorCode = ShoutcastReceiver.ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            // Timeouts land here too, since SocketTimeoutException is an IOException.
            errorCode = ShoutcastReceiver.ERROR_IO;
            return null;
        } finally {
            // Runs on every return path once the connection exists, including the early error
            // returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        // A task cancelled after its work finished still delivers nothing.
        if (!isCancelled() && this.listener != null) {
            if (info != null) {
                this.listener.onShoutcastInfo(info);
            } else {
                this.listener.onFailure(url, errorCode);
                // Comes after onFailure, so the listener can record the error before it handles
                // the blank status.
                this.listener.onShoutcastInfo(ShoutcastInfo.empty());
            }
        }
    }

    @Override
    protected void onCancelled() {
        this.listener = null;
    }

    /**
     * The page's text, or null when it is longer than MAX_PAGE_CHARS.
     */
    private static String readPage(final InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            final StringBuilder page = new StringBuilder();
            final char[] buffer = new char[1024];
            int count;
            // The length is checked before each read, so reading stops once it passes 4096. With
            // full 1024-char reads, a long body reaches 5120 after five reads and the result is
            // null. A body of exactly 4096 chars is read to end of stream and returned.
            while (page.length() <= MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.length() <= MAX_PAGE_CHARS ? page.toString() : null;
        }
    }
}
