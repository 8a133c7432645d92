/*
 * Runs one tag read per execution. The URL in params[0] goes to a MediaMetadataRetriever on a
 * worker thread, and the title, artist, album and year tags are gathered into a TrackInfoResult.
 * onPostExecute passes that result to the callback unless the task was cancelled. Cancelling also
 * clears the callback, so nothing is delivered after cancel(), and the retriever is released on
 * success and on failure alike.
 */
package com.mivorio.dev473014.app741298;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL, in the background, and hands them to a
 * TrackInfoCallback on the main thread. A track whose tags cannot be read gives the empty result.
 */
public final class RemoteMetadataTask extends AsyncTask<String, Void, TrackInfoResult> implements MetadataLoader {

    /**
     * Set to null on cancel, so a late result has nowhere to go.
     */
    private TrackInfoCallback callback;

    public RemoteMetadataTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoResult doInBackground(final String... params) {
        // A new retriever is made for each run because it holds native resources, which the
        // finally block releases.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the variant with headers takes a network URI; the plain one takes a file path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // When the track artist is missing, the album artist is used instead.
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfoResult.Builder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).
                    setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).
                    setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).
                    setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).
                    build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any runtime failure, such as a source that setDataSource rejects, gives the shared
            // empty result instead of letting the exception reach the worker thread.
            return TrackInfoResult.empty();
        } finally {
            try {
                // The catch is needed because release() declares IOException.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfoResult result) {
        // A task cancelled after its work finished still delivers nothing.
        if (!isCancelled() && this.callback != null) {
            this.callback.onTrackInfoLoaded(result);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the main thread in place of onPostExecute once cancel() has been
        // called.
        this.callback = null;
    }
}
