/*
 * Robolectric tests that drive the app's contact features end to end: the contacts tab of the main
 * screen, the group selector and composer, the search screen, the find-friends task and the
 * fetching of head portraits. Every test starts from setUp, which puts three phone contacts and a
 * group of two of them into the contacts provider and signs the device up. Each test ends with
 * tearDown. Rows are read through texts, which renders every adapter row and takes its first text,
 * and are acted on through position, row and longPress, so row order and labels are what the
 * assertions fix. Server-side users are made over HTTP by registerUsers and post.
 */
package com.weltatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.activity.ContactsSelecterActivity;
import com.weltatia.android.activity.CreateMessageActivity2;
import com.weltatia.android.activity.GroupContactsSelectorActivity;
import com.weltatia.android.activity.MainActivity3;
import com.weltatia.android.controller.activity.ContactSearchActivity;
import com.weltatia.android.controller.activity.InviteActivity;
import com.weltatia.android.controller.activity.MessageSessionActivity;
import com.weltatia.android.controller.service.SendMessageService;
import com.weltatia.android.controller.service.SystemTaskService;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.db.adapter.SystemTaskDBAdapter;
import com.weltatia.android.model.ContactModel;
import com.weltatia.android.po.SystemTaskItem;
import com.weltatia.android.service.ContactsService;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.GlobalSharePreference;
import com.weltatia.android.utils.SystemEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * The international forms the app is expected to show for the three phone contacts, whose
	 * stored numbers are written with different spacing and prefixes.
	 */
	private static final String LI = "+8613700000001", WANG = "+8613700000002", ZHANG = "+8613700000003";

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Every later call in setUp uses the Application returned here, so this must run first.
		app = AppHarness.start();
		// Each number is written in a different format: spaced, bare, and with +86 and spaces. The
		// tests expect all three to show as the forms in ZHANG, LI and WANG.
		AppHarness.addPhoneContact(app, "张三", "137 0000 0003");
		long li = AppHarness.addPhoneContact(app, "李四", "13700000001");
		long wang = AppHarness.addPhoneContact(app, "王五", "+86 137 0000 0002");
		ContentValues group = new ContentValues();
		group.put("name", "同事");
		// Inserts a group through the contacts provider and takes its row id from the returned
		// Uri, so the membership rows below can point at it.
		long groupId = ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://contacts/groups"), group));
		// Only LI and WANG join the group, which is why the group selector test expects exactly
		// those two rows.
		for (long member : new long[] {li, wang}) {
			ContentValues m = new ContentValues();
			m.put("person", member);
			m.put("group_id", groupId);
			app.getContentResolver().insert(Uri.parse("content://contacts/groupmembership"), m);
		}
		AppHarness.signUp(app, "+86", "13800000000");
	}

	@After
	public void tearDown() {
		// Pairs with AppHarness.start in setUp, so each test runs on its own harness.
		AppHarness.stop();
	}

	@Test
	public void contactsTabListsSectionsAndActsOnTapAndLongPress() throws Exception {
		// Contacting a number that is in no phone contact is expected to make it the only entry
		// under latest contacts.
		UserService.contact("+8613900000009");
		AppHarness.addPhoneContact(app, "欧阳娜", "13700000004");
		AppHarness.cacheContacts(app);
		ContactDBAdapter db = new ContactDBAdapter(app);
		db.open();
		ContactModel model = new ContactModel(app);
		model.init(db);
		// Three friends go straight into the contact cache: one with a Latin name, one with a
		// Chinese name and one with an empty name. The list shows the empty-named one as its bare
		// number.
		model.insertCommonContact(model.getContentValues(null, null, "Nick", null, "+8613600000006", null), null);
		model.insertCommonContact(model.getContentValues(null, null, "李雷", null, "+8613600000007", null), null);
		model.insertCommonContact(model.getContentValues(null, null, "", null, "+8613600000008", null), null);
		// Passing true stamps find-friends as just done, so the tab shows only the rows set up
		// here.
		MainActivity3 main = startMain(true);
		ListView tab = openContactsTab(main);
		// Expected layout is latest contacts, friends, groups, then phone contacts, each under its
		// header. The order within each section is fixed by this assertion, e.g. the Chinese-named
		// friend comes before Nick.
		assertEquals(Arrays.asList(app.getString(R.string.contacts_list_latestcontacts), "+8613900000009",
				app.getString(R.string.contacts_list_friends), "李雷 (+8613600000007)", "Nick (+8613600000006)", "+8613600000008",
				app.getString(R.string.contacts_list_groups), "同事",
				app.getString(R.string.contacts_list_contacts), "李四 (" + LI + ")", "欧阳娜 (+8613700000004)", "王五 (" + WANG + ")",
				"张三 (" + ZHANG + ")"), texts(tab));

		// A plain tap on a contact opens a message session holding just that number.
		tab.performItemClick(row(tab, "李四"), position(tab, "李四"), 0);
		assertSession(shadowOf(main).getNextStartedActivity(), LI);
		// Long-press menu items are chosen by index: 0 opens a session, 1 invites and 2 calls.
		longPress(tab, position(tab, "王五"), 0);
		assertSession(shadowOf(main).getNextStartedActivity(), WANG);
		// Inviting both starts SendMessageService and opens a session flagged broadcast_require.
		longPress(tab, position(tab, "王五"), 1);
		assertEquals(SendMessageService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		Intent invited = shadowOf(main).getNextStartedActivity();
		assertSession(invited, WANG);
		assertTrue(invited.getBooleanExtra("broadcast_require", false));
		// Calling dials the international form, not the spaced number stored for ZHANG.
		longPress(tab, position(tab, "张三"), 2);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ZHANG, call.getDataString());
	}

	@Test
	public void groupTapOpensTheSelectorWhoseOkOpensTheComposer() throws Exception {
		// No friends or latest contacts exist in this test, so the group row comes from setUp
		// alone.
		AppHarness.cacheContacts(app);
		MainActivity3 main = startMain(true);
		ListView tab = openContactsTab(main);
		tab.performItemClick(row(tab, "同事"), position(tab, "同事"), 0);
		Intent selector = shadowOf(main).getNextStartedActivity();
		assertEquals(GroupContactsSelectorActivity.class.getName(), selector.getComponent().getClassName());
		// The selector is built from the very intent the tab started, so it gets the same extras.
		Activity group = Robolectric.buildActivity(GroupContactsSelectorActivity.class, selector).setup().get();
		ListView list = (ListView) group.findViewById(R.id.contact_list);
		// The selector sets its adapter later, so the test idles until one exists before reading
		// rows.
		assertTrue(AppHarness.idleUntil(() -> list.getAdapter() != null));
		// These rows show the stored number as written, in parentheses with no space, unlike the
		// tab's rows.
		assertEquals(Arrays.asList("李四(13700000001)", "王五(+86 137 0000 0002)"), texts(list));
		for (int i = 0; i < 2; i++) {
			((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.contact_select)).setChecked(true);
		}
		// The title button confirms the ticked contacts.
		group.findViewById(R.id.back2_title_button).performClick();
		Intent composer = shadowOf(group).getNextStartedActivity();
		assertEquals(CreateMessageActivity2.class.getName(), composer.getComponent().getClassName());
		// sendTo holds the international numbers joined by commas with a trailing comma, in list
		// order.
		assertEquals(LI + "," + WANG + ",", composer.getStringExtra("sendTo"));
	}

	@Test
	public void contactSearchFindsByNameAndNumberAndActsOnTapAndLongPress() {
		AppHarness.cacheContacts(app);
		// An ACTION_SEARCH intent with a query extra makes the activity filter as it is created.
		ActivityController<ContactSearchActivity> controller = Robolectric.buildActivity(ContactSearchActivity.class, search("李")).setup();
		ContactSearchActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.contact_search_listview);
		assertEquals(Arrays.asList("李四 (" + LI + ")"), texts(list));
		// newIntent reruns the search on the same activity and list. The spaced digit fragment
		// matches WANG because his stored number has that spacing.
		controller.newIntent(search("0000 0002"));
		assertEquals(Arrays.asList("王五 (" + WANG + ")"), texts(list));

		// Each long press acts on row 0, the only result.
		longPress(list, 0, 0);
		assertSession(shadowOf(activity).getNextStartedActivity(), WANG);
		// Here inviting opens InviteActivity instead of sending straight from the list, unlike the
		// contacts tab.
		longPress(list, 0, 1);
		Intent invite = shadowOf(activity).getNextStartedActivity();
		assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
		// Setting up the invite screen is expected to open the session, start the send service and
		// store the invite text as a message to WANG.
		Activity inviting = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
		assertSession(shadowOf(inviting).getNextStartedActivity(), WANG);
		assertEquals(SendMessageService.class.getName(), shadowOf(inviting).getNextStartedService().getComponent().getClassName());
		MyMessageDataBaseAdapter messages = new MyMessageDataBaseAdapter(app);
		messages.open();
		// The selection is built by string concatenation with a number that holds no quote.
		assertEquals(app.getString(R.string.invite_content), messages.getMessage3sBySelectionAndOrder("address='" + WANG + "'", null).get(0).getContent());
		longPress(list, 0, 2);
		assertEquals("tel:" + WANG, shadowOf(activity).getNextStartedActivity().getDataString());
		// A plain tap, with no row view, opens the session and finishes the search screen.
		list.performItemClick(null, 0, 0);
		assertSession(shadowOf(activity).getNextStartedActivity(), WANG);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void findFriendsFromTheTitleButtonShowsThemInTheContactsTabAndThePicker() throws Exception {
		AppHarness.serveAvatarHosts();
		registerUsers();
		MainActivity3 main = startMain(true);
		openContactsTab(main);
		// The title button starts find-friends by hand, and the test waits until a
		// SystemTaskService start is queued.
		main.findViewById(R.id.main2_freshcontacts).performClick();
		assertTrue(AppHarness.idleUntil(() -> startedSystemTasks()));
		// Robolectric does not run started services itself, so the queued intent is used to build
		// the service and deliver start ids 1 and 2. The test then idles until the task table is
		// empty.
		Robolectric.buildService(SystemTaskService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
		SystemTaskDBAdapter tasks = new SystemTaskDBAdapter(app);
		tasks.open();
		assertTrue(AppHarness.idleUntil(() -> tasks.getSystemTasks().isEmpty()));

		ContactDBAdapter db = new ContactDBAdapter(app);
		db.open();
		// The nickname posted in registerUsers reaches LI's friend row. WANG has exactly one row,
		// so no duplicate was added.
		assertEquals("小李", db.getCommonContactByNumber(LI).get(0).getNickname());
		assertEquals(1, db.getCommonContactByNumber(WANG).size());
		// The head portrait is saved under document folder 1, named by the number without its plus
		// sign.
		assertTrue(new File(Environment.getExternalStorageDirectory(), SystemEnvironment.getDocument(1) + "/8613700000001.jpg").exists());
		ListView tab = openContactsTab(main);
		// Skips the first row, then expects the friends header followed by both friends.
		assertEquals(Arrays.asList(app.getString(R.string.contacts_list_friends), "李四 (" + LI + ")", "王五 (" + WANG + ")"),
				texts(tab).subList(1, 4));
		Bitmap avatar = ((BitmapDrawable) ((ImageView) row(tab, "李四").findViewById(R.id.userinfo_contactitem_preview)).getDrawable()).getBitmap();
		// The avatar keeps the 30x20 size uploaded in registerUsers.
		assertEquals(30, avatar.getWidth());
		assertEquals(20, avatar.getHeight());

		Activity picker = Robolectric.buildActivity(ContactsSelecterActivity.class).setup().get();
		ListView pick = (ListView) picker.findViewById(R.id.contact_list);
		assertTrue(AppHarness.idleUntil(() -> pick.getAdapter() != null));
		List<String> picked = texts(pick);
		// Keeps only the rows between the friends and contacts headers, sorted so that only their
		// content is compared, not the picker's order.
		picked = new ArrayList<String>(picked.subList(picked.indexOf(app.getString(R.string.contacts_list_friends)) + 1,
				picked.indexOf(app.getString(R.string.contacts_list_contacts))));
		Collections.sort(picked);
		assertEquals(Arrays.asList("李四(" + LI + ")", "王五(" + WANG + ")"), picked);
	}

	@Test
	public void freshInstallWithoutTheYouXFolderFindsFriendsByItself() throws Exception {
		registerUsers();
		// Nothing has created this folder yet, and the test expects starting the app to make it.
		File folder = new File(Environment.getExternalStorageDirectory(), "YouX.in");
		assertFalse(folder.exists());
		// Passing false leaves find-friends due, so the main screen is expected to queue it
		// unprompted.
		startMain(false);
		assertTrue(AppHarness.idleUntil(() -> startedSystemTasks()));
		SystemTaskDBAdapter tasks = new SystemTaskDBAdapter(app);
		tasks.open();
		List<String> contents = new ArrayList<String>();
		// Each task is keyed as its type followed by its content, e.g. "1" + LI. Types 1 and 2 are
		// expected for both users.
		for (SystemTaskItem task : tasks.getSystemTasks()) {
			contents.add(task.getType() + task.getContent());
		}
		assertTrue(contents.containsAll(Arrays.asList("1" + LI, "2" + LI, "1" + WANG, "2" + WANG)));
		assertTrue(folder.isDirectory());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headPortraitsAreFetchedPastOneThatIsNoPicture() throws Exception {
		AppHarness.serveAvatarHosts();
		registerUsers();
		// Overwrites WANG's head portrait on the server with plain text, so what is fetched for
		// him is no picture.
		HttpPut put = new HttpPut("http://127.0.0.1:" + AppHarness.server.getPort() + "/8613700000002/headportrait.jpg");
		put.setEntity(new StringEntity("no picture"));
		new DefaultHttpClient().execute(put);
		// Removes LI's saved avatar, so the file can only reappear through this fetch.
		File avatar = new File(Environment.getExternalStorageDirectory(), SystemEnvironment.getDocument(1) + "/8613700000001.jpg");
		avatar.delete();
		ContactsService contacts = new ContactsService();
		// WANG is queued first, with pauses between the adds. LI's avatar appears only if fetching
		// goes on past the bad portrait.
		contacts.addNumberToWaitForGetHeadPortrait(WANG);
		Thread.sleep(200);
		contacts.addNumberToWaitForGetHeadPortrait(LI);
		Thread.sleep(200);
		contacts.getHeadPortraitByNumber();
		assertTrue(AppHarness.idleUntil(() -> avatar.length() > 0));
	}

	/** The main screen, with the automatic find-friends either just done (as if days ago) or due. */
	private MainActivity3 startMain(boolean foundRecently) {
		// Stamps the last find-friends time as the current time.
		if (foundRecently) {
			GlobalSharePreference.setLong(app, GlobalSharePreference.LAST_FIND_FRIENDS, new Date().getTime());
		}
		return Robolectric.buildActivity(MainActivity3.class).setup().get();
	}

	/** 李四 and 王五 are users; 李四 has a nickname and a 30x20 avatar. */
	private void registerUsers() throws Exception {
		// Binds both numbers as users from their own devices. The nickname and avatar calls that
		// follow act for the user that post always names.
		SplashActivity.bind("li-device", "+86", "13700000001");
		SplashActivity.bind("wang-device", "+86", "13700000002");
		post("/setnickname", new StringBody("小李", StandardCharsets.UTF_8), null);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 30x20 RGB JPEG made with ImageIO gives the avatar size checked later.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		post("/uploadheadportrait", null, new ByteArrayBody(jpeg.toByteArray(), "headportrait.jpg"));
	}

	private void post(String path, StringBody nickname, ByteArrayBody file) throws Exception {
		// Builds a multipart form with user, accessKey and one more part: nickname when it is
		// given, otherwise file. If both were passed, only the nickname would be sent.
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("user", new StringBody("8613700000001"));
		entity.addPart("accessKey", new StringBody("k"));
		entity.addPart(nickname != null ? "nickname" : "file", nickname != null ? nickname : file);
		HttpPost post = new HttpPost("http://127.0.0.1:" + AppHarness.server.getPort() + path);
		post.setEntity(entity);
		// Fails the test at once if the server answers anything but 200.
		assertEquals(200, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());
	}

	private boolean startedSystemTasks() {
		// Peeks without removing, so the intent stays queued for the test to take later.
		Intent started = shadowOf(app).peekNextStartedService();
		return started != null && SystemTaskService.class.getName().equals(started.getComponent().getClassName());
	}

	private ListView openContactsTab(MainActivity3 main) {
		// Waits for the latest dialog to close, both before and after switching tabs. This expects
		// some dialog to have been shown already.
		assertTrue(AppHarness.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		main.findViewById(R.id.btncontacts2).performClick();
		assertTrue(AppHarness.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		return (ListView) main.findViewById(R.id.mycontactslist2);
	}

	private static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	private static void assertSession(Intent intent, String number) {
		// members_vector must hold exactly this one number.
		assertEquals(MessageSessionActivity.class.getName(), intent.getComponent().getClassName());
		assertArrayEquals(new String[] {number}, intent.getStringArrayExtra("members_vector"));
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		// Renders every row fresh with no recycled view, so the texts match what the adapter gives
		// now rather than what the ListView laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(text(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	/** The first text in the row: a header, a contact's name and number, a check box's label. */
	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		// Searches depth first in child order, and the first TextView found wins. A view that is
		// neither a TextView nor a group gives null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static int position(ListView list, String prefix) {
		List<String> texts = texts(list);
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i).startsWith(prefix)) {
				return i;
			}
		}
		// No match fails the test, naming the missing prefix.
		throw new AssertionError(prefix);
	}

	private static View row(ListView list, String prefix) {
		return list.getAdapter().getView(position(list, prefix), null, list);
	}

	private static void longPress(ListView list, int position, int which) {
		// Calls the long-click listener directly with a freshly rendered row, then picks the menu
		// item by index in the alert dialog it showed.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}
}
