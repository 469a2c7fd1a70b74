package com.torvilia.osthoteltransylvania;

final class Audio363007$16 implements UrlTrackInfoTask.TrackListener {
	
	final Audio363007 outer;
	final AudioItem item;
	
	Audio363007$16(Audio363007 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackData trackInfo) {
		Audio363007.access$3300(outer, item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
	    switch (errorCode) {
	    
	        case -3:
	        case -1:
	            outer.lastBadHtml = html;
				break;
	    
	    }

	}

}
