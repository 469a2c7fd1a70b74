package com.torvilia.osthoteltransylvania;

import android.content.Context;
import android.os.Environment;

import com.torvilia.osthoteltransylvania.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a track's URL to its CacheItem. The workers read and write it on their own threads while
 * the service changes it on the main thread, hence the concurrent map.
 */
public class AudioCacheMap
{
	/**
	 * Shared and empty. AudioCacheService treats it as no map at all.
	 */
	static final AudioCacheMap NO_CACHE = new AudioCacheMap(null);

	interface OnDeleteListener
	{
		void onDelete(String fromUri, String toPath, boolean success);
	}

	StatusListener statusListener;
	OnDeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(OnDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	boolean contains(String fromUri)
	{
		return fromUri != null && items.containsKey(fromUri);
	}

	/**
	 * Downloaded, with a path.
	 */
	boolean isCached(String fromUri)
	{
		CacheItem item = getItem(fromUri);
		return item.downloaded && item.path.length() > 0;
	}

	CacheItem getItem(String fromUri)
	{
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null ? item : CacheItem.empty();
	}

	String getPath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	/**
	 * The entry for fromUri, made when the map has none.
	 */
	private CacheItem item(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	void setPath(String fromUri, String path)
	{
		item(fromUri).path = path;
	}

	void setStatus(String fromUri, CacheItemStatus status)
	{
		item(fromUri).status = status;
		if (statusListener != null)
		{
			statusListener.onStatusChanged(fromUri, status);
		}
	}

	void setDownloaded(String fromUri, boolean downloaded)
	{
		item(fromUri).downloaded = downloaded;
	}

	void setProgress(String fromUri, int progress)
	{
		item(fromUri).progress = progress;
	}

	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
	}

	/**
	 * A path in the cache folder named after the URL's file name that no file holds yet:
	 * "a/b.mp3" gives b.mp3, then 1_b.mp3 when b.mp3 exists.
	 */
	String createPath(String fromUri)
	{
		String name = AudioCacheService.getFileName(fromUri);
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists(); i++)
		{
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Adds other's entries. Where both hold a URL, a downloaded entry wins; where both are
	 * downloaded to different paths, this map keeps its own and deletes the other's file.
	 */
	void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			CacheItem mine = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			if (mine == null || (!mine.downloaded && theirs.downloaded))
			{
				items.put(entry.getKey(), theirs);
			}
			else if (mine.downloaded && theirs.downloaded && !mine.path.equals(theirs.path))
			{
				boolean success = new File(theirs.path).delete();
				if (deleteListener != null)
				{
					deleteListener.onDelete(entry.getKey(), theirs.path, success);
				}
			}
		}
	}

	/**
	 * Writes the map to the app-private file: entry count, then each URL, path, downloaded flag,
	 * status name and progress.
	 */
	void write(Context context, String file) throws IOException
	{
		ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)));
		try
		{
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Adds the entries of the app-private file as write left them. FileNotFoundException when
	 * there is no such file.
	 */
	void read(Context context, String file) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
		try
		{
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				CacheItem item = new CacheItem();
				String fromUri = in.readUTF();
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				item.status = CacheItemStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
				items.put(fromUri, item);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		finally
		{
			in.close();
		}
	}
}
