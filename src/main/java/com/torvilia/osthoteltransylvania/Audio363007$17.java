package com.torvilia.osthoteltransylvania;

final class Audio363007$17 implements PlaylistInfoCallback {
	
	final Audio363007 outer;
	final AudioItem item;
	
	Audio363007$17(Audio363007 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        // Dialog 3 is removed before dialog 2 shows the gathered track info.
        outer.removeDialog(3);
        Audio363007.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // With no playlist info, artist, album and year are set to empty so values from an earlier
        // track are not shown. The shoutcast field is always cleared.
        if (playlistInfo != null) {
            outer.trackInfoArtist = playlistInfo.artist;
            outer.trackInfoAlbum = playlistInfo.album;
            outer.trackInfoYear = playlistInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio363007.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio363007.access$5500(outer);
        outer.showDialog(2);
	}
}
