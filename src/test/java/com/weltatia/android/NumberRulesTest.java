/*
 * Checks how phone numbers are normalised and how the stored user record is loaded, with a fresh
 * AppHarness started before each test and stopped after it.
 */
package com.weltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.PhoneNumberFormater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberRulesTest {

	private Application app;

	@Before
	public void setUp() {
		app = AppHarness.start();
	}

	@After
	public void tearDown() {
		AppHarness.stop();
	}

	@Test
	public void numbersAreFormattedWithTheCountryCodeStoredAtSignUp() throws Exception {
		// The +1 given at sign-up becomes the default code for local numbers.
		AppHarness.signUp(app, "+1", "2025550123");
		assertEquals("+12025550123", UserService.getMobilePhone());
		assertEquals("+12025550199", PhoneNumberFormater.format("202-555-0199", app));
		assertEquals("+12025550199", PhoneNumberFormater.format("+1 202 555 0199", app));
		// A leading 0086 is read as the international form of +86, and the "YX:" identifier on the
		// next line passes through unchanged.
		assertEquals("+8613800000000", PhoneNumberFormater.format("0086 138 0000 0000", app));
		assertEquals("+8613800000000", PhoneNumberFormater.format("+86 13800000000", app));
		assertEquals("YX:007", PhoneNumberFormater.format("YX:007", app));
		// The user's own number is shown as the displayname_myself text rather than as digits.
		assertEquals(app.getString(R.string.displayname_myself), PhoneNumberFormater.forshow("+12025550123", app));
	}

	@Test
	public void withNobodySignedUpChineseNumbersAreAssumed() {
		assertFalse(UserService.init(app));
		assertNull(UserService.getMobilePhone());
		// With no user stored, +86 is assumed and the leading 0 is dropped: "013800000000" becomes
		// "+8613800000000".
		assertEquals("+8613800000000", PhoneNumberFormater.format("013800000000", app));
	}

	@Test
	public void theStoredUserSurvivesAReload() throws Exception {
		AppHarness.signUp(app, "+86", "13800000000");
		UserService.contact("+8613900000000");
		UserService.contact("+8613700000000");
		// Resetting the flag forces the next init to read the stored preferences again.
		UserService.setIsInit(false);
		assertTrue(UserService.init(app));
		assertEquals("+8613800000000", UserService.getMobilePhone(app));
		assertEquals("+86", UserService.getCountryCode(app));
		// The contact made most recently is last in the list.
		assertEquals("+8613700000000", UserService.getLastContacts().get(UserService.getLastContacts().size() - 1));
		app.getSharedPreferences("USER_INFOS", 0).edit().clear().commit();
		// init keeps its earlier result until setIsInit(false), even though the stored preferences
		// were just cleared.
		assertTrue("no re-read before setIsInit(false)", UserService.init(app));
		UserService.setIsInit(false);
		assertFalse(UserService.init(app));
	}
}
