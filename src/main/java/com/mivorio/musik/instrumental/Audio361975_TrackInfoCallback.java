/*
 * Ends an Audio361975 file track lookup. It takes the tags from the task and the title and
 * description from the item, then replaces the progress dialog with the track info dialog.
 */
package com.mivorio.musik.instrumental;

final class Audio361975_TrackInfoCallback
  implements InfoCallback
{
  final Audio361975 activity;
  final AudioItem item;

  Audio361975_TrackInfoCallback(Audio361975 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog is removed before the fields are filled and the track info dialog is shown.
    this.activity.removeDialog(Audio361975.GETTING_TRACK_INFO_DIALOG);
    // The finished task is forgotten, so a later cancel does not reach it.
    this.activity.pendingTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null info still opens the dialog. Artist, album and year are blanked so values from an
    // earlier track do not show.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The stream stats text is always cleared on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // pendingItem is cleared only after all fields are filled, just before the dialog is opened.
    this.activity.pendingItem = null;
    this.activity.showDialog(Audio361975.TRACK_INFO_DIALOG);
  }
}
