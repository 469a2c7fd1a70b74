package com.torvilia.osthoteltransylvania;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A named list of AudioItems with its playback state. PlaylistLoader reads and writes it in one
 * DataOutput format: timestamp, id, name, play mode, position, index, flags, item count, then
 * each item's file, title, description and track type.
 */
public class Playlist {
	
	String id;
	String name;
	int playMode;
	long currentPosition;
	int currentIndex;
	int flags;
	final ArrayList<AudioItem> items = new ArrayList<>();
	
	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Takes the playlist that the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		this(loader.playlist.id, loader.playlist.name);
		playMode = loader.playlist.playMode;
		currentPosition = loader.playlist.currentPosition;
		currentIndex = loader.playlist.currentIndex;
		flags = loader.playlist.flags;
		items.addAll(loader.playlist.items);
	}
	
	static class PlaylistLoader {
		
		enum LoadState {
			LOADING,
			SAVING,
			FINISHED,
			FAILED,
			CANCELLED
		}
		
		volatile LoadState state;
		long timestampMillis;
		private Playlist playlist;
		
		PlaylistLoader() {
		}
		
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}
		
		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}
		
		/**
		 * Throws FileNotFoundException when the app-private file is absent. A bad file leaves the
		 * state FAILED and throws. A cancel stops the read between items.
		 */
		void load(Context context, String fileName) throws IOException {
			state = LoadState.LOADING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
			try {
				timestampMillis = in.readLong();
				playlist = new Playlist(in.readUTF(), in.readUTF());
				playlist.playMode = in.readInt();
				playlist.currentPosition = in.readLong();
				playlist.currentIndex = in.readInt();
				playlist.flags = in.readInt();
				int count = in.readInt();
				if (count < 0) {
					throw new IOException("Bad item count " + count);
				}
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					playlist.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if (!isCancelled()) {
					state = LoadState.FINISHED;
				}
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}
		
		/**
		 * Writes the wrapped playlist with the current time as its timestamp.
		 */
		void write(DataOutputStream out) throws IOException {
			timestampMillis = System.currentTimeMillis();
			out.writeLong(timestampMillis);
			out.writeUTF(playlist.id);
			out.writeUTF(playlist.name);
			out.writeInt(playlist.playMode);
			out.writeLong(playlist.currentPosition);
			out.writeInt(playlist.currentIndex);
			out.writeInt(playlist.flags);
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.trackType);
			}
		}
	}
	
	static class PlaylistExpander {
		
		enum ExpandState {
			STARTED,
			EXPANDING,
			FINISHED,
			CANCELLED
		}
		
		volatile ExpandState state = ExpandState.STARTED;
		int playMode;
		long currentPosition;
		int currentIndex;
		int flags;
		private final Playlist playlist;
		
		PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}
		
		void cancel() {
			state = ExpandState.CANCELLED;
		}
		
		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
		
		/**
		 * Adds one AudioItem per entry of the four arrays, stopping when cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = ExpandState.EXPANDING;
			}
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpandState.FINISHED;
			}
			return this;
		}
		
		Playlist build() {
			playlist.playMode = playMode;
			playlist.currentPosition = currentPosition;
			playlist.currentIndex = currentIndex;
			playlist.flags = flags;
			return playlist;
		}
	}

}
