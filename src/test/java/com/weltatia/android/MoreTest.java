/*
 * Drives the app's "more" screens under Robolectric against the local server that AppHarness runs.
 * It covers invitations by SMS, mail and web share pages, the help and blog pages, the
 * poll-frequency setting and its alarm, the update check and download, the contact and about rows,
 * and the plugins grid with its JavaScript bridge. Every test calls start first, and tearDown
 * stops the harness after each one. Screens are reached by clicking list rows by position and then
 * passing the started intent to open, which checks the target class before building it.
 */
package com.weltatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.activity.AboutUsActivity;
import com.weltatia.android.activity.CreateMessageActivity2;
import com.weltatia.android.activity.InviteContactsSelectorActivity;
import com.weltatia.android.activity.InviteListActivity;
import com.weltatia.android.activity.MainActivity3;
import com.weltatia.android.activity.PluginViewActivity;
import com.weltatia.android.activity.PluginsActivity;
import com.weltatia.android.activity.PreferencesActivity;
import com.weltatia.android.controller.activity.YouXWebViewActivity;
import com.weltatia.android.receiver.YouXCheckFreshNewsReceiver;
import com.weltatia.android.po.MyMessageItem;
import com.weltatia.android.service.IPlugin;
import com.weltatia.android.service.SendMessageService;
import com.weltatia.stubs.SmsRadio;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Assigned by start and used to read string resources and system services; it is null until
	 * start runs, which is why every test calls start before anything else.
	 */
	private Application app;

	/**
	 * The plugins file, version code and apk are handed unchanged to AppHarness.start. As the
	 * update tests show, 2 makes an update available, 1 makes the app report that none is needed,
	 * and the apk is the file served as the download.
	 */
	private void start(File plugins, int versionCode, File apk) throws Exception {
		app = AppHarness.start(null, plugins, versionCode, apk);
		AppHarness.signUp(app, "+86", "13800000000");
		// Cleared after sign-up so that the list holds only the messages a test sends itself.
		SmsRadio.sent.clear();
	}

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	/**
	 * The row view is built through the adapter instead of being read from the list's children, so
	 * a position past the drawn rows can still be clicked.
	 */
	private static void clickRow(AdapterView<?> list, int position) {
		// The result is ignored here; if no adapter ever arrives, the next line fails with a
		// NullPointerException.
		AppHarness.idleUntil(() -> list.getAdapter() != null);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The main screen with its "more" tab shown. */
	private MainActivity3 moreTab() {
		// setup runs create, start and resume, so the views exist before btnmore2 is clicked.
		MainActivity3 main = Robolectric.buildActivity(MainActivity3.class).setup().get();
		main.findViewById(R.id.btnmore2).performClick();
		return main;
	}

	/** Opens the YouXWebViewActivity that activity started; gives its title and the url it loaded. */
	private static List<String> page(Activity activity) {
		// Consumes the next started intent, so every call must follow its own click; calling it
		// twice in a row for one click would read a different intent or none.
		YouXWebViewActivity page = open(YouXWebViewActivity.class, shadowOf(activity).getNextStartedActivity());
		// Index 0 is the title bar text and index 1 is the URL the page's WebView last loaded.
		return List.of(text(page, R.id.back_title_text), shadowOf((WebView) page.findViewById(R.id.youx_webview_wv)).getLastLoadedUrl());
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// A null intent or an intent without an explicit component fails here with a
		// NullPointerException rather than an assertion.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void invitationSmsGoesToEachTickedContact() throws Exception {
		start(null, 0, null);
		AppHarness.addPhoneContact(app, "Anna", "13900000001");
		AppHarness.addPhoneContact(app, "Bert", "13900000002");
		// The contacts are cached before the selector opens, so it can list both of them.
		AppHarness.cacheContacts(app);

		// In this list, row 1 opens the contact selector, row 2 sends by mail, and rows 4 to 6
		// open the web share pages.
		InviteListActivity invite = Robolectric.buildActivity(InviteListActivity.class).setup().get();
		clickRow((ListView) invite.findViewById(R.id.invitelist_listview), 1);
		InviteContactsSelectorActivity selector = open(InviteContactsSelectorActivity.class, shadowOf(invite).getNextStartedActivity());
		ListView contacts = (ListView) selector.findViewById(R.id.contact_list);
		// Waits for two drawn children and not just an adapter, because getChildAt only returns
		// rows that have been laid out.
		assertTrue(AppHarness.idleUntil(() -> contacts.getAdapter() != null && contacts.getChildCount() == 2));
		for (int i = 0; i < 2; i++) {
			((CheckBox) contacts.getChildAt(i).findViewById(R.id.contact_select)).performClick();
		}
		// The title button sends the invitations; the alert checked next appears only once sending
		// has finished.
		selector.findViewById(R.id.back2_title_button).performClick();
		String sent = app.getString(R.string.invite_been_sent);
		assertTrue(AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& sent.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		String content = app.getString(R.string.invite_content);
		// Each entry is "number:text", and the numbers have gained the +86 that was stored at
		// sign-up.
		assertEquals(List.of("+8613900000001:" + content, "+8613900000002:" + content), SmsRadio.sent);

		SmsRadio.sent.clear();
		CountDownLatch done = new CountDownLatch(1);
		// The empty entry between the two commas is skipped: the expected list below still holds
		// two messages, not three.
		new SendMessageService().sendMessage(app, "+8613900000001,,+8613900000002", content, new SendMessageService.ISendMessageStatus() {
			public void onStartSend() {}
			public void onProgress(int type, String val) {}
			public void onError(int type, String info) {}
			public void onComplete(int type, ArrayList<MyMessageItem> messages, int mmsCount, int count) {
				done.countDown();
			}
		});
		// The callback may arrive off the test thread, so the latch bounds the wait to 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("+8613900000001:" + content, "+8613900000002:" + content), SmsRadio.sent);
	}

	@Test
	public void invitationByEmail() throws Exception {
		start(null, 0, null);
		InviteListActivity invite = Robolectric.buildActivity(InviteListActivity.class).setup().get();
		clickRow((ListView) invite.findViewById(R.id.invitelist_listview), 2);
		Intent mail = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.invite_content), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void webSharesHelpAndBlogOpenTheirPages() throws Exception {
		start(null, 0, null);
		InviteListActivity invite = Robolectric.buildActivity(InviteListActivity.class).setup().get();
		// Index i goes with row 4 + i: row 4 with the first prefix, row 5 with the second and row
		// 6 with the third.
		String[] shares = { "http://v.t.sina.com.cn/share/", "http://share.renren.com/share/", "http://www.douban.com/recommend/" };
		for (int i = 0; i < 3; i++) {
			clickRow((ListView) invite.findViewById(R.id.invitelist_listview), 4 + i);
			List<String> page = page(invite);
			// Every share page carries the more_invite title, and only the start of its URL is
			// fixed.
			assertEquals(app.getString(R.string.more_invite), page.get(0));
			assertTrue(page.get(1).startsWith(shares[i]));
		}
		MainActivity3 main = moreTab();
		// On the more list, row 3 opens help and row 4 opens the blog, each in the same web page
		// activity.
		clickRow((ListView) main.findViewById(R.id.morelist2), 3);
		assertEquals(List.of(app.getString(R.string.more_help), "http://app-host.example/m/faq.htm"), page(main));
		clickRow((ListView) main.findViewById(R.id.morelist2), 4);
		assertEquals(List.of(app.getString(R.string.more_blog), "http://t.sina.com/app_account"), page(main));
	}

	/** Clicks the settings row of that key as the user would. */
	private static void clickPreference(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError(key);
	}

	/** Picks the item of that index in the list dialog of that setting. */
	private static void choose(PreferenceActivity settings, String key, int index) {
		clickPreference(settings, key);
		// The condition is always true; the call is made only for the looper work idleUntil does,
		// so that the list dialog opened by the click exists when it is fetched.
		AppHarness.idleUntil(() -> true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// Waits for the dialog to close, so the preference's change handling has run before the
		// caller looks at alarms.
		AppHarness.idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void pollFrequencyReArmsTheAlarm() throws Exception {
		start(null, 0, null);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Entry 1 arms one repeating alarm aimed at YouXCheckFreshNewsReceiver; entry 5 leaves no
		// alarm at all.
		choose(settings, "fetch_fresh_news_frequency", 1);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// 5 * 60 * 1000 = 300000 ms, a five-minute repeat.
		assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(YouXCheckFreshNewsReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		choose(settings, "fetch_fresh_news_frequency", 5);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/**
	 * Checks for an update and confirms the download of the newer version. The stand-in answers one
	 * request at a time, so the download waits while whileShown looks at the drawn progress dialog.
	 */
	private ProgressDialog confirmUpdate(PreferencesActivity settings, Consumer<ProgressDialog> whileShown) {
		clickPreference(settings, "update_system");
		String title = app.getString(R.string.splash_confirm_update);
		assertTrue(AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
		// The download is started by the click inside this block, and its response cannot be
		// served until the block exits, so the progress dialog is still open when whileShown
		// receives it.
		synchronized (AppHarness.server) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// A decor view that has no layout pending means the progress dialog has actually been
			// drawn, not merely created.
			assertTrue(AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
					&& !ShadowDialog.getLatestDialog().getWindow().getDecorView().isLayoutRequested()));
			whileShown.accept((ProgressDialog) ShadowDialog.getLatestDialog());
		}
		// Read after the lock is released; callers then wait on this same dialog to close.
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
		File apk = File.createTempFile("update", ".apk");
		// Byte i holds (byte) i, so the values cycle through all 256 and wrap (i = 300 stores 44);
		// a truncated or reordered copy fails the array comparison.
		byte[] bytes = new byte[10000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(apk.toPath(), bytes);
		start(null, 2, apk);
		MainActivity3 main = moreTab();
		// Row 2 of the more list opens the settings for a result, and main later acts on that
		// result.
		clickRow((ListView) main.findViewById(R.id.morelist2), 2);
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		PreferencesActivity settings = open(PreferencesActivity.class, forResult.intent);
		ProgressDialog progress = confirmUpdate(settings, shown -> {});
		// The settings activity finishing and the dialog closing together mark the end of a
		// successful download.
		assertTrue(AppHarness.idleUntil(() -> settings.isFinishing() && !progress.isShowing()));
		// Both max and progress equal the 10000-byte file length, so the progress counts bytes.
		assertEquals(bytes.length, progress.getMax());
		assertEquals(bytes.length, progress.getProgress());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		Intent result = shadowOf(settings).getResultIntent();
		// The "apk" extra names the downloaded copy, which is compared byte for byte with the
		// source.
		assertArrayEquals(bytes, Files.readAllBytes(new File(result.getStringExtra("apk")).toPath()));

		// Handing the result back to main makes it start a view intent on that file with the
		// package-archive MIME type.
		shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, result);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new File(result.getStringExtra("apk"))), install.getData());
	}

	@Test
	public void failedDownloadSaysSoFromTheUiThread() throws Exception {
		File apk = File.createTempFile("update", ".apk");
		start(null, 2, apk);
		// The file that was given to start no longer exists, so the download cannot complete.
		apk.delete();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		List<Thread> setters = new ArrayList<Thread>();
		// The watcher is attached while the server lock is still held, so it is in place before
		// the failure message is written, and it records the thread of every text change.
		ProgressDialog progress = confirmUpdate(settings, shown -> ((TextView) shown.findViewById(android.R.id.message)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setters.add(Thread.currentThread());
			}

			public void afterTextChanged(Editable s) {
			}
		}));
		String failed = app.getString(R.string.splash_confirm_update_failed);
		assertTrue(AppHarness.idleUntil(() -> !setters.isEmpty() && !progress.isShowing()));
		assertEquals(failed, String.valueOf(shadowOf(progress).getMessage()));
		// Exactly one text change, made on the main looper's thread.
		assertEquals(List.of(Looper.getMainLooper().getThread()), setters);
		// When the download fails, the settings screen stays open and returns no result.
		assertFalse(settings.isFinishing());
	}

	@Test
	public void equalVersionSaysNoUpdateIsNeeded() throws Exception {
		// Version code 1 means the app is reported as already current, and an alert with the
		// no_need message is expected.
		start(null, 1, null);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		clickPreference(settings, "update_system");
		String noNeed = app.getString(R.string.system_service_update_no_need);
		assertTrue(AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& noNeed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
	}

	@Test
	public void contactUsByMessageToTheHelperOrByEmail() throws Exception {
		start(null, 0, null);
		MainActivity3 main = moreTab();
		ListView more = (ListView) main.findViewById(R.id.morelist2);
		// Row 5 opens a choice dialog: item 0 composes a message to "007" and item 1 starts a mail
		// with one address.
		clickRow(more, 5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent compose = shadowOf(main).getNextStartedActivity();
		assertEquals("007", compose.getStringExtra("sendTo"));
		CreateMessageActivity2 composer = open(CreateMessageActivity2.class, compose);
		// The recipient field is disabled, so the composed message cannot be redirected.
		assertFalse(composer.findViewById(R.id.cm2_contact).isEnabled());
		clickRow(more, 5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		start(null, 0, null);
		MainActivity3 main = moreTab();
		clickRow((ListView) main.findViewById(R.id.morelist2), 6);
		AboutUsActivity about = open(AboutUsActivity.class, shadowOf(main).getNextStartedActivity());
		// The label is version_name followed by ":1.0".
		assertEquals(app.getString(R.string.version_name) + ":1.0", text(about, R.id.aboutus_version));
	}

	@Test
	public void moreListHasAPluginsRowThatOpensThePlugins() throws Exception {
		start(null, 0, null);
		MainActivity3 main = moreTab();
		ListView more = (ListView) main.findViewById(R.id.morelist2);
		// The view is built from the adapter at position 7, which the list may not have drawn as a
		// child.
		View row = more.getAdapter().getView(7, null, more);
		assertEquals(app.getString(R.string.more_plugin), ((TextView) row.findViewById(R.id.more_menuitem_name)).getText().toString());
		clickRow(more, 7);
		assertEquals(PluginsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pluginsAreListedWithIconsAndOneOpensWithTheBridge() throws Exception {
		File plugins = File.createTempFile("plugins", ".json");
		// Two plugins are described in the file given to start; the second, Weather, is the one
		// checked and opened below.
		Files.writeString(plugins.toPath(), "{\"plugins\":["
				+ "{\"name\":\"Radio\",\"icon\":\"http://share.example/plugins/radio.png\",\"portalurl\":\"http://share.example/plugins/radio.htm\",\"apiurl\":\"http://share.example/api/radio\"},"
				+ "{\"name\":\"Weather\",\"icon\":\"http://share.example/plugins/weather.png\",\"portalurl\":\"http://share.example/plugins/weather.htm\",\"apiurl\":\"http://share.example/api/weather\"}]}");
		start(plugins, 0, null);
		AppHarness.serveAvatarHosts();
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath());
		for (String name : new String[] { "radio.png", "weather.png" }) {
			// Each icon is stored with a PUT to the local server under /plugins/<name>, which is
			// the path the plugin icon URLs use.
			HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.server.getPort() + "/plugins/" + name).openConnection();
			put.setRequestMethod("PUT");
			put.setDoOutput(true);
			try (OutputStream out = put.getOutputStream()) {
				out.write(png);
			}
			assertEquals(200, put.getResponseCode());
		}

		PluginsActivity list = Robolectric.buildActivity(PluginsActivity.class).setup().get();
		assertEquals("Plugins", list.getTitle().toString());
		GridView grid = (GridView) list.findViewById(R.id.gridview_plugins);
		assertTrue(AppHarness.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 2));
		View second = grid.getChildAt(1);
		assertEquals("Weather", ((TextView) second.findViewById(R.id.pluginitem_name)).getText().toString());
		ImageView icon = (ImageView) second.findViewById(R.id.pluginitem_icon);
		// Bytes 16 to 19 of a PNG are the big-endian image width from its IHDR chunk.
		int width = ByteBuffer.wrap(png, 16, 4).getInt();
		// Waiting for that width shows that the icon was fetched and decoded, not left empty.
		assertTrue(AppHarness.idleUntil(() -> icon.getDrawable().getIntrinsicWidth() == width));

		grid.performItemClick(second, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("Weather", open.getStringExtra("pluginName"));
		assertEquals("http://share.example/api/weather", open.getStringExtra("pluginApiUrl"));
		PluginViewActivity view = open(PluginViewActivity.class, open);
		WebView container = (WebView) view.findViewById(R.id.plugincontainer);
		assertEquals("http://share.example/plugins/weather.htm", shadowOf(container).getLastLoadedUrl());
		// The page's "engine" JavaScript interface is an IPlugin; addFriend raises a confirmation,
		// and isFriend turns true only after its positive button is pressed.
		IPlugin engine = (IPlugin) shadowOf(container).getJavascriptInterface("engine");
		assertFalse(engine.isFriend());
		engine.addFriend();
		assertTrue(AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHarness.idleUntil(() -> engine.isFriend()));
	}
}
