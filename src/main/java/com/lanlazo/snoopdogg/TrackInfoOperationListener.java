/*
 * Passes a media request's result, together with the stored item, to the activity's showTrackInfo.
 * On error it stores the text in lastBadHtml only for codes -1 and -3 and ignores every other
 * code.
 */
package com.lanlazo.snoopdogg;

final class TrackInfoOperationListener
  implements MediaRequest.OperationListener
{
  final Audio564388 outer;
  final AudioItem audioItem;
  
  TrackInfoOperationListener(Audio564388 activity, AudioItem item)
  {
    outer = activity;
    audioItem = item;
  }
  
  @Override
  public final void onError(String text, int code)
  {
    switch (code)
    {
    default: 
      return;
    case -3: 
    case -1: 
      outer.lastBadHtml = text;
      return;
    }
  }
  
  @Override
  public final void onResult(MediaResult result)
  {
    outer.showTrackInfo(audioItem, result);
  }
}
