package com.torvilia.osthoteltransylvania;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService.registerCache to the app-private
 * file of that name, then broadcasts SAVED, ERROR, or CANCELLED when the service was stopped first.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Set by onDestroy, which runs on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground.
		startForeground(R.id.audio_cache_worker_notification, workerNotification(this));
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification workerNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(context.getString(R.string.app_name))
				.build();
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
		String file = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(file);
		boolean saved = false;
		if (!cancelled && map != null)
		{
			try
			{
				map.write(this, file);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		String result = cancelled ? "CANCELLED" : (saved ? "SAVED" : "ERROR");
		Intent answer = new Intent("com.torvilia.osthoteltransylvania.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.torvilia.osthoteltransylvania.extra.FILENAME", file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
