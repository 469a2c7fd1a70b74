/*
 * One-method callback that receives a PlaylistInfo holding a track's tags.
 */
package com.torvilia.osthoteltransylvania;

interface PlaylistInfoCallback {
	void onPlaylistInfo(PlaylistInfo playlistInfo);
}
