/*
 * Holds one track's url, texts and source kind, compares tracks by source, url and title, and
 * packs all fields into a Parcel so a track can travel in an Intent or Bundle. writeToParcel and
 * CREATOR must keep the same field order, because a Parcel is read back strictly in the order it
 * was written.
 */
package com.mivorio.musik.instrumental;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset url is relative to the playlist's folder; remote and live
 * urls are absolute.
 */
public class AudioItem implements Parcelable
{
	public enum Source
	{
		ASSET, REMOTE, LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}
	}

	/**
	 * One instance shared by every call to empty(), built as an asset track with empty texts.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String url, String title, String description, Source source)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	/** Remote and live tracks have a url worth sharing. */
	public boolean isRemote()
	{
		// Holds for both REMOTE and LIVE, so callers asking "is it remote" also get live streams.
		return source != Source.ASSET;
	}

	/** Only remote files may go to the cache. */
	public boolean isDownloadable()
	{
		return source == Source.REMOTE;
	}

	/**
	 * Description, artist, album and year are not compared, so two items that differ only there
	 * count as the same track; a null other never matches.
	 */
	public boolean isSameItem(AudioItem other)
	{
		return other != null && source == other.source && equal(url, other.url) && equal(title, other.title);
	}

	public static boolean sameItems(AudioItem a, AudioItem b)
	{
		// Two nulls or one reference count as the same; a null a with a non-null b does not.
		return a == b || (a != null && a.isSameItem(b));
	}

	static boolean equal(String a, String b)
	{
		// Null-tolerant string equality: two nulls are equal, null and any string are not.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The enum goes in last, by name, and createFromParcel reads it last and turns it back
		// with valueOf.
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The three constructor strings are read first, in the order writeToParcel wrote them;
			// source is filled in last from its name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
