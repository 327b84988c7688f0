/*
 * Repeats a task every half second from start() until stop() by having each run post itself again
 * on a Handler bound to the constructing thread's looper.
 */
package com.mivorio.musik.instrumental;

import android.os.Handler;

/**
 * Runs a task twice a second between start() and stop(), to blink the time while paused.
 */
public class BlinkHelper
{
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler();
	private final Runnable tick;

	public BlinkHelper(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				// Rescheduling after the task means a stop() between runs ends the loop.
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	public void start()
	{
		// Removed first so repeated start() calls never run two loops at once; the first run is
		// posted at once.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
