/*
 * Prepares the shared test setup. start launches the MessengerServer on a port it picks, registers
 * PhoneProviders, points the app's SERVER property at that port and clears UserService's init
 * flag. The other helpers then sign a number up, seed phone contacts and copy them into
 * contact.db, and pump the main looper until a condition holds. The static server is replaced by
 * each start, so stop must follow the start it belongs to.
 */
package com.weltatia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.model.ContactModel;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.SystemEnvironment;
import com.weltatia.stubs.MessengerServer;
import com.weltatia.stubs.PhoneProviders;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What every test starts from: the server stand-in on a free loopback port with the app's SERVER
 * setting pointed at it, the stand-in providers registered, and no stored user.
 */
public class AppHarness {

	/**
	 * Set by start and read by stop and serveAvatarHosts; calling either before start throws a
	 * NullPointerException.
	 */
	public static MessengerServer server;

	public static Application start() {
		return start(null, null, 0, null);
	}

	/** With the server's /properties, /getplugins and /checkversion answers from these. */
	public static Application start(java.io.File properties, java.io.File plugins, int versionCode, java.io.File apk) {
		// Port 0 leaves the choice of port to the server; getPort below reads back the one it
		// took.
		server = MessengerServer.start(0, properties, plugins, versionCode, apk);
		PhoneProviders.register();
		Application app = RuntimeEnvironment.getApplication();
		SystemEnvironment.setProperty(app, "SERVER", "http://127.0.0.1:" + server.getPort());
		UserService.setIsInit(false);
		return app;
	}

	/**
	 * For tests that fetch avatars: the avatar hosts are mapped to 127.0.0.1 (stubs/hosts) and
	 * called without a port, so the server also listens on port 80 (waiting while another run
	 * holds it).
	 */
	public static void serveAvatarHosts() {
		// Up to 1201 attempts 100 ms apart, about two minutes, before giving up; every IOException
		// counts as the port still being held.
		for (int i = 0; ; i++) {
			try {
				server.listen(80);
				return;
			} catch (java.io.IOException e) {
				if (i == 1200) {
					throw new IllegalStateException("port 80 stays busy", e);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new IllegalStateException(ie);
				}
			}
		}
	}

	public static void stop() {
		server.stop();
	}

	/** Registers the phone as a user, as the sign-up does, both here and on the server. */
	public static void signUp(Application app, String countryCode, String number) throws Exception {
		UserService.init(app);
		UserService.setMobilePhone(countryCode, number);
		SplashActivity.bind("test-device", countryCode, number);
	}

	/** Adds a person with this mobile number to the phone's contacts; gives the person's id. */
	public static long addPhoneContact(Application app, String name, String number) {
		ContentValues person = new ContentValues();
		person.put("name", name);
		// parseId reads the new person's id from the last segment of the returned row uri.
		long id = ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://contacts/people"), person));
		ContentValues phone = new ContentValues();
		phone.put("person", id);
		// Type 2 is the legacy Contacts mobile phone type.
		phone.put("type", 2);
		phone.put("number", number);
		app.getContentResolver().insert(Uri.parse("content://contacts/phones"), phone);
		return id;
	}

	/** Copies the phone's contacts into contact.db, as the start (SplashActivity) does. */
	public static void cacheContacts(Application app) {
		ContactDBAdapter contacts = new ContactDBAdapter(app);
		contacts.open();
		ContactModel model = new ContactModel(app);
		// init needs the already opened adapter before resetContacts can copy the contacts into
		// it.
		model.init(contacts);
		model.resetContacts(null);
		contacts.close();
	}

	/** Runs the main looper, while the app's threads work, until the condition holds (10 s at most). */
	public static boolean idleUntil(BooleanSupplier condition) {
		// The deadline is real wall-clock time, while each round advances the looper's own clock
		// by 100 ms.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// This real sleep gives the app's worker threads time, since idling the looper
				// only moves its clock.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
