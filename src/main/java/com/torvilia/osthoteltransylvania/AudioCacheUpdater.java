package com.torvilia.osthoteltransylvania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, taking the
 * map registered for it, else the one in the file, else a new one, and writes the file. SAVED,
 * ERROR and CANCELLED carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground.
		startForeground(R.id.audio_cache_worker_notification, AudioCacheSaver.workerNotification(this));
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.torvilia.osthoteltransylvania.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String file = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.KEY");
		String result = "CANCELLED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(file);
			if (map == null)
			{
				map = new AudioCacheMap(null);
				try
				{
					map.read(this, file);
				}
				catch (FileNotFoundException e)
				{
					// No file yet: the new map starts it.
				}
			}
			if (!cancelled)
			{
				map.setPath(key, intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.PATH"));
				map.setDownloaded(key, true);
				map.write(this, file);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent answer = new Intent("com.torvilia.osthoteltransylvania.AudioCacheUpdater.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
