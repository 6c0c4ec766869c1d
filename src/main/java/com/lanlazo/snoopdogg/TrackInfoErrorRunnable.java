/*
 * Runnable that closes the activity's track-info wait dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.lanlazo.snoopdogg;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio564388 outer;
  
  TrackInfoErrorRunnable(Audio564388 activity)
  {
    outer = activity;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(outer.MSGBOX_TRACK_INFO_WAIT);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
