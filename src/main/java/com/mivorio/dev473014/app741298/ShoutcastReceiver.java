/*
 * Static helpers with no instances: statusPageUrl turns a stream URL into its 7.html URL, and
 * parse turns the page text into a ShoutcastInfo or null. Neither method does network work, and
 * the ERROR_ codes and Listener describe how a caller reports the outcome of a request.
 */
package com.mivorio.dev473014.app741298;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What is known of a SHOUTCAST server's status page: where it is, how to read it, the failure codes,
 * and the Listener that receives the status.
 * <p>
 * The page is "/7.html" on the stream's host and port. Its body is one line of seven
 * comma-separated fields: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS, MAXLISTENERS,
 * UNIQUELISTENERS, BITRATE, SONGTITLE. The song title comes last and may itself hold commas.
 */
public final class ShoutcastReceiver {

    /**
     * The URL has no status page, or the answer is not a 7.html page. Asking again will not help.
     */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /**
     * The page could not be read (no connection, a time-out, a broken answer). It may work later.
     */
    static final int ERROR_IO = -2;
    /**
     * The server answered with an HTTP error status, as a server without a 7.html page does.
     */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * The non-greedy, DOTALL, case-insensitive pattern takes the text of the first body element
     * across line breaks, whatever its letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches any single tag, so replaceAll drops markup such as a br tag that surrounds the
     * fields.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /**
     * Receives the result of one status request, on the main thread.
     */
    public interface Listener {

        /**
         * The stream's status, or ShoutcastInfo.empty() when it could not be had.
         */
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * Called before onShoutcastInfo(ShoutcastInfo.empty()) when the request failed. streamUrl is
         * the stream URL the request was made for, errorCode one of -1, -2 and -3 (see the ERROR_
         * constants).
         */
        void onFailure(String streamUrl, int errorCode);
    }

    private ShoutcastReceiver() {
    }

    /**
     * The status page of an http or https stream URL: "http://host:8000/;stream.mp3" gives
     * "http://host:8000/7.html". Null for any other URL.
     */
    static URL statusPageUrl(final String streamUrl) {
        try {
            final URL url = new URL(streamUrl);
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
                return null;
            }
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Reads the seven fields from the page's body, with any HTML tags left out. Null when the page
     * does not hold seven fields or one of the first six is not a number.
     */
    static ShoutcastInfo parse(final String page) {
        final Matcher body = BODY.matcher(page);
        // Without a body element the whole page is used, so a bare "1,1,5,100,3,128,Song" answer
        // also parses.
        final String text = TAG.matcher(body.find() ? body.group(1) : page).replaceAll("").trim();
        // The limit of 7 keeps later commas in the title, so "1,1,5,100,3,128,A, B" gives the
        // title "A, B"; text with fewer than seven fields is rejected just below.
        final String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            // Each number is trimmed first, so " 5" is accepted, while a value outside the int
            // range also throws NumberFormatException and gives null.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
