package com.torvilia.osthoteltransylvania;

/**
 * The calls that the activity makes on the bound AudioCacheService.
 */
public interface AudioCacheController {
	boolean download(String fromUri);
	boolean isCached(String fromUri);
	String getPath(String fromUri);
}
