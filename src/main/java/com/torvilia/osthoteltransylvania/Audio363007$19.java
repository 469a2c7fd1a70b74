package com.torvilia.osthoteltransylvania;

import android.widget.Toast;

final class Audio363007$19 implements Runnable {
	
	final Audio363007 outer;
	
	Audio363007$19(Audio363007 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, then a long toast reports that track info could not be fetched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
