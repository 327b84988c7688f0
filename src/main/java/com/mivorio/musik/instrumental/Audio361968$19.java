package com.mivorio.musik.instrumental;

import android.widget.Toast;

final class Audio361968$19
	implements Runnable
{
	final Audio361968 outer;

	Audio361968$19(Audio361968 audio361968)
	{
		super();
		outer = audio361968;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
