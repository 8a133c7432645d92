package com.mivorio.dev473014.app741298;

final class Audio260171$16
  implements ShoutcastReceiver.Listener
{
  final Audio260171 audio;
  final AudioItem item;

  Audio260171$16(Audio260171 audio, AudioItem item)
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
  public final void onFailure(String html, int errorCode)
  {
    // Only error codes -1 and -3 store the returned html in lastBadHtml; every other code returns
    // and leaves lastBadHtml unchanged.
    switch (errorCode)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = html;
  }
}
