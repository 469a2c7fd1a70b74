/*
 * Callback that receives the new CacheItemStatus for the item keyed by a URI.
 */
package com.torvilia.osthoteltransylvania;

import com.torvilia.osthoteltransylvania.CacheItem.CacheItemStatus;

public interface StatusListener {
	void onStatusChanged(String fromUri, CacheItemStatus status);
}
