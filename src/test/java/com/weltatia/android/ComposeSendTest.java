/*
 * Exercises the compose screen and sending. Each test builds CreateMessageActivity2 with compose
 * and drives it through clicks, typed text, dialog choices and activity results. It then checks
 * the chips and attachments shown, the rows in the message database, what the MessengerServer
 * serves over HTTP and the SMS that ShadowSmsManager records. Clicking send only queues rows and
 * records a SendMessageService start; run then builds that service, answers each SMS as the radio
 * would and waits until the service stops itself. Picker helpers write their files under external
 * storage first.
 */
package com.weltatia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.activity.ContactsSelecterActivity;
import com.weltatia.android.activity.CreateMessageActivity2;
import com.weltatia.android.activity.FileExplorerActivity;
import com.weltatia.android.activity.MainActivity3;
import com.weltatia.android.bgservice.LocationService;
import com.weltatia.android.controller.service.SendMessageService;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.po.MainMessageListItem;
import com.weltatia.android.po.MyMessageItem;
import com.weltatia.android.po.MyMessageItem3;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.FileUtils;
import com.weltatia.android.utils.GlobalSharePreference;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComposeSendTest {

	private Application app;
	/**
	 * Robolectric's external storage directory; the pictures, notes and recordings are written
	 * under it.
	 */
	private final File sd = Environment.getExternalStorageDirectory();
	/**
	 * SMS captured by run in the order the radio got them; JUnit makes a new instance per test, so
	 * this starts empty each time.
	 */
	private final List<ShadowSmsManager.TextSmsParams> sms = new ArrayList<ShadowSmsManager.TextSmsParams>();

	@Before
	public void setUp() throws Exception {
		app = AppHarness.start();
		// The recipient assertions expect typed local numbers to come back with this +86 prefix,
		// e.g. 13900000000 as +8613900000000.
		AppHarness.signUp(app, "+86", "13800000000");
		// Robolectric keeps SmsManager.getDefault() for the whole sandbox, with the last text an earlier class sent
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	@Test
	public void typedRecipientsAreSelectedAndRemoved() {
		CreateMessageActivity2 a = compose(new Intent());
		TextView to = a.findViewById(R.id.cm2_contact);
		// Three inputs: one number ending in a comma, a Name(number) entry, and two
		// comma-separated numbers at once.
		to.setText("13900000000,");
		to.setText("Li Lei(13700000000)");
		to.setText("13600000000,13500000000,");
		// The expected list follows the chip container's child order, not the typing order, and
		// every tag holds the +86 form.
		assertEquals("[+8613500000000, +8613600000000, +8613700000000, +8613900000000]", recipients(a).toString());
		TextView chip = a.findViewById(R.id.cm2_selectedcontacts_container).findViewWithTag("+8613700000000").findViewById(R.id.createmessage_contactitem_username);
		assertEquals("Li Lei", chip.getText().toString());
		// Clicking a chip opens a dialog whose item 0 removes it, so four recipients become three.
		chip.performClick();
		choose(0);
		assertEquals(3, recipients(a).size());
	}

	@Test
	public void recipientsArePickedInContactsSelecter() {
		UserService.contact("+8613300000000");
		CreateMessageActivity2 a = compose(new Intent());
		a.findViewById(R.id.cm2_select_contact).performClick();
		// Robolectric records the started activity without running it, so the selecter is built
		// from that same intent and its result is handed back with receiveResult.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity selecter = Robolectric.buildActivity(ContactsSelecterActivity.class, pick).setup().get();
		ListView list = selecter.findViewById(R.id.contact_list);
		assertTrue(AppHarness.idleUntil(() -> list.getAdapter() != null));
		// Ticks the checkbox of adapter item 1; the back title button then sets the selecter's
		// result, read two lines below.
		list.getAdapter().getView(1, null, list).findViewById(R.id.contact_select).performClick();
		selecter.findViewById(R.id.back2_title_button).performClick();
		shadowOf(a).receiveResult(pick, shadowOf(selecter).getResultCode(), shadowOf(selecter).getResultIntent());
		assertEquals("[+8613300000000]", recipients(a).toString());
	}

	@Test
	public void selecterClosedWhileLoadingLetsTheLoaderFinish() throws Exception {
		// held proves the thread owns the UserService class lock before the screen starts, created
		// keeps the lock until the screen exists, and closed frees it after destroy, or one second
		// later at most.
		CountDownLatch held = new CountDownLatch(1), created = new CountDownLatch(1), closed = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (UserService.class) { // the loader waits here, in getLastContacts, till the screen is closing
				held.countDown();
				try {
					created.await();
					closed.await(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		held.await();
		ActivityController<ContactsSelecterActivity> selecter = Robolectric.buildActivity(ContactsSelecterActivity.class).setup();
		ListView list = selecter.get().findViewById(R.id.contact_list);
		// The screen's loader is blocked on the lock now, so destroying the screen here makes the
		// load finish after onDestroy, and the adapter must still be set.
		created.countDown();
		selecter.destroy();
		closed.countDown();
		assertTrue(AppHarness.idleUntil(() -> list.getAdapter() != null));
	}

	@Test
	public void emoticonIsInsertedAsImageTag() {
		CreateMessageActivity2 a = compose(new Intent());
		a.findViewById(R.id.back3_title_face).performClick();
		// The face button shows a dialog; find walks its decor view to the first GridView.
		GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
		View face = grid.getAdapter().getView(0, null, grid);
		grid.performItemClick(face, 0, 0);
		// The content becomes an img tag whose src joins face1/ with the clicked cell's tag.
		assertEquals("<img src='face1/" + face.getTag() + "'/>", a.getMessageContent());
	}

	@Test
	public void attachmentsComeBackAsActivityResultsAndCanBeRemoved() throws Exception {
		CreateMessageActivity2 a = compose(new Intent());
		pickPicture(a);
		Intent camera = chooseAttachment(a, 1);
		// The camera intent names its output file in EXTRA_OUTPUT; a JPEG is written there before
		// RESULT_OK arrives with no data, so the screen must use the file it named.
		File photo = jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		pickFile(a);
		pickRecording(a);
		// The adding order is kept: picture, camera photo, file, recording.
		assertEquals("[pic.jpg, " + photo.getName() + ", notes.txt, rec.amr]", attachmentNames(a).toString());
		((ViewGroup) a.findViewById(R.id.cm2_selectedattachments_container)).getChildAt(2).performClick();
		choose(0);
		assertEquals("[pic.jpg, " + photo.getName() + ", rec.amr]", attachmentNames(a).toString());
	}

	@Test
	public void myPositionComesFromLocationService() {
		CreateMessageActivity2 a = compose(new Intent());
		a.findViewById(R.id.back3_title_camera).performClick();
		// Menu item 5 starts LocationService, which Robolectric only records, so the service is
		// built and started by hand.
		choose(5);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		// Three fixes at latitude and longitude 0, each stamped with the current wall and
		// elapsed-realtime times and followed by 1.5 s of looper time.
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		}
		// The position arrives as a single attachment whose name starts with the
		// new_message_my_position text.
		assertTrue(AppHarness.idleUntil(() -> attachmentNames(a).size() == 1));
		assertTrue(attachmentNames(a).get(0).startsWith(a.getString(R.string.new_message_my_position)));
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(31.5);
		moved.setTime(System.currentTimeMillis());
		moved.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(moved);
		shadowOf(Looper.getMainLooper()).idle();
		// The moved fix is stored as latitude,longitude: 31.5 and the unset 0.0 give 31.5,0.0.
		assertEquals("31.5,0.0", GlobalSharePreference.getString(app, GlobalSharePreference.GPS_LOCATION));
	}

	@Test
	public void extrasFillTheScreen() throws Exception {
		File file = write(new File(sd, "notes.txt"), "x");
		// sendTo, content and attachments prefill recipient, text and files; sms_body alone sets
		// the text; ACTION_SEND uses EXTRA_TEXT and EXTRA_STREAM.
		CreateMessageActivity2 a = compose(new Intent().putExtra("sendTo", "13900000000").putExtra("content", "1\n2").putExtra("attachments", new String[]{file.getPath()}));
		assertEquals("[+8613900000000]", recipients(a).toString());
		assertEquals("1\n2", a.getMessageContent());
		assertEquals("[notes.txt]", attachmentNames(a).toString());
		assertEquals("body", compose(new Intent().putExtra("sms_body", "body")).getMessageContent());
		CreateMessageActivity2 b = compose(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
		assertEquals("shared", b.getMessageContent());
		assertEquals("[notes.txt]", attachmentNames(b).toString());
	}

	@Test
	public void sendQueuesOneRowPerRecipientAndTheGroupRowGoesOnceTheyAreSent() throws Exception {
		// Registers 13900000000 with the server as another device; 13700000000 is never bound.
		SplashActivity.bind("other-device", "+86", "13900000000");
		GlobalSharePreference.setLong(app, GlobalSharePreference.LAST_FIND_FRIENDS, System.currentTimeMillis());
		// The main list is opened before sending so the test can watch it change.
		ListView main = Robolectric.buildActivity(MainActivity3.class, new Intent(app, MainActivity3.class)).setup().get().findViewById(R.id.mymessagelist2);
		CreateMessageActivity2 a = compose(new Intent().putExtra("content", "Hi"));
		((TextView) a.findViewById(R.id.cm2_contact)).setText("13900000000,13700000000,");
		a.findViewById(R.id.cm2_send).performClick();
		// Read right after the click, before the service runs: one row per recipient, both with
		// type 6, content Hi and the sid of the first row.
		List<MyMessageItem3> rows = rows();
		assertEquals(2, rows.size());
		for (MyMessageItem3 row : rows) {
			assertEquals("6 Hi " + rows.get(0).getSid(), row.getType() + " " + row.getContent() + " " + row.getSid());
			assertTrue(row.getThreadId() > 0);
		}
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SendMessageService.class.getName(), service.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The main list shows the new thread before the service has sent anything.
		assertTrue(AppHarness.idleUntil(() -> threadIds(main).contains(rows.get(0).getThreadId())));
		// run expects exactly one SMS from this send and confirms it as sent.
		run(service, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the service is done the main list holds two items, both with thread id 0, and the
		// thread the rows shared is gone.
		assertEquals(List.of(0, 0), threadIds(main));
	}

	private static List<Integer> threadIds(ListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((MainMessageListItem) list.getAdapter().getItem(i)).getThreadId());
		}
		return ids;
	}

	@Test
	public void textToAUserArrivesAndIsMarkedSentWithAnSmsOnlyWithSendMmsOff() throws Exception {
		SplashActivity.bind("other-device", "+86", "13900000000");
		send(compose(new Intent().putExtra("sendTo", "13900000000").putExtra("content", "Hello")), 0);
		MyMessageItem3 row = rows().get(0);
		assertEquals(2, row.getType());
		// The server's fresh-news answer for the recipient lists the message under the row's sid
		// as UUID, and /message returns its text.
		JSONObject news = new JSONObject(http("/checkfreshnews?mobilePhone=8613900000000&since=0&accessKey=k", null));
		assertEquals(row.getSid(), news.getJSONArray("messages").getJSONObject(0).getString("UUID"));
		assertEquals("Hello", new JSONObject(http("/message?accessKey=k&UUID=" + row.getSid(), null)).getString("content"));
		// The text went through the server, so the radio sent no SMS.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// Every send-status broadcast that carries des_addresses is limited to the app's own
		// package: the distinct packages reduce to that one.
		assertEquals(List.of(app.getPackageName()), shadowOf(app).getBroadcastIntents().stream().filter(i -> SendMessageService.SEND_MESSAGE_SERVICE_BROADCAST.equals(i.getAction()) && i.hasExtra("des_addresses")).map(Intent::getPackage).distinct().toList());
		// send_mms lives in the default preferences file, the package name plus _preferences; with
		// it off the same send goes out as one SMS.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("send_mms", false).commit();
		send(compose(new Intent().putExtra("sendTo", "13900000000").putExtra("content", "Again")), 1);
		assertEquals("+8613900000000 Again", sms.get(0).getDestinationAddress() + " " + sms.get(0).getText());
	}

	@Test
	public void pictureToAUserIsUploadedWithThumbnailAndDownSampledCopy() throws Exception {
		SplashActivity.bind("other-device", "+86", "13900000000");
		CreateMessageActivity2 a = compose(new Intent().putExtra("sendTo", "13900000000"));
		pickPicture(a);
		send(a, 0);
		MyMessageItem3 row = rows().get(0);
		assertEquals(2, row.getType());
		JSONObject sent = new JSONObject(http("/message?accessKey=k&UUID=" + row.getSid(), null)).getJSONObject("attachments").getJSONArray("attachments").getJSONObject(0);
		// The 1000 px wide source comes back as a 600 px wide copy, with a thumbnail at most 64 px
		// wide.
		assertEquals(600, image("/" + sent.getString("objectKey")).getWidth());
		assertTrue(image("/" + sent.getString("thumbnailKey")).getWidth() <= 64);
		// Asking the server for the MD5 of the file at filePath must give the uploaded object key.
		assertEquals(sent.getString("objectKey"), http("/getobjectkeybymd5", "md5=" + FileUtils.fileMD5(new File(sent.getString("filePath")))));
		// The message database holds exactly one download item afterwards.
		assertEquals(1, (int) db(db -> db.getDownloadItems().size()));
	}

	@Test
	public void theServiceSendsAPictureListedAfterAMissingFileWithItsCopy() throws Exception {
		String picture = jpeg(new File(sd, "DCIM/pic.jpg")).getPath();
		List<MyMessageItem> sent = new ArrayList<MyMessageItem>();
		CountDownLatch done = new CountDownLatch(1);
		// Calls the service class in com.weltatia.android.service directly, without the screen or
		// the Android service, with a missing file listed before an existing picture.
		new com.weltatia.android.service.SendMessageService().sendMessage(app, "0123456789abcdef0123456789abcdef", "+8613700000000", "", "See",
				new String[] {new File(sd, "DCIM/gone.jpg").getPath(), picture}, new com.weltatia.android.service.SendMessageService.ISendMessageStatus() {
			public void onStartSend() {}
			public void onProgress(int type, String val) {}
			// An error also releases the latch, so a failure shows at sent.get(0) and not as a
			// timeout.
			public void onError(int type, String info) {
				done.countDown();
			}
			public void onComplete(int type, ArrayList<MyMessageItem> messages, int mmsCount, int count) {
				sent.addAll(messages);
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		JSONObject attachment = sent.get(0).getAttachments().getJSONArray("attachments").getJSONObject(0);
		// Attachment 0 is the picture, not the missing file, and its filePath names a file that
		// exists.
		assertTrue(new File(attachment.getString("filePath")).exists());
	}

	@Test
	public void aNonUserGetsAnSmsWithTheLinkThatGoesIntoTheSmsStore() throws Exception {
		CreateMessageActivity2 a = compose(new Intent().putExtra("sendTo", "13700000000").putExtra("content", "See"));
		pickPicture(a);
		send(a, 1);
		String text = sms.get(0).getText();
		// Removes the text, the bracketed part and the server URL from the start of the SMS; (?s)
		// lets the dots cross the newline, and what is left must be a path starting with /m/.
		String link = text.replaceFirst("(?s)^See\n\\[.*?\\]" + SystemEnvironment.getURL(0), "");
		assertEquals("+8613700000000", sms.get(0).getDestinationAddress());
		// The failure message is the SMS text; the page the server serves at that path must name
		// pic.jpg.
		assertTrue(text, link.startsWith("/m/") && http(link, null).contains("pic.jpg"));
		assertEquals(2, rows().get(0).getType());
		// The same text is also written to the SMS provider's sent box.
		Cursor stored = app.getContentResolver().query(Uri.parse("content://sms/sent"), new String[]{"body"}, null, null, null);
		assertTrue(stored.moveToFirst());
		assertEquals(text, stored.getString(0));
	}

	@Test
	public void withoutNetworkATextGoesAsPlainSmsToEveryRecipientAndAPictureFails() throws Exception {
		// Pointing SERVER at port 1 makes the server calls fail, as if there were no network.
		SystemEnvironment.setProperty(app, "SERVER", "http://127.0.0.1:1");
		CreateMessageActivity2 a = compose(new Intent().putExtra("content", "Plain"));
		((TextView) a.findViewById(R.id.cm2_contact)).setText("13900000000,13700000000,");
		send(a, 2);
		// Each recipient gets the text as a plain SMS, no message row is kept, and both SMS land
		// in the sent box.
		assertEquals("Plain Plain", sms.get(0).getText() + " " + sms.get(1).getText());
		assertEquals(0, rows().size());
		assertEquals(2, app.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, null).getCount());
		CreateMessageActivity2 b = compose(new Intent().putExtra("sendTo", "13900000000"));
		pickPicture(b);
		send(b, 0);
		// With no server the picture sends no SMS, and its row ends with type 5.
		assertEquals(5, rows().get(0).getType());
	}

	@Test
	public void aLongSmsIsMarkedSentOnlyWhenAllItsPartsAre() throws Exception {
		SystemEnvironment.setProperty(app, "SERVER", "http://127.0.0.1:1");
		// 200 characters are more than one 160-character GSM text, so the service sends a
		// multipart SMS in two parts of up to 153.
		compose(new Intent().putExtra("sendTo", "13700000000").putExtra("content", "x".repeat(200))).findViewById(R.id.cm2_send).performClick();
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		// The default SmsManager keeps its last multipart send across classes, so it is cleared
		// before the service starts.
		radio.clearLastSentMultipartTextMessageParams();
		SendMessageService service = Robolectric.buildService(SendMessageService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		assertTrue(AppHarness.idleUntil(() -> radio.getLastSentMultipartTextMessageParams() != null));
		List<PendingIntent> parts = radio.getLastSentMultipartTextMessageParams().getSentIntents();
		// Part 0 succeeds and part 1 fails; the row ends with type 5 even though one part went
		// out.
		parts.get(0).send(app, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		parts.get(1).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		assertTrue(AppHarness.idleUntil(() -> shadowOf(service).isStoppedBySelf()));
		assertEquals(5, rows().get(0).getType());
	}

	@Test
	public void pickedPictureFileAndRecordingAreQueuedAsFilePaths() throws Exception {
		CreateMessageActivity2 a = compose(new Intent().putExtra("sendTo", "13900000000"));
		pickPicture(a);
		pickFile(a);
		pickRecording(a);
		a.findViewById(R.id.cm2_send).performClick();
		// Send only queues here, without running the service: the row's attachments JSON counts
		// three, and each filePath names an existing file.
		JSONObject queued = rows().get(0).getAttachments();
		assertEquals(3, queued.getInt("numCount"));
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(queued.getJSONArray("attachments").getJSONObject(i).getString("filePath")).isFile());
		}
	}

	@Test
	public void anEmptyRecipientListShowsTheToastAndKeepsTheDraft() {
		CreateMessageActivity2 a = compose(new Intent().putExtra("content", "draft"));
		a.findViewById(R.id.cm2_send).performClick();
		assertEquals(a.getString(R.string.toast_select_contacts), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals("draft", a.getMessageContent());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private CreateMessageActivity2 compose(Intent intent) {
		// setClass changes the given intent in place; setup takes the activity through create,
		// start and resume before it is returned.
		return Robolectric.buildActivity(CreateMessageActivity2.class, intent.setClass(app, CreateMessageActivity2.class)).setup().get();
	}

	private static <T extends View> T find(View root, Class<T> type) {
		// Depth-first, with children searched before the root, so the deepest first match wins;
		// gives null when nothing matches.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(root) ? type.cast(root) : null;
	}

	private static List<Object> tags(Activity a, int container) {
		ViewGroup box = a.findViewById(container);
		List<Object> tags = new ArrayList<Object>();
		for (int i = 0; i < box.getChildCount(); i++) {
			// Children's tags in container order; recipient chips carry the +86 number as their
			// tag.
			tags.add(box.getChildAt(i).getTag());
		}
		return tags;
	}

	private static List<Object> recipients(Activity a) {
		return tags(a, R.id.cm2_selectedcontacts_container);
	}

	private static void choose(int item) {
		// Clicks that item in the list of the latest dialog, which must be an AlertDialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	private static List<String> attachmentNames(Activity a) {
		List<String> names = new ArrayList<String>();
		for (Object path : tags(a, R.id.cm2_selectedattachments_container)) {
			// findViewWithTag returns the first view with an equal tag, so two attachments with
			// equal tags would give the same name twice.
			names.add(((TextView) a.findViewById(R.id.cm2_selectedattachments_container).findViewWithTag(path).findViewById(R.id.create_message_attachment_name)).getText().toString());
		}
		return names;
	}

	private static ContentValues values(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		return values;
	}

	private Intent chooseAttachment(Activity a, int which) {
		// The camera title button opens the attachment menu; this class uses item 0 picture, 1
		// camera photo, 2 file, 4 recording and 5 position.
		a.findViewById(R.id.back3_title_camera).performClick();
		choose(which);
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private void pickPicture(Activity a) throws Exception {
		// Inserts a MediaStore image row whose DATA is the JPEG path and returns that row's uri as
		// the result data.
		Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values(MediaStore.Images.Media.DATA, jpeg(new File(sd, "DCIM/pic.jpg")).getPath()));
		shadowOf(a).receiveResult(chooseAttachment(a, 0), Activity.RESULT_OK, new Intent().setData(row));
	}

	private void pickFile(Activity a) throws Exception {
		File notes = write(new File(sd, "notes.txt"), "notes");
		Intent pick = chooseAttachment(a, 2);
		Activity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick).setup().get();
		ListView list = explorer.findViewById(R.id.file_explorer_list);
		// Adapter items are compared as File objects and only the one equal to notes.txt is
		// clicked; if none matches, nothing is.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (notes.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		shadowOf(a).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
	}

	private void pickRecording(Activity a) throws Exception {
		// The recording goes in through the MediaStore audio table, pointing at a small file
		// written just before.
		Uri row = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values(MediaStore.Audio.Media.DATA, write(new File(sd, "rec.amr"), "#!AMR\n").getPath()));
		shadowOf(a).receiveResult(chooseAttachment(a, 4), Activity.RESULT_OK, new Intent().setData(row));
	}

	/** Clicks send, starts the service it asked for and lets it run, confirming each SMS as the radio would. */
	private void send(Activity a, int smsCount) throws Exception {
		a.findViewById(R.id.cm2_send).performClick();
		run(shadowOf(app).getNextStartedService(), smsCount);
	}

	private void run(Intent start, int smsCount) throws Exception {
		// startCommand(0, 1) delivers the start intent once, with start id 1.
		SendMessageService service = Robolectric.buildService(SendMessageService.class, start).create().startCommand(0, 1).get();
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		for (int i = 0; i < smsCount; i++) {
			// Waits for each SMS, records it and clears the radio's last text so the next wait
			// sees a new one; the sentIntent with RESULT_OK plays the radio's sent report.
			assertTrue(AppHarness.idleUntil(() -> radio.getLastSentTextMessageParams() != null));
			sms.add(radio.getLastSentTextMessageParams());
			radio.clearLastSentTextMessageParams();
			// Index i counts within this call, so it points at the SMS just added only when sms
			// was empty before the call, as it is in every test here.
			sms.get(i).getSentIntent().send(app, Activity.RESULT_OK, null);
		}
		// The service must stop itself after all messages are handled; expecting more SMS than are
		// sent fails after the 10 s wait.
		assertTrue(AppHarness.idleUntil(() -> shadowOf(service).isStoppedBySelf()));
	}

	private <T> T db(Function<MyMessageDataBaseAdapter, T> query) {
		// A new adapter for each call, closed in finally even when the query throws.
		MyMessageDataBaseAdapter db = new MyMessageDataBaseAdapter(app);
		db.open();
		try {
			return query.apply(db);
		} finally {
			db.close();
		}
	}

	private List<MyMessageItem3> rows() {
		// Oldest first, so get(0) is the first row queued.
		return db(db -> db.getMessage3sByOrder("_id ASC"));
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	private static File jpeg(File file) throws Exception {
		// A 1000 by 800 image in one colour at JPEG quality 80; the picture test sees this 1000 px
		// width come back as 600.
		Bitmap bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		return file;
	}

	private Bitmap image(String path) throws Exception {
		// decodeByteArray gives null for bytes it cannot decode, which makes the callers' getWidth
		// throw.
		byte[] bytes = new URL(SystemEnvironment.getURL(0) + path).openStream().readAllBytes();
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** GET, or a form POST when form is given; the answer's text. */
	private String http(String path, String form) throws Exception {
		// setDoOutput makes HttpURLConnection send a POST; accessKey is added to the form, while
		// GET paths carry their own.
		HttpURLConnection c = (HttpURLConnection) new URL(SystemEnvironment.getURL(0) + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write((form + "&accessKey=k").getBytes("UTF-8"));
		}
		// trim drops surrounding whitespace so answers compare equal; an error status makes
		// getInputStream throw an IOException.
		return new String(c.getInputStream().readAllBytes(), "UTF-8").trim();
	}
}
