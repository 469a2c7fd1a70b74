/*
 * Drives the Audio363007 activity against a local HTTP server. Each test launches the app through
 * AppStart, swaps in a playlist, and taps or long-taps list rows. Host runs the services and tasks
 * that each action starts, and then the test checks the list, the cache files, the track info
 * fields and the dialogs.
 */
package com.torvilia.osthoteltransylvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio363007Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private Audio363007 activity;
	private ListView list;

	@Before
	public void launch() throws Exception {
		// Runs each AsyncTask on the calling thread, so its work is done by the time Host.run
		// idles the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The song title in the status page holds a comma, and the stream test expects it whole,
		// so the split must stop at the seventh value.
		server = Host.serve("/a.mp3", "audio/mpeg", "a", "/b.mp3", "audio/mpeg", "b",
				"/7.html", "text/html", "<html><body>2,1,2,100,2,128,Lobby, live</body></html>");
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = AppStart.launch();
		list = activity.findViewById(R.id.track_list);
	}

	@After
	public void stop() {
		server.stop(0);
		Host.stopAll();
	}

	/** Replaces the playlist with tracks "type name" on the test server, and taps the given ones. */
	private void playlist(String... tracks) throws Exception {
		Playlist playlist = new Playlist("t", "T");
		for (String track : tracks) {
			// "file a.mp3" splits into type "file" and name "a.mp3", which gives the URL base +
			// "/a.mp3", the title "a.mp3" and the description "About a.mp3".
			String[] typeName = track.split(" ");
			playlist.items.add(new AudioItem(base + "/" + typeName[1], typeName[1], "About " + typeName[1], typeName[0]));
		}
		Audio363007_PlaylistManager.setCurrentPlaylist(playlist);
	}

	private void tap(int position) throws Exception {
		list.performItemClick(null, position, position);
		// The tap starts the download, and Host.run carries it through before the test looks at
		// the file.
		Host.run();
	}

	/** Long-taps a track and returns the track info fields that dialog 2 shows. */
	private String longTap(int position) throws Exception {
		// Calls the long-click listener directly with a null view; Host.run then finishes any
		// status page fetch or tag read before the fields are read.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Host.run();
		return activity.trackInfoTitle + "|" + activity.trackInfoArtist + "|" + activity.trackInfoAlbum + "|"
				+ activity.trackInfoYear + "|" + activity.trackInfoShoutcast + "|" + activity.trackInfoDescription;
	}

	private String path(String name) {
		// The activity's cache field is private, so it is read by reflection to get the path held
		// for the test server URL.
		return ((AudioCacheController) ReflectionHelpers.getField(activity, "audioCache")).getPath(base + "/" + name);
	}

	@Test
	public void startListsTheResourcePlaylistAndASecondStartLoadsIt() throws Exception {
		// The first start lists the titles from the resources and leaves the status SAVED; after
		// stopAll, a second start reads the playlist back and reports FRESH.
		String titles = String.join(",", app.getResources().getStringArray(R.array.playlist_titles));
		assertEquals(titles, shown());
		assertEquals(PlaylistManagerStatus.SAVED, Audio363007_PlaylistManager.readStatus(app));
		assertTrue(((AspectRatioImageView) activity.findViewById(R.id.cover)).getDrawable() != null);
		assertEquals("audio_cache", ((AudioCacheService) ReflectionHelpers.getField(activity, "audioCache")).currentFile);

		Host.stopAll();
		activity = AppStart.launch();
		list = activity.findViewById(R.id.track_list);
		assertEquals(titles, shown());
		assertEquals(PlaylistManagerStatus.FRESH, Audio363007_PlaylistManager.readStatus(app));
	}

	private String shown() {
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = (String) list.getAdapter().getItem(i);
		}
		return String.join(",", titles);
	}

	@Test
	public void tapDownloadsTheTrackIntoTheCacheFolder() throws Exception {
		playlist("file a.mp3");
		tap(0);
		File file = new File(path("a.mp3"));
		assertTrue(file.exists());
		// The file lands directly in the folder that an AudioCacheMap gives as its directory.
		assertEquals(new File(new AudioCacheMap(null).getDirectory()), file.getParentFile());
	}

	@Test
	public void longTapOnAStreamShowsItsSongOrKeepsABadPage() throws Exception {
		playlist("stream stream");
		// The fields are title, artist, album, year, the status page song and the description; a
		// stream has no tags, so those three are empty.
		assertEquals("stream||||Lobby, live|About stream", longTap(0));
		assertEquals(app.getString(R.string.track_info_text, "stream", "", "", "", "Lobby, live", "About stream"),
				shadowOf((AlertDialog) shadowOf(activity).getDialogById(2)).getMessage().toString());
		// "no body" has no <body> tag and the second page has only two values; in both cases the
		// activity keeps the page as lastBadHtml.
		for (String page : new String[] { "no body", "<html><body>1,2</body></html>" }) {
			server.removeContext("/7.html");
			server.createContext("/7.html", exchange -> {
				exchange.sendResponseHeaders(200, page.length());
				exchange.getResponseBody().write(page.getBytes());
				exchange.close();
			});
			longTap(0);
			assertEquals(page, activity.lastBadHtml);
		}
	}

	@Test
	public void longTapOnAFileShowsItsTagsOrWhatTheItemHolds() throws Exception {
		playlist("file a.mp3", "file b.mp3", "file c.mp3");
		// Only a and b are downloaded, so c is not cached and its dialog can show only what the
		// playlist item holds.
		tap(0);
		tap(1);
		// Tags are registered only for a's cached path, so b, though cached, yields empty tags.
		ShadowMediaMetadataRetriever.addMetadata(path("a.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mavis");
		ShadowMediaMetadataRetriever.addMetadata(path("a.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Summer");
		ShadowMediaMetadataRetriever.addMetadata(path("a.mp3"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		assertEquals("a.mp3|Mavis|Summer|2018||About a.mp3", longTap(0));
		assertEquals("b.mp3|||||About b.mp3", longTap(1));
		assertEquals("c.mp3|||||About c.mp3", longTap(2));
		assertNull(shadowOf(activity).getDialogById(3));
		assertNotNull(shadowOf(activity).getDialogById(2));

		// Makes the tag read for b throw; the activity then shows a toast instead of either
		// dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path("b.mp3")), new IllegalArgumentException());
		// Removes the dialog made by the earlier long-tap, so the null check below proves that no
		// new one was made.
		activity.removeDialog(2);
		longTap(1);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
	}

	@Test
	public void aspectRatioImageViewFitsTheDrawable() {
		// The drawable is 200x100, so a width of 300 gives a height of 150 whenever that height
		// fits.
		assertEquals("300x150", measure("3", "1", 300, 300));
		assertEquals("300x150", measure("1", "1", 300, 1000));
		// A scrolling parent measures the height UNSPECIFIED with size 0: the width alone decides.
		assertEquals("300x150", measure("3", "1", 300, 0));
		// The ancestor is 400x200 and the ratio 0.5 leaves 100 px of height: the drawable fits at 200x100.
		assertEquals("200x100", measure("3", "0.5", 300, 300));
	}

	private String measure(String flags, String heightRatio, int width, int height) {
		// relatedViewId names the ancestor built below, whose 400x200 size bounds the view in the
		// last case.
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dimensionsToAdjust, flags).addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.relatedViewId, "@id/root").build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.root);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
		ancestor.addView(view);
		// The width is always exact; a height of 0 stands for a scrolling parent and becomes
		// UNSPECIFIED, and any other height is an upper bound.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, height == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

}
