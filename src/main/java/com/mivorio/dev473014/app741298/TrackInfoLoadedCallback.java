/*
 * Handles a finished track info lookup: it closes the get-track-info dialog, cancels the task,
 * copies the item's title and description and the result's artist, album and year into the
 * activity, then shows the track info dialog.
 */
package com.mivorio.dev473014.app741298;

final class TrackInfoLoadedCallback implements
		TrackInfoCallback {

	final Audio260241 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(
			final Audio260241 audio
			, final AudioItem item
			) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfoResult result) {
		audio.removeDialog(Audio260241.DIALOG_GET_TRACK_INFO);
		audio.cancelTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (null != result) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.fillTrackInfo();
		audio.showingTrackInfo = true;
		audio.supressTogglePlayback();
		audio.showDialog(Audio260241.DIALOG_TRACK_INFO);
	}

}
