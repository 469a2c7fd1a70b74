/*
 * Under Robolectric, finds the manifest's launcher activity, lets Host prepare the services,
 * builds the activity, then lets Host run whatever the start queued.
 */
package com.torvilia.osthoteltransylvania;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: launches the manifest's launcher activity, runs the services
 * that it starts or binds, and prints the titles that its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, launcher.activityInfo.name);
		// This must come before setup(): Host.start creates the bindable services and hands over
		// their binders, so the activity's binds find them.
		Host.start();
		T activity = Robolectric.buildActivity((Class<T>) Class.forName(launcher.activityInfo.name), launch).setup().get();
		Host.run();
		return activity;
	}

	@Test
	public void start() throws Exception {
		ListView list = launch().findViewById(R.id.track_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println(list.getAdapter().getItem(i));
		}
		// Resets the services and static state so that a later launch starts from nothing.
		Host.stopAll();
	}

}
