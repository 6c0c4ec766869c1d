package com.lanlazo.snoopdogg;

final class PendingTrackInfoRunnable
  implements Runnable
{
  final Audio564388 outer;
  final AudioItem audioItem;
  
  PendingTrackInfoRunnable(Audio564388 activity, AudioItem item)
  {
    outer = activity;
    audioItem = item;
  }
  
  @Override
  public final void run()
  {
    // Shows the track info dialog with only title and description; artist, album, year and
    // shoutcast are blanked. Progress restarts before the fields are set.
    outer.removeDialog(outer.MSGBOX_TRACK_INFO_WAIT);
    outer.hideTrackInfoProgress();
    outer.startTrackInfoProgress();
    outer.trackInfoTitle = audioItem.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;
    outer.updateTrackInfoText();
    outer.showingTrackInfo = true;
    outer.showDialog(outer.MSGBOX_TRACK_INFO);
  }
}
