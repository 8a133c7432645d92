package com.mivorio.dev473014.app741298;

import android.widget.Toast;

final class Audio260121$19
  implements Runnable
{
  final Audio260171 audio;

  Audio260121$19(Audio260171 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the long toast, so it is not left open.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
