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
	public final void onFailure(final String streamUrl
			, final int errorCode
			) {
		// Only codes -3 and -1 keep the stream URL. Any other code leaves lastBadStreamUrl as
		// it was.
		switch (errorCode) {
			case ShoutcastReceiver.ERROR_HTTP_STATUS:
			case ShoutcastReceiver.ERROR_NOT_STATUS_PAGE:
				audio.lastBadStreamUrl = streamUrl;
				break;
			default:
				break;
		}
	}

}
