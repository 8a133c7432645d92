package com.mivorio.dev473014.app741298;

/**
 * Fills the track fields from fetched metadata, then moves from dialog 3 to dialog 2.
 */
final class TrackMetadataListener implements TrackInfoCallback {
    final Audio260241 audio;
    final AudioItem item;

    TrackMetadataListener(Audio260241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfoResult metadata) {
        audio.removeDialog(Audio260241.DIALOG_GET_TRACK_INFO);
        audio.cancelTrackInfoTask();

        audio.trackInfoTitle = item.title;
        // Null metadata still counts as track info: album, artist and year become empty strings,
        // not null.
        if (metadata != null) {
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Every field is assigned before fillTrackInfo runs, so it sees the full set.
        audio.fillTrackInfo();
        audio.showingTrackInfo = true;
        audio.supressTogglePlayback();

        audio.showDialog(Audio260241.DIALOG_TRACK_INFO);
    }
}
