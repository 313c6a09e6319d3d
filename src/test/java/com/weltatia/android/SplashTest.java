package com.weltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.weltatia.android.activity.MainActivity3;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.po.MyContactItem2;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.GlobalSharePreference;
import com.weltatia.android.utils.SystemEnvironment;
import com.weltatia.stubs.MessengerServer;
import com.weltatia.stubs.SmsPdu;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private Application app;
	private MessengerServer moved;

	@After
	public void tearDown() {
		AppHarness.stop();
		if (moved != null) {
			moved.stop();
		}
	}

	@Test
	public void propertiesMoveTheServerAndAnOnlineUserGetsTheUpdateCheck() throws Exception {
		moved = MessengerServer.start(0, null, null, 2, file("apk"));
		app = AppHarness.start(file("[{\"name\":\"SERVER\",\"value\":\"http://127.0.0.1:" + moved.getPort() + "\"},{\"name\":\"theme\",\"value\":\"dark\"}]"), null, 0, null);
		AppHarness.signUp(app, "+86", "13800000000");
		launch();
		assertNotNull(dialogTitled(R.string.splash_confirm_update));
		assertEquals("http://127.0.0.1:" + moved.getPort(), SystemEnvironment.getURL(SystemEnvironment.INDEX_SERVER));
		assertEquals("dark", SystemEnvironment.getProperty(app, "theme"));
	}

	@Test
	public void offlineUserOpensTheMainScreenWithContactsCachedInPinyinOrder() throws Exception {
		app = AppHarness.start();
		AppHarness.addPhoneContact(app, "张三", "13900000001");
		AppHarness.addPhoneContact(app, "Anna", "13900000002");
		AppHarness.addPhoneContact(app, "李四", "13900000003");
		AppHarness.signUp(app, "+86", "13800000000");
		goOffline();
		Activity splash = launch();
		assertTrue(mainOpened(splash));
		assertEquals(Arrays.asList("Anna +8613900000002", "李四 +8613900000003", "张三 +8613900000001"), cachedContacts());
	}

	@Test
	public void contactsCacheRefreshesWhenMoreThanADayPassedSinceASaturday() throws Exception {
		app = AppHarness.start();
		AppHarness.addPhoneContact(app, "Anna", "13900000002");
		Calendar saturday = Calendar.getInstance();
		saturday.add(Calendar.DATE, -2);
		while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
			saturday.add(Calendar.DATE, -1);
		}
		GlobalSharePreference.setLong(app, GlobalSharePreference.LAST_CHECK_CONTACT_UPDATE, saturday.getTimeInMillis());
		AppHarness.signUp(app, "+86", "13800000000");
		goOffline();
		assertTrue(mainOpened(launch()));
		assertEquals(Arrays.asList("Anna +8613900000002"), cachedContacts());
		assertTrue(GlobalSharePreference.getLong(app, GlobalSharePreference.LAST_CHECK_CONTACT_UPDATE) > saturday.getTimeInMillis());
	}

	@Test
	public void offlineWithoutUserShowsTheOfflineDialogWhoseButtonCloses() throws Exception {
		app = AppHarness.start();
		goOffline();
		Activity splash = launch();
		AlertDialog offline = dialogTitled(R.string.splash_offline_title);
		assertFalse(offline.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		click(offline, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void updateOkDownloadsAndDeletesAnUnsignedApkThenOpensTheMainScreen() throws Exception {
		File apk = file("not an apk");
		app = AppHarness.start(null, null, 2, apk);
		AppHarness.signUp(app, "+86", "13800000000");
		Activity splash = launch();
		click(dialogTitled(R.string.splash_confirm_update), AlertDialog.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		String failed = app.getString(R.string.splash_confirm_update_failed);
		assertTrue(AppHarness.idleUntil(() -> failed.equals(String.valueOf(shadowOf(progress).getMessage()))));
		assertEquals(apk.length(), progress.getProgress());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "YouX.in").isDirectory());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "YouX.in/youxin.apk").exists());
		assertTrue(mainOpened(splash));
		assertFalse(progress.isShowing());
	}

	@Test
	public void updateCancelOpensTheMainScreenAndTheNextLaunchWaitsADay() throws Exception {
		app = AppHarness.start(null, null, 2, file("apk"));
		AppHarness.signUp(app, "+86", "13800000000");
		Activity splash = launch();
		AlertDialog update = dialogTitled(R.string.splash_confirm_update);
		click(update, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(mainOpened(splash));
		assertTrue(mainOpened(launch()));
		assertSame(update, ShadowDialog.getLatestDialog());
	}

	@Test
	public void equalVersionGoesStraightToTheMainScreen() throws Exception {
		app = AppHarness.start(null, null, 1, file("apk"));
		AppHarness.signUp(app, "+86", "13800000000");
		assertTrue(mainOpened(launch()));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void signUpSpinnerFillsTheCountryCode() throws Exception {
		app = AppHarness.start();
		launch();
		Dialog dialog = phoneDialog();
		Spinner spinner = dialog.findViewById(R.id.pn_select_country);
		EditText code = dialog.findViewById(R.id.pn_fill_countrycode);
		assertEquals("+86", code.getText().toString());
		spinner.setSelection(1);
		assertTrue(AppHarness.idleUntil(() -> "+1".equals(code.getText().toString())));
		spinner.setSelection(2);
		assertTrue(AppHarness.idleUntil(() -> "+".equals(code.getText().toString())));
	}

	@Test
	public void signUpBindsOnlyAReplyFromTheTypedNumberWithTheExactText() throws Exception {
		app = AppHarness.start();
		Activity splash = launch();
		String text = sendVerification(phoneDialog(), "13800000000");
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800000000", sent.getDestinationAddress());
		receiveSms("+8613900000000", text);
		receiveSms("+8613800000000", text + " ");
		assertFalse(AppHarness.idleUntil(() -> findDialog(R.string.splash_sign_in_success_title) != null));
		assertFalse(knows("+8613800000000"));
		receiveSms("+8613800000000", text);
		AlertDialog success = dialogTitled(R.string.splash_sign_in_success_title);
		assertTrue(knows("+8613800000000"));
		assertEquals("+8613800000000", UserService.getMobilePhone(app));
		click(success, AlertDialog.BUTTON_POSITIVE);
		assertTrue(mainOpened(splash));
	}

	@Test
	public void signUpFailureDialogRetriesOrCloses() throws Exception {
		app = AppHarness.start();
		Activity splash = launch();
		String text = sendVerification(phoneDialog(), "13800000000");
		SystemEnvironment.setProperty(app, "SERVER", "http://127.0.0.1:1");
		receiveSms("+8613800000000", text);
		click(dialogTitled(R.string.splash_sign_in_failed_title), AlertDialog.BUTTON_POSITIVE);
		text = sendVerification(phoneDialog(), "13800000000");
		receiveSms("+8613800000000", text);
		AlertDialog failed = dialogTitled(R.string.splash_sign_in_failed_title);
		click(failed, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
	}

	private Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File file(String content) throws Exception {
		File file = File.createTempFile("splash", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), content);
		return file;
	}

	private void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	private static boolean mainOpened(Activity splash) {
		return AppHarness.idleUntil(() -> {
			Intent next = shadowOf(splash).peekNextStartedActivity();
			return next != null && next.getComponent() != null && MainActivity3.class.getName().equals(next.getComponent().getClassName()) && splash.isFinishing();
		});
	}

	private AlertDialog findDialog(int title) {
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest instanceof AlertDialog && latest.isShowing() && app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) latest).getTitle()))) {
			return (AlertDialog) latest;
		}
		return null;
	}

	private AlertDialog dialogTitled(int title) {
		assertTrue(AppHarness.idleUntil(() -> findDialog(title) != null));
		return findDialog(title);
	}

	private static Dialog phoneDialog() {
		assertTrue(AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.pn_fill_countrycode) != null
				&& ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pn_fill_countrycode)).length() > 0));
		return ShadowDialog.getLatestDialog();
	}

	/** Types the number, presses the button and returns the text of the SMS sent. */
	private static String sendVerification(Dialog dialog, String number) {
		((EditText) dialog.findViewById(R.id.pn_fill_phonenumber)).setText(number);
		dialog.findViewById(R.id.pn_registration).performClick();
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	private void receiveSms(String from, String body) {
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
		Bundle extras = new Bundle();
		extras.putSerializable("pdus", new Object[] { SmsPdu.deliver(from, body) });
		received.putExtras(extras);
		app.sendBroadcast(received);
	}

	private static boolean knows(String number) throws Exception {
		URL url = new URL("http://127.0.0.1:" + AppHarness.server.getPort() + "/checkmobilephones?mobilePhones=" + number.replace("+", "%2B") + "&accessKey=k");
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod("POST");
		return new String(http.getInputStream().readAllBytes()).equals("0");
	}

	private List<String> cachedContacts() {
		ContactDBAdapter adapter = new ContactDBAdapter(app);
		adapter.open();
		List<String> rows = new ArrayList<String>();
		for (MyContactItem2 item : adapter.getContacts()) {
			rows.add(item.getDisplayName() + " " + item.getNumber());
		}
		adapter.close();
		return rows;
	}
}
