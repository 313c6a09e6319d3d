/*
 * Robolectric tests for the downloads tab of the main screen: how its rows are labelled and
 * sorted, what a tap fetches and opens, and what each long-press action does. setUp writes a
 * thumbnail and a PDF into external storage and stores three download records: a picture received,
 * a file sent and a map position received. It then opens the tab and waits for all three rows.
 * rows reads each row back as one string of name, from, to, size, date and icon, which is compared
 * with pictureRow, fileRow and positionRow. put stores the objects a tap must fetch on the harness
 * server.
 */
package com.weltatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.activity.CreateMessageActivity2;
import com.weltatia.android.activity.MainActivity3;
import com.weltatia.android.db.MyDownload;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.po.MyDownloadItem;
import com.weltatia.android.utils.FileDownloader;
import com.weltatia.android.utils.GlobalSharePreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	private static final String ME = "+8613800000000", ALICE = "+8613900000001", BOB = "+8613900000002", CAROL = "+8613900000003";
	private static final String MAP = "http://maps.google.com/maps?q=31.2,121.5";
	/**
	 * One day in milliseconds: 86,400,000, which fits in an int before widening.
	 */
	private static final long DAY = 24 * 3600 * 1000;

	private Application app;
	private MainActivity3 activity;
	private ListView list;
	private File attachments, picture, report;
	/**
	 * Expected row strings, built in setUp because their dates depend on the current time.
	 */
	private String pictureRow, fileRow, positionRow;

	@Before
	public void setUp() throws Exception {
		app = AppHarness.start();
		AppHarness.signUp(app, "+86", "13800000000");
		// Marks find-friends as just run before the main screen starts.
		GlobalSharePreference.setLong(app, GlobalSharePreference.LAST_FIND_FRIENDS, System.currentTimeMillis());
		AppHarness.addPhoneContact(app, "Alice", "13900000001");
		AppHarness.addPhoneContact(app, "Bob", "13900000002");
		AppHarness.addPhoneContact(app, "Carol", "13900000003");
		AppHarness.cacheContacts(app);

		File root = new File(Environment.getExternalStorageDirectory(), "YouX.in");
		attachments = new File(root, "YouX.in Attachments");
		attachments.mkdirs();
		picture = new File(attachments, "photo.jpg");
		// Thumbnail for message m1. Only the thumbnail is written, never photo.jpg itself, so the
		// picture must be fetched on tap.
		File thumbnail = new File(root, ".thumbnails/m1-photo.jpg.thumbnail.jpg");
		thumbnail.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(thumbnail)) {
			// A 32x32 bitmap, which the picture row is expected to show as its icon.
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		report = new File(root, "report.pdf");
		// Writes 500 zero bytes, so the row shows 500B.
		Files.write(report.toPath(), new byte[500]);

		long now = System.currentTimeMillis();
		SimpleDateFormat day = new SimpleDateFormat("MM/dd");
		// Sizes show 2048 bytes as 2.0KB and 500 bytes as 500B, and the position's size of -1
		// shows as empty. Dates use MM/dd.
		pictureRow = "photo.jpg|Alice|Me|2.0KB|" + day.format(new Date(now - 3 * DAY)) + "|bitmap 32x32";
		fileRow = "report.pdf|Me|Bob|500B|" + day.format(new Date(now - 2 * DAY)) + "|icon_pdf_64";
		// One day and one hour back makes the position the newest record, then the file two days
		// back, then the picture three days back.
		positionRow = "My position|Carol|Me||" + day.format(new Date(now - DAY - 3600000)) + "|icon_map_64";
		MyMessageDataBaseAdapter db = new MyMessageDataBaseAdapter(app);
		db.open();
		db.insertDownloadItem(MyDownload.toContentValues(new MyDownloadItem("m1", ALICE, ME, "photo.jpg", picture.getPath(), 2048, now - 3 * DAY,
				thumbnail.getPath(), "8613900000001/m1/photo.jpg", "8613900000001/m1/photo.jpg.thumbnail.jpg")));
		db.insertDownloadItem(MyDownload.toContentValues(new MyDownloadItem("m2", ME, BOB, "report.pdf", report.getPath(), 500, now - 2 * DAY,
				null, "8613800000000/m2/report.pdf", null)));
		// The position record's object key is a tag prefix followed by the map URL.
		db.insertDownloadItem(MyDownload.toContentValues(new MyDownloadItem("m3", CAROL, ME, "My position", new File(attachments, "My position").getPath(), -1,
				now - DAY - 3600000, null, "@tag[url:map]" + MAP, null)));
		db.close();

		activity = Robolectric.buildActivity(MainActivity3.class, new Intent(app, MainActivity3.class)).setup().get();
		assertTrue(AppHarness.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		activity.findViewById(R.id.btndownload2).performClick();
		list = (ListView) activity.findViewById(R.id.downloadlist2);
		// Rows load later, so the test waits for all three and for the dialog to close.
		assertTrue(AppHarness.idleUntil(() -> rows().size() == 3 && !ShadowDialog.getLatestDialog().isShowing()));
	}

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	@Test
	public void tabListsTheRowsNamedByContactInTheOrderTheTitleButtonsAndMenuPick() {
		// The default order is by time, newest first.
		assertEquals(Arrays.asList(positionRow, fileRow, pictureRow), rows());
		activity.findViewById(R.id.main2_title_order_type).performClick();
		assertEquals(Arrays.asList(positionRow, pictureRow, fileRow), idledRows());
		// Contact order follows the other party: ALICE, BOB, CAROL.
		activity.findViewById(R.id.main2_title_order_contacts).performClick();
		assertEquals(Arrays.asList(pictureRow, fileRow, positionRow), idledRows());
		activity.findViewById(R.id.main2_title_order_time).performClick();
		assertEquals(Arrays.asList(positionRow, fileRow, pictureRow), idledRows());
		// Menu items 6, 7 and 5 pick type, contact and time order. Each disables the title button
		// of the order now in use.
		shadowOf(activity).clickMenuItem(6);
		assertEquals(Arrays.asList(positionRow, pictureRow, fileRow), idledRows());
		assertFalse(activity.findViewById(R.id.main2_title_order_type).isEnabled());
		shadowOf(activity).clickMenuItem(7);
		assertEquals(Arrays.asList(pictureRow, fileRow, positionRow), idledRows());
		assertFalse(activity.findViewById(R.id.main2_title_order_contacts).isEnabled());
		shadowOf(activity).clickMenuItem(5);
		assertEquals(Arrays.asList(positionRow, fileRow, pictureRow), idledRows());
		assertFalse(activity.findViewById(R.id.main2_title_order_time).isEnabled());
		// Two items with the same date and type but different contacts.
		MyDownloadItem a = new MyDownloadItem("m4", ALICE, ME, "a.jpg", "a.jpg", 1, 1000, null, "k4", null);
		MyDownloadItem b = new MyDownloadItem("m5", BOB, ME, "b.jpg", "b.jpg", 1, 1000, null, "k5", null);
		for (int order = 0; order < 2; order++) { // the same date, and the same type too, sort as equal
			// Comparators 0 and 1 must both treat a and b as equal.
			assertEquals(0, MyDownloadItem.getComparator(order).compare(a, a));
			assertEquals(0, MyDownloadItem.getComparator(order).compare(a, b));
		}
	}

	@Test
	public void tapFetchesAPictureNotStoredYetThroughSignedUrlThenOpensIt() throws Exception {
		// A raw socket server that promises 99 bytes, sends 4 and closes, so the download ends
		// short.
		try (ServerSocket broken = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket c = broken.accept()) {
					c.getInputStream().read(new byte[4096]);
					c.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 99\r\n\r\npart".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
				}
			}).start();
			// A short download returns -1 and must leave no file at the target path.
			assertEquals(-1, new FileDownloader().downloadFile("http://127.0.0.1:" + broken.getLocalPort() + "/", picture.getPath()));
		}
		assertFalse(picture.exists());
		byte[] bytes = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
		// Stores the real bytes under m1's object key for the tap to fetch.
		put("8613900000001/m1/photo.jpg", bytes);
		// Row 2 is the picture in the default time order.
		tap(2);
		assertArrayEquals(bytes, Files.readAllBytes(picture.toPath()));
		// The written file must no longer be held open once the viewer intent is sent.
		assertFalse(isOpen(picture));
		assertView(shadowOf(activity).getNextStartedActivity(), Uri.fromFile(picture), "image/jpeg");
	}

	/** Whether this process still holds the file open. */
	private static boolean isOpen(File file) throws IOException {
		// Reads the descriptor links under /proc/self/fd and compares their canonical targets with
		// the file's canonical path.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void tapOnAPositionOpensItsMapUrlAndNothingElse() {
		// Row 0 is the position. The loop drains every started activity to show that only the map
		// view, with no type, was started.
		tap(0);
		List<Intent> started = new ArrayList<Intent>();
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			started.add(i);
		}
		assertEquals(1, started.size());
		assertView(started.get(0), Uri.parse(MAP), null);
	}

	@Test
	public void longPressOpensDeletesForwardsOrClears() throws Exception {
		// Row 1 is the PDF, and action 0 opens it with the PDF type.
		longPress(1, 0);
		assertTrue(AppHarness.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertView(shadowOf(activity).getNextStartedActivity(), Uri.fromFile(report), "application/pdf");

		// Action 2 forwards the picture. The composer gets an attachment string whose JSON, after
		// the tag prefix, carries the object key.
		longPress(2, 2);
		IntentForResult forward = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CreateMessageActivity2.class.getName(), forward.intent.getComponent().getClassName());
		String[] forwarded = forward.intent.getStringArrayExtra("attachments");
		JSONObject json = new JSONObject(forwarded[0].replaceFirst("@tag\\[json:attachment\\]", ""));
		assertEquals("8613900000001/m1/photo.jpg", json.getString("objectKey"));
		CreateMessageActivity2 composer = Robolectric.buildActivity(CreateMessageActivity2.class, forward.intent).setup().get();
		ViewGroup selected = (ViewGroup) composer.findViewById(R.id.cm2_selectedattachments_container);
		assertEquals(1, selected.getChildCount());
		assertEquals("photo.jpg", ((TextView) selected.getChildAt(0).findViewById(R.id.create_message_attachment_name)).getText().toString());

		// In type order, row 2 is the PDF, and action 1 deletes it, leaving the position and the
		// picture.
		activity.findViewById(R.id.main2_title_order_type).performClick();
		longPress(2, 1);
		assertTrue(AppHarness.idleUntil(() -> rows().equals(Arrays.asList(positionRow, pictureRow))));
		assertFalse(activity.findViewById(R.id.main2_title_order_time).isEnabled());
		// Action 3 clears every row and every stored download record.
		longPress(0, 3);
		assertTrue(AppHarness.idleUntil(() -> rows().isEmpty()));
		MyMessageDataBaseAdapter db = new MyMessageDataBaseAdapter(app);
		db.open();
		assertEquals(0, db.getDownloadItems().size());
		db.close();
	}

	private void tap(int position) {
		// A tap first shows a fetching dialog, and the test waits until it closes.
		list.performItemClick(null, position, position);
		ProgressDialog fetching = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.fetching_attachment), shadowOf(fetching).getMessage().toString());
		assertTrue(AppHarness.idleUntil(() -> !fetching.isShowing()));
	}

	private void longPress(int position, int action) {
		// Calls the listener directly with no row view, picks the action by index in the latest
		// dialog, then runs queued main-thread work.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertView(Intent intent, Uri data, String type) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(data, intent.getData());
		assertEquals(type, intent.getType());
	}

	private List<String> idledRows() {
		// Runs pending main-thread work so a new order shows before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return rows();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Gives an empty list while no adapter is set.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder sb = new StringBuilder();
			for (int id : new int[] { R.id.downloaditem_name, R.id.downloaditem_from, R.id.downloaditem_to, R.id.downloaditem_size, R.id.downloaditem_date }) {
				sb.append(((TextView) row.findViewById(id)).getText()).append('|');
			}
			Drawable icon = ((ImageView) row.findViewById(R.id.downloaditem_icon)).getDrawable();
			// A resource icon shows its entry name. Any other icon must be a bitmap and shows its
			// size, e.g. bitmap 32x32.
			int res = shadowOf(icon).getCreatedFromResId();
			Bitmap bitmap = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
			rows.add(sb.append(res > 0 ? app.getResources().getResourceEntryName(res) : "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()).toString());
		}
		return rows;
	}

	/** Stores an object on the server the way the app uploads one: /uploadurl, then a PUT. */
	private static void put(String objectKey, byte[] bytes) throws Exception {
		// Asks the server for an upload URL for the object key, then PUTs the bytes to that URL.
		// The response body, once trimmed, is taken as the URL.
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.server.getPort() + "/uploadurl").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(("objectKey=" + java.net.URLEncoder.encode(objectKey, "UTF-8") + "&accessKey=k").getBytes(StandardCharsets.UTF_8));
		}
		String url = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		HttpURLConnection upload = (HttpURLConnection) new URL(url).openConnection();
		upload.setRequestMethod("PUT");
		upload.setDoOutput(true);
		try (OutputStream out = upload.getOutputStream()) {
			out.write(bytes);
		}
		assertEquals(200, upload.getResponseCode());
	}
}
