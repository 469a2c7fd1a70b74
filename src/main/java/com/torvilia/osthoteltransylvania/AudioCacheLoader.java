/*
 * Loads a saved cache map on IntentService's single worker thread and publishes it through
 * AudioCacheService.registerCache. It reports the outcome as a local broadcast whose action ends
 * in the result name.
 */
package com.torvilia.osthoteltransylvania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new AudioCacheMap and registers it under that name
 * before broadcasting LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise. Every answer carries
 * FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set by onDestroy on the main thread and read by the worker; volatile makes the change
	 * visible across threads.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		// Starts as CANCELLED, so a stop before or during the read reports that result.
		String result = "CANCELLED";
		if (!cancelled)
		{
			try
			{
				AudioCacheMap map = new AudioCacheMap(null);
				map.read(this, file);
				// A stop during the read discards the map without registering it.
				if (!cancelled)
				{
					AudioCacheService.registerCache(file, map);
					result = "LOADED";
				}
			}
			catch (FileNotFoundException e)
			{
				result = "FILE_NOT_FOUND";
			}
			catch (IOException e)
			{
				// Any other read failure, including a bad status name that read turns into an
				// IOException, reports ERROR.
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent answer = new Intent("com.torvilia.osthoteltransylvania.AudioCacheLoader.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.torvilia.osthoteltransylvania.extra.FILENAME", file);
		answer.putExtra("com.torvilia.osthoteltransylvania.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
