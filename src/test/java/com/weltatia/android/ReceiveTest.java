/*
 * Exercises the receive path: another user's message is posted to the local server, the poll
 * service fired by the alarm fetches it, and the message is stored in mymessage.db and announced
 * by a broadcast and a notification. Other tests cover a picture that waits for its thumbnail, the
 * profile and friend tasks made on the first poll, and an incoming SMS. setUp signs up ME, binds
 * PEER's number, and sends BOOT_COMPLETED so that the poll alarm is armed before any test peeks at
 * it. Results are read straight from the SQLite file and from the shadowed system services.
 */
package com.weltatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;

import com.weltatia.android.bgservice.CheckFreshNewsService;
import com.weltatia.android.controller.activity.MessageSessionActivity;
import com.weltatia.android.controller.service.SystemTaskService;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.db.adapter.SystemTaskDBAdapter;
import com.weltatia.android.po.MyDownloadItem;
import com.weltatia.android.receiver.YouXCheckFreshNewsReceiver;
import com.weltatia.android.service.MyAccountService;
import com.weltatia.android.service.MyMessageService;
import com.weltatia.android.utils.ContactsUtils;
import com.weltatia.android.utils.NotificationController;
import com.weltatia.stubs.SmsPdu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	/**
	 * ME is the number produced by sign-up, and PEER joins "+86" with the number passed to
	 * SplashActivity.bind.
	 */
	private static final String ME = "+8613800000000";
	private static final String PEER = "+8613900000000";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHarness.start();
		AppHarness.signUp(app, "+86", "13800000000");
		SplashActivity.bind("peer-device", "+86", "13900000000");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the boot broadcast, so the alarm is already scheduled when tests read
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	private String http(String method, String path, String type, byte[] body) throws Exception {
		// Absolute URLs are kept as they are; paths are resolved against the local server's port.
		String url = path.startsWith("http") ? path : "http://127.0.0.1:" + AppHarness.server.getPort() + path;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			if (type != null) {
				c.setRequestProperty("Content-Type", type);
			}
			c.getOutputStream().write(body);
		}
		assertEquals(200, c.getResponseCode());
		// Any status other than 200 fails the test before the body is read; the body is decoded as
		// UTF-8 and trimmed.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
	}

	private String form(String path, String... pairs) throws Exception {
		// accessKey=k always comes first. The pairs alternate name and value, only the values are
		// URL-encoded, and an odd count throws ArrayIndexOutOfBoundsException.
		StringBuilder sb = new StringBuilder("accessKey=k");
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return http("POST", path, "application/x-www-form-urlencoded", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Another user's message, posted as README's curl line does. */
	private long post(String uuid, String attachments) throws Exception {
		// The server's reply is parsed as a long; the first test compares it with lastCheckUpdate
		// as the message date.
		return Long.parseLong(form("/postmessage", "UUID", uuid, "sender", PEER, "subject", "Hi", "content", "Hello", "sendToStr", ME, "attachments", attachments));
	}

	private void upload(String objectKey, byte[] bytes) throws Exception {
		// The reply to /uploadurl is itself the URL that receives the PUT, so http uses it
		// unchanged.
		http("PUT", form("/uploadurl", "objectKey", objectKey), null, bytes);
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 16 by 16 bitmap compressed at quality 80 gives a small but real JPEG.
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/** The alarm fires: its receiver starts the poll service, which runs until it stops itself and is destroyed. */
	private void poll() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(YouXCheckFreshNewsReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(CheckFreshNewsService.class.getName(), start.getComponent().getClassName());
		// Flags 0 and start id 1; the service is built by hand because Robolectric only records
		// the start intent.
		ServiceController<CheckFreshNewsService> service = Robolectric.buildService(CheckFreshNewsService.class, start).create().startCommand(0, 1);
		// Destroying the service only after it has stopped itself makes sure the whole poll has
		// run.
		assertTrue(AppHarness.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf()));
		service.destroy();
	}

	private List<String> column(String sql, String... args) {
		// A separate connection to the app's database file, closed again before the values are
		// returned.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mymessage.db").getPath(), null, 0);
		List<String> values = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		db.close();
		return values;
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationController.ID_NORMAL_NOTIFICATION);
	}

	private long lastCheckUpdate() {
		// Reads 0 when no check has been stored yet.
		return app.getSharedPreferences("USER_INFOS", 0).getLong("lastCheckUpdate", 0);
	}

	@Test
	public void alarmPollStoresTheMessageNotifiesAndTheTapOpensTheConversation() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The poll alarm wakes the device and repeats every 60000 ms.
		assertEquals(60000, alarm.interval);
		long date = post("0123456789abcdef0123456789abcdef", "{\"attachments\":[],\"numCount\":0}");
		poll();
		// The stored row has type 1 and is found by the message's UUID as its sid.
		assertEquals(List.of(PEER + " Hello 1"), column("SELECT address || ' ' || content || ' ' || type FROM message3 WHERE sid = ?", "0123456789abcdef0123456789abcdef"));
		// The broadcast is limited to the app's own package and names the sender in "from".
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> CheckFreshNewsService.NEWS_BROADCAST.equals(i.getAction()) && PEER.equals(i.getStringExtra("from")) && app.getPackageName().equals(i.getPackage())));
		assertTrue(lastCheckUpdate() >= date);
		Robolectric.buildService(com.weltatia.android.controller.service.CheckFreshNewsService.class).create().startCommand(0, 1).startCommand(0, 2);

		Notification n = notification();
		assertEquals(Notification.DEFAULT_ALL, n.defaults);
		assertEquals(PEER + " " + app.getString(R.string.fresh_news_notification), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MessageSessionActivity.class.getName(), tap.getComponent().getClassName());
		assertArrayEquals(new String[] {PEER}, tap.getStringArrayExtra("members_vector"));
		MessageSessionActivity session = Robolectric.buildActivity(MessageSessionActivity.class, tap).setup().get();
		assertArrayEquals(new String[] {PEER}, session.getIntent().getStringArrayExtra("members_vector"));

		// A second poll fetches the same message again but does not store a second row.
		poll();
		assertEquals(1, column("SELECT sid FROM message3").size());
	}

	@Test
	public void pictureWaitsInTheQueueUntilTheServerHasItsThumbnailThenGetsItAndADownloadsRow() throws Exception {
		// Turning new-message notices off is why the test can end by asserting that there is no
		// notification.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("notice_on_newmessage", false).commit();
		String uuid = "fedcba9876543210fedcba9876543210";
		String key = "8613900000000/" + uuid + "/pic.jpg";
		// The thumbnail key repeats the UUID in the file name before the ".thumbnail.jpg" suffix.
		String thumbKey = "8613900000000/" + uuid + "/" + uuid + "-pic.jpg.thumbnail.jpg";
		byte[] picture = jpeg();
		upload(key, picture);
		post(uuid, "{\"attachments\":[{\"filePath\":\"/sdcard/YouX.in/YouX.in Attachments/pic.jpg\",\"thumbPath\":\"/sdcard/t.jpg\",\"objectKey\":\"" + key
				+ "\",\"name\":\"pic.jpg\",\"length\":" + picture.length + ",\"thumbnailKey\":\"" + thumbKey + "\"}],\"numCount\":1}");
		poll();
		// While the thumbnail is missing, the message waits in waitinglist and is not stored in
		// message3.
		assertEquals(List.of(), column("SELECT sid FROM message3"));
		assertEquals(List.of(uuid), column("SELECT sid FROM waitinglist"));

		upload(thumbKey, picture);
		// Once the thumbnail exists, the next poll moves the message out of the queue and into
		// message3.
		poll();
		assertEquals(List.of(uuid), column("SELECT sid FROM message3"));
		assertEquals(List.of(), column("SELECT sid FROM waitinglist"));
		MyMessageDataBaseAdapter db = new MyMessageDataBaseAdapter(app);
		db.open();
		MyDownloadItem item = db.getDownloadItems().get(0);
		db.close();
		// All six fields are joined into one string, so a failure shows every mismatch at once.
		assertEquals(uuid + " pic.jpg " + key + " " + thumbKey + " " + PEER + " " + ME, item.getMessageId() + " " + item.getName() + " " + item.getObjectKey() + " " + item.getThumbKey() + " " + item.getSender() + " " + item.getReceiver());
		assertEquals(MyMessageService.ATTACHMENT_FOLDER + "/pic.jpg", item.getPath());
		// The thumbnail was uploaded with the picture's own bytes, so the saved thumbnail file
		// must match them exactly.
		assertArrayEquals(picture, Files.readAllBytes(new File(item.getThumbPath()).toPath()));
		assertNull(notification());
	}

	@Test
	public void firstPollStoresNicknameAndAvatarAndFindsFriends() throws Exception {
		AppHarness.serveAvatarHosts();
		form("/setnickname", "user", ME, "nickname", "Nick");
		String boundary = "b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The multipart body is built by hand, with CRLF line ends and a closing boundary that
		// ends in "--".
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"user\"\r\n\r\n" + ME + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"h.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(jpeg());
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"accessKey\"\r\n\r\nk\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		http("POST", "/uploadheadportrait", "multipart/form-data; boundary=" + boundary, body.toByteArray());
		AppHarness.addPhoneContact(app, "Li Lei", "13900000000");

		poll();
		assertEquals("Nick", MyAccountService.getNickname(app));
		assertNotNull(MyAccountService.getHeadPortrait(app));
		// The first poll also queues a SystemTaskService start; this loop waits until it appears.
		assertTrue(AppHarness.idleUntil(() -> {
			Intent started = shadowOf(app).peekNextStartedService();
			return started != null && SystemTaskService.class.getName().equals(started.getComponent().getClassName());
		}));
		SystemTaskDBAdapter tasks = new SystemTaskDBAdapter(app);
		tasks.open();
		List<String> contents = new ArrayList<String>();
		tasks.getSystemTasks().forEach(t -> contents.add(t.getType() + ":" + t.getContent()));
		tasks.close();
		// The tasks are expected in exactly this stored order.
		assertEquals(List.of("2:" + PEER, "1:" + PEER, "2:YX:小Y助手"), contents);
	}

	@Test
	public void smsReceivedNotifiesWithTheContactsName() throws Exception {
		AppHarness.addPhoneContact(app, "Li Lei", "13900000000");
		ContactDBAdapter contacts = new ContactDBAdapter(app);
		contacts.open();
		// The phone contact is copied into the app's own contact table so the notification can
		// show its name.
		ContactsUtils.setMyContactsInDatabase(app, contacts);
		contacts.close();
		// The PDU carries the number without a country code; "3gpp" tells the platform how to
		// decode it.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {SmsPdu.deliver("13900000000", "hi")}).putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		assertTrue(AppHarness.idleUntil(() -> notification() != null));
		Notification n = notification();
		assertEquals("Li Lei " + app.getString(R.string.fresh_news_notification), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertArrayEquals(new String[] {PEER}, shadowOf(n.contentIntent).getSavedIntent().getStringArrayExtra("members_vector"));
		// map_for_format links the bare number from the SMS to the formatted PEER number.
		assertEquals(List.of(PEER), column("SELECT value FROM map_for_format WHERE sid = ?", "13900000000"));
	}
}
