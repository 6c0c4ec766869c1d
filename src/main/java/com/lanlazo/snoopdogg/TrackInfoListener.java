package com.lanlazo.snoopdogg;

final class TrackInfoListener
  implements InfoListener
{
  final Audio564388 outer;
  final AudioItem audioItem;
  
  TrackInfoListener(Audio564388 activity, AudioItem item)
  {
    outer = activity;
    audioItem = item;
  }
  
  @Override
  public final void onInfo(TrackInfo info)
  {
    // The wait dialog is removed before the track info dialog is shown, and the text fields are
    // filled before showDialog.
    outer.removeDialog(outer.MSGBOX_TRACK_INFO_WAIT);
    outer.hideTrackInfoProgress();
    outer.trackInfoTitle = audioItem.title;
    // With no info, artist, album and year are blanked so nothing from the previous track remains.
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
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
    outer.showDialog(outer.MSGBOX_TRACK_INFO);
  }
}
