package com.mivorio.dev473014.app741298;

/**
 * Hands the result of a track request for one item back to the owning Audio260241.
 */
final class TrackRequestCallback implements ShoutcastReceiver.Listener {
    final Audio260241 audio;
    final AudioItem item;

    TrackRequestCallback(Audio260241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onFailure(String streamUrl, int errorCode) {
        // Only codes -3 and -1 store the stream URL in lastBadStreamUrl; any other code leaves
        // lastBadStreamUrl as it was.
        switch (errorCode) {
            case ShoutcastReceiver.ERROR_HTTP_STATUS:
            case ShoutcastReceiver.ERROR_NOT_STATUS_PAGE:
                    audio.lastBadStreamUrl = streamUrl;
                    break;
        }
    }
}
