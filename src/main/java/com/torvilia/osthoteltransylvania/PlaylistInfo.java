package com.torvilia.osthoteltransylvania;

/**
 * The artist, album and year tags of a cached track.
 */
final class PlaylistInfo {
	
	final String artist;
	final String album;
	final String year;
	
	PlaylistInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

}
