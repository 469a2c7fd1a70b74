package com.torvilia.osthoteltransylvania;

/**
 * One playlist entry: the track's URL, its title, description and track type ("file" or
 * "stream").
 */
public class AudioItem {
	
	final String file;
	final String title;
	final String description;
	final String trackType;
	
	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

}
