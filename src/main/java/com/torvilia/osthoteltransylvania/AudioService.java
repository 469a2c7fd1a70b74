package com.torvilia.osthoteltransylvania;

/**
 * Told of each playlist that Audio363007_PlaylistManager loads or expands. Nothing plays audio
 * yet, so it only keeps the playlist last loaded, and drops it once that playlist is expanded
 * into a new one.
 */
final class AudioService {
	
	static volatile Playlist loadedPlaylist;
	
	private AudioService() {
	}
	
	static void playlistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static void playlistExpanded(Playlist playlist) {
		if (loadedPlaylist == playlist) {
			loadedPlaylist = null;
		}
	}

}
