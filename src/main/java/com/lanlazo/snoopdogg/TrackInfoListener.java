package com.lanlazo.snoopdogg;

final class TrackInfoListener
  implements InfoListener
{
  final Audio564388 outer;
  final AudioItem audioItem;
  
  TrackInfoListener(Audio564388 paramAudio564388, AudioItem paramAudioItem)
  {
    outer = paramAudio564388;
    audioItem = paramAudioItem;
  }
  
  @Override
  public final void onInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, and the text fields are filled before
    // showDialog(2).
    outer.removeDialog(3);
    outer.hideTrackInfoProgress();
    outer.trackInfoTitle = audioItem.title;
    // With no info, artist, album and year are blanked so nothing from the previous track remains.
    if (paramTrackInfo != null)
    {
      outer.trackInfoArtist = paramTrackInfo.artist;
      outer.trackInfoAlbum = paramTrackInfo.album;
      outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;
    outer.updateTrackInfoText();
    outer.showingTrackInfo = true;
    outer.startTrackInfoProgress();
    outer.showDialog(2);
  }
}
