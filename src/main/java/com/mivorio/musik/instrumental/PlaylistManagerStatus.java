/*
 * Names the stages of loading, expanding and saving a playlist with their outcomes, plus UNKNOWN.
 */
package com.mivorio.musik.instrumental;

/**
 * The state a playlist manager stores under "STATUS" and sends with its broadcasts.
 */
public enum PlaylistManagerStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
