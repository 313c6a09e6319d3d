/*
 * Starts every activity declared in the manifest under Robolectric after sign-up, failing if any
 * one of them throws while being created, started or resumed.
 */
package com.weltatia.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHarness.start();
		AppHarness.signUp(app, "+86", "13800000000");
	}

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	@Test
	public void everyActivityInTheManifestOpensWithItsResources() throws Exception {
		ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// The count guards against an empty activity list letting the loop pass without checking
		// anything.
		assertTrue(activities.length > 20);
		for (ActivityInfo info : activities) {
			Intent intent = new Intent().setComponent(new ComponentName(app, info.name));
			// Every activity gets the same extras, so any screen that reads one of these keys on
			// launch finds a value.
			intent.putExtra("members_vector", new String[] { "+8613900000000" });
			intent.putExtra("phone_number", "+8613900000000");
			intent.putExtra("url", "about:blank");
			intent.putExtra("title", "title");
			intent.putExtra("pluginName", "weather");
			intent.putExtra("pluginPortalUrl", "about:blank");
			Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
		}
	}
}
