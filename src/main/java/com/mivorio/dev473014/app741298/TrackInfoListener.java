package com.mivorio.dev473014.app741298;

final class TrackInfoListener implements
		ShoutcastReceiver.Listener {

	final Audio260241 audio;
	final AudioItem item;

	TrackInfoListener(final Audio260241 audio
			, final AudioItem item
			) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		audio.showTrackInfo(item
				, info
				);
	}

	@Override
	public final void onFailure(final String html
			, final int status
			) {
		// Only statuses -3 and -1 keep the returned HTML. Any other status leaves lastBadHtml as
		// it was.
		switch (status) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
