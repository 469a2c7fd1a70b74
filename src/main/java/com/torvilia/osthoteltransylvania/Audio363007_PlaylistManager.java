/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles queued
 * intents one at a time and reports each outcome through local broadcasts. The static
 * currentPlaylist links the steps: LOAD or setCurrentPlaylist fills it, and EXPAND and SAVE read
 * it, so those two need an earlier load. setStatus stores each status both in a field and in
 * SharedPreferences, which lets the static helpers query it from other components. CANCEL is
 * handled in onStartCommand on the main thread, because it must reach a running loader or expander
 * and cannot wait in the queue behind it.
 */
package com.torvilia.osthoteltransylvania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.torvilia.osthoteltransylvania.Playlist.PlaylistExpander.ExpandState;
import com.torvilia.osthoteltransylvania.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Audio363007_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Once set, this flag is never cleared for this service instance.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives service instances and is shared with callers through the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.";
	}
	
	public Audio363007_PlaylistManager() {
		super("Audio363007_PlaylistManager");
	}
	
    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusString = sharedPreferences.getString("STATUS", status.name());
                status = PlaylistManagerStatus.valueOf(statusString);
            }
        }
        return status;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL sets the flags here before the intent is queued; the queued copy then reaches
			// onHandleIntent, which returns without doing anything.
			if ("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.action.CANCEL"
					.equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the manager status is SAVING, so a write already in
		// progress is not cut off when the service is destroyed.
		if ((status != PlaylistManagerStatus.SAVING) && (playlistLoader != null)) {
			if ((playlistLoader.state == LoadState.LOADING) ||
					(playlistLoader.state == LoadState.SAVING)) {
				playlistLoader.state = LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) &&
				((playlistExpander.state == ExpandState.STARTED) ||
						(playlistExpander.state == ExpandState.EXPANDING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String playlist_filename = intent.getStringExtra(
						"com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent.getLongExtra(
						"com.torvilia.osthoteltransylvania.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null filename leaves the FILENAME extra out of the error broadcast.
				if ((playlist_filename == null) || ("".equals(playlist_filename))) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(playlist_filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlist_filename, maxAgeMilliseconds);
				// Cancellation is checked after loading, so a playlist that loaded while a cancel
				// arrived is thrown away.
				if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(playlist_filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastLoadedIntent = new Intent();
						broadcastLoadedIntent.setAction(
								"com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the intent is handed to
						// broadcaster.sendBroadcast.
						currentPlaylist = playlist;
						broadcastLoadedIntent.putExtra(
								"com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILENAME", playlist_filename);
						broadcastLoadedIntent.putExtra(
								"com.torvilia.osthoteltransylvania.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastLoadedIntent);
					}
					return;
				}
				// The status sent here was set by loadPlaylist to STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent broadcastNotLoadedIntent = new Intent();
				broadcastNotLoadedIntent.setAction(
						"com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastNotLoadedIntent.putExtra(
						"com.torvilia.osthoteltransylvania.PlaylistManager.extra.STATUS", status.name());
				broadcastNotLoadedIntent.putExtra(
						"com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILENAME",
						playlist_filename);
				broadcaster.sendBroadcast(broadcastNotLoadedIntent);
				return;
			}
			if ("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				Playlist newPlaylist;
				// Absent ids default to 0, which Resources.getStringArray rejects with a
				// NotFoundException.
				int filesResId = intent.getIntExtra(
						"com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.torvilia.osthoteltransylvania.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.torvilia.osthoteltransylvania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.torvilia.osthoteltransylvania.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra(
						"com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, since "".equals(null) is false, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!("".equals(fileName)))
						&& intent.getBooleanExtra(
								"com.torvilia.osthoteltransylvania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelRequested) {
					newPlaylist = null;
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand == null) {
					newPlaylist = null;
				}
				else {
					newPlaylist = null;
					Resources resources = this.getResources();
					if (resources == null) {
						newPlaylist = null;
					}
					else {
						// The expander is kept in a field so a CANCEL handled on the main thread
						// can stop it during expand.
						playlistExpander = (new Playlist.PlaylistExpander(
							playlistToExpand.id, playlistToExpand.name));
						if (playlistExpander != null) {
							final String[] filesArray = resources.getStringArray(filesResId);
							final String[] titlesArray = resources.getStringArray(titlesResId);
							final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							// Play mode, position, index and flags are copied so the expanded
							// playlist keeps the playback state.
							playlistExpander.playMode = playlistToExpand.playMode;
							playlistExpander.currentPosition = playlistToExpand.currentPosition;
							playlistExpander.currentIndex = playlistToExpand.currentIndex;
							playlistExpander.flags = playlistToExpand.flags;
							newPlaylist = playlistExpander.expand(
								filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// Checked after expanding because a cancel can arrive while expand runs.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	                return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					// AudioService receives the pre-expansion playlist, and currentPlaylist
					// switches to the new one only after that call.
					AudioService.playlistExpanded(playlistToExpand);
					if (newPlaylist != null) {
						Intent broadcastLoadedIntent = new Intent();
						broadcastLoadedIntent.setAction(
								"com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastLoadedIntent.putExtra(
								"com.torvilia.osthoteltransylvania.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(broadcastLoadedIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers see that result
					// before any save status.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if ("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set first so onDestroy does not cancel the loader that does the write.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILENAME"));
				return;
			}
			if ("com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is stored in a field so onStartCommand and onDestroy can cancel it.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The start time is taken before loading, and age is that time minus the file's
				// timestamp. Example: with a one-day limit of 86,400,000 ms, a file written two
				// days earlier has an age of 172,800,000 and is STALE. A timestamp in the future
				// also counts as stale, and a limit of 0 or less turns the check off.
				long connectionTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A load that was cancelled without failing leaves the status at LOADING and
				// returns null.
				if (!playlistLoader.isCancelled() &&
						!(playlistLoader.state == LoadState.FAILED)) {
					long ageMillis = connectionTimeMillis - playlistLoader.timestampMillis;
					if ((maxAgeMillis > 0) &&
						((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						playlist = null;
						setStatus(PlaylistManagerStatus.STALE);
					}
					else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
				else if (playlistLoader.state == LoadState.FAILED) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFound) {
				playlist = null;
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		// The playlist is wrapped in a loader whose state moves from SAVING to FINISHED or FAILED.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.state = LoadState.SAVING;
			DataOutputStream dos = null;
			try {
				FileOutputStream fileOutputStream = this.openFileOutput(filename,
						Context.MODE_PRIVATE);
				// The buffered stream is flushed and then closed in the finally block. An
				// IOException from opening, writing or flushing reaches the outer catch, which
				// reports ERROR_SAVING.
				dos = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
				playlistLoader.write(dos);
				playlistLoader.state = LoadState.FINISHED;
			} catch (IOException e) {
				playlistLoader.state = LoadState.FAILED;
				throw e;
			} finally {
				if (dos != null) {
					try {
						dos.flush();
					} catch (IOException e) {
						throw e;
					} finally {
						dos.close();
					}
				}
			}
			// SAVED is broadcast only after the stream has been closed without an error.
			setStatus(PlaylistManagerStatus.SAVED);
			Intent broadcastPlaylistSavedIntent = new Intent();
			broadcastPlaylistSavedIntent.setAction(
					"com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastPlaylistSavedIntent.putExtra(
					"com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILENAME",
					filename);
			broadcaster.sendBroadcast(broadcastPlaylistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, and it carries the filename and
	 * playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(
				"com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.ERROR");
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastErrorIntent.putExtra(
				"com.torvilia.osthoteltransylvania.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastErrorIntent.putExtra(
					"com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastErrorIntent.putExtra(
					"com.torvilia.osthoteltransylvania.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastErrorIntent);
	}

    /**
     * Builds an explicit intent for this service. The max age of 0 turns off the staleness check,
     * so any readable saved file loads.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(
                "com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.action.LOAD", null, context,
                Audio363007_PlaylistManager.class);
        loadIntent.putExtra(
                "com.torvilia.osthoteltransylvania.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra(
                "com.torvilia.osthoteltransylvania.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
    
    /**
     * These helpers read the persisted status, so they work from any component without a service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return ((status == PlaylistManagerStatus.LOADING)
                || (status == PlaylistManagerStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return ((status == PlaylistManagerStatus.SAVING)
                || (status == PlaylistManagerStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistManagerStatus managerStatus) {
        this.status = managerStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", managerStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

}
