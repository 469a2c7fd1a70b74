/*
 * Exercises AudioCacheService through its bound methods and its start intents, with files served
 * by a local HTTP server. Each test binds the service through Host, switches it to the cache file
 * "cache" and collects its local broadcasts. It then checks the order of the short action names,
 * their extras, the files on disk and the map's answers. A Host.run after each request drives the
 * services that the request starts until nothing is left.
 */
package com.torvilia.osthoteltransylvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torvilia.osthoteltransylvania.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The prefix of the app's action and extra names.
	 */
	private static final String P = "com.torvilia.osthoteltransylvania.";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private List<Intent> broadcasts;
	private AudioCacheService service;

	@Before
	@SuppressWarnings("unchecked")
	public void bind() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = Host.serve("/track.mp3", "audio/mpeg", "track bytes", "/page.html", "text/html", "<html></html>");
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Host.start must run before bindService, because Robolectric hands over the binder at the
		// call, so the service has to exist already.
		Host.start();
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((ServiceBinder<AudioCacheService>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Delivers onServiceConnected, which sets service; without this run, service would still
		// be null on the next line.
		Host.run();
		service.switchCache("cache", false);
		Host.run();
		// The listener is registered only after setup, so the broadcasts from binding and
		// switching the cache are not in the list.
		broadcasts = Host.listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
				P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED",
				P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.CANCELLED");
	}

	@After
	public void stop() {
		server.stop(0);
		Host.stopAll();
	}

	/** The short names of the actions broadcast so far. */
	private String actions() {
		StringBuilder text = new StringBuilder();
		for (Intent intent : broadcasts) {
			// Keeps the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED" becomes
			// "DOWNLOADED".
			text.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
		}
		return text.toString().trim();
	}

	private Intent cacheIntent(String action) {
		// Builds an explicit intent for AudioCacheService with the given action and no data URI.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	@Test
	public void downloadFetchesOnceThenAnswersFromTheCache() throws Exception {
		String url = base + "/track.mp3";
		assertTrue(service.download(url));
		Host.run();
		// A fresh download broadcasts three times; the second broadcast, DOWNLOADED, carries the
		// source URL and the path written.
		assertEquals("DOWNLOADING DOWNLOADED SAVED", actions());
		assertEquals(url, broadcasts.get(1).getStringExtra(P + "extra.FROM_URI"));
		String path = broadcasts.get(1).getStringExtra(P + "extra.TO_PATH");
		assertEquals(service.getPath(url), path);
		assertTrue(path.startsWith(service.cacheMap.getDirectory()));
		assertEquals("track bytes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		assertTrue(service.isCached(url));
		assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(url).status);

		// The second request finds the file and answers ALREADY_IN_CACHE as the fourth broadcast,
		// with the same path and no second file in the folder.
		service.download(url);
		Host.run();
		assertEquals("ALREADY_IN_CACHE", actions().substring(actions().lastIndexOf(' ') + 1));
		assertEquals(path, broadcasts.get(3).getStringExtra(P + "extra.TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(1, new File(service.cacheMap.getDirectory()).list().length);
	}

	@Test
	public void refusedAnswersAndMissingStorageFailTheDownload() throws Exception {
		// page.html is answered as text/html and missing.mp3 gets Host's 404; each fails with
		// ERROR, whose message names the cause, followed by SAVED.
		for (String url : new String[] { base + "/page.html", base + "/missing.mp3" }) {
			service.download(url);
			Host.run();
			assertEquals(CacheItemStatus.ERROR, service.getItem(url).status);
			assertFalse(service.isCached(url));
		}
		assertEquals("ERROR SAVED ERROR SAVED", actions());
		assertTrue(broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertTrue(broadcasts.get(2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

		// With storage unmounted, download returns false at once and the service is out of the
		// foreground.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(service.download(base + "/track.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileOrOnlyResetsTheFlags() throws Exception {
		String url = base + "/track.mp3";
		service.download(url);
		Host.run();
		String path = service.getPath(url);
		app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", url));
		Host.run();
		assertEquals("DELETED", actions().substring(actions().lastIndexOf(' ') + 1));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));

		// The file is gone but the flag says downloaded, so a second DELETE sends no broadcast yet
		// still clears the flag.
		service.cacheMap.setDownloaded(url, true);
		int count = broadcasts.size();
		app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", url));
		Host.run();
		assertEquals(count, broadcasts.size());
		assertFalse(service.isCached(url));
	}

	@Test
	public void saveThenLoadRestoresTheMapAndALoadWaitsForTheSave() throws Exception {
		service.cacheMap.setPath("u", "/music/u.mp3");
		service.setDownloaded("u", true);
		service.setStatus("u", CacheItemStatus.DOWNLOADED);
		app.startService(cacheIntent("SAVE_CACHE"));
		Host.run();
		assertEquals("SAVED", actions());
		// Nothing changed since the last save, so ONLY_IF_CHANGED adds no broadcast.
		app.startService(cacheIntent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		Host.run();
		assertEquals("SAVED", actions());

		// A load that arrives while a save runs starts only after SAVED.
		service.setStatus("u", CacheItemStatus.READY);
		// Sets the map registered for "cache" to null, so the assertNotNull after the load shows
		// that the load put one back.
		AudioCacheService.registerCache("cache", null);
		// Both starts are called directly without Host.run; afterwards only the saver's start is
		// queued.
		service.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 1);
		service.onStartCommand(cacheIntent("LOAD_CACHE"), 0, 2);
		Intent saver = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
		assertNull(shadowOf(app).peekNextStartedService());
		// Running the saver yields a second SAVED and then LOADED, and the map read back holds u's
		// path and flag.
		app.startService(saver);
		Host.run();
		assertEquals("SAVED SAVED LOADED", actions());
		assertNotNull(AudioCacheService.getCache("cache"));
		assertEquals("/music/u.mp3", service.getPath("u"));
		assertTrue(service.isCached("u"));

		// No file named "nothing" was written, so this load broadcasts ERROR.
		app.startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "nothing"));
		Host.run();
		assertEquals("SAVED SAVED LOADED ERROR", actions());
		// A load of another file switches to it.
		service.cacheMap.write(app, "other");
		app.startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "other"));
		Host.run();
		assertEquals("other", service.currentFile);
	}

	@Test
	public void mergeJoinsAnotherCacheFileAndDeletesIt() throws Exception {
		// Both maps list "both", ours with mine.mp3 and theirs with theirs.mp3; "a" has different
		// paths in each, and "b" is only in theirs.
		File mine = new File(app.getFilesDir(), "mine.mp3");
		File theirs = new File(app.getFilesDir(), "theirs.mp3");
		assertTrue(mine.createNewFile() && theirs.createNewFile());
		service.cacheMap.setPath("both", mine.getPath());
		service.setDownloaded("both", true);
		service.cacheMap.setPath("a", "/music/a.mp3");
		service.setDownloaded("a", true);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("both", theirs.getPath());
		other.setDownloaded("both", true);
		other.setPath("b", "/music/b.mp3");
		other.setDownloaded("b", true);
		other.setPath("a", "/music/old-a.mp3");
		other.write(app, "other");

		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other")
				.putExtra(P + "extra.MERGE_AND_DELETE", true));
		Host.run();
		// Merging keeps our path for a, adds b, takes their path for both and deletes our copy
		// (DELETED), then deletes the other file and broadcasts LOADED with its name.
		assertEquals("DELETED LOADED", actions());
		assertEquals("other", broadcasts.get(1).getStringExtra(P + "extra.FILENAME"));
		assertEquals("/music/a.mp3 /music/b.mp3 " + theirs.getPath(),
				service.getPath("a") + " " + service.getPath("b") + " " + service.getPath("both"));
		assertTrue(service.isCached("a") && service.isCached("b"));
		assertFalse(mine.exists());
		assertFalse(app.getFileStreamPath("other").exists());
		assertTrue(AudioCacheService.isNotFound(app, "other"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
		String url = base + "/track.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		// The cache is switched before Host.run, so the download ends while "second" is current,
		// and the result is written into the "cache" file instead.
		service.download(url, false, true, autoplay);
		service.switchCache("second", false);
		Host.run();
		assertTrue(actions().contains("DOWNLOADED"));
		// The autoplay PendingIntent given to download has been sent by the end of the run.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		AudioCacheService.registerCache("cache", null);
		AudioCacheMap first = new AudioCacheMap(null);
		// Reading the "cache" file into a new map shows the URL recorded there, while the
		// service's current map lacks it.
		first.read(app, "cache");
		assertTrue(first.isCached(url));
		assertFalse(service.contains(url));
	}

	@Test
	public void stoppedWorkersAnswerCancelled() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		// The handler announces 20000 bytes but sends 10000 and holds the rest until release, so
		// the download stays in progress.
		server.createContext("/slow", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 20000);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[10000]);
			out.flush();
			try {
				release.await();
				out.write(new byte[10000]);
			} catch (Exception e) {
				// The client went away.
			}
			exchange.close();
		});
		String url = base + "/slow";
		service.download(url);
		final Intent request = shadowOf(app).getNextStartedService();
		// The downloader is built and run on its own thread rather than through Host, so onDestroy
		// can be called while onHandleIntent is still reading.
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		File target = new File(service.getPath(url));
		// Waits until the first bytes are written, so the stop lands in the middle of the
		// download.
		while (target.length() == 0) {
			Thread.sleep(10);
		}
		// The foreground notification shows the file's name and the progress.
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		// The notification text is the last path segment, and the progress maximum is the
		// announced length.
		assertEquals("slow 20000", notification.extras.getString(Notification.EXTRA_TEXT) + " "
				+ notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Destroys the downloader first and then releases the server, so the worker's read returns
		// after the stop and the download ends as cancelled.
		downloader.onDestroy();
		release.countDown();
		worker.join();
		Host.run();
		// A cancelled download leaves no partial file and no pending entry.
		assertFalse(target.exists());
		assertEquals(CacheItemStatus.CANCELLED, service.getItem(url).status);
		assertFalse(service.isPending(url));
		assertTrue(shadowOf(service).isForegroundStopped());

		List<Intent> answers = Host.listen(P + "AudioCacheSaver.broadcast.CANCELLED", P + "AudioCacheLoader.broadcast.CANCELLED",
				P + "AudioCacheUpdater.broadcast.CANCELLED");
		// Each worker is destroyed before it gets its intent and answers with its own CANCELLED
		// broadcast, so three broadcasts arrive in all.
		for (Class<? extends IntentService> type : new Class[] { AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class }) {
			IntentService stopped = Robolectric.buildService(type).create().get();
			stopped.onDestroy();
			Intent intent = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.FILENAME", "cache")
					.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "cache").putExtra(P + "extra.KEY", url).putExtra(P + "extra.PATH", "/p");
			type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(stopped, intent);
		}
		Host.run();
		assertEquals(3, answers.size());
	}

	@Test
	public void boundCallsAnswerFromTheMapAndReportStatusChanges() throws Exception {
		List<Intent> changes = Host.listen(P + "AudioCache.broadcast.STATUS_CHANGE");
		assertFalse(service.contains("u"));
		// Setting a status on an unknown key creates its item and broadcasts STATUS_CHANGE with
		// the status name and the key.
		service.setStatus("u", CacheItemStatus.QUEUED);
		service.setProgress("u", 40);
		Host.run();
		assertTrue(service.contains("u"));
		assertEquals("QUEUED u", changes.get(0).getStringExtra(P + "extra.STATUS") + " " + changes.get(0).getStringExtra(P + "extra.FILE"));
		assertEquals(40, service.getItem("u").progress);
		// A status alone does not make the item cached; isCached turns true here once a path is
		// set and the downloaded flag is raised.
		assertFalse(service.isCached("u"));
		service.cacheMap.setPath("u", "/music/u.mp3");
		service.setDownloaded("u", true);
		assertTrue(service.isCached("u"));
		assertEquals("/music/u.mp3", service.getPath("u"));
	}

}
