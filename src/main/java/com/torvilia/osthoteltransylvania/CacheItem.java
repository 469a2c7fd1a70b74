package com.torvilia.osthoteltransylvania;

/**
 * One entry of an AudioCacheMap: where the track is stored, whether it is downloaded, its status
 * and its download progress.
 */
public class CacheItem {
	
	public enum CacheItemStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	String path = "";
	boolean downloaded;
	CacheItemStatus status = CacheItemStatus.READY;
	int progress;
	
	/**
	 * The placeholder for a track that no map holds.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

}
