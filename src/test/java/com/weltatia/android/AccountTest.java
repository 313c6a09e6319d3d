/*
 * Drives the account screen end to end under Robolectric; AppHarness starts the app and signs up a
 * user before each test and stops it after. The tests reach the screen's rows by index and its
 * dialogs through ShadowAlertDialog. They pass results between activities by hand with
 * receiveResult and wait for background work with AppHarness.idleUntil. Server effects are checked
 * by reading /userinfo over HTTP and comparing served avatar bytes. Local effects are checked
 * through SharedPreferences, MyAccountService, MyMessageDataBaseAdapter and files on external
 * storage.
 */
package com.weltatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.activity.CropImageActivity;
import com.weltatia.android.activity.MainActivity3;
import com.weltatia.android.activity.MyAccountActivity;
import com.weltatia.android.activity.MyAccountChangeHeadActivity;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.service.MyAccountService;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.SystemEnvironment;
import com.weltatia.android.view.MyAccountListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The signed-up number without its '+': the screen shows "+" + DIGITS, and the avatar file and
	 * its server object key are named after DIGITS.
	 */
	private static final String DIGITS = "8613800000000";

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

	/**
	 * The local avatar file in the getDocument(1) folder; writing it makes the next opened screen
	 * show it.
	 */
	private static File avatar() {
		return new File(Environment.getExternalStorageDirectory() + SystemEnvironment.getDocument(1), DIGITS + ".jpg");
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// readAllBytes loads the whole body; try-with-resources closes the stream even when
			// reading throws.
			return in.readAllBytes();
		}
	}

	private JSONObject userInfo() throws Exception {
		// The server's current record for the user, requested by DIGITS without '+', as JSON with
		// fields such as nickName and headportraitObjectKey.
		return new JSONObject(new String(get("http://127.0.0.1:" + AppHarness.server.getPort() + "/userinfo?user=" + DIGITS), "UTF-8"));
	}

	private static void jpeg(String path, int w, int h) throws Exception {
		// Parent folders are made first so that camera and storage paths can be written. The image
		// is a blank w x h JPEG, so tests check its dimensions, not its content.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private MyAccountActivity open() {
		// setup() takes the activity through create, start, resume and visible, so the list rows
		// exist for clickRow.
		return Robolectric.buildActivity(MyAccountActivity.class, new Intent(app, MyAccountActivity.class)).setup().get();
	}

	private static void clickRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.myaccount_listview);
		// getChildAt needs the row to be laid out; the rows used are 1 avatar, 2 nickname, 4
		// delete data and 5 reset.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static long cropRedrawThreads() {
		// Counts live threads whose stack shows CropImageView.run, the crop screen's redraw loop.
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.toString(s).contains("CropImageView.run")).count();
	}

	private static Bitmap shown(Activity activity, int id) {
		// Throws ClassCastException unless the ImageView holds a BitmapDrawable, so it only suits
		// a screen that shows a loaded avatar.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void showsAvatarNicknameAndNumber() throws Exception {
		MyAccountActivity activity = open();
		// Without a nickname or an avatar file, the screen falls back to the default portrait and
		// the no-nickname text.
		assertEquals(R.drawable.default_headportrait, shadowOf(((ImageView) activity.findViewById(R.id.myaccount_img_view)).getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.myaccount_nonickname), text(activity, R.id.myaccount_nickname_value));
		assertEquals("+" + DIGITS, text(activity, R.id.myaccount_phonenumber_value));
		MyAccountListView list = (MyAccountListView) activity.findViewById(R.id.myaccount_listview);
		list.addInfoItem("Later"); // a row added while the list is shown appears in it
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Later", ((TextView) list.getChildAt(3).findViewById(R.id.myaccount_list_control_text)).getText().toString());

		// With a stored nickname and a 96-pixel avatar on disk, a freshly opened screen must load
		// both; the width of 96 tells the file apart from the default image.
		MyAccountService.setNickname(app, "Tom");
		jpeg(avatar().getPath(), 96, 96);
		activity = open();
		assertEquals(96, shown(activity, R.id.myaccount_img_view).getWidth());
		assertEquals("Tom", text(activity, R.id.myaccount_nickname_value));
	}

	@Test
	public void aTakenPhotoIsCroppedUploadedAndShown() throws Exception {
		AppHarness.serveAvatarHosts();
		MyAccountActivity account = open();
		clickRow(account, 1);
		Intent changeIntent = shadowOf(account).getNextStartedActivity();
		assertEquals(MyAccountChangeHeadActivity.class.getName(), changeIntent.getComponent().getClassName());
		ActivityController<MyAccountChangeHeadActivity> controller = Robolectric.buildActivity(MyAccountChangeHeadActivity.class, changeIntent).setup();

		controller.get().findViewById(R.id.myaccount_changehead_leftbutton).performClick();
		Intent camera = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write to EXTRA_OUTPUT, so the test plays the camera by writing a
		// 640 x 480 JPEG there.
		String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		jpeg(photo, 640, 480);
		MyAccountChangeHeadActivity change = controller.recreate().get(); // turned while the camera was open
		shadowOf(change).receiveResult(camera, Activity.RESULT_OK, new Intent());

		Intent cropIntent = shadowOf(change).getNextStartedActivity();
		// The crop request must still name the photo path after the recreate, so the path survives
		// the change screen's restart.
		assertEquals(photo, cropIntent.getStringExtra("path"));
		long redrawing = cropRedrawThreads(); // screens that other tests left open keep theirs
		ActivityController<CropImageActivity> cropScreen = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup();
		CropImageActivity crop = cropScreen.get();
		View screen = crop.getWindow().getDecorView(); // the frame the host would draw: the selection is placed in onDraw
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		crop.findViewById(R.id.cropimage_okbutton).performClick();
		// Confirming the crop overwrites the photo in place with a 96 x 96 image.
		assertEquals(96, BitmapFactory.decodeFile(photo).getWidth());
		assertEquals(96, BitmapFactory.decodeFile(photo).getHeight());
		shadowOf(change).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		cropScreen.destroy(); // its redraw thread ends with it
		assertTrue(AppHarness.idleUntil(() -> cropRedrawThreads() == redrawing));

		change.findViewById(R.id.myaccount_changehead_leftbutton).performClick();
		// After the crop, the same left button confirms the new avatar and finishes the change
		// screen.
		assertTrue(change.isFinishing());
		shadowOf(account).receiveResult(changeIntent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		assertTrue(AppHarness.idleUntil(() -> shown(account, R.id.myaccount_img_view).getWidth() == 96));
		// The upload is checked on both ends: the user's record names the object key, and the
		// served object holds the cropped photo's exact bytes.
		assertEquals(DIGITS + "/headportrait.jpg", userInfo().getString("headportraitObjectKey"));
		assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), get("http://share.acme.example/" + DIGITS + "/headportrait.jpg"));
	}

	@Test
	public void aBlankNicknameIsRefusedAndANewOneIsSentShownAndStored() throws Exception {
		MyAccountActivity activity = open();
		ByteArrayOutputStream requests = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Request lines printed to System.out are captured so the /setnickname calls can be
		// counted; the finally block restores the stream for later tests.
		System.setOut(new PrintStream(requests, true));
		try {
			nickname(activity, "Tom");
			assertTrue(AppHarness.idleUntil(() -> text(activity, R.id.myaccount_nickname_value).equals("Tom")));
			assertEquals("Tom", userInfo().getString("nickName"));
			assertEquals("Tom", MyAccountService.getNickname(app));

			// A blank name is refused with the empty-edit message, and the final count of 2 shows
			// that it sent no request.
			nickname(activity, "  ");
			assertEquals(app.getString(R.string.myaccount_toast_edit_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			nickname(activity, "Jerry");
			assertTrue(AppHarness.idleUntil(() -> text(activity, R.id.myaccount_nickname_value).equals("Jerry")));
		} finally {
			System.setOut(out);
		}
		assertEquals("Jerry", userInfo().getString("nickName"));
		assertEquals("Jerry", MyAccountService.getNickname(app));
		// split with limit -1 keeps trailing empty strings, so the number of parts minus one is
		// the number of occurrences: "a/setnicknameb/setnickname" gives 3 parts, meaning 2 calls.
		assertEquals(2, requests.toString().split("/setnickname", -1).length - 1);
	}

	private static void nickname(MyAccountActivity activity, String name) {
		clickRow(activity, 2);
		// The dialog opened by the row click is the latest one; idling the main looper afterwards
		// runs the work that the OK button posts.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.myaccount_changnickname_edit)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshShowsAndStoresTheNicknameAndAvatarOfUserinfo() throws Exception {
		AppHarness.serveAvatarHosts();
		String server = "http://127.0.0.1:" + AppHarness.server.getPort();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost nick = new HttpPost(server + "/setnickname");
		// The nickname and avatar are changed on the server directly, so only a refresh can bring
		// them to the screen.
		nick.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("user", "+" + DIGITS),
				new BasicNameValuePair("nickname", "Jerry"), new BasicNameValuePair("accessKey", "k"))));
		File avatar = new File(app.getCacheDir(), "avatar.jpg");
		jpeg(avatar.getPath(), 50, 50);
		HttpPost head = new HttpPost(server + "/uploadheadportrait");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("user", new StringBody("+" + DIGITS));
		entity.addPart("file", new FileBody(avatar));
		entity.addPart("accessKey", new StringBody("k"));
		head.setEntity(entity);
		// Each body is consumed so that DefaultHttpClient's single connection is released before
		// the next execute on it.
		EntityUtils.consume(client.execute(nick).getEntity());
		EntityUtils.consume(client.execute(head).getEntity());

		MyAccountActivity activity = open();
		// Menu item 0 refreshes from /userinfo; the new nickname, the 50-pixel avatar and the
		// stored nickname show that the refresh was both displayed and saved.
		shadowOf(activity).clickMenuItem(0);
		assertTrue(AppHarness.idleUntil(() -> text(activity, R.id.myaccount_nickname_value).equals("Jerry")));
		assertEquals(50, shown(activity, R.id.myaccount_img_view).getWidth());
		assertEquals("Jerry", MyAccountService.getNickname(app));
	}

	/**
	 * Row 0 of the main screen's more-list opens the account screen; a null view is enough for
	 * performItemClick here.
	 */
	private Intent accountFromMainScreen(MainActivity3 main) {
		((ListView) main.findViewById(R.id.morelist2)).performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MyAccountActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private File[] messageAndDownload(MyMessageDataBaseAdapter db) throws Exception {
		ContentValues message = new ContentValues();
		// Creates one inbox message "m1", a downloaded file and its thumbnail, named after the
		// message id and file name, so the tests can see all of them removed.
		for (String[] column : new String[][]{{"sid", "m1"}, {"thread_id", "0"}, {"address", "+8613900000000"}, {"date", "1000"},
				{"content", "Hello"}, {"attachments", "{\"attachments\":[]}"}, {"read", "0"}, {"type", "1"}}) {
			message.put(column[0], column[1]);
		}
		db.insertMessage3(message);
		File file = new File(Environment.getExternalStorageDirectory(), "p.jpg");
		File thumbnail = new File(Environment.getExternalStorageDirectory() + SystemEnvironment.getDocument(2), "m1-p.jpg.thumbnail.jpg");
		jpeg(file.getPath(), 20, 20);
		jpeg(thumbnail.getPath(), 10, 10);
		ContentValues download = new ContentValues();
		download.put("messageId", "m1");
		download.put("name", "p.jpg");
		download.put("path", file.getPath());
		db.insertDownloadItem(download);
		return new File[]{file, thumbnail};
	}

	@Test
	public void deleteDataEmptiesMessagesReceivedFilesAndTheMainList() throws Exception {
		MyMessageDataBaseAdapter db = new MyMessageDataBaseAdapter(app);
		db.open();
		File[] files = messageAndDownload(db);
		MainActivity3 main = Robolectric.buildActivity(MainActivity3.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.mymessagelist2);
		// The main list must show the message first, so its later count of 0 proves the result
		// refreshed it.
		assertTrue(AppHarness.idleUntil(() -> list.getAdapter().getCount() == 1));

		Intent intent = accountFromMainScreen(main);
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, intent).setup().get();
		clickRow(account, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete runs in the background; the screen finishes with RESULT_OK and a callback
		// code that the main screen acts on.
		assertTrue(AppHarness.idleUntil(() -> account.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		assertEquals(MyAccountActivity.CALLBACK_DELETE_DATA, shadowOf(account).getResultIntent().getIntExtra("callback", -1));
		assertEquals(0, db.getMessage3sByOrder(null).size());
		assertEquals(0, db.getDownloadItems().size());
		assertFalse(files[0].exists() || files[1].exists());
		db.close();

		shadowOf(main).receiveResult(intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
		assertEquals(0, list.getAdapter().getCount());
		// Deleting data keeps the main screen open, unlike reset.
		assertFalse(main.isFinishing());
	}

	@Test
	public void resetForgetsTheUserAndClosesTheMainScreen() throws Exception {
		MyMessageDataBaseAdapter db = new MyMessageDataBaseAdapter(app);
		db.open();
		File[] files = messageAndDownload(db);
		MyAccountService.setNickname(app, "Tom");
		jpeg(avatar().getPath(), 96, 96);
		MainActivity3 main = Robolectric.buildActivity(MainActivity3.class).setup().get();

		Intent intent = accountFromMainScreen(main);
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, intent).setup().get();
		clickRow(account, 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String shutdown = app.getString(R.string.myaccount_dialog_shutdown_content);
		// Waiting for the shutdown dialog lets the cleanup finish before the checks below.
		assertTrue(AppHarness.idleUntil(() -> shutdown.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		SharedPreferences user = app.getSharedPreferences("USER_INFOS", 0);
		assertNull(user.getString("mobilePhone", null));
		assertNull(user.getString("countryCode", null));
		assertNull(MyAccountService.getNickname(app));
		assertFalse(avatar().exists());
		assertEquals(0, db.getMessage3sByOrder(null).size());
		assertFalse(files[0].exists());
		db.close();

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(account.isFinishing());
		assertEquals("shutdown", shadowOf(account).getResultIntent().getStringExtra("action"));
		shadowOf(main).receiveResult(intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
		assertTrue(main.isFinishing());
		// init now answers false, so no number is left for the user.
		assertFalse(UserService.init(app));
	}
}
