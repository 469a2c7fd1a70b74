/*
 * Holds the in-memory map of audio cache items for the current cache file, starts downloader,
 * loader, saver and updater services by intent, and turns their local broadcasts into map changes
 * and broadcasts of its own. Commands come through onStartCommand or the public methods, and
 * answers reach the four inner receivers registered in onCreate. currentFile, savingFile and
 * loadingFile name the cache file in use, the one being written and the one being read. A load
 * asked for during a save waits in queuedFile. activeDownloads counts started downloads; when it
 * reaches zero, any pending save runs and the foreground notification is dropped.
 */
package com.torvilia.osthoteltransylvania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.torvilia.osthoteltransylvania.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every instance method below acts on cacheMap. When cacheMap is null, most of them return false,
 * an empty item or an empty path, or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheController {
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads started by download() that have not yet answered. It rises just before
	 * startForeground. It falls when a DOWNLOADED, CANCELLED or ERROR answer arrives for a pending
	 * URI, or from the downloader for the current file. It is clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Source URIs whose downloads count as this service's. The set is null rather than empty: each
	 * removal that empties it sets it back to null, and addPendingDownload creates it again.
	 * isPending reads it to tell this service's answers from other answers.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the cache file whose map is cacheMap. It is empty until switchCache runs, and it is
	 * the fallback for SAVE_CACHE and LOAD_CACHE when they carry no FILENAME extra.
	 */
	String currentFile = "";
	/**
	 * File a saver is writing. A non-empty value means a save is running: a second save of the
	 * same file is skipped and LOAD_CACHE is deferred into queuedFile. Any saver answer for this
	 * file clears it.
	 */
	private String savingFile;
	/**
	 * File a loader is reading. Loader CANCELLED, FILE_NOT_FOUND and ERROR answers for any other
	 * file are ignored, and loadFile will not restart a load of this name.
	 */
	private String loadingFile;
	/**
	 * Load deferred while a save runs. The saver receiver starts it once SAVED, CANCELLED or ERROR
	 * arrives for savingFile. Only one name is held, so a later LOAD_CACHE during the same save
	 * replaces it.
	 */
	private String queuedFile = "";
	/**
	 * Wall-clock times compared by hasUnsavedChanges. A change at 1000 with a save at 900 leaves
	 * changes pending. A later SAVED stamped at 1200 clears them. Both start at 0, so nothing is
	 * due before the first change.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by each status change of the current map and by each load or merge taken into it.
	 */
	private long lastChangeTime;

	/**
	 * Maps keyed by cache file name, shared by all instances and created on first registration. It
	 * is a ConcurrentHashMap, which rejects null keys and values, so registerCache removes an
	 * entry instead of storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	LocalBroadcastManager localBroadcastManager;
	/**
	 * The map for currentFile. It is replaced by switchCache and mergeCache, and each map that
	 * becomes current gets deleteListener and statusCallback so its changes reach this service.
	 */
	AudioCacheMap cacheMap;
	/**
	 * Extra in-process listener, told of each status change after the STATUS_CHANGE broadcast has
	 * gone out.
	 */
	private StatusListener statusListener;


	@Override
	public IBinder onBind(Intent intent) {
		// Returns a binder built around this instance, so bound clients can call the controller
		// methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from Android O on. The id matches the one
		// getNotificationBuilder uses, and low importance with no lights, vibration or badge keeps
		// progress updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Keeps a map that is already present unless it is the NO_CACHE marker; otherwise it
		// starts an empty map that reports deletions through deleteListener.
		if (cacheMap == null || cacheMap == AudioCacheMap.NO_CACHE)
		{
			cacheMap = new AudioCacheMap(deleteListener);
		}

		// Set on every create, so status changes of the current map stamp lastChangeTime and are
		// broadcast.
		cacheMap.statusListener = statusCallback;

		//register listeners
		if (downloaderReceiver == null)
		{
			// Each receiver is registered only while its field is null, and onDestroy unregisters
			// it and nulls the field again. This receiver hears the downloader's lifecycle and
			// progress broadcasts.
			IntentFilter filter = new IntentFilter("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.osthoteltransylvania.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torvilia.osthoteltransylvania.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torvilia.osthoteltransylvania.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// An empty savingFile, like an empty loadingFile below, means nothing is in
				// progress. Both are reset here and in onDestroy.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.osthoteltransylvania.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torvilia.osthoteltransylvania.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.torvilia.osthoteltransylvania.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torvilia.osthoteltransylvania.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			// Answers from the updater started by requestSetDownloaded carry KEY and PATH extras
			// instead of FROM_URI.
			IntentFilter filter = new IntentFilter("com.torvilia.osthoteltransylvania.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.torvilia.osthoteltransylvania.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.torvilia.osthoteltransylvania.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts a saver for currentFile if changes are pending. The receivers are already
		// unregistered, so its answer is not handled by this instance. startSaving registers the
		// map, so it stays in cacheMaps after cacheMap is cleared below.
		saveIfChanged();

		// Detaches the listeners so the map, which may stay in cacheMaps, no longer calls back
		// into this service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
        super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// START and SET_ITEM do nothing beyond starting the service.
		if (action.equals("com.torvilia.osthoteltransylvania.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.torvilia.osthoteltransylvania.AudioCache.action.SAVE_CACHE"))
		{
			// SAVE_CACHE falls back to currentFile when FILENAME is missing or empty. With
			// ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
			String saveFile = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
			if ((saveFile == null || saveFile.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				saveFile = currentFile;
			}
			boolean save = true;
			if (intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.ONLY_IF_CHANGED", false) == true)
			{
				save = hasUnsavedChanges();
			}
			if (save)
			{
				saveCache(saveFile);
			}
		}
		else if (action.equals("com.torvilia.osthoteltransylvania.AudioCache.action.LOAD_CACHE"))
		{
			// LOAD_CACHE uses the same fallback to currentFile as SAVE_CACHE.
			String loadFile = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
			if ((loadFile == null || loadFile.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				loadFile = currentFile;
			}
			// While a save runs, the load waits for its answer.
			if (savingFile != null && savingFile.length() > 0)
			{
				queuedFile = loadFile;
			}
			else
			{
				loadFile(loadFile);
			}
		}
		else if (action.equals("com.torvilia.osthoteltransylvania.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.torvilia.osthoteltransylvania.AudioCache.action.DOWNLOAD"))
		{
			// OVERWRITE defaults to false, so an item that is already cached with its file on disk
			// is reported as ALREADY_IN_CACHE and not fetched again.
			String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.torvilia.osthoteltransylvania.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI");
			deleteCached(fromUri);
		}
		// START_NOT_STICKY: after being killed, the system recreates the service only if start
		// intents are still waiting to be delivered.
		return START_NOT_STICKY;
	}
	/**
	 * Saves to currentFile only when a change is newer than the last save. startSaving then skips
	 * an empty currentFile, or currentFile if it is already being saved.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentFile, cacheMap);
		}
	}
	/**
	 * Needs a non-empty file and a map. It registers the map under the file so getCache(file)
	 * returns it, and does nothing if that file is already being saved. If another file is being
	 * saved, savingFile switches to this one, so the earlier save's answer is then ignored.
	 */
	private void startSaving(String file, AudioCacheMap map)
	{
		if (file != null && file.length() > 0)
		{
			if (map != null)
			{
				if (!file.equals(savingFile))
				{
					Intent intent = new Intent(this, AudioCacheSaver.class);
					registerCache(file, map);
					intent.putExtra("com.torvilia.osthoteltransylvania.extra.FILENAME", file);
					savingFile = file;
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}
	/**
	 * Null and empty names are ignored.
	 */
	public static void registerCache(String file, AudioCacheMap map)
	{
		//registers the map under the file name, or removes the entry when map is null
		if (file==null) return;
		if (file.length()>0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps !=null)
			{
				if (map!=null)
				{
					cacheMaps.put(file, map);
				}
				else
				{
					cacheMaps.remove(file);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String file)
	{
		AudioCacheMap result = null;
		if (file != null)
		{
			if (file.length()>0)
			{
				if (cacheMaps!=null)
				{
					result = cacheMaps.get(file);
				}
			}
		}
		return result;
	}
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Given to each map that becomes current, so deletions the map performs itself are broadcast
	 * as DELETED, or as an ERROR naming the path.
	 */
	private AudioCacheMap.OnDeleteListener deleteListener = new AudioCacheMap.OnDeleteListener() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean success) {
			if (success)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,toPath));
			}
		}
	};

	/**
	 * Each status change in the current map stamps lastChangeTime, so the next saveIfChanged
	 * writes the cache file. The change is broadcast as STATUS_CHANGE with the enum name of the
	 * status.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.torvilia.osthoteltransylvania.extra.STATUS", status.name());
			intent.putExtra("com.torvilia.osthoteltransylvania.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);

			//so any statusListener can be aware of status change proceedings not
			//just through receiving broadcasts
			if (statusListener != null)
			{
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Reads the flag that markNotFound stores under "notfound_" plus the URI in this service's
	 * private preferences. It expects a non-null fromUri, and an empty one is never flagged.
	 */
	static boolean isNotFound(Context context, String fromUri)
	{
		boolean result = false;
		if (fromUri.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null)
			{
				result = preferences.getBoolean("notfound_" + fromUri, false);
			}
		}
		return result;
	}
	/**
	 * Null and empty URIs are skipped. apply writes the preference in the background without
	 * blocking the caller.
	 */
	private static void markNotFound(Context context, String fromUri)
	{
		if (fromUri!=null && fromUri.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fromUri, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * loadFile never sets MERGE_AND_DELETE, so answers that carry it are handled apart from
	 * loadingFile. A loaded one goes to mergeCache, and a missing one is only flagged with
	 * markNotFound.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.torvilia.osthoteltransylvania.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean merge = intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.MERGE_AND_DELETE", false);
					if (merge)
					{
						// mergeCache refuses the current file and names with no registered map.
						// Only a successful merge counts as a change and is broadcast as LOADED.
						if (mergeCache(AudioCacheService.this, fromUri))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fromUri);
						}
					}
					else
					{
						// A load result for currentFile, or for the file being loaded, is taken. Any
						// other is dropped and leaves loadingFile as it is.
						if (fromUri.equals(currentFile) || fromUri.equals(loadingFile))
						{
							// For currentFile, merges the map held so far into the loaded one, so
							// entries made before the load completed are kept.
							switchCache(fromUri, fromUri.equals(currentFile));
							// Clears a queued load of the same file, since its data has just
							// arrived.
							if (fromUri.equals(queuedFile))
							{
								queuedFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fromUri);
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.torvilia.osthoteltransylvania.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
				// Cancellation of any load other than loadingFile is ignored.
				if (fromUri != null && fromUri.equals(loadingFile))
				{
					broadcastCancelled(fromUri);
					loadingFile = "";
				}
			}
			else if ("com.torvilia.osthoteltransylvania.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.MERGE_AND_DELETE", false);
				if (merge)
				{
					//while merging, just mark the file as not found
					markNotFound(AudioCacheService.this, fromUri);
				}
				else
				{
					// FILE_NOT_FOUND for the load in progress ends it with a plain ERROR broadcast
					// whose FILE is empty.
					if (fromUri != null && fromUri.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.torvilia.osthoteltransylvania.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.MERGE_AND_DELETE", false);
				if (!merge && fromUri != null && fromUri.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}



	/**
	 * Makes the map registered under fromUri the current map, folding the old current map's
	 * entries into it, and registers it under currentFile. It then asks for fromUri's file in the
	 * app's private files directory to be deleted, flags fromUri as not found and drops its
	 * registration. Returns false for an empty name, the current file itself, or a name with no
	 * registered map.
	 */
	private static boolean mergeCache(AudioCacheService service, String fromUri)
	{
		boolean result = false;

		if (fromUri != null && fromUri.length() > 0 && !fromUri.equals(service.currentFile))
		{
			final AudioCacheMap mergeCache = AudioCacheService.getCache(fromUri);
			if (mergeCache != null)
			{
				if (mergeCache != null)
				{
					mergeCache.deleteListener = service.deleteListener;
					mergeCache.statusListener = service.statusCallback;

					// Skipped when both are the same object, so a map is never merged into itself.
					if (mergeCache != service.cacheMap && service.cacheMap != null)
					{
						mergeCache.merge(service.cacheMap);
					}

					service.cacheMap = mergeCache;
					registerCache(service.currentFile, service.cacheMap);
				}

				final File mergedCacheFile = service.getFileStreamPath(fromUri);
				final String mergedCachePath = mergedCacheFile.getAbsolutePath();

				//delete the merged cache file, if it exists
				if (mergedCacheFile.exists())
				{
					// Deletion is requested only when the file exists, and its result goes to
					// MergedCacheDeleteCallback.
					FileDeleter deleter = new FileDeleter(new MergedCacheDeleteCallback(service, mergedCachePath));

					deleter.execute(mergedCachePath);
				}
				// Flagged whether or not a file existed, so isNotFound reports the merged name as
				// gone.
				markNotFound(service, fromUri);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (cacheMaps != null)
					{
						// Drops the merged name so getCache(fromUri) returns null. The map itself
						// stays registered under currentFile.
						cacheMaps.remove(fromUri);
					}
				}
				result = true;
			}
		}
		return result;
	}
	/**
	 * Only answers for savingFile count. SAVED alone stamps lastSaveTime. Each of the three
	 * outcomes frees savingFile and then starts any queued load, so the deferred load runs even
	 * after a failed or cancelled save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.torvilia.osthoteltransylvania.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
				if (fromUri != null && fromUri.equals(savingFile))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fromUri);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						// loadFile clears queuedFile itself when the names match. The clear that
						// follows also drops a name loadFile declined because it was already
						// loading.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.torvilia.osthoteltransylvania.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
				if (fromUri != null && fromUri.equals(savingFile))
				{
					broadcastCancelled(fromUri);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.torvilia.osthoteltransylvania.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
				if (fromUri != null && fromUri.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Built once and reused, so each progress update changes only the text and the bar.
	 * setOnlyAlertOnce keeps repeated updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns the part after the last '/', or after the last backslash only when there is no '/'.
	 * "a/b.mp3" gives "b.mp3", a name without separators comes back whole, and null gives "".
	 */
	static String getFileName(String filePath)
	{
		String result = filePath;
		if (filePath==null) return "";
		int slashIndex = filePath.lastIndexOf('/');
		if (slashIndex<0)
		{
			slashIndex = filePath.lastIndexOf('\\');
		}
		if (slashIndex>=0)
		{
			result = filePath.substring(slashIndex+1);
		}

		return result;
	}

	/**
	 * The set absorbs duplicates, so a URI is pending once however often it is added.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Handles updater answers keyed by KEY. SAVED fires any autoplay intent, ignoring one that was
	 * cancelled, and is broadcast as DOWNLOADED whether or not the key is pending. For a pending
	 * key, each outcome removes it and lowers activeDownloads. At zero, a due save runs and
	 * stopForeground(true) also removes the notification.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.torvilia.osthoteltransylvania.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.PATH");

					if (intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
						}
					}

					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// With two downloads pending, the first answer leaves 1 and the foreground
						// notification stays. The second leaves 0, so saveIfChanged runs and the
						// service leaves the foreground.
						activeDownloads--;
						//activeDownloads shouldn't become less than zero at any point, but if it does recover
						if (activeDownloads<=0)
						{
							activeDownloads= 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.torvilia.osthoteltransylvania.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					//activeDownloads shouldn't become less than zero at any point, but if it does recover
					if (activeDownloads<=0)
					{
						activeDownloads= 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.torvilia.osthoteltransylvania.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					//activeDownloads shouldn't become less than zero at any point, but if it does recover
					if (activeDownloads<=0)
					{
						activeDownloads= 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	/**
	 * An answer is acted on when its AUDIO_CACHE_FILENAME equals currentFile, or when the current
	 * map holds the URI. thisFile also counts a download as this service's own when it is not
	 * pending. cacheMap must be non-null, since contains is called on it whenever thisFile is
	 * false.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String file = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.AUDIO_CACHE_FILENAME");
			// download() tags each request with the currentFile of that moment, so after a cache
			// switch, answers to earlier requests no longer count as thisFile.
			boolean thisFile = (file != null && file.equals(currentFile));
			if ("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (thisFile || cacheMap.contains(fromUri))
					{

						String toPath = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
						// Adds the URI to pendingDownloads, so later answers for it are treated as
						// this service's.
						addPendingDownload(fromUri);

						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			else if ("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (thisFile || cacheMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
							}
						}


						// Decided before the URI leaves pendingDownloads, because isPending would
						// be false afterwards.
						boolean downloadHonored = thisFile || isPending(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						if (downloadHonored)
						{
							activeDownloads--;
							//activeDownloads shouldn't become less than zero at any point, but if it does recover
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// An answer tagged with another cache file, or with none, is passed to the
					// updater, which records the download in that file. requestSetDownloaded
					// ignores a null or empty file, key or path.
					if (!thisFile)
					{
						//ask the updater to mark the item as downloaded in the cache file it belongs to
						String toPath = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH");
						requestSetDownloaded(AudioCacheService.this, file, fromUri, toPath, intent);
					}
				}
			}
			else if ("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (thisFile || cacheMap.contains(fromUri))
					{
						// Drawn in the notification under the same id startForeground uses, so the
						// bar replaces the foreground notification's content. For example, 512 of
						// 2048 bytes shows a quarter-full bar, and a missing TOTAL_BYTES gives 0.
						long current = intent.getLongExtra("com.torvilia.osthoteltransylvania.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.torvilia.osthoteltransylvania.extra.TOTAL_BYTES", 0L);
						String toPath = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH");
						String fileName = toPath != null ? getFileName(toPath) : "";

						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) total, (int) current, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (thisFile || cacheMap.contains(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItemStatus.CANCELLED);

						boolean downloadHonored = thisFile || isPending(fromUri);
						if (downloadHonored)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							//activeDownloads shouldn't become less than zero at any point, but if it does recover
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

				}
			}
			else if ("com.torvilia.osthoteltransylvania.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (thisFile || cacheMap.contains(fromUri))
					{
						// The downloader's message is forwarded with the URI when present.
						// Otherwise a generic ERROR with an empty FILE is sent.
						cacheMap.setStatus(fromUri, CacheItemStatus.ERROR);
						String error = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
						{
							broadcastErrorMessage(fromUri, error);
						}
						else
						{
							broadcastError();
						}

						boolean downloadHonored = thisFile || isPending(fromUri);
						if (downloadHonored)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							//activeDownloads shouldn't become less than zero at any point, but if it does recover
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}


					}
				}
			}
		}
	}

	/**
	 * Copies all of the downloader's extras, including any autoplay ones, onto the updater intent,
	 * then sets the cache file name, key and path. Does nothing unless all three are non-empty.
	 */
	private static void requestSetDownloaded(AudioCacheService service, String file, String key, String path, Intent source)
	{
		if (file == null || file.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
		{
			return;
		}
		Intent intent = new Intent("com.torvilia.osthoteltransylvania.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, service.getApplicationContext(), AudioCacheUpdater.class);
		if (source != null)
		{
			intent.putExtras(source.getExtras());
		}
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.AUDIO_CACHE_FILENAME", file);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.KEY", key);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.PATH", path);
		ContextCompat.startForegroundService(service, intent);
	}

	/**
	 * Starts a loader for a non-empty name unless that name is already in loadingFile, and records
	 * the name there. Calling it directly bypasses the queue that LOAD_CACHE uses during a save.
	 */
	final void loadFile(String toLoad)
	{
		if (toLoad != null && toLoad.length() > 0 && !toLoad.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.torvilia.osthoteltransylvania.extra.FILENAME", toLoad);
			loadingFile = toLoad;
			startService(intent);
			if (toLoad.equals(queuedFile))
			{
				queuedFile = "";
			}
		}
	}

	/**
	 * Makes file current. If a map is registered under it, that map becomes cacheMap, first
	 * absorbing the old map's entries when merge is true. Otherwise an empty map is registered and
	 * a load of the file is started. currentFile changes in both cases.
	 */
	final void switchCache(String file, boolean merge)
	{
		AudioCacheMap map = getCache(file);
		if (map == null)
		{
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusCallback;
			registerCache(file, cacheMap);
			loadFile(file);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusCallback;
			if (merge && cacheMap != null && map != cacheMap)
			{
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = file;
	}

	/**
	 * These helpers send in-app broadcasts through LocalBroadcastManager. SAVED, LOADED and
	 * CANCELLED carry the cache file name in FILENAME.
	 */
	private void broadcastSaved(String fromUri)
	{
		Intent intent = new Intent();
		intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.FILENAME", fromUri);

		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String fromUri)
	{
		Intent intent = new Intent();
		intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.FILENAME", fromUri);

		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String fromUri)
	{
		Intent intent = new Intent();
		intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.FILENAME", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Carries the URI in FILE and the text in ERROR_MESSAGE. broadcastError sends an empty FILE
	 * and no message.
	 */
	final void broadcastErrorMessage(String fromUri, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * DELETED and DOWNLOADED carry both the source URI and the local path.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * These setters forward to the current map and are dropped when there is none.
	 */
	public final void setProgress(String fromUri, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public final void setStatus(String fromUri, CacheItemStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(fromUri, status);
		}
	}

	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if (cacheMap != null)
		{
			cacheMap.setDownloaded(fromUri, downloaded);
		}
	}

	final boolean isPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Returns true when the URI is already pending, is cached with its file still on disk (set to
	 * READY and broadcast as ALREADY_IN_CACHE), or a downloader was started. Returns false when
	 * there is no map, the URI is empty or storage is unavailable. A cached entry whose file is
	 * gone is downloaded again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
		{
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			if (!overwrite && cacheMap.isCached(fromUri))
			{
				String toPath = cacheMap.getPath(fromUri);
				if (new File(toPath).exists())
				{
					cacheMap.setStatus(fromUri, CacheItemStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.torvilia.osthoteltransylvania.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI", fromUri);
					intent.putExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (StorageState.isAvailable())
			{
				// Only a started downloader answers, so only it is counted.
				Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				// Enters the foreground with the notification id that progress updates reuse.
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);
				// Creates the cache directory before a path inside it is handed out.
				new File(cacheMap.getDirectory()).mkdirs();
				String toPath = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI", fromUri);
				intent.putExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.torvilia.osthoteltransylvania.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY", autoplay);
				// The receiver compares this tag with currentFile to decide where the answer
				// belongs.
				intent.putExtra("com.torvilia.osthoteltransylvania.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.torvilia.osthoteltransylvania.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// OVERWRITE is sent as false whatever the overwrite argument is. The argument only
				// decides whether the cache check above is skipped.
				intent.putExtra("com.torvilia.osthoteltransylvania.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.torvilia.osthoteltransylvania.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	public final boolean download(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true for any cached URI while storage is available. A file on disk is deleted by
	 * FileDeleter, and its callback resets the item and broadcasts the outcome. A missing file
	 * resets the item at once with no broadcast, and an empty path leaves the item as it is.
	 */
	public final boolean deleteCached(final String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageState.isAvailable() && cacheMap.isCached(fromUri))
		{
			final String toPath = cacheMap.getPath(fromUri);
			if (toPath != null && toPath.length() > 0)
			{
				if (new File(toPath).exists())
				{
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							if (success)
							{
								cacheMap.setDownloaded(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItemStatus.READY);
								broadcastDeleted(fromUri, toPath);
								return;
							}
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
						}
					}).execute(toPath);
					return true;
				}
				cacheMap.setDownloaded(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItemStatus.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * The read accessors answer from the current map, falling back to an empty item, false or an
	 * empty path when there is none.
	 */
	public final CacheItem getItem(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean contains(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	public final boolean isCached(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	public final String getPath(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	/**
	 * Saves the current map under toFile, which may differ from currentFile. The map is then also
	 * registered under that name.
	 */
	final void saveCache(String toFile)
	{
		startSaving(toFile, cacheMap);
	}

}
