/*
 * Lists the current playlist's titles, binds to AudioCacheService for downloads and shows track
 * info in dialogs. In onCreate it registers a local receiver for the playlist manager's broadcasts
 * and starts a load unless one is already running. A PLAYLIST_NOT_LOADED answer makes it build a
 * new playlist from four resource arrays through an expand request. Any other answer refills the
 * titles from the current playlist. A long tap picks an info source by track type and cache state.
 * Each result that is shown fills the six trackInfo fields, composes trackInfoText, drops the old
 * dialog 2 and shows it again, and cancels any stream fetch still held in trackInfoTask.
 */
package com.torvilia.osthoteltransylvania;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The launcher activity: lists the playlist's titles under a cover, downloads a track on a tap
 * and shows its track info on a long tap. Dialog 3 shows while track info is fetched, dialog 2
 * shows it.
 */
public class Audio363007 extends Activity {
	
	/**
	 * Holds the html passed to StreamInfoListener.onError for codes -3 and -1; other codes leave
	 * it as it was.
	 */
	String lastBadHtml;
	/**
	 * The six trackInfo fields are filled together by showStreamInfo, FileInfoCallback or
	 * ShowItemInfo and read only by composeTrackInfoText; an empty string stands for a value the
	 * source did not give.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Set true each time dialog 2 is shown; nothing in this class sets it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * The message of dialog 2, read only when onCreateDialog builds that dialog, so it must be
	 * composed before showDialog(2).
	 */
	private String trackInfoText = "";
	/**
	 * The running stream status fetch, or null; cancelTrackInfoTask cancels it and clears it.
	 */
	private UrlTrackInfoTask trackInfoTask;
	/**
	 * Null until the service connects and again after it disconnects, so every use checks it
	 * first.
	 */
	private AudioCacheController audioCache;
	/**
	 * Titles in playlist order, so a list position is also an index into the current playlist's
	 * items.
	 */
	private ArrayAdapter<String> trackTitles;
	
