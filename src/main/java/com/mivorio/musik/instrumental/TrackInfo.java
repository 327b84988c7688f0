/*
 * A plain holder filled by TrackInfoTask; a field stays null when the file lacks that tag.
 */
package com.mivorio.musik.instrumental;

/**
 * Tags read from a track's file.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
	public String genre;
}
