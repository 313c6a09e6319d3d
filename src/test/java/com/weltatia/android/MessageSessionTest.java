/*
 * Exercises the conversation screen MessageSessionActivity, covering how it lists app messages and
 * SMS for one peer or a group thread and marks them read. It also checks queuing and sending
 * replies through SendMessageService to the local test server, deleting or retrying on long press,
 * opening attachments and announcing changes by broadcast. open() builds the screen and clears the
 * started-services queue, so each check sees only later starts. The row types used are 1 received,
 * 2 sent, 5 failed and 6 queued.
 */
package com.weltatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.weltatia.android.controller.activity.MessageSessionActivity;
import com.weltatia.android.controller.service.SendMessageService;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.model.MessageModel;
import com.weltatia.android.po.MessageSessionListItem;
import com.weltatia.android.po.MyMessageItem3;
import com.weltatia.android.service.MyMessageService;
import com.weltatia.android.view.MessageSessionListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageSessionTest {

	private static final String PEER = "+8613900000000";
	private static final String OTHER = "+8613700000000";
	private static final String THIRD = "+8613600000000";
	/**
	 * The picture attachment is expected to be saved here; the attachment test deletes this file
	 * first, so a tap has to fetch it.
	 */
	private static final String PICTURE = MyMessageService.ATTACHMENT_FOLDER + "/look.jpg";

	private Application app;
	private MyMessageDataBaseAdapter db;
	private MessageModel model;

	@Before
	public void setUp() throws Exception {
		app = AppHarness.start();
		AppHarness.signUp(app, "+86", "13800000000");
		SplashActivity.bind("peer-device", "+86", "13900000000");
		db = new MyMessageDataBaseAdapter(app);
		db.open();
		model = new MessageModel(app);
		model.init(db);
	}

	@After
	public void tearDown() {
		db.close();
		AppHarness.stop();
	}

	private void row(String sid, int thread, String address, long date, String content, JSONObject attachment, boolean read, int type) throws Exception {
		// At most one attachment is wrapped, with numCount equal to the array length. The insert
		// must return a positive id, and the same sid may be stored more than once.
		JSONArray list = attachment == null ? new JSONArray() : new JSONArray().put(attachment);
		JSONObject attachments = new JSONObject().put("attachments", list).put("numCount", list.length());
		assertTrue(model.insertMessage(model.getContentValues(sid, thread, address, "", date, "", content, attachments, read, type), null) > 0);
	}

	private void sms(String box, long date, String body, int read) {
		ContentValues sms = new ContentValues();
		sms.put("address", PEER);
		sms.put("date", date);
		sms.put("body", body);
		sms.put("read", read);
		// box picks the provider folder ("inbox" or "sent"); the address is always PEER.
		app.getContentResolver().insert(Uri.parse("content://sms/" + box), sms);
	}

	/** Received: an SMS and two messages, one with a picture (its thumbnail stored); sent: one, a failed one, one by SMS. */
	private void conversation() throws Exception {
		// The thumbnail is written before the row that names it as thumbPath, so the Look row's
		// preview has an image to load.
		File thumb = new File(MyMessageService.THUMBNAIL_FOLDER, "r2-look.jpg.thumbnail.jpg");
		thumb.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(thumb)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		sms("inbox", 500, "SMS in", 0);
		row("r1", 0, PEER, 1000, "Hello", null, false, 1);
		row("r2", 0, PEER, 2000, "Look", new JSONObject().put("name", "look.jpg").put("objectKey", "8613900000000/r2/look.jpg")
				.put("filePath", PICTURE).put("thumbPath", thumb.getPath()), false, 1);
		row("s1", 0, PEER, 3000, "Fine", null, true, 2);
		row("f1", 0, PEER, 4000, "Lost", null, true, 5);
		sms("sent", 5000, "By SMS", 1);
	}

	private Intent session(String... members) {
		// members_vector lists the conversation's addresses; group tests also pass thread_id.
		return new Intent(app, MessageSessionActivity.class).putExtra("members_vector", members);
	}

	private MessageSessionActivity open(Intent intent) {
		MessageSessionActivity activity = Robolectric.buildActivity(MessageSessionActivity.class, intent).setup().get();
		shadowOf(app).clearStartedServices();
		return activity;
	}

	private List<String> contents(MessageSessionActivity activity) {
		List<String> contents = new ArrayList<String>();
		// These are the items' raw content strings, so markup such as "<b>Here</b>" appears
		// unrendered.
		ListAdapter adapter = ((MessageSessionListView) activity.findViewById(R.id.mymessagesessionlist)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			contents.add(((MessageSessionListItem) adapter.getItem(i)).getContent());
		}
		return contents;
	}

	private View rowView(MessageSessionActivity activity, String content) {
		MessageSessionListView list = (MessageSessionListView) activity.findViewById(R.id.mymessagesessionlist);
		// Callers pass content that is present; a missing one would make indexOf return -1.
		return list.getAdapter().getView(contents(activity).indexOf(content), null, list);
	}

	private String date(View row) {
		TextView date = (TextView) row.findViewById(R.id.msi_sender_date);
		// Sent rows carry msi_sender_date and received rows msi_receiver_date. That field also
		// holds status text such as sending or failed.
		return (date != null ? date : (TextView) row.findViewById(R.id.msi_receiver_date)).getText().toString();
	}

	private void longClickAndChoose(MessageSessionActivity activity, String content, int which) {
		MessageSessionListView list = (MessageSessionListView) activity.findViewById(R.id.mymessagesessionlist);
		int position = contents(activity).indexOf(content);
		// which is the index of the item chosen in the long-press dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(activity, content), position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int typeOf(String content) {
		// Scans every stored message and returns -1 when none has this content, which tests use to
		// show a deletion.
		for (MyMessageItem3 m : db.getMessage3sBySelection(null)) {
			if (m.getContent().equals(content)) {
				return m.getType();
			}
		}
		return -1;
	}

	private int count(String selection) {
		// A null selection counts every SMS in the provider.
		try (Cursor sms = app.getContentResolver().query(Uri.parse("content://sms"), null, selection, null, null)) {
			return sms.getCount();
		}
	}

	/** Runs the SendMessageService that the screen started and checks that the message went out and shows as sent. */
	private void sendsQueued(MessageSessionActivity activity, String content) throws Exception {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SendMessageService.class.getName(), started.getComponent().getClassName());
		// Before the service runs, the message is stored as type 6; after it stops itself it must
		// be type 2, and the row must no longer show the sending text.
		assertEquals(6, typeOf(content));
		SendMessageService service = Robolectric.buildService(SendMessageService.class, started).create().startCommand(0, 1).get();
		assertTrue(AppHarness.idleUntil(() -> shadowOf(service).isStoppedBySelf()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, typeOf(content));
		assertNotEquals(app.getString(R.string.message_type_sending), date(rowView(activity, content)));
		String base = "http://127.0.0.1:" + AppHarness.server.getPort();
		// %2B is the URL-encoded "+" of PEER. The last entry of the server's list is taken as the
		// message just sent, and its content is fetched back by UUID.
		JSONArray news = new JSONObject(get(base + "/checkfreshnews?accessKey=k&mobilePhone=%2B8613900000000")).getJSONArray("messages");
		String uuid = news.getJSONObject(news.length() - 1).getString("UUID");
		assertEquals(content, new JSONObject(get(base + "/message?accessKey=k&UUID=" + uuid)).getString("content"));
	}

	private String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void openingShowsTheConversationMarksItReadAndTakesTheDraft() throws Exception {
		conversation();
		// A group message is stored once per recipient under the same sid g1 in thread 4; the
		// group session shows it once, and the PEER session leaves it out.
		row("g1", 4, OTHER, 6000, "To both", null, true, 2);
		row("g1", 4, THIRD, 6000, "To both", null, true, 2);
		MessageSessionActivity activity = open(session(PEER).putExtra("edit_message", "Draft"));

		// Order follows date from 500 to 5000, mixing SMS in both directions with app messages.
		assertEquals(List.of("SMS in", "Hello", "Look", "Fine", "Lost", "By SMS"), contents(activity));
		assertEquals("Draft", ((EditText) activity.findViewById(R.id.ms_content)).getText().toString());
		assertEquals(View.VISIBLE, rowView(activity, "Lost").findViewById(R.id.msi_sender_exclamation).getVisibility());
		assertEquals(app.getString(R.string.message_type_failed), date(rowView(activity, "Lost")));
		assertEquals(View.INVISIBLE, rowView(activity, "Fine").findViewById(R.id.msi_sender_exclamation).getVisibility());
		assertTrue(date(rowView(activity, "By SMS")).endsWith(app.getString(R.string.message_session_sms)));
		ViewGroup attachments = (ViewGroup) rowView(activity, "Look").findViewById(R.id.msi_receiver_attachment_container);
		assertEquals(View.VISIBLE, attachments.getVisibility());
		assertEquals(1, attachments.getChildCount());
		assertNotNull(((ImageView) attachments.findViewById(R.id.messagesessionitem_preview)).getDrawable());
		// Opening must mark every stored message read and leave no unread SMS ("SMS in" was seeded
		// with read 0).
		for (MyMessageItem3 m : db.getMessage3sBySelection(null)) {
			assertTrue(m.isRead());
		}
		assertEquals(0, count("read=0"));

		MessageSessionActivity group = open(session(OTHER, THIRD).putExtra("thread_id", 4));
		assertEquals(List.of("To both"), contents(group));
		// The title formats the first member together with the number of other members, here 1.
		assertEquals(app.getString(R.string.message_session_title_format_more, OTHER, 1),
				((TextView) group.findViewById(R.id.back_title_text)).getText().toString());
	}

	@Test
	public void aReplyIsQueuedSentThroughTheServerAndShownAsSent() throws Exception {
		MessageSessionActivity activity = open(session(PEER));
		((EditText) activity.findViewById(R.id.ms_content)).setText("Hi there");
		activity.findViewById(R.id.ms_reply).performClick();
		assertEquals(List.of("Hi there"), contents(activity));
		// Before the service runs, the new row shows the sending status where its date would be.
		assertEquals(app.getString(R.string.message_type_sending), date(rowView(activity, "Hi there")));
		sendsQueued(activity, "Hi there");
	}

	@Test
	public void longPressDeletesAMessageOrRetriesAFailedOne() throws Exception {
		conversation();
		MessageSessionActivity activity = open(session(PEER));
		longClickAndChoose(activity, "Hello", 0);
		// Item 0 deletes both an app message and an SMS. Afterwards only "SMS in" is left in the
		// provider, so count(null) is 1.
		longClickAndChoose(activity, "By SMS", 0);
		assertEquals(List.of("SMS in", "Look", "Fine", "Lost"), contents(activity));
		assertEquals(-1, typeOf("Hello"));
		assertEquals(1, count(null));

		// On a failed row, item 0 queues the message again rather than deleting it.
		longClickAndChoose(activity, "Lost", 0);
		sendsQueued(activity, "Lost");
	}

	@Test
	public void tappingAnAttachmentOpensAMapOrFetchesAndOpensAFile() throws Exception {
		conversation();
		// The row's content has HTML markup, and its attachment carries only a link (openUrlStr),
		// no file.
		row("m1", 0, PEER, 1500, "<b>Here</b>", new JSONObject().put("name", "Here").put("openUrlStr", "http://maps.example/?q=1"), true, 1);
		byte[] picture = { 1, 2, 3 };
		// The picture's bytes are uploaded to the test server under the Look attachment's
		// objectKey path, where the tap later fetches them.
		HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.server.getPort() + "/8613900000000/r2/look.jpg").openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream()) {
			out.write(picture);
		}
		assertEquals(200, put.getResponseCode());
		new File(MyMessageService.ATTACHMENT_FOLDER).mkdirs();
		// The folder must exist and the file must be absent, so the bytes checked at the end can
		// only come from the fetch.
		new File(PICTURE).delete();
		MessageSessionActivity activity = open(session(PEER));

		TextView here = (TextView) rowView(activity, "<b>Here</b>").findViewById(R.id.msi_receiver_content);
		assertEquals("Here\nHere", here.getText().toString()); // the link's name follows the content, which keeps its bold
		// The first four characters, "Here", carry exactly one StyleSpan, the bold from the
		// markup.
		assertEquals(1, new SpannableString(here.getText()).getSpans(0, 4, StyleSpan.class).length);
		rowView(activity, "<b>Here</b>").findViewById(R.id.messagesessionitem_preview).performClick();
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.example/?q=1", map.getDataString());

		rowView(activity, "Look").findViewById(R.id.messagesessionitem_preview).performClick();
		// The file viewer starts only after the fetch completes, hence the wait.
		assertTrue(AppHarness.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent file = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, file.getAction());
		assertEquals(Uri.fromFile(new File(PICTURE)), file.getData());
		assertEquals("image/jpeg", file.getType());
		assertArrayEquals(picture, Files.readAllBytes(new File(PICTURE).toPath()));
	}

	@Test
	public void theOlderMessagesTableIsThereOnAFreshInstall() {
		ContentValues old = new ContentValues();
		// These are the columns of the older messages table, written through insertMessage and
		// read back through getMyMessages.
		old.put("sid", "o1");
		old.put("sender", PEER);
		old.put("date", 1000);
		old.put("content", "Old");
		db.insertMessage(old);
		assertEquals("Old", db.getMyMessages().get(0).getContent());
	}

	@Test
	public void readingAChangeOrABroadcastRequestTellsTheMainScreen() throws Exception {
		conversation();
		MessageSessionActivity activity = open(session(PEER));
		// Opening a conversation that has unread messages broadcasts its address and thread 0.
		assertSessionBroadcast(new String[] { PEER }, 0);

		// Deleting a message broadcasts the same session again.
		longClickAndChoose(activity, "Fine", 0);
		assertSessionBroadcast(new String[] { PEER }, 0);

		// broadcast_require makes the group session broadcast its addresses and thread 4 on
		// opening.
		open(session(OTHER, THIRD).putExtra("thread_id", 4).putExtra("broadcast_require", true));
		assertSessionBroadcast(new String[] { OTHER, THIRD }, 4);
	}

	private void assertSessionBroadcast(String[] addresses, int threadId) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast is checked, and the list is cleared so the next check sees
		// only newer ones.
		Intent intent = sent.get(sent.size() - 1);
		assertEquals(MessageSessionActivity.MESSAGE_SESSION_BROADCAST, intent.getAction());
		assertArrayEquals(addresses, intent.getStringArrayExtra("des_addresses"));
		assertEquals(threadId, intent.getIntExtra("thread_id", -1));
		shadowOf(app).clearBroadcastIntents();
	}
}
