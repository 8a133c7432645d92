/*
 * Reads tags from an audio asset on a background thread and hands them to a callback on the UI
 * thread. execute takes an AssetFileDescriptor, and doInBackground fills a TrackInfoResult with
 * MediaMetadataRetriever. onPostExecute passes that result on unless the task was cancelled, in
 * which case onCancelled has already dropped the callback.
 */
package com.mivorio.dev473014.app741298;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoaderTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfoResult> implements MetadataLoader {

    /**
     * Not final because onCancelled sets it to null, so a cancelled task never calls back.
     */
    private TrackInfoCallback callback;

    public MetadataLoaderTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    protected TrackInfoResult doInBackground(final AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected void onPostExecute(final TrackInfoResult result) {
        // Checked as well as the null callback, so a result that finishes after cancel is dropped.
        if (!isCancelled()) {
            if (this.callback != null) {
                this.callback.onTrackInfoLoaded(result);
            }
        }
    }

    @Override
    protected void onCancelled() {
        this.callback = null;
    }

    private static TrackInfoResult extractMetadata(final AssetFileDescriptor... fd) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; a null one skips extraction and yields the empty
        // result.
        if (fd[0] != null) {
            try {
                // The offset and length restrict reading to this asset's bytes within the shared
                // file descriptor.
                retriever.setDataSource(fd[0].getFileDescriptor(), fd[0].getStartOffset(), fd[0].getLength());
                // Artist falls back to album artist when the artist tag is null; the other fields
                // are passed as returned, possibly null.
                return new TrackInfoResult.Builder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).
                        setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).
                        setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).
                        setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).
                        setTrackNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)).
                        setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).
                        build();
            } catch (IllegalArgumentException e) {
                // A failed read is only logged, and control falls through to return the empty
                // result.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs in finally, so the retriever is released after both a successful return
                    // and a caught exception.
                    retriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a null descriptor or after any caught RuntimeException.
        return TrackInfoResult.empty();
    }
}
