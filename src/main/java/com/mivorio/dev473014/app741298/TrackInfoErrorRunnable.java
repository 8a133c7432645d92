/*
 * Closes the get-track-info dialog and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev473014.app741298;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements
		Runnable {

	final Audio260241 audio;
	
	TrackInfoErrorRunnable(
			final Audio260241 audio
			) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio260241.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
