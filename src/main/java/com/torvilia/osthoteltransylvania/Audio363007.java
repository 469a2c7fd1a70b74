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

/**
 * The launcher activity: lists the playlist's titles under a cover, downloads a track on a tap
 * and shows its track info on a long tap. Dialog 3 shows while track info is fetched, dialog 2
 * shows it.
 */
public class Audio363007 extends Activity {
	
	String lastBadHtml;
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	boolean showingTrackInfo;
	private String trackInfoText = "";
	private UrlTrackInfoTask trackInfoTask;
	private AudioCacheController audioCache;
	private ArrayAdapter<String> trackTitles;
	
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intent.getAction())) {
				// Nothing saved yet, or unreadable: fill a new playlist from the resources and save it.
				Audio363007_PlaylistManager.setCurrentPlaylist(new Playlist("main", getString(R.string.app_name)));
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
				return;
			}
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
			AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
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
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView trackList = (ListView) findViewById(R.id.track_list);
		trackList.setAdapter(trackTitles);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (audioCache != null) {
					audioCache.download(Audio363007_PlaylistManager.getCurrentPlaylist().items.get(position).file);
				}
			}
		});
		trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(Audio363007_PlaylistManager.getCurrentPlaylist().items.get(position));
				return true;
			}
		});
		IntentFilter filter = new IntentFilter(
				"com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		if (!Audio363007_PlaylistManager.isLoadingOrExpanding(this)) {
			startService(Audio363007_PlaylistManager.createLoadIntent(this, "playlist"));
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}
	
	/**
	 * A stream's info comes from its status page, a cached file's from its tags; any other track
	 * shows its title and description only.
	 */
	private void showTrackInfo(final AudioItem item) {
		showDialog(3);
		if ("stream".equals(item.trackType)) {
			trackInfoTask = new UrlTrackInfoTask(new Audio363007$16(this, item));
			trackInfoTask.execute(item.file);
		}
		else if ((audioCache != null) && audioCache.isCached(item.file)) {
			final String path = audioCache.getPath(item.file);
			new AsyncTask<Void, Void, PlaylistInfo>() {
				private boolean failed;

				@Override
				protected PlaylistInfo doInBackground(Void... none) {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(path);
						String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
						if ((artist == null) && (album == null) && (year == null)) {
							return null;
						}
						return new PlaylistInfo(artist != null ? artist : "", album != null ? album : "",
								year != null ? year : "");
					} catch (RuntimeException e) {
						failed = true;
						return null;
					} finally {
						try {
							retriever.release();
						} catch (Exception e) {
							// Nothing is left to free.
						}
					}
				}

				@Override
				protected void onPostExecute(PlaylistInfo info) {
					if (failed) {
						new Audio363007$19(Audio363007.this).run();
					}
					else {
						new Audio363007$17(Audio363007.this, item).onPlaylistInfo(info);
					}
				}
			}.execute();
		}
		else {
			new Audio363007$18(this, item).run();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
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
		return super.onCreateDialog(id);
	}
	
	/**
	 * Shows the stream's song playing now in dialog 2, the way Audio363007$17 shows a file's tags.
	 */
	static void access$3300(Audio363007 activity, AudioItem item, TrackData trackData) {
		activity.removeDialog(3);
		access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = trackData.songTitle;
		activity.trackInfoDescription = item.description;
		access$5100(activity);
		activity.showingTrackInfo = true;
		access$5500(activity);
		activity.showDialog(2);
	}
	
	/**
	 * Composes dialog 2's text from the six trackInfo fields.
	 */
	static void access$5100(Audio363007 activity) {
		activity.trackInfoText = activity.getString(R.string.track_info_text, activity.trackInfoTitle,
				activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear,
				activity.trackInfoShoutcast, activity.trackInfoDescription);
	}
	
	/**
	 * Drops the previous dialog 2, so the next showDialog(2) builds it with the new text.
	 */
	static void access$5300(Audio363007 activity) {
		activity.removeDialog(2);
	}
	
	/**
	 * Cancels a status page fetch still running, so its late answer does not replace this info.
	 */
	static void access$5500(Audio363007 activity) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
		}
	}

}
