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
    public final void onShoutcastInfo(ShoutcastInfo resolved) {
        audio.showTrackInfo(item, resolved);
    }

    @Override
    public final void onFailure(String message, int stringRes) {
        // Only codes -3 and -1 store the message in lastBadHtml; any other code leaves
        // lastBadHtml as it was.
        switch (stringRes) {
            case -3:
            case -1:
                    audio.lastBadHtml = message;
                    break;
        }
    }
}
