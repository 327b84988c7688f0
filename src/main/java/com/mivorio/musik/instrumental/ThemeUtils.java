/*
 * Resolves theme attributes into resource ids or colours, either from a context's theme or from a
 * separate theme built from a style id. All colour reads share one helper, which falls back to a
 * given value when the attribute is missing.
 */
package com.mivorio.musik.instrumental;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the activity's theme and from the toolbar theme it names.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource an attribute of the context's theme points at, or 0. */
	public static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resourceId is also 0 when the attribute resolves to an inline value rather than a
		// resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme getThemeById(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// force true lets the style override attributes already in the theme.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary colour: on a toolbar theme, the colour of its text and icons. */
	public static int getDefaultColor(Resources.Theme theme)
	{
		return color(theme, R.attr.colorPrimary, -1);
	}

	/** The theme's accent colour, used for controls that are off. */
	public static int getToolbarTint(Resources.Theme theme, int fallback)
	{
		return color(theme, R.attr.colorAccent, fallback);
	}

	public static int getAttrColor(Context context, int attr)
	{
		return color(context.getTheme(), attr, -1);
	}

	private static int color(Resources.Theme theme, int attr, int fallback)
	{
		// A single-attribute array, so the colour is read at index 0.
		TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
		try
		{
			return values.getColor(0, fallback);
		} finally
		{
			// TypedArrays are pooled by the framework and must be recycled, which this does even
			// if getColor throws.
			values.recycle();
		}
	}
}
