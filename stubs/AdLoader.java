package com.mivorio.musik.instrumental;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad and leaves the ad
 * layout empty.
 */
public final class AdLoader
{
	private AdLoader()
	{
	}

	public static void load(Activity activity, LinearLayout layout)
	{
	}

	public static void reset()
	{
	}
}
