package com.lanlazo.snoopdogg;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio564388 outer;
  
  TrackInfoErrorRunnable(Audio564388 paramAudio564388)
  {
    outer = paramAudio564388;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
