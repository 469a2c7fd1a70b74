package com.torvilia.osthoteltransylvania;

import android.os.Environment;

final class StorageState {
	
	private StorageState() {
	}
	
	/**
	 * True when external storage is mounted, so the cache folder can be written.
	 */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
