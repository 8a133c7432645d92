/*
 * Closes the get-track-info dialog, cancels the pending lookup, and fills the activity's track
 * info from the item alone before showing the track info dialog.
 */
package com.mivorio.dev473014.app741298;

final class ShowTrackInfoRunnable implements
		Runnable {

	final Audio260241 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(
			final Audio260241 audio
			, final AudioItem item
			) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio260241.DIALOG_GET_TRACK_INFO);
		audio.cancelTrackInfoTask();
		audio.supressTogglePlayback();
		audio.trackInfoTitle = item.title;
		// Blanked so values from an earlier lookup do not show beside this item's title and
		// description.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio260241.DIALOG_TRACK_INFO);
	}

}