	/**
	 * Runs on the main thread for the three actions registered in onCreate.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intent.getAction())) {
				// Nothing saved yet, or unreadable: fill a new playlist from the resources and save it.
				Audio363007_PlaylistManager.setCurrentPlaylist(new Playlist("main", getString(R.string.app_name)));
				// Names the four resource arrays, read in parallel, and saves the result under
				// "playlist", the same name that the load in onCreate reads.
				Intent expandIntent = new Intent(
						"com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.action.EXPAND", null,
						Audio363007.this, Audio363007_PlaylistManager.class);
				expandIntent.putExtra("com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
				expandIntent.putExtra("com.torvilia.osthoteltransylvania.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
				expandIntent.putExtra("com.torvilia.osthoteltransylvania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
				expandIntent.putExtra("com.torvilia.osthoteltransylvania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
				expandIntent.putExtra("com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILENAME", "playlist");
				expandIntent.putExtra("com.torvilia.osthoteltransylvania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expandIntent);
				// Leaves the list untouched; only LOADED and EXPANDED broadcasts reach the refill
				// below.
				return;
			}
			// Clears first so that repeated broadcasts do not add the titles twice.
			trackTitles.clear();
			for (AudioItem item : Audio363007_PlaylistManager.getCurrentPlaylist().items) {
				trackTitles.add(item.title);
			}
		}
	};
	
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Unchecked cast: the binder must be a ServiceBinder wrapping an AudioCacheService.
			AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Selects the cache before publishing the service in audioCache, so a tap never
			// reaches a service with no cache chosen.
			service.switchCache("audio_cache", false);
			audioCache = service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio363007);
		// Created before the receiver is registered below, so playlistReceiver never finds
		// trackTitles null.
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView trackList = findViewById(R.id.track_list);
		trackList.setAdapter(trackTitles);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps made before the service connects are dropped.
				if (audioCache != null) {
					audioCache.download(Audio363007_PlaylistManager.getCurrentPlaylist().items.get(position).file);
				}
			}
		});
		trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(Audio363007_PlaylistManager.getCurrentPlaylist().items.get(position));
				// Returning true consumes the long tap, so the short-tap listener does not also
				// start a download.
				return true;
			}
		});
		IntentFilter filter = new IntentFilter(
				"com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		// An intent matches only if the filter lists every category it carries, so broadcasts that
		// add CATEGORY_DEFAULT still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Skipped while a load or expand is already running, so a second onCreate does not queue
		// another load.
		if (!Audio363007_PlaylistManager.isLoadingOrExpanding(this)) {
			startService(Audio363007_PlaylistManager.createLoadIntent(this, "playlist"));
		}
		// The binding creates the service if needed; audioCache stays null until
		// onServiceConnected runs.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the register and bind in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}
	
	/**
	 * A stream's info comes from its status page, a cached file's from its tags; any other track
	 * shows its title and description only.
	 */
	private void showTrackInfo(final AudioItem item) {
		// The result handlers remove this progress dialog with removeDialog(3).
		showDialog(3);
		if ("stream".equals(item.trackType)) {
			// Kept in trackInfoTask so that a later info display can cancel this fetch.
			trackInfoTask = new UrlTrackInfoTask(new StreamInfoListener(this, item));
			trackInfoTask.execute(item.file);
		}
		else if ((audioCache != null) && audioCache.isCached(item.file)) {
			// Read on the main thread, where audioCache was just checked, and before the
			// background work starts.
			final String path = audioCache.getPath(item.file);
			new AsyncTask<Void, Void, PlaylistInfo>() {
				// Written in doInBackground and read in onPostExecute, which AsyncTask runs after
				// it.
				private boolean failed;

				@Override
				protected PlaylistInfo doInBackground(Void... none) {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(path);
						String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
						// When all three tags are absent the result is null, which
						// FileInfoCallback shows as empty tags, not as an error.
						if ((artist == null) && (album == null) && (year == null)) {
							return null;
						}
						// A single missing tag becomes "": an artist "X" with no album or year
						// gives ("X", "", "").
						return new PlaylistInfo(artist != null ? artist : "", album != null ? album : "",
								year != null ? year : "");
					} catch (RuntimeException e) {
						// An unreadable file makes setDataSource throw, for example
						// IllegalArgumentException, and this gives a toast instead of dialog 2.
						failed = true;
						return null;
					} finally {
						try {
							// Frees the native retriever on every path; an exception from release
							// itself is ignored.
							retriever.release();
						} catch (Exception e) {
							// Nothing is left to free.
						}
					}
				}

				@Override
				protected void onPostExecute(PlaylistInfo info) {
					// Runs on the main thread, so it may touch the dialogs.
					if (failed) {
						new ShowInfoError(Audio363007.this).run();
					}
					else {
						new FileInfoCallback(Audio363007.this, item).onPlaylistInfo(info);
					}
				}
			}.execute();
		}
		else {
			// Neither a stream nor a cached file, including when the service is not bound: shows
			// title and description at once.
			new ShowItemInfo(this, item).run();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog reuses a built dialog until removeDialog drops it, so the message of dialog 2
		// changes only after a removal.
		if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			return progressDialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		// Any other id goes to Activity's own handling.
		return super.onCreateDialog(id);
	}
	
	/**
	 * Shows the stream's song playing now in dialog 2, the way FileInfoCallback shows a file's tags.
	 */
	static void showStreamInfo(Audio363007 activity, AudioItem item, TrackData trackData) {
		// Removes the progress dialog, fills the fields, then shows dialog 2; a stream gives no
		// artist, album or year.
		activity.removeDialog(3);
		removeTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// The status page's song title goes into the shoutcast slot of the text.
		activity.trackInfoShoutcast = trackData.songTitle;
		activity.trackInfoDescription = item.description;
		composeTrackInfoText(activity);
		activity.showingTrackInfo = true;
		// Also clears trackInfoTask for the task that delivered this result.
		cancelTrackInfoTask(activity);
		activity.showDialog(2);
	}
	
