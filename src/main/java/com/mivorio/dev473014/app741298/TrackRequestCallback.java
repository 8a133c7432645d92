package com.mivorio.dev473014.app741298;

/**
 * Hands the result of a track request for one item back to the owning Audio260262.
 */
final class TrackRequestCallback implements CachedTrackInfoTask.TrackRequestCallback {
    final Audio260262 audio;
    final AudioItem item;

    TrackRequestCallback(Audio260262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLinkResolved(ResolvedLink resolved) {
        Audio260262.onResolved(audio, item, resolved);
    }

    @Override
    public final void onError(String message, int stringRes) {
        // Only codes -3 and -1 store the message in errorText; any other code leaves errorText as
        // it was.
        switch (stringRes) {
            case -3:
            case -1:
                    audio.errorText = message;
                    break;
        }
    }
}
