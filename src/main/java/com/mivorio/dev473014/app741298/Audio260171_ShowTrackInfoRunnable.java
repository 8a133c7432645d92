/*
 * A Runnable that shows the track info dialog for an item using only its own title and
 * description. It closes the requesting dialog, cancels the lookup, fills the Audio260171 fields
 * and then opens the dialog.
 */
package com.mivorio.dev473014.app741298;

final class Audio260171_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio260171 audio;
  final AudioItem item;

  Audio260171_ShowTrackInfoRunnable(Audio260171 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the same as a null result from the lookup: only title and description come from the
    // item, and every other field is cleared.
    this.audio.removeDialog(Audio260171.DIALOG_REQUESTING_TRACK_INFO);
    this.audio.cancelTrackInfoTask();
    this.audio.supressTogglePlayback();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Runs only after every trackInfo field above has been assigned for this item.
    this.audio.fillTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio260171.DIALOG_TRACK_INFO);
  }
}
