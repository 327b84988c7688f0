/*
 * Gives the app name as the fallback title, by resource id and then as a string.
 */
package com.mivorio.musik.instrumental;

import android.content.Context;

/**
 * The title shared when no track gives one.
 */
public final class DefaultTitles
{
	private DefaultTitles()
	{
	}

	public static int getTitleId(Context context)
	{
		// The context is not read; the id is always the app name.
		return R.string.app_name;
	}

	public static String getTitle(Context context, int titleId)
	{
		return context.getString(titleId);
	}
}
