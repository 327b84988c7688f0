/*
 * Closes the Audio361977 progress dialog and shows a long toast instead of track info, leaving all
 * info fields unchanged.
 */
package com.mivorio.musik.instrumental;

import android.widget.Toast;

final class Audio361977_TrackInfoUnavailable
  implements Runnable
{
  final Audio361977 activity;

  Audio361977_TrackInfoUnavailable(Audio361977 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio361977.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
