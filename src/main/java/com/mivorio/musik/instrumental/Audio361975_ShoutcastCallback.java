/*
 * Passes a live stream's fetched stats, or its error HTML, from ShoutcastTask back to the
 * Audio361975 activity for the item it was made for.
 */
package com.mivorio.musik.instrumental;

final class Audio361975_ShoutcastCallback
  implements ShoutcastTask.TrackCallback
{
  final Audio361975 activity;
  final AudioItem item;

  Audio361975_ShoutcastCallback(Audio361975 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackData(ShoutcastInfo data)
  {
    this.activity.showTrackInfo(this.item, data);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the returned HTML on the activity. Any other code returns without
    // storing it.
    switch (code)
    {
    default:
      return;
    // These two cases fall out of the switch to the store below. The default case has already
    // returned.
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = html;
  }
}
