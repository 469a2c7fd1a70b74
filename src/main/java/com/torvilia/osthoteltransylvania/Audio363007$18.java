package com.torvilia.osthoteltransylvania;

final class Audio363007$18 implements Runnable {
	
	final Audio363007 outer;
	final AudioItem item;
	
	Audio363007$18(Audio363007 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the no-metadata path: only the title and description come from the item, and the
		// other fields are emptied.
		outer.removeDialog(3);
		Audio363007.access$5300(outer);
        Audio363007.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio363007.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
