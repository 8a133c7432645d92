/*
 * A Runnable that closes the track info request dialog on the Audio260171 screen and tells the
 * user, with a long toast, that the track info could not be fetched.
 */
package com.mivorio.dev473014.app741298;

import android.widget.Toast;

final class Audio260171_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio260171 audio;

  Audio260171_TrackInfoErrorRunnable(Audio260171 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the long toast, so it is not left open.
    this.audio.removeDialog(Audio260171.DIALOG_REQUESTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
