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
    this.activity.removeDialog(3);
    // Dialog 3 is removed and a long toast is shown; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
