package com.torvilia.osthoteltransylvania;

/**
 * Status of Audio363007_PlaylistManager. The names are persisted and broadcast.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
