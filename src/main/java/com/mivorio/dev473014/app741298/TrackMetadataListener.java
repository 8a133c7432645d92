package com.mivorio.dev473014.app741298;

/**
 * Fills the track fields from fetched metadata, then moves from dialog 3 to dialog 2.
 */
final class TrackMetadataListener implements MetadataCallback {
    final Audio260262 audio;
    final AudioItem item;

    TrackMetadataListener(Audio260262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(com.mivorio.dev473014.app741298.TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio260262.clearPending(audio);

        audio.title = item.title;
        // Null metadata still counts as track info: album, artist and genre become empty strings,
        // not null.
        if (metadata != null) {
            audio.album = metadata.album;
            audio.artist = metadata.artist;
            audio.genre = metadata.genre;
        } else {
            audio.album = "";
            audio.artist = "";
            audio.genre = "";
        }
        audio.subtitle = "";
        audio.imageUrl = item.imageUrl;

        // Every field is assigned before applyTrackInfo runs, so it sees the full set.
        Audio260262.applyTrackInfo(audio);
        audio.hasTrackInfo = true;
        Audio260262.resetPlayback(audio);

        audio.showDialog(2);
    }
}
