package com.torvilia.osthoteltransylvania;

/**
 * What a stream's status page gave: the song playing now.
 */
final class TrackData {
	
	final String songTitle;
	
	TrackData(String songTitle) {
		this.songTitle = songTitle;
	}

}
