/*
 * Base screen: subclasses give their layout through setContentView(), and onCreate then sets up
 * the toolbar and up arrow, onPostCreate reports the toolbar colours, and onStart schedules the ad
 * load, which onStop cancels.
 */
package com.mivorio.musik.instrumental;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the album screens: the screen's layout with its toolbar, up navigation when a
 * parent screen exists, the delayed ad load and the toolbar colours.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	private static final long AD_DELAY = 1000;

	/** Finds a parent screen among the class names a screen gives. */
	public static class ActivityHelper
	{
		/**
		 * True as soon as one of the screen's parent class names can be loaded; an empty list
		 * gives false.
		 */
		public boolean isParentReachable(MivorioActivity activity, String theme)
		{
			for (String name : activity.getParentClassNamesArray())
			{
				try
				{
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException ignored)
				{
				}
			}
			return false;
		}
	}

	private final Handler handler = new Handler();
	/**
	 * Posted in onStart and removed in onStop, so only a screen that stays started for the delay
	 * calls onDelayedAdLoad.
	 */
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/**
	 * Must set the layout; onCreate calls it before it looks for the toolbar.
	 */
	protected abstract void setContentView();

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		// None by default, so the helper finds no parent.
		return new String[0];
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/** Gets the toolbar's background colour and the colour of its text and icons. */
	protected void onToolbarSwatchReady(int color, int accent)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs first, so R.id.toolbar can be found in the subclass layout.
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		// A layout without a toolbar, or a screen that turns it off, keeps the default action bar.
		if (toolbar != null && isToolbarEnabled())
		{
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		// -1 stands for no accent when the theme gives no toolbar theme.
		int accent = toolbarTheme != 0 ? ThemeUtils.getDefaultColor(ThemeUtils.getThemeById(this, toolbarTheme)) : -1;
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), accent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The ad load waits a second after the screen starts.
		handler.postDelayed(delayedAdLoad, AD_DELAY);
	}

	@Override
	protected void onStop()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onStop();
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up finishes this screen only when a parent is reachable; otherwise the item goes to the
		// default handling.
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