	/**
	 * Composes dialog 2's text from the six trackInfo fields.
	 */
	static void composeTrackInfoText(Audio363007 activity) {
		// The track_info_text format takes six arguments in this order: title, artist, album,
		// year, shoutcast, description.
		activity.trackInfoText = activity.getString(R.string.track_info_text, activity.trackInfoTitle,
				activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear,
				activity.trackInfoShoutcast, activity.trackInfoDescription);
	}
	
	/**
	 * Drops the previous dialog 2, so the next showDialog(2) builds it with the new text.
	 */
	static void removeTrackInfoDialog(Audio363007 activity) {
		activity.removeDialog(2);
	}
	
	/**
	 * Cancels a status page fetch still running, so its late answer does not replace this info.
	 */
	static void cancelTrackInfoTask(Audio363007 activity) {
		if (activity.trackInfoTask != null) {
			// cancel(true) also interrupts the worker thread if the fetch is still running.
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
		}
	}

	/**
	 * Ties a status fetch to the item it was started for and sends its result to this activity.
	 */
	static final class StreamInfoListener implements UrlTrackInfoTask.TrackListener {
	
		final Audio363007 outer;
		final AudioItem item;
	
		StreamInfoListener(Audio363007 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackData trackInfo) {
			showStreamInfo(outer, item, trackInfo);
		}

		@Override
		public final void onError(String html, int errorCode) {
		    // Codes -3 and -1 store the html; any other code changes nothing.
		    switch (errorCode) {
	    
		        case -3:
		        case -1:
		            outer.lastBadHtml = html;
					break;
	    
		    }

		}

	}

	/**
	 * Shows a cached file's tags; a null info gives empty artist, album and year.
	 */
	static final class FileInfoCallback implements PlaylistInfoCallback {
	
		final Audio363007 outer;
		final AudioItem item;
	
		FileInfoCallback(Audio363007 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
	        outer.removeDialog(3);
	        removeTrackInfoDialog(outer);
	        outer.trackInfoTitle = item.title;
	        if (playlistInfo != null) {
	            outer.trackInfoArtist = playlistInfo.artist;
	            outer.trackInfoAlbum = playlistInfo.album;
	            outer.trackInfoYear = playlistInfo.year;
	        }
	        else {
	            outer.trackInfoArtist = "";
	            outer.trackInfoAlbum = "";
	            outer.trackInfoYear = "";
	        }
	        // A file has no stream song title, so this clears any value left by an earlier stream.
	        outer.trackInfoShoutcast = "";
	        outer.trackInfoDescription = item.description;
	        composeTrackInfoText(outer);
	        outer.showingTrackInfo = true;
	        // Stops a stream fetch from an earlier long tap so that its late answer cannot replace
	        // this dialog.
	        cancelTrackInfoTask(outer);
	        outer.showDialog(2);
		}
	}

	/**
	 * Shows the item's title and description synchronously on the main thread.
	 */
	static final class ShowItemInfo implements Runnable {
	
		final Audio363007 outer;
		final AudioItem item;
	
		ShowItemInfo(Audio363007 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			removeTrackInfoDialog(outer);
	        cancelTrackInfoTask(outer);
	        outer.trackInfoTitle = item.title;
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
	        outer.trackInfoShoutcast = "";
	        outer.trackInfoDescription = item.description;
	        composeTrackInfoText(outer);
	        outer.showingTrackInfo = true;
	        outer.showDialog(2);
		}

	}

	/**
	 * When tag reading fails it only removes the progress dialog and shows a long toast; dialog 2
	 * and the fields stay as they were.
	 */
	static final class ShowInfoError implements Runnable {
	
		final Audio363007 outer;
	
		ShowInfoError(Audio363007 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}

	}

}
