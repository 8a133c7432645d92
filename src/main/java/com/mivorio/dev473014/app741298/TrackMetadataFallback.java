package com.mivorio.dev473014.app741298;

/**
 * Sets the same fields as TrackMetadataListener does for null metadata, but resets playback before
 * the fields are assigned, not after.
 */
final class TrackMetadataFallback implements Runnable {
    final Audio260262 audio;
    final AudioItem item;

    TrackMetadataFallback(Audio260262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio260262.clearPending(audio);

        Audio260262.resetPlayback(audio);

        audio.title = item.title;
        audio.album = "";
        audio.artist = "";
        audio.genre = "";
        audio.subtitle = "";
        audio.imageUrl = item.imageUrl;

        Audio260262.applyTrackInfo(audio);
        audio.hasTrackInfo = true;
        audio.showDialog(2);
    }
}
