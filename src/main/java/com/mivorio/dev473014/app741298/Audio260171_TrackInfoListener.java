/*
 * Passes the results of a ShoutcastReceiver lookup to the Audio260171 screen. Received info goes
 * to showTrackInfo together with the item, and a failure may record the stream URL as
 * lastBadStreamUrl.
 */
package com.mivorio.dev473014.app741298;

final class Audio260171_TrackInfoListener
  implements ShoutcastReceiver.Listener
{
  final Audio260171 audio;
  final AudioItem item;

  Audio260171_TrackInfoListener(Audio260171 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onFailure(String streamUrl, int errorCode)
  {
    // Only error codes -1 and -3 store the stream URL in lastBadStreamUrl; every other code returns
    // and leaves lastBadStreamUrl unchanged.
    switch (errorCode)
    {
    default:
      return;
    // These two cases have no body, so both leave the switch and reach the assignment below.
    case ShoutcastReceiver.ERROR_NOT_STATUS_PAGE:
    case ShoutcastReceiver.ERROR_HTTP_STATUS:
    }
    this.audio.lastBadStreamUrl = streamUrl;
  }
}
