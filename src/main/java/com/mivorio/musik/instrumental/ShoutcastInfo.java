/*
 * Parses a server's stats line into counts and a song title. empty() hands out one shared instance
 * with zero counts and an empty title for when no stats are known.
 */
package com.mivorio.musik.instrumental;

/**
 * The stats of a Shoutcast server, from its 7.html page: "current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title".
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String title = "";

	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	public String getTitle()
	{
		return title;
	}

	/** Returns null for a page that is not a stats line. */
	static ShoutcastInfo parse(String page)
	{
		// Tags are stripped first, and the split stops at seven fields so commas in the title stay
		// in it: "3,1,7,50,5,128,Song, Live" gives the title "Song, Live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) return null;
		try
		{
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.title = fields[6].trim();
			return info;
		} catch (NumberFormatException e)
		{
			return null;
		}
	}
}
