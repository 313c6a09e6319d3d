/*
 * Drives the main screen MainActivity3 under Robolectric and checks its merged conversation list,
 * tab switching, options menu, polling alarm and the results it handles from the screens it
 * starts. setUp signs up, registers two phone contacts, opens the message database, and seeds app
 * messages in threads 0 and 1 plus three inbox SMS, each dated a few seconds after T so their
 * order is fixed. Each test calls start() to build the activity and wait until the latest dialog
 * has closed. Rows are then read back through the adapter's getView, so the checks see rendered
 * text rather than model objects.
 */
package com.weltatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.weltatia.android.activity.CreateMessageActivity2;
import com.weltatia.android.activity.MainActivity3;
import com.weltatia.android.bgservice.CheckFreshNewsService;
import com.weltatia.android.controller.activity.MessageSessionActivity;
import com.weltatia.android.controller.service.SendMessageService;
import com.weltatia.android.controller.service.SystemTaskService;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.model.MessageModel;
import com.weltatia.android.po.MainMessageListItem;
import com.weltatia.android.po.MyDownloadItem;
import com.weltatia.android.receiver.YouXCheckFreshNewsReceiver;
import com.weltatia.android.utils.GlobalSharePreference;
import com.weltatia.stubs.SmsPdu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Full-form addresses of the two seeded contacts. The contacts themselves are registered as
	 * 13900000001 and "139 0000 0002", so the expected rows show both the bare and the spaced form
	 * being matched to these addresses.
	 */
	private static final String ALICE = "+8613900000001", BOB = "+8613900000002";
	/**
	 * T is 600000 ms (ten minutes) in the past, so every seeded offset up to T + 7000 still lies
	 * before the current time.
	 */
	private static final long T = System.currentTimeMillis() - 600000;

	private Application app;
	private MyMessageDataBaseAdapter db;
	private MessageModel model;
	private MainActivity3 activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		app = AppHarness.start();
		AppHarness.signUp(app, "+86", "13800000000");
		GlobalSharePreference.setLong(app, GlobalSharePreference.LAST_FIND_FRIENDS, System.currentTimeMillis());
		AppHarness.addPhoneContact(app, "Alice", "13900000001");
		AppHarness.addPhoneContact(app, "Bob", "139 0000 0002");
		AppHarness.cacheContacts(app);
		db = new MyMessageDataBaseAdapter(app);
		db.open();
		model = new MessageModel(app);
		model.init(db);
		// By date the seeds run: hello T+500, old T+1000, sms T+2000, Hi T+3000, ok T+3500,
		// Meeting T+4000, Call me T+5000. Only "Hi" and "Call me" are unread.
		message(0, ALICE, T + 1000, "old", true);
		message(0, ALICE, T + 3000, "Hi <img src=face1/1.png/> there", false);
		message(1, ALICE, T + 4000, "Meeting", true);
		message(1, BOB, T + 3500, "ok", true);
		sms("13900000001", T + 2000, "sms", 1);
		sms("13900000002", T + 5000, "Call me", 0);
		sms("13900000003", T + 500, "hello", 1);
	}

	@After
	public void tearDown() {
		db.close();
		AppHarness.stop();
	}

	@Test
	public void conversationListMergesAppMessagesAndSmsNewestFirst() throws Exception {
		// The avatar is named after ALICE's digits without the plus sign; the item at index 2,
		// ALICE's thread-0 row, is expected to point at it.
		File avatar = new File(Environment.getExternalStorageDirectory(), "YouX.in/.headportrait/8613900000001.jpg");
		avatar.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(avatar)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		start();
		// Rows sort by their newest item: Call me (T+5000, BOB's SMS only, so no count), thread 1
		// (T+4000, two messages), ALICE's thread 0 (old, Hi and the SMS from 13900000001 make 3,
		// newest Hi at T+3000, its img tag rendered as [Emoticon]), and the unmatched number
		// (T+500).
		assertEquals(Arrays.asList("Bob|Call me", "Alice Bob (2)|Meeting", "Alice (3)|Hi [Emoticon] there", "+8613900000003|hello"), rows());
		assertEquals(avatar.getPath(), ((MainMessageListItem) list.getAdapter().getItem(2)).getAvatarPath());
		// Row 2's newest item "Hi" is unread, so its indicator shows sms1. Row 3's newest SMS has
		// read=1, so its indicator is invisible.
		ImageView unread = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.messageitem_isread);
		assertEquals(R.drawable.sms1, shadowOf(unread.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.messageitem_isread).getVisibility());
	}

	@Test
	public void rowsRefreshForTheAddressesThatBroadcastsAndSmsObserversName() throws Exception {
		start();
		// NEWS_BROADCAST names the sender under "from"; the other three actions name addresses
		// under "des_addresses", as the loop below sends them.
		String[] actions = {CheckFreshNewsService.NEWS_BROADCAST, SendMessageService.SEND_MESSAGE_SERVICE_BROADCAST,
				CreateMessageActivity2.CREATE_MESSAGE_BROADCAST, MessageSessionActivity.MESSAGE_SESSION_BROADCAST};
		for (int i = 0; i < actions.length; i++) {
			// Each pass adds a thread-0 message from BOB dated after everything else, so Bob's row
			// stays first and its count grows. Pass 0 gives 2 (Call me plus n0) and pass 3 gives
			// 5.
			message(0, BOB, T + 6000 + i, "n" + i, true);
			Intent intent = new Intent(actions[i]);
			app.sendBroadcast(i == 0 ? intent.putExtra("from", BOB) : intent.putExtra("des_addresses", new String[] { BOB }));
			String expected = "Bob (" + (i + 2) + ")|n" + i;
			assertTrue(expected, AppHarness.idleUntil(() -> rows().get(0).equals(expected)));
		}
		// The 3gpp PDU mimics platform delivery. The test then writes the same SMS into the
		// provider itself, and the new row is expected only once the provider holds it. Dated T +
		// 7000, it sorts first and shows the bare address because no contact matches.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
				.putExtra("pdus", new Object[] { SmsPdu.deliver("13900000004", "new sms") }));
		shadowOf(Looper.getMainLooper()).idle();
		sms("13900000004", T + 7000, "new sms", 0);
		assertTrue(AppHarness.idleUntil(() -> rows().get(0).equals("+8613900000004|new sms")));
	}

	@Test
	public void rowTapOpensTheConversationAndTheLongPressMenuOpensWritesOrDeletes() throws Exception {
		start();
		// Position 1 is the two-member thread-1 row, so the session gets both addresses and thread
		// 1.
		list.performItemClick(null, 1, 1);
		assertSession(new String[] { ALICE, BOB }, 1);
		// In the long-press dialog, item 0 opens the conversation, item 1 starts a new message to
		// the row's address (under "sendTo") and item 2 deletes the row.
		longPress(2, 0);
		assertSession(new String[] { ALICE }, 0);
		longPress(2, 1);
		Intent write = shadowOf(activity).getNextStartedActivity();
		assertEquals(CreateMessageActivity2.class.getName(), write.getComponent().getClassName());
		assertEquals(ALICE, write.getStringExtra("sendTo"));
		// The first delete at position 1 removes the thread-1 row, which shifts ALICE's thread-0
		// row into position 1, so the second delete removes that row. The restart below checks
		// that both deletions reached storage, not just the adapter.
		longPress(1, 2);
		longPress(1, 2);
		assertEquals(Arrays.asList("Bob|Call me", "+8613900000003|hello"), rows());
		activity.finish();
		start();
		assertEquals(Arrays.asList("Bob|Call me", "+8613900000003|hello"), rows());
	}

	@Test
	public void tabsAndTitleButtons() throws Exception {
		SplashActivity.bind("alice-device", "+86", "13900000001");
		// b.pdf is dated T+2000 and a.jpg T+1000, so time order lists b.pdf first while contact
		// order lists a.jpg first.
		model.insertDownload(model.getContentValues("m1", BOB, ALICE, "b.pdf", "/sdcard/b.pdf", 10, T + 2000, null, "k1", null), null);
		model.insertDownload(model.getContentValues("m2", ALICE, BOB, "a.jpg", "/sdcard/a.jpg", 10, T + 1000, null, "k2", null), null);
		start();
		// The current tab's button is disabled and coloured differently from the others; showTab
		// checks the same for every tab it opens.
		assertFalse(view(R.id.btnmessage2).isEnabled());
		assertNotEquals(((TextView) view(R.id.btnmessage2)).getCurrentTextColor(), ((TextView) view(R.id.btncontacts2)).getCurrentTextColor());

		showTab(R.id.btncontacts2, R.id.mycontactslist2, R.id.main2_title_contacts);
		assertTrue(view(R.id.btnmessage2).isEnabled());
		view(R.id.main2_freshcontacts).performClick();
		assertTrue(AppHarness.idleUntil(() -> startedServices().contains(SystemTaskService.class.getName())));

		showTab(R.id.btndownload2, R.id.downloadlist2, R.id.main2_title_download);
		// Time order is the default, so its title button starts disabled; choosing contact order
		// swaps which of the two is disabled.
		assertFalse(view(R.id.main2_title_order_time).isEnabled());
		assertTrue(AppHarness.idleUntil(() -> "b.pdf".equals(firstDownload())));
		view(R.id.main2_title_order_contacts).performClick();
		assertTrue(AppHarness.idleUntil(() -> "a.jpg".equals(firstDownload())));
		assertFalse(view(R.id.main2_title_order_contacts).isEnabled());
		assertTrue(view(R.id.main2_title_order_time).isEnabled());

		showTab(R.id.btnmore2, R.id.morelist2, R.id.main2_title_more);
		showTab(R.id.btnmessage2, R.id.mymessagelist2, R.id.main2_title_message);
		view(R.id.main2_newmessage).performClick();
		assertEquals(CreateMessageActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void optionsMenuOffersFindFriendsOnContactsAndTheSortsOnReceivedFiles() throws Exception {
		start();
		view(R.id.btncontacts2).performClick();
		Menu menu = optionsMenu();
		assertEquals(Arrays.asList(app.getString(R.string.action_findfriend)), visibleTitles(menu));
		// The find-friends entry has item id 3, and its icon is expected to come from
		// optionmenu_findfriend.
		assertEquals(R.drawable.optionmenu_findfriend, shadowOf(menu.findItem(3).getIcon()).getCreatedFromResId());
		view(R.id.btndownload2).performClick();
		assertEquals(Arrays.asList(app.getString(R.string.action_time_order), app.getString(R.string.action_type_order),
				app.getString(R.string.action_contacts_order)), visibleTitles(optionsMenu()));
		view(R.id.btnmore2).performClick();
		assertEquals(0, visibleTitles(optionsMenu()).size());
	}

	@Test
	public void refreshMessagesButtonChecksForNewMessagesAtOnce() throws Exception {
		start();
		// Draining the started-services queue first discards whatever start() launched, so the
		// assertion sees only the service the button started.
		startedServices();
		view(R.id.main2_freshmessage).performClick();
		assertEquals(Arrays.asList(CheckFreshNewsService.class.getName()), startedServices());
	}

	@Test
	public void pollAlarmRunsEveryStoredNumberOfMinutesAndZeroLeavesItOff() throws Exception {
		// The frequency is stored as a string in the default shared-preferences file (package name
		// plus "_preferences") and read as minutes: "5" gives an interval of 5 * 60 * 1000 =
		// 300000 ms.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("fetch_fresh_news_frequency", "5").commit();
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
		// The alarm's PendingIntent targets YouXCheckFreshNewsReceiver; firing it must lead to
		// CheckFreshNewsService being started.
		assertEquals(YouXCheckFreshNewsReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		startedServices();
		alarms.fireAlarm(alarm);
		assertTrue(AppHarness.idleUntil(() -> startedServices().contains(CheckFreshNewsService.class.getName())));

		// With "0" stored, a fresh start must leave the same AlarmManager with no alarm, so the
		// one scheduled above is gone.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("fetch_fresh_news_frequency", "0").commit();
		start();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void accountScreenResultsEmptyTheListOrCloseTheScreen() throws Exception {
		start();
		// moreRow(0) opens the account screen for a result. The message tab is then shown again,
		// and its four rows are laid out before the result arrives.
		IntentForResult account = moreRow(0);
		view(R.id.btnmessage2).performClick();
		assertTrue(AppHarness.idleUntil(() -> list.getChildCount() == 4));
		// Callback 1 must empty both the rendered list and the adapter while keeping the screen
		// open; callback 2 further down must close it. A down/up pair at (20, 20), 50 ms apart, is
		// dispatched on the list between the result and the check.
		shadowOf(activity).receiveResult(account.intent, Activity.RESULT_OK, new Intent().putExtra("callback", 1));
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		assertTrue(AppHarness.idleUntil(() -> list.getChildCount() == 0));
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(activity.isFinishing());
		shadowOf(activity).receiveResult(moreRow(0).intent, Activity.RESULT_OK, new Intent().putExtra("callback", 2));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsScreenResultInstallsTheDownloadedApk() throws Exception {
		start();
		IntentForResult settings = moreRow(2);
		// The settings row is started with the request code INTENT_PREFERENCES.
		assertEquals(MainActivity3.INTENT_PREFERENCES, settings.requestCode);
		// An "apk" path in the result must start an ACTION_VIEW on that file's URI with the
		// package-archive MIME type and finish the screen.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("apk", "/sdcard/YouX.in/youxin.apk"));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/YouX.in/youxin.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshingAnAddressCountsOnlyItsOwnConversation() throws Exception {
		start();
		// The refresh for ALICE counts only her thread-0 items (old, Hi, the SMS from 13900000001
		// and new, so 4). The thread-1 "Meeting" she also belongs to is not counted.
		message(0, ALICE, T + 6000, "new", true);
		app.sendBroadcast(new Intent(CheckFreshNewsService.NEWS_BROADCAST).putExtra("from", ALICE));
		assertTrue(AppHarness.idleUntil(() -> rows().contains("Alice (4)|new")));
	}

	@Test
	public void deletingAnAddressRowRemovesTheSmsStoredUnderTheAddressItself() throws Exception {
		start();
		// This SMS is stored under the full +8613900000001 form, unlike the seeded one under
		// 13900000001. Both join ALICE's row, giving 4.
		sms(ALICE, T + 6000, "again", 0);
		assertTrue(AppHarness.idleUntil(() -> rows().get(0).equals("Alice (4)|again")));
		// Deleting row 0 must remove the SMS under both address forms, which the query checks by
		// selecting either one.
		longPress(0, 2);
		try (Cursor left = app.getContentResolver().query(Uri.parse("content://sms"), null, "address=? OR address=?", new String[] { ALICE, "13900000001" }, null)) {
			assertEquals(0, left.getCount());
		}
		// A refresh for ALICE must not bring her thread-0 row back, while her thread-1 row stays.
		app.sendBroadcast(new Intent(CheckFreshNewsService.NEWS_BROADCAST).putExtra("from", ALICE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Bob|Call me", "Alice Bob (2)|Meeting", "+8613900000003|hello"), rows());
	}

	private void start() {
		// setup() runs create, start and resume. The wait that follows means callers only ever see
		// the screen after its latest dialog has closed.
		activity = Robolectric.buildActivity(MainActivity3.class, new Intent(app, MainActivity3.class)).setup().get();
		list = (ListView) activity.findViewById(R.id.mymessagelist2);
		assertTrue(AppHarness.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Each position is inflated fresh with a null convertView, and its display name and content
	 * are joined with "|". The name carries any "(n)" count.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.messageitem_displayname)).getText() + "|" + ((TextView) row.findViewById(R.id.messageitem_content)).getText());
		}
		return rows;
	}

	private void longPress(int position, int action) {
		// The long-click listener is called directly with a null view and the position reused as
		// id. The latest AlertDialog's item is then clicked, and the main looper idled so work the
		// choice posts has run before the caller checks.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertSession(String[] members, int threadId) {
		// Each call pops one intent off the started-activities queue, so assertions must follow
		// the order in which the screen started them.
		Intent session = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageSessionActivity.class.getName(), session.getComponent().getClassName());
		assertArrayEquals(members, session.getStringArrayExtra("members_vector"));
		assertEquals(threadId, session.getIntExtra("thread_id", -1));
	}

	private void showTab(int tabId, int listId, int titleId) {
		view(tabId).performClick();
		// The selected page is expected as the first child of both flippers.
		assertEquals(listId, ((ViewGroup) view(R.id.flipper2)).getChildAt(0).getId());
		assertEquals(titleId, ((ViewGroup) view(R.id.main2_title_flipper)).getChildAt(0).getId());
		assertFalse(view(tabId).isEnabled());
		assertTrue(AppHarness.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	private String firstDownload() {
		ListView downloads = (ListView) view(R.id.downloadlist2);
		// Returns null while the download list has no adapter or no rows, so idleUntil callers can
		// poll before it is filled.
		return downloads.getAdapter() == null || downloads.getAdapter().getCount() == 0 ? null : ((MyDownloadItem) downloads.getAdapter().getItem(0)).getName();
	}

	private Menu optionsMenu() {
		// The menu is created and then prepared the way the framework does it, so items that
		// prepare hides for the current tab report isVisible false.
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private List<String> visibleTitles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	private IntentForResult moreRow(int position) {
		// Switches to the More tab, clicks the given row and returns the activity it started for a
		// result.
		view(R.id.btnmore2).performClick();
		((ListView) view(R.id.morelist2)).performItemClick(null, position, position);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		// Each call empties the queue, so the next call sees only services started since.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	private void message(int threadId, String address, long date, String content, boolean read) throws Exception {
		// Every app message gets a random UUID, an empty attachment list and type 1, the same type
		// MessageSessionTest uses for received messages.
		model.insertMessage(model.getContentValues(UUID.randomUUID().toString(), threadId, address, "", date, "", content,
				new JSONObject("{\"attachments\":[],\"numCount\":0}"), read, 1), null);
	}

	/**
	 * Writes to the inbox; read 0 marks the SMS unread and 1 read.
	 */
	private void sms(String address, long date, String body, int read) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("date", date);
		values.put("body", body);
		values.put("read", read);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}
}
