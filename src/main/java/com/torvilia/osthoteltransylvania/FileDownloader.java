/*
 * Copies one HTTP download per request into a file on IntentService's worker thread. It checks the
 * target and the response before writing and reports each stage as a local broadcast.
 * broadcastIntent builds each answer from the request, so a receiver can match any answer to its
 * download by FROM_URI and TO_PATH. broadcast sends the answer as is, and broadcastError adds a
 * message. Stopping the service sets cancelled, which the copy loop checks after each read.
 */
package com.torvilia.osthoteltransylvania;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, broadcasting DOWNLOADING, PROGRESS as it reads, then DOWNLOADED,
 * CANCELLED (stopped mid-download; the partial file is removed) or ERROR with ERROR_MESSAGE.
 * Every broadcast carries FROM_URI, TO_PATH, and AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT as received.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Set by onDestroy on the main thread while the worker copies; volatile makes the change
	 * visible to the loop.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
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
		String fromUri = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI");
		File target = new File(intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH"));
		// Without OVERWRITE an existing file is an error, found before any network use and left
		// untouched.
		if (!intent.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.OVERWRITE", false) && target.exists())
		{
			broadcastError(intent, "File exists: " + target);
			return;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.torvilia.osthoteltransylvania.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request; a code of 400 or more, such as "HTTP 404 Not
			// Found", ends the download before any file is opened.
			int code = connection.getResponseCode();
			if (code >= 400)
			{
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// Drops parameters and case: "Audio/MPEG; charset=x" gives "audio/mpeg", and a missing
			// header gives "". UNACCEPTABLE_MIME_TYPES entries must be in this lower-case form to
			// match.
			String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvilia.osthoteltransylvania.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType))
			{
				broadcastError(intent, "Unacceptable type " + type + " from " + fromUri);
				return;
			}
			broadcast(intent, "DOWNLOADING");
			// -1 when the server sends no length; receivers get that value unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0;
			InputStream in = connection.getInputStream();
			// Opening the target here truncates any file that OVERWRITE allowed.
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[8192];
				for (int read = in.read(buffer); read != -1; read = in.read(buffer))
				{
					// Checked after each read, so a stop discards at most one chunk that was read
					// but not yet written.
					if (cancelled)
					{
						break;
					}
					out.write(buffer, 0, read);
					done += read;
					// One PROGRESS broadcast per chunk: after three full 8192-byte chunks
					// PROGRESS_BYTES is 24576.
					Intent progress = broadcastIntent(intent, "PROGRESS");
					progress.putExtra("com.torvilia.osthoteltransylvania.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.torvilia.osthoteltransylvania.extra.TOTAL_BYTES", total);
					LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
				}
			}
			finally
			{
				// Closes both streams whether the loop ends normally, by break or by an exception.
				out.close();
				in.close();
			}
			if (cancelled)
			{
				// Removes the partial file so it is never taken for a finished download.
				target.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException e)
		{
			// Any IOException, whether from connecting or from copying, removes the target and
			// reports e.toString() as ERROR_MESSAGE.
			target.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every path, including the early returns for HTTP errors and unacceptable
				// types.
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the five request extras onto the answer; AUTOPLAY defaults to false when the request
	 * lacks it.
	 */
	private Intent broadcastIntent(Intent request, String result)
	{
		Intent intent = new Intent("com.torvilia.osthoteltransylvania.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI", request.getStringExtra("com.torvilia.osthoteltransylvania.extra.FROM_URI"));
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH", request.getStringExtra("com.torvilia.osthoteltransylvania.extra.TO_PATH"));
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.torvilia.osthoteltransylvania.extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY", request.getBooleanExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY", false));
		// The cast selects the Parcelable overload of putExtra; a request without this extra puts
		// null.
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.torvilia.osthoteltransylvania.extra.AUTOPLAY_INTENT"));
		return intent;
	}

	private void broadcast(Intent request, String result)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, result));
	}

	private void broadcastError(Intent request, String message)
	{
		Intent intent = broadcastIntent(request, "ERROR");
		intent.putExtra("com.torvilia.osthoteltransylvania.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
