/*
 * Holds one parsed 7.html answer in immutable fields. ShoutcastReceiver.parse creates instances,
 * and empty() returns a single shared all-zero instance. Because callers test for "no status" by
 * identity, a newly built instance with the same zero values does not count as empty.
 */
package com.mivorio.dev473014.app741298;

/**
 * The status of a live stream as its SHOUTCAST server reports it on its 7.html page. The shared
 * empty() instance stands for "no status known"; the activities compare against it by identity.
 */
public final class ShoutcastInfo {

    /**
     * Created once, and the only instance empty() ever returns.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * The stream status: 0 when the source is offline, anything else when it is online.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    /**
     * Takes the values in the order of the 7.html fields.
     */
    ShoutcastInfo(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
            final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is what lets getSongTitle never return null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when the server gives none. Never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
