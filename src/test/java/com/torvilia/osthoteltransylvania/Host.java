package com.torvilia.osthoteltransylvania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part under Robolectric: creates the services that the app starts or binds,
 * hands each start to its instance, runs an IntentService's queue on its worker thread and then
 * destroys it, and runs the main looper, until nothing is left to do.
 */
final class Host {
	
	private static final Map<String, Service> running = new HashMap<>();
	private static final Set<Intent.FilterComparison> binds = new HashSet<>();
	private static int startId;
	
	private Host() {
	}
	
	/**
	 * External storage is mounted, as on a device. Robolectric hands bindService its binder when
	 * the call is made, so each of the manifest's services that can be bound (all but the
	 * IntentServices) is created before the app starts.
	 */
	static void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Intent intent = new Intent().setComponent(new ComponentName(app, info.name));
			Service service = service(intent);
			if (!(service instanceof IntentService)) {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
				binds.add(new Intent.FilterComparison(intent));
			}
			else {
				running.remove(info.name).onDestroy();
			}
		}
	}
	
	static void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (binds.contains(new Intent.FilterComparison(intent))) {
				// bindService records its intent too; the binder was handed over already.
				continue;
			}
			Service service = service(intent);
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				running.remove(intent.getComponent().getClassName()).onDestroy();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Service service(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		Service service = running.get(name);
		if (service == null) {
			// Created without ServiceController.create(), which would run the main looper.
			service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).get();
			service.onCreate();
			running.put(name, service);
		}
		return service;
	}
	
	/**
	 * A web server on 127.0.0.1 that answers each of the given paths with its content type and
	 * body (path, type, body, path, type, body...); other paths get 404.
	 */
	static HttpServer serve(String... pathTypeBody) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (int i = 0; i < pathTypeBody.length; i += 3) {
			final String type = pathTypeBody[i + 1];
			final byte[] body = pathTypeBody[i + 2].getBytes(StandardCharsets.UTF_8);
			server.createContext(pathTypeBody[i], exchange -> {
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		return server;
	}
	
	/**
	 * Collects the local broadcasts with the given actions.
	 */
	static List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
	
	/**
	 * Ends the services still running and the app's static state, as when its process ends.
	 */
	static void stopAll() {
		for (Service service : running.values()) {
			service.onDestroy();
		}
		running.clear();
		binds.clear();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio363007_PlaylistManager.setCurrentPlaylist(null);
		AudioService.loadedPlaylist = null;
	}

}
