/*
 * Lists one album's tracks, plays a tapped track and shows a track info dialog from a row's
 * context menu. On create it asks Audio361968_PlaylistManager to load the saved playlist file. The
 * manager's broadcasts either install the loaded playlist or start an expansion from resource
 * arrays that is saved back to the same file. Track info runs as a chain. The context menu stores
 * pendingItem and shows a progress dialog, and onPrepareDialog then starts a task chosen by the
 * item's kind. The nested callbacks fill the info fields, close the progress dialog and open the
 * info dialog, whose contents survive recreation through the saved instance state.
 */
package com.mivorio.musik.instrumental;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows album 361968's playlist, which Audio361968_PlaylistManager loads, or else expands from
 * the track arrays and saves. A tapped track plays through AudioService; a row's context menu
 * offers its track info.
 */
public class Audio361968 extends MivorioActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
	/**
	 * Dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog branch
	 * on them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Both loaded on create and written after an expansion, so an expanded playlist is found by
	 * the next load.
	 */
	private static final String PLAYLIST_FILE = "Audio361968_playlist.json";
	/**
	 * Prefix for the manager's actions and broadcasts. The receiver's filter and the expand intent
	 * both build on it.
	 */
	private static final String MANAGER = "com.mivorio.musik.instrumental.Audio361968.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.musik.instrumental.PlaylistManager.extra.";

	/* Track info dialog contents, filled by ShoutcastCallback, TrackInfoCallback and TrackInfoFallback */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoDetails;
	String infoDescription;
	/**
	 * Only when true does onPrepareDialog fill the info view. The dialog's OK and cancel handlers
	 * clear it, and it is saved so a recreated activity can refill the dialog.
	 */
	boolean trackInfoReady;
	/**
	 * Kept across recreation. It is read from the view only while the dialog is filled, and reset
	 * to 0 for each new track.
	 */
	int trackInfoScrollY;
	/** The live stream that last answered badly, which is not asked again. */
	volatile String streamError;

	/* Track info request in progress */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Used to post the dialog changes so they run after onPrepareDialog has returned, not inside
	 * it.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private RecyclerView trackList;
	private View trackInfoView;
	private AudioService audioService;

	/**
	 * PLAYLIST_NOT_LOADED triggers an expansion. LOADED and EXPANDED both take the manager's
	 * current playlist and replace the list adapter, but only when that playlist is non-null.
	 */
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				expandPlaylist();
			} else if (Audio361968_PlaylistManager.getCurrentPlaylist() != null)
			{
				playlist = Audio361968_PlaylistManager.getCurrentPlaylist();
				trackList.setAdapter(new PlaylistAdapter(Audio361968.this, Audio361968.this, Audio361968.this, playlist, R.layout.audio_list_row_audio361975));
			}
		}
	};

	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// audioService stays null until binding completes, and onTrackClick ignores taps until
			// then.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioService = null;
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio361968_activity_title);
		trackList = findViewById(R.id.recycler);
		trackList.setLayoutManager(new LinearLayoutManager(this));
		// Only the info dialog's contents are restored. pendingItem and pendingTask start empty in
		// a new instance.
		if (savedInstanceState != null)
		{
			trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoGenre = savedInstanceState.getString("TrackInfoGenre");
			infoDetails = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
		// Binding creates the service if needed, so playback is ready by the time the playlist
		// arrives.
		bindService(new Intent("com.mivorio.musik.instrumental.audio.action.START", null, this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
		// The answer comes back as one of the three broadcasts registered above.
		startService(Audio361968_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The scroll is read from the live view only while the dialog shows content. Otherwise the
		// last stored value is saved.
		if (trackInfoReady && trackInfoView != null)
		{
			trackInfoScrollY = trackInfoView.getScrollY();
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoReady);
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoGenre", infoGenre);
		savedInstanceState.putString("TrackInfoShoutcast", infoDetails);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	}

	@Override
	protected void onDestroy()
	{
		// The running task is cancelled first, so a late result does not reach a finished
		// activity.
		if (pendingTask != null) pendingTask.cancel(true);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
		unbindService(playerConnection);
		super.onDestroy();
	}

	/**
	 * Installs an empty playlist under a fixed id and this class's name as owner. It then asks the
	 * manager to fill it from the four resource arrays and save it to PLAYLIST_FILE.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio361968/playlist_828578_670689_361968";
		builder.owner = getClass().getName();
		Audio361968_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio361968_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio361968_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio361968_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio361968_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio361968_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	@Override
	public void onTrackClick(int position)
	{
		// Taps are dropped until the service is bound, the playlist has arrived and the playlist
		// allows play at that position.
		if (audioService != null && playlist != null && playlist.canPlayAt(position))
		{
			audioService.setPlaylist(playlist);
			audioService.setPlayOnLoad(false);
			// The play action comes from the service itself, and the tapped index travels as an
			// extra.
			Intent play = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			play.putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", position);
			startService(play);
		}
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position)
	{
		// With no playlist or no item at that position, no menu entry is added.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6 marks this entry, and the item id carries the row position. For example, row
			// 4 gives id 4, which onContextItemSelected uses to look up the item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Entries from other groups go to the default handling.
		if (item.getGroupId() != 6) return super.onContextItemSelected(item);
		pendingItem = playlist.getItem(item.getItemId());
		showDialog(GETTING_TRACK_INFO_DIALOG);
		return true;
	}

	/** Shows a live stream's stats; the empty info shows the item alone. */
	void showTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		removeDialog(GETTING_TRACK_INFO_DIALOG);
		pendingTask = null;
		pendingItem = null;
		// The empty info is matched by identity, so only the shared ShoutcastInfo.empty() instance
		// counts as unknown.
		boolean known = info != null && info != ShoutcastInfo.empty();
		// For example, item "Intro" with stream title "Live Set" gives "Intro\n\nLive Set". An
		// empty stream title leaves "Intro".
		infoTitle = known && info.getTitle().length() > 0 ? item.title + "\n\n" + info.getTitle() : item.title;
		// Five lines: online or offline status, current and unique listeners, peak, max and
		// bitrate. online counts as online for any non-zero value. Without known info the section
		// is empty and hidden.
		infoDetails = known ? getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ "\n" + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ "\n" + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ "\n" + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ "\n" + getString(R.string.metadata_bitrate, info.bitrate) : "";
		// Cleared so an earlier file track's tags do not show for a stream.
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoDescription = item.description;
		trackInfoScrollY = 0;
		trackInfoReady = true;
		showDialog(TRACK_INFO_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == TRACK_INFO_DIALOG)
		{
			// Reinflated on each create, so trackInfoView always points at the current dialog's
			// view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener close = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					trackInfoReady = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, close).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							trackInfoReady = false;
						}
					}).create();
		}
		if (id == GETTING_TRACK_INFO_DIALOG)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (pendingTask != null) pendingTask.cancel(true);
					pendingTask = null;
					pendingItem = null;
					removeDialog(GETTING_TRACK_INFO_DIALOG);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// The info view is filled only when the fields are ready. Otherwise a restored dialog
		// shows the layout as inflated.
		if (id == TRACK_INFO_DIALOG && trackInfoReady)
		{
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle);
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			// The year section always gets null, so it stays hidden.
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
			showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoDetails);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
			// Restores the saved scroll after the texts are set, so the content height is known.
			trackInfoView.scrollTo(0, trackInfoScrollY);
		} else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			final AudioItem item = pendingItem;
			// pendingItem is not saved, so a progress dialog restored in a new instance lands
			// here. It is closed and a toast is shown instead.
			if (item == null)
			{
				handler.post(new TrackInfoUnavailable(this));
			} else if (item.source.isLive())
			{
				// A stream whose url equals streamError gets the empty info and no new request.
				if (item.url.equals(streamError))
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					});
					return;
				}
				// pendingTask is set before execute, so the progress dialog's cancel handler can
				// stop it.
				ShoutcastTask task = new ShoutcastTask(new ShoutcastCallback(this, item));
				pendingTask = task;
				task.execute(item.url);
			} else if (item.isAsset())
			{
				try
				{
					// If openFd throws, no task is created and the fallback shows the item's own
					// title and description.
					AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
					task.execute(getAssets().openFd(Playlist.assetPath(playlist.folder, item.url)));
					// Assigned only after execute succeeds. The asset path comes from the
					// playlist's folder and the item's url.
					pendingTask = task;
				} catch (IOException e)
				{
					handler.post(new TrackInfoFallback(this, item));
				}
			} else
			{
				// Any item that is neither live nor an asset is read by url.
				UrlInfoTask task = new UrlInfoTask(new TrackInfoCallback(this, item));
				pendingTask = task;
				task.execute(item.url);
			}
		}
	}

	private void showSection(int headingId, int lineId, int textId, String text)
	{
		// A section is hidden when its text is null or empty. For example, an empty infoArtist
		// hides the artist heading, line and text.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView view = trackInfoView.findViewById(textId);
		view.setText(text);
		view.setVisibility(visibility);
	}

	/**
	 * Static nested callbacks hold the activity explicitly as outer, together with the item the
	 * request was made for.
	 */
	static final class ShoutcastCallback
		implements ShoutcastTask.TrackCallback
	{
		final Audio361968 outer;
		final AudioItem item;

		ShoutcastCallback(Audio361968 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackData(ShoutcastInfo info)
		{
			// Hands the fetched info to the outer instance for this item.
			outer.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String html, int code)
		{
			// Only codes -3 and -1 are kept as the stream error; all others are dropped.
			switch (code)
			{
				default:
					return;

				case -3:
				case -1:
					outer.streamError = html;
					break;
			}
		}
	}

	/**
	 * Used by both the asset and url tasks. The item supplies the title and description, and the
	 * task supplies only the tags.
	 */
	static final class TrackInfoCallback
		implements InfoCallback
	{
		final Audio361968 outer;
		final AudioItem item;

		TrackInfoCallback(Audio361968 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// The progress dialog is removed first, so it closes before the info dialog opens.
			outer.removeDialog(GETTING_TRACK_INFO_DIALOG);
			outer.pendingTask = null;
			outer.infoTitle = item.title;
			// With null info, artist, album and genre become empty strings rather than null. Title and
			// description always come from the item.
			if (info != null)
			{
				outer.infoArtist = info.artist;
				outer.infoAlbum = info.album;
				outer.infoGenre = info.genre;
			} else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoDetails = "";
			outer.infoDescription = item.description;
			outer.trackInfoScrollY = 0;
			// trackInfoReady is set before the track info dialog is shown.
			outer.trackInfoReady = true;
			outer.pendingItem = null;
			outer.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Posted when an asset cannot be opened. No task is involved.
	 */
	static final class TrackInfoFallback
		implements Runnable
	{
		final Audio361968 outer;
		final AudioItem item;

		TrackInfoFallback(Audio361968 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Fills the info from the item alone: artist, album, genre and details are empty strings.
			// It then shows the track info dialog.
			outer.removeDialog(GETTING_TRACK_INFO_DIALOG);
			outer.pendingTask = null;
			outer.pendingItem = null;
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoDetails = "";
			outer.infoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.trackInfoReady = true;
			outer.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Leaves the info fields and trackInfoReady as they are, so no stale dialog opens.
	 */
	static final class TrackInfoUnavailable
		implements Runnable
	{
		final Audio361968 outer;

		TrackInfoUnavailable(Audio361968 activity)
		{
			outer = activity;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(GETTING_TRACK_INFO_DIALOG);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
