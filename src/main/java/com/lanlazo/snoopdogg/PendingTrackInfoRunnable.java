package com.lanlazo.snoopdogg;

final class PendingTrackInfoRunnable
  implements Runnable
{
  final Audio564388 outer;
  final AudioItem audioItem;
  
  PendingTrackInfoRunnable(Audio564388 paramAudio564388, AudioItem paramAudioItem)
  {
    outer = paramAudio564388;
    audioItem = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Shows dialog 2 with only title and description; artist, album, year and shoutcast are
    // blanked. Progress restarts before the fields are set.
    outer.removeDialog(3);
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
    outer.showDialog(2);
  }
}
