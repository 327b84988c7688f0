/*
 * Binds a Playlist to RecyclerView rows: the item count and row contents are read from the
 * playlist field, and setPlaylist swaps the playlist and redraws every row. Each holder gets its
 * click and context-menu listeners once, at creation, and they report the holder's adapter
 * position at the moment of the event. A row's look follows the playlist's current index and
 * player state. addCacheItems is a static helper that fills a row's context menu for a track's
 * cache entry, using menu groups as action codes.
 */
package com.mivorio.musik.instrumental;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in the given row layout: title and description, the current row
 * activated and the playing row selected. Rows report clicks and fill their context menu through
 * the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnTrackContextListener
	{
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	static class Row extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		Row(View view)
		{
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayout;
	/**
	 * May be null: getItem then gives null and getItemCount 0, so onBindViewHolder, which reads it
	 * unchecked, is never reached without a playlist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, because nothing here tells which items changed.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final Row row = new Row(inflater.inflate(rowLayout, parent, false));
		row.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is read at tap time and not at bind time, because RecyclerView
				// reuses this holder for other tracks as the list scrolls.
				clickListener.onTrackClick(row.getAdapterPosition());
			}
		});
		row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextListener.onTrackContextMenu(menu, row.getAdapterPosition());
			}
		});
		return row;
	}

	@Override
	public void onBindViewHolder(Row row, int position)
	{
		AudioItem item = playlist.getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
		// Activated marks the current track whatever the player does, and selected also needs
		// Playing or Preparing. With current index 2 and state Paused, row 2 is activated but not
		// selected.
		boolean current = position == playlist.getCurrentIndex();
		row.itemView.setActivated(current);
		row.itemView.setSelected(current && (playlist.playerState == AudioService.PlayerState.Playing
				|| playlist.playerState == AudioService.PlayerState.Preparing));
	}

	/**
	 * Adds the cache actions that fit a downloadable track's cache state; the group is the action
	 * that onContextItemSelected takes, the item id the position.
	 */
	static void addCacheItems(ContextMenu menu, int position, CacheItem cached)
	{
		CacheItem.CacheState state = cached.state;
		// A queued or running download offers only cancel (13), and the early return keeps every
		// other action off the menu.
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
		{
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			return;
		}
		boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
		boolean paused = state == CacheItem.CacheState.PAUSED;
		// Exactly one start action is added: pause when playing, resume when paused, play for a
		// pinned file, and otherwise both download choices. A pinned, paused track therefore gets
		// resume, stop, rewind and delete.
		if (playing)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else if (paused)
		{
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else if (cached.pinned)
		{
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		} else
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (playing || paused) menu.add(17, position, 0, R.string.audio_context_menu_stop);
		// Rewind also shows for an idle track whose progress is above zero.
		if (playing || paused || cached.progress > 0) menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		if (cached.pinned) menu.add(19, position, 0, R.string.audio_context_menu_delete);
	}
}
