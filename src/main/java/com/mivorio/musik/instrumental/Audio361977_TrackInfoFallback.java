/*
 * Opens the Audio361977 track info dialog with only the item's title and description when its tags
 * cannot be read. No task result is involved.
 */
package com.mivorio.musik.instrumental;

final class Audio361977_TrackInfoFallback
  implements Runnable
{
  final Audio361977 activity;
  final AudioItem item;

  Audio361977_TrackInfoFallback(Audio361977 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This runs when no track info is available. Only title and description are filled, and every
    // other field is cleared before the track info dialog opens.
    this.activity.removeDialog(Audio361977.GETTING_TRACK_INFO_DIALOG);
    // Both the task and the item are cleared first, so the lookup counts as finished before the
    // dialog opens.
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio361977.TRACK_INFO_DIALOG);
  }
}
