/*
 * Shows the settings screen under a custom back title, reschedules the repeating fresh-news alarm
 * whenever its frequency preference changes, and runs an update check when the "update_system"
 * entry is tapped. The update service's callbacks become messages whose data Bundle carries an
 * "action" int, and ActionHandler turns each one into a spinner, a confirmation or a notice.
 * Confirming starts a worker thread that downloads the package to external storage, posts progress
 * back through the handler, then returns the file path in the launching intent with RESULT_OK and
 * finishes. The spinner for the check and the horizontal bar for the download share the
 * mProgressDialog field.
 */
package com.weltatia.android.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.receiver.YouXCheckFreshNewsReceiver;
import com.weltatia.android.service.SystemService;
import com.weltatia.android.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private TextView textTitle;
	private TextView textBack;

	private Intent intent;

	private ProgressDialog mProgressDialog;

	private static final int ACTION_SHOW_PROGRESS = 1;
	private static final int ACTION_HIDE_PROGRESS = 2;
	private static final int ACTION_CHECK_UPDATE_FAILED = 3;
	private static final int ACTION_CHECK_UPDATE_SUCCESS_UPDATENEED = 4;
	private static final int ACTION_CHECK_UPDATE_SUCCESS_UPDATENOTNEED = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before content is built, so this comes first and
		// the title layout is set right after super.onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.back_title);
		textTitle = (TextView)findViewById(R.id.back_title_text);
		textTitle.setText(getResources().getString(R.string.more_setting));
		textBack = (TextView)findViewById(R.id.back_title_back);
		textBack.setOnClickListener(textBackButtonClicked);
		addPreferencesFromResource(R.xml.messagepreference);

		// Kept so the download thread can attach the package path to the same intent before
		// setResult.
		intent = getIntent();

		// Registered here and removed in onDestroy, so the listener lives exactly as long as the
		// activity.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the frequency key changes anything here; other keys are ignored.
		if (key.equals("fetch_fresh_news_frequency")) {
			// The value is a count of minutes stored as a string, with "1" when it is missing.
			String fetch_fresh_news_frequency = sharedPreferences.getString(key, "1");
			Log.i("YouX.in Messenger:PreferencesActivity", ""+fetch_fresh_news_frequency);
			Intent it = new Intent(this, YouXCheckFreshNewsReceiver.class);
			// The same request code and intent give back the same PendingIntent each time, so the
			// cancel below removes the previous schedule before a new one is set.
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, it, 0);
			// The first run comes one minute after now, on the elapsed-realtime clock.
			long firstTime = SystemClock.elapsedRealtime()+(1000*60);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(sender);
			// A value that is not a number makes parseInt throw.
			int frequency = Integer.parseInt(fetch_fresh_news_frequency);
			// Zero or a negative value leaves the alarm cancelled; for "15" the interval is
			// 15*60*1000 = 900000 ms.
			if (frequency > 0) am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, frequency*60*1000, sender);// 重复闹钟
			
		}
	}

	private void confirmUpdate(final String url, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.splash_confirm_update));
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Replaces any spinner instance in the field, so the progress posts from the
				// worker update this horizontal dialog.
				mProgressDialog = new ProgressDialog(PreferencesActivity.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setTitle(getResources().getString(R.string.splash_confirm_update_dialog_title));
				// 100 is only a starting maximum; the first chunk read resets it to the content
				// length.
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(0);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(getResources().getString(R.string.splash_confirm_update_dialog_content));
				mProgressDialog.show();

				new Thread(new Runnable() {

					@Override
					public void run() {

						try {
							URL downloadUrl = new URL(url);
							HttpURLConnection http = (HttpURLConnection)downloadUrl.openConnection();
							http.setConnectTimeout(30*1000);
							http.setReadTimeout(30*1000);
							final int contentLength = http.getContentLength();
							InputStream is = http.getInputStream();

							byte[] buffer = new byte[2048];
							int length = 0;
							int progress = 0;

							// The folder is created first because the output stream below cannot
							// create missing parent directories.
							File mShareFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/YouX.in");
							if (!mShareFolder.exists()) mShareFolder.mkdirs();
							FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+"/YouX.in/youxin.apk");

							// read returns -1 at end of stream, so each pass copies up to 2048
							// bytes; a 5000-byte body takes three passes, posting progress 2048,
							// 4096 and 5000.
							while ((length = is.read(buffer)) >= 0) {
								fout.write(buffer, 0, length);
								progress += length;
								// The running total is copied into a final local because the
								// posted Runnable can only capture final values.
								final int done = progress;
								ActionHandler.post(new Runnable() {
									@Override
									public void run() {
										mProgressDialog.setMax(contentLength);
										mProgressDialog.setProgress(done);
									}
								});
							}

							is.close();
							fout.close();
							ActionHandler.post(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();
								}
							});

							// The caller reads the downloaded file's location under the "apk" key.
							Bundle bundle = new Bundle();
							bundle.putString("apk", Environment.getExternalStorageDirectory().getAbsolutePath()+"/YouX.in/youxin.apk");
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);

							finish();
						} catch (Exception e) {
							e.printStackTrace();
							ActionHandler.post(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.setMessage(getResources().getString(R.string.splash_confirm_update_failed));
								}
							});
							try {
								// Sleeping on the worker thread keeps the failure text visible
								// before the dismiss is posted.
								Thread.sleep(3000);
							} catch (Exception temp) {
								temp.printStackTrace();
							}
							ActionHandler.post(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();
								}
							});
						}

					}
				}).start();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		// Back cannot close the confirmation; only OK or Cancel does.
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference.getKey().equals("update_system")) {
			SystemService systemService = new SystemService();
			systemService.updateSystem(PreferencesActivity.this, new SystemService.IUploadStatus() {

				@Override
				public void onComplete(int status, String url) {
					// Status 1 means an update exists at url; every other status is treated as no
					// update needed.
					if (status == 1) {
						Message msgAPI = ActionHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("action", ACTION_CHECK_UPDATE_SUCCESS_UPDATENEED);
						b.putString("url", url);
						msgAPI.setData(b);
						ActionHandler.sendMessage(msgAPI);
					} else {
						Message msgAPI = ActionHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("action", ACTION_CHECK_UPDATE_SUCCESS_UPDATENOTNEED);
						msgAPI.setData(b);
						ActionHandler.sendMessage(msgAPI);
					}
				}

				@Override
				public void onError(int type, String message) {
					Message msgAPI = ActionHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("action", ACTION_CHECK_UPDATE_FAILED);
					b.putString("description", message);
					msgAPI.setData(b);
					ActionHandler.sendMessage(msgAPI);
				}

				@Override
				public void onProgress(int type, String message) {
					Message msgAPI = ActionHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("action", ACTION_SHOW_PROGRESS);
					// The title is empty because showProgressDialog never uses it.
					b.putString("title", "");
					b.putString("content", message);
					msgAPI.setData(b);
					ActionHandler.sendMessage(msgAPI);
				}

			});
			return true;
		} else {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
	};

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch the dialogs.
	 */
	private final Handler ActionHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// getInt gives 0 when "action" is absent, which matches no case, so such a message
			// does nothing.
			int action = msg.getData().getInt("action");
			switch (action) {
			case ACTION_SHOW_PROGRESS:
				String title = msg.getData().getString("title");
				String content = msg.getData().getString("content");
				showProgressDialog(title, content);
				break;
			case ACTION_CHECK_UPDATE_SUCCESS_UPDATENEED:
				hideProgressDialog();
				String url = msg.getData().getString("url");
				confirmUpdate(url, getResources().getString(R.string.splash_check_update_dialog_content));
				break;
			case ACTION_CHECK_UPDATE_SUCCESS_UPDATENOTNEED:
				hideProgressDialog();
				String noupdate = getResources().getString(R.string.system_service_update_no_need);
				confirmFailed(noupdate);
				break;
			case ACTION_CHECK_UPDATE_FAILED:
				hideProgressDialog();
				String description = msg.getData().getString("description");
				confirmFailed(description);
				break;
			case ACTION_HIDE_PROGRESS:
				hideProgressDialog();
				break;
			}
		}
	};

	/**
	 * Creates the dialog once and reuses it; the title argument is ignored, and the style is reset
	 * to a spinner in case the download bar used the same instance.
	 */
	private void showProgressDialog(String title, String content) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(content);
		if (!mProgressDialog.isShowing()) mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

	/**
	 * Shows a plain notice whose OK button only closes it, used both for check failures and for
	 * the no-update message.
	 */
	private void confirmFailed(String description) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(description);
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create();
		builder.show();
	}
}
