/*
 * Drives the app's startup: it loads remote settings, checks that a user exists and offers a
 * self-update before opening MainActivity3. If there is no user, it verifies a phone number by
 * SMS. Control passes through ActionHandler, which reads an "action" int from each message's data
 * Bundle. Background threads and callbacks post these messages so that every UI step runs on the
 * main thread. The chain is getProperties, then ACTION_START_CHECK_USER, then checkUpdate (when a
 * user exists and the network is up), then ACTION_FINDNEWVERSION or ACTION_START. The sign-up path
 * depends on the static fields verifyText, phoneNumber and countryCode, which the registration
 * button sets before MessageReceiver can match an incoming SMS.
 */
package com.weltatia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltatia.android.activity.MainActivity3;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.model.ContactModel;
import com.weltatia.android.po.CountryCode;
import com.weltatia.android.service.SystemService;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.Base64Coder;
import com.weltatia.android.utils.GlobalSharePreference;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.PhoneNumberFormater;
import com.weltatia.android.utils.StatusUtils;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * Values carried under the "action" key of a message's data Bundle; ActionHandler switches on
	 * them rather than on Message.what.
	 */
	public static final int ACTION_CREATEUSER_SUCCESS = 1;
	public static final int ACTION_CREATEUSER_FAILED = 2;
	public static final int ACTION_FINDNEWVERSION = 3;
	public static final int ACTION_START = 4;
	public static final int ACTION_START_CHECK_USER = 5;
	/**
	 * Handled in exactly the same way as ACTION_START, but it is only posted from inside this
	 * class: after a sign-up success, or when the daily update check is skipped.
	 */
	private static final int ACTION_READY_TO_START = 6;
	private SendResultReceiver	resultReceiver;
	private MessageReceiver msgReceiver;
	/**
	 * These three fields are written by the registration button and read by MessageReceiver. They
	 * stay null until the first SMS is sent, so replies that arrive before then are never matched.
	 */
	private static String verifyText;
	private static String phoneNumber;
	private static String countryCode;
	/**
	 * 60-second verification timeout. It is non-null only while a reply is awaited, and it is
	 * cancelled and cleared on success, on failure and in onDestroy.
	 */
	private Timer mTimeout;
	private int retryCount = 0;
	
	private TextView status_text;
	private TextView version_text;
	private ProgressDialog mProgressDialog;
	private ContactDBAdapter contactDBAdapter;
	private ContactModel contactModel;
	
	/**
	 * This handler is created during construction on the main thread, so its messages run there.
	 * Worker threads can therefore hand off UI work by posting to it.
	 */
	private final Handler ActionHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.getData().getInt("action")) {
			case ACTION_CREATEUSER_SUCCESS:
				onCreateUserSuccess();
				break;
			case ACTION_CREATEUSER_FAILED:
				String descriptionCreateFailed = msg.getData().getString("description");
				onCreateUserFailed(descriptionCreateFailed);
				break;
			case ACTION_FINDNEWVERSION:
				String detail = msg.getData().getString("detail");
				String url = msg.getData().getString("url");
				confirmUpdate(url, detail);
				break;
			case ACTION_START: {
				setMapForFormat();
				setMyContactsInDatabase();
				
				Intent intent = new Intent(SplashActivity.this, MainActivity3.class);
				startActivity(intent);
				finish();
				break;
			}

			// Routes startup by two flags. With a user and a network it checks for updates. With a
			// user but no network it starts straight away. With no user it opens the phone dialog
			// when online and the offline dialog otherwise.
			case ACTION_START_CHECK_USER: {
				boolean networkAvailable = StatusUtils.isNetworkAvaliable(SplashActivity.this);
				boolean userReady = checkUser();
				if (userReady && networkAvailable) {
					checkUpdate();
				} else {
					if (userReady) {
						setMapForFormat();
						setMyContactsInDatabase();
						
						Intent intent = new Intent(SplashActivity.this, MainActivity3.class);
						startActivity(intent);
						finish();
					} else {
						if (networkAvailable)
							manualSignUp();
						else
							onOffline();

					}
				}
				break;
			}
			case ACTION_READY_TO_START: {
				setMapForFormat();
				setMyContactsInDatabase();
				
				Intent intent = new Intent(SplashActivity.this, MainActivity3.class);
				startActivity(intent);
				finish();
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SERVER is read only while SystemEnvironment reports it is not initialised. The returned
		// value is discarded.
		if (!SystemEnvironment.isInit()) {
			SystemEnvironment.getProperty(this, "SERVER");
		}

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature has to run before setContentView, or the platform rejects the call, so
		// the window setup comes first.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme);

		setContentView(R.layout.splash);
		// Both receivers are registered before any SMS can be sent and are unregistered in
		// onDestroy. The SMS_RECEIVED one is what lets the activity see its own verification
		// message come back.
		resultReceiver = new SendResultReceiver();
		registerReceiver(resultReceiver, new IntentFilter("SMS_SENT"));

		msgReceiver = new MessageReceiver();
		registerReceiver(msgReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		status_text = (TextView) findViewById(R.id.status_text);
		version_text = (TextView) findViewById(R.id.version_text);
		version_text.setText(getVersionName());
		// The adapter is opened before initModels, which passes it to ContactModel.
		// setMyContactsInDatabase later relies on that model.
		initDBAdapters();
		openDBAdapters();
		initModels();
		init();
	}

	private void initDBAdapters() {
		contactDBAdapter = new ContactDBAdapter(this);
	}

	private void openDBAdapters() {
		contactDBAdapter.open();
	}

	private void closeDBAdapters() {
		contactDBAdapter.close();
	}

	private void initModels() {
		contactModel = new ContactModel(this);
		contactModel.init(contactDBAdapter);
	}

	public void init() {
		status_text.setText(getResources().getString(R.string.splash_init));
		getProperties();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(resultReceiver);
		unregisterReceiver(msgReceiver);
		if (mTimeout != null) {
			mTimeout.cancel();
		}
		closeDBAdapters();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns 0 when the package cannot be found. In that case any positive versionCode from the
	 * update server counts as newer.
	 */
	public int checkVersion() {
		PackageManager manager = getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (NameNotFoundException e) {

		}
		return versionCode;
	}

	public String getVersionName() {
		PackageManager manager = getPackageManager();
		String versionName = "";
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (NameNotFoundException e) {

		}
		return versionName;
	}

	/**
	 * Accepts an archive only if it parses, carries at least one signature, has this app's package
	 * name and has the same signatures as the installed app. Arrays.equals needs the same count
	 * and order, and compares each Signature by its encoded bytes. Any failure returns false, so
	 * the caller deletes the file.
	 */
	private boolean isSignedAsThisPackage(String archivePath) {
		PackageManager manager = getPackageManager();
		try {
			PackageInfo archive = manager.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Performs a blocking GET with 10-second connect and read timeouts, so it must be called off
	 * the main thread. It returns the body as text, or null on any exception. The HTTP status is
	 * not checked, so an error page is returned as content.
	 */
	public String downloadContent(String url) {
		String content = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet httpRequest = new HttpGet(url);
			httpRequest.setParams(httpParams);

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			content = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			Log.i("YouX.in Messenger:SplashActivity", "downloadContent error " + e.toString());
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Create User Succeed
	 * */
	private void onCreateUserSuccess() {
		hideProgressDialog();
		if (mTimeout != null) {
			mTimeout.cancel();
			mTimeout = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.splash_sign_in_success_title));
		builder.setMessage(R.string.sign_in_success_content);
		builder.setPositiveButton(getResources().getString(R.string.splash_sign_in_success_positive_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", SplashActivity.ACTION_READY_TO_START);
				msg.setData(b);
				ActionHandler.sendMessage(msg);
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Create User Failed
	 * */
	private void onCreateUserFailed(String description) {
		hideProgressDialog();
		if (mTimeout != null) {
			mTimeout.cancel();
			mTimeout = null;
		}
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.splash_sign_in_failed_title)).setMessage(R.string.sign_in_failed_content)
				.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						manualSignUp();
					}
				}).setNegativeButton(getResources().getString(R.string.splash_sign_in_failed_negative_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setCancelable(false).create().show();
	}

	/**
	 * With no user and no network there is no way to go on, so the only button finishes the
	 * activity.
	 */
	private void onOffline() {
		hideProgressDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.splash_offline_title));
		builder.setMessage(R.string.start_offline_content);
		builder.setCancelable(false);
		builder.setNegativeButton(getResources().getString(R.string.splash_offline_negative_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Each "name"/"value" pair in the downloaded JSON array is stored through
	 * SystemEnvironment.setProperty. The finally block posts ACTION_START_CHECK_USER whether there
	 * was no network, the download was null, the JSON failed to parse or all went well. Startup
	 * therefore always moves on.
	 */
	public void getProperties() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (StatusUtils.isNetworkAvaliable(SplashActivity.this)) {
						String url = SystemEnvironment.getURL(SystemEnvironment.INDEX_GET_CONFIG_URL);
						String config = downloadContent(url);
						Log.i("YouX.in Messenger:SplashActivity", "config = " + config);
						if (config != null) {
							JSONArray properties = new JSONArray(config);
							for (int i = 0; i < properties.length(); i++) {
								JSONObject po = properties.getJSONObject(i);
								String name = po.getString("name");
								String value = po.getString("value");
								Log.i("YouX.in Messenger:SplashActivity", name + " = " + value);
								SystemEnvironment.setProperty(SplashActivity.this, name, value);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Message msg = ActionHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("action", ACTION_START_CHECK_USER);
					msg.setData(b);
					ActionHandler.sendMessage(msg);
				}
			}
		});
		t.start();
	}

	public boolean checkUser() {
		status_text.setText(getResources().getString(R.string.splash_check_user));
		return UserService.init(this);
	}

	public void checkUpdate() {
		status_text.setText(getResources().getString(R.string.splash_check_update));
		String localPackageName = this.getPackageName();
		// The daily throttle time lives in the app's default preferences file, named after the
		// package with "_preferences" appended.
		SharedPreferences share = this.getSharedPreferences(localPackageName + "_preferences", MODE_PRIVATE);
		long lastCheckUpdate = share.getLong("lastCheckUpdate", 0L);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		Date minus1Day = cal.getTime();
		Date last = new Date(lastCheckUpdate);
		// Throttles update checks to one a day. A stored 0 becomes the 1970 epoch, which is before
		// yesterday, so the first run checks. If the last check was five hours ago, it is not
		// before now minus one day, so the check is skipped and startup goes straight on.
		if (!last.before(minus1Day)) {
			status_text.setText(getResources().getString(R.string.splash_check_update_already));
			Message msg = ActionHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("action", ACTION_READY_TO_START);
			msg.setData(b);
			ActionHandler.sendMessage(msg);
			return;
		}
		// The time is stored before the request runs, so a failed or unreachable check still
		// counts for the day.
		Editor shareEdit = share.edit();
		shareEdit.putLong("lastCheckUpdate", new Date().getTime());
		shareEdit.commit();

		// 新线程联网检查更新
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String updateUrl = SystemEnvironment.getURL(SystemEnvironment.INDEX_CHECKUPDATE_URL);
				String updateInfo = downloadContent(updateUrl);
				if (updateInfo != null) {
					JSONObject jsObject;
					try {
						jsObject = new JSONObject(updateInfo);
						int latestVersion = jsObject.getInt("versionCode");
						int currentVersion = checkVersion();
						Log.i("YouX.in Messenger:SplashActivity", "current version = " + currentVersion + "; latestVersion = " + latestVersion);
						// Only a strictly higher server versionCode offers an update. Equal
						// versions, a null response and a parse error all fall through to
						// ACTION_START.
						if (latestVersion > currentVersion) {
							String latestVersionUrl = jsObject.getString("url");
							Log.i("YouX.in Messenger:SplashActivity", "latestVersionUrl " + latestVersionUrl);
							String versionText = getResources().getString(R.string.splash_check_update_dialog_content);
							Message msg = ActionHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("action", ACTION_FINDNEWVERSION);
							b.putString("detail", versionText);
							b.putString("url", latestVersionUrl);
							msg.setData(b);
							ActionHandler.sendMessage(msg);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.i("YouX.in Messenger:SplashActivity", "check update failed!");
				}
				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_START);
				msg.setData(b);
				ActionHandler.sendMessage(msg);
			}
		});
		t.start();
	}

	/**
	 * Shows the sign-up spinner, then turns UserService's success and failure callbacks into
	 * handler messages, so the dialogs that follow run on the main thread.
	 */
	public void signUp() {
		showProgressDialog(getResources().getString(R.string.splash_sign_up_dialog_title), getResources().getString(R.string.splash_sign_up_dialog_content));
		UserService.createUserAsyn(new UserService.ICreateUser() {
			@Override
			public void onCreate() {
				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_CREATEUSER_SUCCESS);
				msg.setData(b);
				ActionHandler.sendMessage(msg);
			}

			@Override
			public void onFailed(int statusCode, String description) {
				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_CREATEUSER_FAILED);
				b.putString("description", description);
				msg.setData(b);
				ActionHandler.sendMessage(msg);
			}
		});
	}

	private void manualSignUp() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		final View dialogView = mInflater.inflate(R.layout.phonenumber, null);

		final Spinner pn_spinner = (Spinner) dialogView.findViewById(R.id.pn_select_country);
		// The last entry, with an empty code, is the user-defined option. onItemSelected detects
		// it by comparing its display name with the same string resource.
		final ArrayAdapter<CountryCode> adapter = new ArrayAdapter<CountryCode>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add(new CountryCode("中国", "CN", "86"));
		adapter.add(new CountryCode("United States", "US", "1"));
		adapter.add(new CountryCode(getResources().getString(R.string.user_defined_countrycode), "", ""));
		pn_spinner.setAdapter(adapter);
		pn_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final EditText countryCodeEdit = (EditText) dialogView.findViewById(R.id.pn_fill_countrycode);
				// Filters are cleared first because TextView filters also apply to setText.
				// Otherwise a lock left by an earlier selection would reject the new "+" prefix.
				countryCodeEdit.setFilters(new InputFilter[] {});
				if (adapter.getItem(position).getName().equals(getResources().getString(R.string.user_defined_countrycode))) {
					countryCodeEdit.setText("+");
					countryCodeEdit.requestFocus();
					countryCodeEdit.setSelection(countryCodeEdit.getText().length());
				} else {
					countryCodeEdit.setText("+" + adapter.getItem(position).getCode());
					// This filter rejects every insertion by returning an empty string. For
					// deletions (empty source) it returns the text being removed, so it stays.
					// Together these make the prefilled code read-only, and the phone number field
					// takes focus.
					countryCodeEdit.setFilters(new InputFilter[] { new InputFilter() {
						@Override
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							if (source.length() < 1) {
								return dest.subSequence(dstart, dend);
							}
							return "";
						}
					} });
					((EditText) dialogView.findViewById(R.id.pn_fill_phonenumber)).requestFocus();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.pn_registration));
		builder.setView(dialogView);
		final AlertDialog alert = builder.create();

		Button btnPNOK = (Button) dialogView.findViewById(R.id.pn_registration);
		btnPNOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retryCount++;
				PendingIntent sentPI = PendingIntent.getBroadcast(SplashActivity.this, 0, new Intent("SMS_SENT"), 0);
				PendingIntent deliveredPI = PendingIntent.getBroadcast(SplashActivity.this, 0, new Intent("SMS_DELIVERED"), 0);
				SmsManager sms = SmsManager.getDefault();

				String cc = ((EditText) dialogView.findViewById(R.id.pn_fill_countrycode)).getText().toString();
				String pn = ((EditText) dialogView.findViewById(R.id.pn_fill_phonenumber)).getText().toString();

				// Normalises the code so it always starts with "+". For example, cc "1" and pn
				// "5550100" become the destination "+15550100", and countryCode is stored as "+1".
				if (!cc.startsWith("+")) {
					cc = "+" + cc;
				}

				String destinationAddress = cc + pn;
				// A fresh random token makes the expected body unique to this attempt.
				// MessageReceiver needs the whole body to match verifyText exactly.
				SecureRandom random = new SecureRandom();
				byte[] data = new byte[14];
				random.nextBytes(data);
				String verify = new String(Base64Coder.encode(data));
				String content = "YouXin " + verify + " YouXin " + getResources().getString(R.string.internal_use);
				verifyText = content;
				phoneNumber = pn;
				countryCode = cc;
				Log.i("YouX.in SplashActivity", countryCode);
				sms.sendTextMessage(PhoneNumberFormater.formatSendMessageNumber(destinationAddress), null, content, sentPI, deliveredPI);
				alert.dismiss();

				status_text.setText(getResources().getString(R.string.splash_sign_up));
				showProgressDialog(getResources().getString(R.string.splash_sign_up_dialog_title), getResources().getString(R.string.splash_sign_up_dialog_content));
				// This is a 60 s timeout for the verification SMS. Success, failure and onDestroy cancel
				// it, so it only fires when no matching reply arrived.
				mTimeout = new Timer(false);
				// Runs on the Timer's own thread, so the failure dialog is posted through
				// status_text to reach the main thread.
				mTimeout.schedule(new TimerTask() {
					@Override
					public void run() {
						status_text.post(new Runnable() {
							@Override
							public void run() {
								onCreateUserFailed(getResources().getString(R.string.registration_failed));
							}
						});
					}
				}, 60000);
			}
		});

		alert.show();
	}

	private void showProgressDialog(String title, String content) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(content);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	public void confirmUpdate(final String url, String detail) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.splash_confirm_update));
		builder.setMessage(detail);
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.i("YouX.in Messenger:SplashActivity", "start update");
				// Reuses the spinner dialog from an earlier sign-up when there is one, switching
				// it to a horizontal bar.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(SplashActivity.this);
					mProgressDialog.setCancelable(false);
				}
				mProgressDialog.setTitle(getResources().getString(R.string.splash_confirm_update_dialog_title));
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(0);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(getResources().getString(R.string.splash_confirm_update_dialog_content));
				mProgressDialog.show();
				new Thread(new Runnable() {
					public void run() {
						try {
							URL installurl = new URL(url);
							HttpURLConnection http = (HttpURLConnection) installurl.openConnection();
							http.setConnectTimeout(30000);
							http.setReadTimeout(30000);
							// Progress is counted in bytes. Each chunk posts setMax with the
							// Content-Length and setProgress with the running total.
							// getContentLength returns -1 when the server sends no length.
							final int length = http.getContentLength();
							InputStream is = http.getInputStream();
							byte[] temp = new byte[2048];
							int readLen = 0;
							int destPos = 0;

							File mShareFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/YouX.in");
							if (!mShareFolder.exists()) {
								mShareFolder.mkdirs();
							}
							FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/YouX.in/youxin.apk");

							// read returns -1 only at end of stream, so the loop ends there. A
							// zero-length read writes nothing and keeps going.
							while ((readLen = is.read(temp)) >= 0) {
								fout.write(temp, 0, readLen);
								destPos += readLen;
								final int progress = destPos;
								status_text.post(new Runnable() {
									@Override
									public void run() {
										mProgressDialog.setMax(length);
										mProgressDialog.setProgress(progress);
									}
								});
							}
							is.close();
							fout.close();
							status_text.post(new Runnable() {

								@Override
								public void run() {
									mProgressDialog.dismiss();
								}
							});
							File apkFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/YouX.in/youxin.apk");
							// The signature check runs only after both streams are closed, so the
							// archive is complete when it is parsed. A mismatch deletes the file
							// and throws into the catch block below, which takes the same recovery
							// path as a download error.
							if (!isSignedAsThisPackage(apkFile.getAbsolutePath())) {
								apkFile.delete();
								throw new SecurityException("Downloaded package is not signed with this application's certificate");
							}
							Uri uri = Uri.fromFile(apkFile);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(uri, "application/vnd.android.package-archive");
							startActivity(intent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
							status_text.post(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.setMessage(getResources().getString(R.string.splash_confirm_update_failed));
								}
							});
							// The pause keeps the failure message on screen for three seconds
							// before the dialog closes and ACTION_START continues startup without
							// the update.
							try {
								Thread.sleep(3000);
							} catch (Exception ee) {
							}
							status_text.post(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();
								}
							});
							Message msg = ActionHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("action", ACTION_START);
							msg.setData(b);
							ActionHandler.sendMessage(msg);
						}
					}
				}).start();
			}
		});

		// Declining the update continues normal startup. setCancelable(false) means the only ways
		// out are these two buttons.
		builder.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.i("YouX.in Messenger:SplashActivity", "cancel update");
				dialog.dismiss();
				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_START);
				msg.setData(b);
				ActionHandler.sendMessage(msg);
			}
		});

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * Only logs the send result. Verification does not wait on it and relies on the incoming SMS
	 * and the timeout.
	 */
	private class SendResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && "SMS_SENT".equals(action)) {
				int code = getResultCode();
				switch (code) {
				case Activity.RESULT_OK:
					Log.i("YouX.in Messenger:SplashActivity", "SMS sent OK");
					break;
				default:
					Log.i("YouX.in Messenger:SplashActivity", "SMS sent failure");
				}
			}
		}
	}

	private class MessageReceiver extends BroadcastReceiver {
		private static final String strACT = "android.provider.Telephony.SMS_RECEIVED";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (strACT.equals(intent.getAction())) {
				Log.i("YouX.in Messenger:SplashActivity", "Message received!");
				StringBuilder sb = new StringBuilder();
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Each PDU becomes one SmsMessage. Each message is checked on its own, so a
					// body split across several PDUs will not equal verifyText.
					Object[] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] msg = new SmsMessage[pdus.length];
					for (int i = 0; i < pdus.length; i++) {
						msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					}
					for (SmsMessage currMsg : msg) {
						sb.append("From:");
						sb.append(currMsg.getDisplayOriginatingAddress());
						sb.append("\nMessage:");
						sb.append(currMsg.getDisplayMessageBody());
						// Begin 验证
						String senderNumberExact = currMsg.getDisplayOriginatingAddress().replaceAll("-", "");
						boolean verified = false;
						if (senderNumberExact.equals(phoneNumber) || senderNumberExact.equals(countryCode + phoneNumber)) {
							verified = true;
						}
						// Fallback for senders shown without "+". For example, with countryCode
						// "+1" and phoneNumber "5550100", possibleNumber is "15550100". A sender
						// "015550100" has its leading zeros stripped to "15550100" and matches.
						if (!verified && !senderNumberExact.startsWith("+") && countryCode != null) {
							String possibleNumber = countryCode.substring(1) + phoneNumber;
							String senderNumberTry = senderNumberExact;
							while (senderNumberTry.startsWith("0")) {
								senderNumberTry = senderNumberTry.substring(1);
							}
							if (senderNumberExact.equals(possibleNumber) || senderNumberTry.equals(possibleNumber))
								verified = true;
						}
						// End 验证
						if (verified && currMsg.getDisplayMessageBody().equals(verifyText)) {
							Log.i("YouX.in Messenger:SplashActivity", "Phone number verification passed!");
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									String uuid = SystemService.getDeviceID(SplashActivity.this);
									try {
										if (bind(uuid, countryCode, phoneNumber)) {
											UserService.setMobilePhone(countryCode, phoneNumber);
											status_text.post(new Runnable() {
												@Override
												public void run() {
													onCreateUserSuccess();
												}
											});
										} else {
											Log.i("YouX.in Messenger:SplashActivity", "bind failed");
											status_text.post(new Runnable() {
												@Override
												public void run() {
													onCreateUserFailed(getResources().getString(R.string.registration_failed));
												}
											});
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
							});
							t.start();
						}
					}
					Log.i("YouX.in Messenger:SplashActivity", sb.toString());
				}
			}
		}
	}

	/**
	 * Sends one GET to the sign-up URL with the device ID, country code and number, each
	 * URL-encoded as UTF-8. It returns true only for HTTP 200. Any exception during the request is
	 * caught and yields false.
	 */
	public static boolean bind(String uuid, String code, String number) throws UnsupportedEncodingException {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		String BIND_URL = SystemEnvironment.getURL(SystemEnvironment.SIGNUP_ACTION);
		Log.i("YouX.in Messenger:SplashActivity", "bind url:" + BIND_URL);
		HttpGet httpget = new HttpGet(BIND_URL + "?UUID=" + URLEncoder.encode(uuid, "UTF-8") + "&countryCode=" + URLEncoder.encode(code, "UTF-8") + "&mobilePhone="
				+ URLEncoder.encode(number, "UTF-8"));
		httpget.setParams(httpParams);
		boolean responseResult = false;
		try {
			HttpResponse response = httpclient.execute(httpget);
			Log.i("YouX.in Messenger:SplashActivity", "mShareHost bind:" + response.getStatusLine().getStatusCode());
			Log.i("YouX.in Messenger:SplashActivity", "mShareHost bind:" + uuid + " " + number);

			Log.i("YouX.in Messenger:SplashActivity", String.valueOf(response.getStatusLine().getStatusCode()));

			responseResult = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception ex) {
		}
		return responseResult;
	}
	
	/**
	 * The first run, when the stored time is 0, resets contacts and stores the current time. Later
	 * runs reset them again once more than a day has passed since the stored time.
	 */
	private void setMyContactsInDatabase(){
		long lastCheckTime = GlobalSharePreference.getLong(this, GlobalSharePreference.LAST_CHECK_CONTACT_UPDATE);
		if(lastCheckTime == 0){
			contactModel.resetContacts(null);
			GlobalSharePreference.setLong(this, GlobalSharePreference.LAST_CHECK_CONTACT_UPDATE, new Date().getTime());
			return;
		}else{
			// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. A stored time 25 hours old resets the
			// contacts, while one 23 hours old leaves them as they are.
			if(new Date().getTime() - lastCheckTime > 24 * 60 * 60 * 1000L){
				contactModel.resetContacts(null);
				GlobalSharePreference.setLong(this, GlobalSharePreference.LAST_CHECK_CONTACT_UPDATE, new Date().getTime());
				return;
			}
		}
	}
	
	private void setMapForFormat(){
		
	}
	
	

}
