package com.lanlazo.snoopdogg;

final class TrackInfoOperationListener
  implements MediaRequest.OperationListener
{
  final Audio564388 outer;
  final AudioItem audioItem;
  
  TrackInfoOperationListener(Audio564388 paramAudio564388, AudioItem paramAudioItem)
  {
    outer = paramAudio564388;
    audioItem = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the error text in lastBadHtml; all other codes are dropped.
    switch (paramInt)
    {
    default: 
      return;
    case -3: 
    case -1: 
      outer.lastBadHtml = paramString;
      return;
    }
  }
  
  @Override
  public final void onResult(MediaResult paramMediaResult)
  {
    outer.showTrackInfo(audioItem, paramMediaResult);
  }
}
