/*
 * Immutable holder of four tags, made by the Builder or taken from the shared empty() instance. A
 * built result has a null field wherever its setter was not called or was given null, whereas
 * empty() has "" in every field, so readers must handle both cases.
 */
package com.mivorio.dev473014.app741298;

/**
 * The tags of one track shown by the track info dialog. A tag the file does not have is null.
 */
public final class TrackInfoResult {

    /**
     * Shared and immutable, so every call to empty() returns this same instance.
     */
    private static final TrackInfoResult EMPTY = new TrackInfoResult("", "", "", "");

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfoResult(final String title, final String artist, final String album, final String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The result of a track whose tags could not be read: every field is "".
     */
    public static TrackInfoResult empty() {
        return EMPTY;
    }

    /**
     * Collects the tags one by one; build() makes the result.
     */
    public static final class Builder {

        private String title;
        private String artist;
        private String album;
        private String year;

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(final String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(final String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(final String year) {
            this.year = year;
            return this;
        }

        /**
         * The dialog shows no track number, so the value is not kept.
         */
        public Builder setTrackNumber(final String trackNumber) {
            // Returns the builder unchanged, so a chain of setter calls still compiles and runs.
            return this;
        }

        /**
         * The dialog shows no duration, so the value is not kept.
         */
        public Builder setDuration(final String duration) {
            return this;
        }

        /**
         * A Builder can be reused; each build() makes a new result from the values set so far.
         */
        public TrackInfoResult build() {
            return new TrackInfoResult(title, artist, album, year);
        }
    }
}
