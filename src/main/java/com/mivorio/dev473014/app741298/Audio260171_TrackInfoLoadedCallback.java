/*
 * Receives the result of a track info lookup for one item and shows it on the Audio260171 screen.
 * It closes the requesting dialog, cancels the lookup task, and copies the title, the description
 * and any looked-up artist, album and year before opening the track info dialog.
 */
package com.mivorio.dev473014.app741298;

final class Audio260171_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio260171 audio;
  final AudioItem item;

  Audio260171_TrackInfoLoadedCallback(Audio260171 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfoResult result)
  {
    this.audio.removeDialog(Audio260171.DIALOG_REQUESTING_TRACK_INFO);
    this.audio.cancelTrackInfoTask();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the track info dialog. Artist, album and year are blanked so values from an
    // earlier track are not shown.
    if (result != null)
    {
      this.audio.trackInfoArtist = result.artist;
      this.audio.trackInfoAlbum = result.album;
      this.audio.trackInfoYear = result.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path, whatever the result.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.fillTrackInfo();
    this.audio.showingTrackInfo = true;
    // Unlike the runnable that shows info without a lookup, this calls supressTogglePlayback after
    // setting showingTrackInfo, just before the dialog opens.
    this.audio.supressTogglePlayback();
    this.audio.showDialog(Audio260171.DIALOG_TRACK_INFO);
  }
}
