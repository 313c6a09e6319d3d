package com.weltatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The start (not a test): runs the app in Robolectric, its host here, as Android would. It starts
 * the server stand-in (stubs/MessengerServer) on -Dstart.port (default 8080), registers the
 * stand-in providers, points the SYS_INFOS "SERVER" setting at the stand-in, launches the
 * manifest's launcher activity and runs the main looper for -Dstart.seconds (default 20), with
 * alarms firing and started services running as Android would run them. Each screen it reaches
 * (an activity or a dialog) is printed as text and saved as a PNG under target/screens. With -Dstart.phone=NUMBER it types that number into the sign-up dialog and plays
 * the radio: the verification SMS comes back from that number, as it does on a phone. The last
 * screen is shown again at the end, with what arrived meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private int screens = 0;
	private Object lastScreen;

	@Test
	public void start() throws Exception {
		int port = Integer.getInteger("start.port", 8080);
		MessengerServer server = MessengerServer.start(port, file("start.properties"), file("start.plugins"), Integer.getInteger("start.versionCode", 0), file("start.apk"));
		try {
			server.listen(80);
		} catch (java.io.IOException e) {
			System.out.println("port 80 is busy: avatars are not served");
		}
		PhoneProviders.register();
		Application app = RuntimeEnvironment.getApplication();
		SystemEnvironment.setProperty(app, "SERVER", "http://127.0.0.1:" + port);
		ShadowAlarmManager.setAutoSchedule(true);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		show(activity, activity.getWindow().getDecorView());
		String phone = System.getProperty("start.phone");
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(100);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				show(activity, activity.getWindow().getDecorView());
				continue;
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null && service.getComponent() != null) {
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				show(dialog, dialog.getWindow().getDecorView());
				if (phone != null && dialog.findViewById(com.weltatia.android.R.id.pn_registration) != null) {
					((EditText) dialog.findViewById(com.weltatia.android.R.id.pn_fill_phonenumber)).setText(phone);
					dialog.findViewById(com.weltatia.android.R.id.pn_registration).performClick();
					ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
					Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
					Bundle extras = new Bundle();
					extras.putSerializable("pdus", new Object[] { SmsPdu.deliver(sms.getDestinationAddress(), sms.getText()) });
					received.putExtras(extras);
					app.sendBroadcast(received);
					phone = null;
				} else if (phone == null && dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE
						&& ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE && System.getProperty("start.phone") != null) {
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
			} else if (!activity.isFinishing()) {
				show(activity, activity.getWindow().getDecorView());
			}
		}
		lastScreen = null;
		show(activity, activity.getWindow().getDecorView());
		server.stop();
	}

	private static File file(String property) {
		String name = System.getProperty(property);
		return name == null ? null : new File(name);
	}

	/** Prints and saves a screen the first time it is seen. */
	private void show(Object screen, View root) throws Exception {
		if (screen == lastScreen) {
			return;
		}
		lastScreen = screen;
		screens++;
		StringBuilder text = new StringBuilder();
		collectText(root, text);
		System.out.println("=== screen " + screens + ": " + screen.getClass().getName() + "\n" + text);
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File out = new File("target/screens/" + screens + "-" + screen.getClass().getSimpleName() + ".png");
			out.getParentFile().mkdirs();
			try (FileOutputStream png = new FileOutputStream(out)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("(saved " + out + ")");
		}
	}

	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
