/*
 * Robolectric tests drive the playlist manager service with start intents and check two outcomes:
 * the broadcasts it sends back and the current playlist it keeps in static state. Before each
 * test, listeners are registered for five broadcast actions, and they are stopped afterwards. The
 * run helper starts the service and then calls Host.run. The last and describe helpers turn
 * results into strings that are compared with expected text. The tests cover expand with save,
 * load, stale files, missing or broken files, failures without a playlist or name, and cancelling.
 */
package com.torvilia.osthoteltransylvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Each prefix is joined to a short name to form the service's action, broadcast and extra
	 * keys. The extra prefix has no class segment, so all three must match the service's spelling
	 * exactly.
	 */
	private static final String ACTION = "com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.action.";
	private static final String BROADCAST = "com.torvilia.osthoteltransylvania.Audio363007.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.torvilia.osthoteltransylvania.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;

	@Before
	public void listen() {
		// Intents from only these five actions are recorded, in arrival order. Tests rely on that
		// order when they read broadcasts by index.
		broadcasts = Host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
				BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
	}

	@After
	public void stop() {
		Host.stopAll();
	}

	private Intent intent(String action) {
		// This is an explicit intent, so it reaches the manager class whatever the action.
		return new Intent(ACTION + action, null, app, Audio363007_PlaylistManager.class);
	}

	private Intent expandIntent() {
		// This passes four parallel string array resources and the file name "list", and asks for
		// a save. One run therefore ends with a PLAYLIST_SAVED broadcast after an earlier one.
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "FILENAME", "list")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * The state is fixed and non-default, so a save and load round trip shows that each field
	 * survives. Each call returns a new object.
	 */
	private static Playlist playlist() {
		Playlist playlist = new Playlist("id7", "Mine");
		playlist.playMode = 2;
		playlist.currentPosition = 1234L;
		playlist.currentIndex = 1;
		playlist.flags = 5;
		return playlist;
	}

	private void run(Intent intent) throws Exception {
		app.startService(intent);
		Host.run();
	}

	/** The action and STATUS extra of the last broadcast. */
	private String last() {
		// This throws if nothing was broadcast. A missing STATUS prints as "null", as in
		// "PLAYLIST_SAVED null".
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		return intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(EXTRA + "STATUS");
	}

	/** The playlist's id, name and state, then each item's file, title, description and type. */
	private static String describe(Playlist playlist) {
		// For playlist() the header reads "id7 Mine 2 1234 1 5", and each item follows after a
		// '|'.
		StringBuilder text = new StringBuilder(playlist.id + " " + playlist.name + " " + playlist.playMode + " "
				+ playlist.currentPosition + " " + playlist.currentIndex + " " + playlist.flags);
		for (AudioItem item : playlist.items) {
			text.append('|').append(item.file).append(',').append(item.title).append(',')
					.append(item.description).append(',').append(item.trackType);
		}
		return text.toString();
	}

	@Test
	public void expandSavesAndALaterLoadGivesThePlaylistBack() throws Exception {
		Audio363007_PlaylistManager.setCurrentPlaylist(playlist());
		run(expandIntent());
		assertEquals("id7", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED null", last());
		assertEquals("list", broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
		Playlist expanded = Audio363007_PlaylistManager.getCurrentPlaylist();
		// The expected text is the original header plus one entry per resource row, in resource
		// order. So expanding keeps the playlist's state and appends its items.
		String expected = describe(playlist());
		String[] files = app.getResources().getStringArray(R.array.playlist_files);
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
		String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
		for (int i = 0; i < files.length; i++) {
			expected += "|" + files[i] + "," + titles[i] + "," + descriptions[i] + "," + types[i];
		}
		assertEquals(expected, describe(expanded));

		// Clearing the current playlist makes the next check prove the playlist came from the
		// file, not from memory.
		Audio363007_PlaylistManager.setCurrentPlaylist(null);
		run(Audio363007_PlaylistManager.createLoadIntent(app, "list"));
		assertEquals("PLAYLIST_LOADED null", last());
		// Index 2 is the third broadcast, which the load sent after the expand's two.
		assertEquals("list", broadcasts.get(2).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("id7", broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio363007_PlaylistManager.getCurrentPlaylist();
		assertEquals(expected, describe(loaded));
		// The status outlives the service.
		assertEquals(PlaylistManagerStatus.FRESH, Audio363007_PlaylistManager.readStatus(app));

		// AudioService keeps the loaded playlist until it is expanded away.
		assertSame(loaded, AudioService.loadedPlaylist);
		run(expandIntent());
		assertNull(AudioService.loadedPlaylist);
	}

	@Test
	public void oldOrFutureFilesAreStale() throws Exception {
		Audio363007_PlaylistManager.setCurrentPlaylist(playlist());
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
		assertEquals("PLAYLIST_SAVED null", last());
		// Sleeping 20 ms exceeds the 10 ms MAX_AGE_MILLISECS given below, so the saved file is
		// already too old.
		Thread.sleep(20);
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());

		// This overwrites the file's first eight bytes with a time one hour (3600000 ms) ahead. A
		// load with no max age still reports STALE, so a time in the future is rejected too.
		RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("list"), "rw");
		file.writeLong(System.currentTimeMillis() + 3600000L);
		file.close();
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list"));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());
	}

	@Test
	public void missingCorruptOrUnnamedFilesAreNotLoaded() throws Exception {
		run(Audio363007_PlaylistManager.createLoadIntent(app, "none"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
		assertEquals("none", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));

		FileOutputStream out = app.openFileOutput("bad", 0);
		// These are a few hand-written bytes, not a file produced by SAVE. The file exists, so the
		// result is ERROR_LOADING rather than NOT_FOUND.
		out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 'i' });
		out.close();
		run(Audio363007_PlaylistManager.createLoadIntent(app, "bad"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());

		// An empty name gives a general ERROR broadcast, not PLAYLIST_NOT_LOADED.
		run(Audio363007_PlaylistManager.createLoadIntent(app, ""));
		assertEquals("ERROR ERROR_LOADING", last());
	}

	@Test
	public void expandOrSaveWithoutPlaylistOrNameFails() throws Exception {
		// This relies on no current playlist being set when the test starts.
		run(expandIntent());
		assertEquals("ERROR ERROR_EXPANDING", last());
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
		assertEquals("ERROR ERROR_SAVING", last());
		Audio363007_PlaylistManager.setCurrentPlaylist(playlist());
		run(intent("SAVE"));
		assertEquals("ERROR ERROR_SAVING", last());
		// Each of the three failures sends exactly one broadcast and nothing more.
		assertEquals(3, broadcasts.size());
	}

	@Test
	public void cancelEndsLoadAndExpand() throws Exception {
		// The service is built by hand so CANCEL can reach onStartCommand before the intents are
		// handled directly on the test thread. Idling the main looper then delivers the
		// broadcasts.
		Audio363007_PlaylistManager manager = Robolectric.buildService(Audio363007_PlaylistManager.class).create().get();
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		manager.onHandleIntent(Audio363007_PlaylistManager.createLoadIntent(app, "list"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ERROR CANCELLED_LOADING", last());
		Audio363007_PlaylistManager.setCurrentPlaylist(playlist());
		manager.onHandleIntent(expandIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// The cancel flag still holds for the second handled intent, and the expand's cancel
		// broadcast carries the playlist id.
		assertEquals("CANCELLED_EXPANDING id7", broadcasts.get(1).getStringExtra(EXTRA + "STATUS") + " "
				+ broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		manager.onDestroy();
	}

}
