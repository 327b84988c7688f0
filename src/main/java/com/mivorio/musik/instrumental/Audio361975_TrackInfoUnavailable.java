/*
 * Closes the Audio361975 progress dialog and shows a long toast instead of track info, leaving all
 * info fields unchanged.
 */
package com.mivorio.musik.instrumental;

import android.widget.Toast;

final class Audio361975_TrackInfoUnavailable
  implements Runnable
{
  final Audio361975 activity;

  Audio361975_TrackInfoUnavailable(Audio361975 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio361975.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
