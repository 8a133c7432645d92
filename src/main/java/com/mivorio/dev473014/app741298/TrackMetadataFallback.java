package com.mivorio.dev473014.app741298;

/**
 * Sets the same fields as TrackMetadataListener does for null metadata, but calls
 * supressTogglePlayback before the fields are assigned, not after.
 */
final class TrackMetadataFallback implements Runnable {
    final Audio260241 audio;
    final AudioItem item;

    TrackMetadataFallback(Audio260241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio260241.DIALOG_GET_TRACK_INFO);
        audio.cancelTrackInfoTask();

        audio.supressTogglePlayback();

        audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.fillTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio260241.DIALOG_TRACK_INFO);
    }
}
