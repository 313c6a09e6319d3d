/*
 * Runs the account screen: it shows the stored avatar, nickname and phone number, plus a list
 * offering change avatar, change nickname, delete data and reset. Each operation hands
 * MyAccountService an IUploadStatus callback, and every callback method packs an "action" code
 * into a Bundle and posts it to ActionHandler. ActionHandler then updates the views, the shared
 * progress spinner or an error alert on the main thread. The fields nick, imgpath, flag and intent
 * are shared between the handler, the dialogs and the listeners. Once a reset completes, flag
 * becomes FLAG_SHUTDOWN: list clicks stop working, and both back paths return a "shutdown" result
 * to the caller.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.service.MyAccountService;
import com.weltatia.android.service.MyAccountService.IUploadStatus;
import com.weltatia.android.service.UserService;
import com.weltatia.android.view.MyAccountListView;
import com.weltatia.android.view.MyAccountListView.IClickItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends Activity {
	/**
	 * Each code travels as the "action" int of a message Bundle, and ActionHandler switches on it,
	 * so the values must stay distinct. A message without "action" reads as 0, which no case
	 * matches.
	 */
	private static final int ACTION_SHOW_PROGRESS = 1;
	private static final int ACTION_HIDE_PROGRESS = 2;
	private static final int ACTION_UPLOAD_NICKNAME_FAILED = 3;
	private static final int ACTION_UPLOAD_NICKNAME_SUCCESS = 4;
	private static final int ACTION_UPLOAD_HEADPORTRAIT_SUCCESS = 5;
	private static final int ACTION_UPLOAD_HEADPORTRAIT_FAILED = 6;
	private static final int ACTION_RESET_COMPLETE = 7;
	private static final int ACTION_GET_USER_PROFILE_SUCCESS = 8;
	private static final int ACTION_GET_USER_PROFILE_FAILED = 9;
	private static final int ACTION_CLEAR_FAILED = 10;

	/**
	 * Request code for the avatar picker started from the list; onActivityResult acts only on this
	 * code.
	 */
	private static final int INTENT_CHANGEHEAD = 1;

	/**
	 * Dialog ids for showDialog and onCreateDialog. The platform builds each managed dialog once
	 * per id and reuses it on later showDialog calls.
	 */
	private static final int DIALOG_UPLOAD_NICKNAME = 1;
	private static final int DIALOG_DELETE_DATA = 2;
	private static final int DIALOG_RESET = 3;
	private static final int DIALOG_SHUTDOWN = 4;

	/**
	 * Values written into the "callback" extra of the result Intent. They are public, so other
	 * classes can compare against them.
	 */
	public static final int CALLBACK_NONE = 0;
	public static final int CALLBACK_DELETE_DATA = 1;
	public static final int CALLBACK_RESET = 2;
	/**
	 * FLAG_SHUTDOWN is entered only from ACTION_RESET_COMPLETE and is never cleared again in this
	 * activity.
	 */
	private static final int FLAG_NONE = 0;
	private static final int FLAG_SHUTDOWN = 1;

	private TextView textTitle;
	private TextView textBack;

	private ImageView imgview;
	private MyAccountListView listview;
	private TextView nickname;
	private TextView phonenumber;

	/**
	 * Cached copies of the displayed values. imgpath and nick hold "" rather than null when
	 * nothing is stored.
	 */
	private String imgpath;
	private String nick;
	private String number;

	/**
	 * Assigned only when the nickname dialog is first built, so it is null until that dialog has
	 * been shown once.
	 */
	private EditText nameedit;

	private int flag = FLAG_NONE;

	/**
	 * The Intent that started this activity, reused as the result Intent with extras added before
	 * finish().
	 */
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		// setFeatureInt has to come after it so the custom title layout gets installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.myaccount);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.back_title);

		textTitle = (TextView) findViewById(R.id.back_title_text);
		textTitle.setText(this.getResources().getString(
				R.string.more_myaccount));
		textBack = (TextView) findViewById(R.id.back_title_back);
		textBack.setOnClickListener(textBackButtonClicked);

		imgview = (ImageView) findViewById(R.id.myaccount_img_view);
		listview = (MyAccountListView) findViewById(R.id.myaccount_listview);
		nickname = (TextView) findViewById(R.id.myaccount_nickname_value);
		phonenumber = (TextView) findViewById(R.id.myaccount_phonenumber_value);

		intent = getIntent();

		flag = FLAG_NONE;

		// Stays open for the activity's lifetime: clearData and reset both receive it, and
		// onDestroy closes it.
		mDataBaseAdapter = new MyMessageDataBaseAdapter(this);
		mDataBaseAdapter.open();

		// A null path means no stored avatar, so the default drawable is shown instead of a
		// decoded file.
		imgpath = MyAccountService.getHeadPortrait(this);
		if (imgpath == null) {
			imgpath = "";
			imgview.setImageResource(R.drawable.default_headportrait);
		} else {
			Bitmap bm = BitmapFactory.decodeFile(imgpath);
			imgview.setImageBitmap(bm);
		}

		// A missing nickname becomes "" so the equals check in the nickname dialog never runs
		// against null; a non-empty trimmed entry never equals "", so it is always uploaded.
		nick = MyAccountService.getNickname(this);
		if (nick == null) {
			nick = "";
			nickname.setText(this.getResources().getString(R.string.myaccount_nonickname));
		} else {
			nickname.setText(nick);
		}

		number = UserService.getMobilePhone(this);
		phonenumber.setText(number);

		// The click listener is attached before the items are added.
		listview.init(onListItemClicked);
		initListContent();
	}

	/**
	 * The order of the add calls sets the positions that onListItemClicked switches on. The info
	 * list gets 0 for avatar and 1 for nickname; the manager list gets 0 for delete and 1 for
	 * reset.
	 */
	private void initListContent() {
		listview.addInfoItem(this.getResources().getString(R.string.myaccount_changeavatar));
		listview.addInfoItem(this.getResources().getString(R.string.myaccount_changenickname));
		listview.addManagerItem(this.getResources().getString(R.string.myaccount_delete));
		listview.addManagerItem(this.getResources().getString(R.string.myaccount_reset));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the only id added, and it is the one onOptionsItemSelected maps to a
		// profile refresh.
		menu.add(0, 0, 0, R.string.action_refresh).setIcon(
				R.drawable.optionmenu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
		case 0:
			getUserProfile();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the adapter opened in onCreate.
		mDataBaseAdapter.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, or any other request code, does nothing. On RESULT_OK the "path"
		// extra is uploaded.
		if (requestCode == INTENT_CHANGEHEAD) {
			if(resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();

				MyAccountService myaccountService = new MyAccountService();
				// On completion, description carries the path that ActionHandler passes to
				// MyAccountService.setHeadPortrait before redrawing the image.
				myaccountService.uploadHeadPortrait(this, bundle.getString("path"), new IUploadStatus(){
					@Override
					public void onComplete(int result, String description) {
						Message msg = ActionHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("action", ACTION_UPLOAD_HEADPORTRAIT_SUCCESS);
						b.putString("path", description);
						msg.setData(b);
						ActionHandler.sendMessage(msg);
					}

					@Override
					public void onError(int result, String description) {
						Message msg = ActionHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("action", ACTION_UPLOAD_HEADPORTRAIT_FAILED);
						b.putString("description", description);
						msg.setData(b);
						ActionHandler.sendMessage(msg);
					}

					@Override
					public void onProgress(int progress, String description) {
						Message msg = ActionHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("action", ACTION_SHOW_PROGRESS);
						b.putString("title", MyAccountActivity.this.getResources().getString(R.string.myaccount_uploadavatar));
						b.putString("content", description);
						msg.setData(b);
						ActionHandler.sendMessage(msg);
					}
				});
			}
		}
	}

	/**
	 * Fetches the server profile for the refresh menu item. On success, description is a JSON
	 * string that ActionHandler parses for "imgpath" and "nickname".
	 */
	private void getUserProfile() {
		MyAccountService myaccountService = new MyAccountService();
		myaccountService.getUserProfile(this, new IUploadStatus(){
			@Override
			public void onComplete(int result, String description) {
				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_GET_USER_PROFILE_SUCCESS);
				b.putString("object", description);
				msg.setData(b);
				ActionHandler.sendMessage(msg);
			}

			@Override
			public void onError(int result, String description) {
				// Only UNKNOWN_ERROR and GET_USERPROFILE_ERROR are forwarded as failures; any other
				// code posts nothing.
				if(result == MyAccountService.GET_USERPROFILE_ERROR || result == MyAccountService.UNKNOWN_ERROR) {
					Message msg = ActionHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("action", ACTION_GET_USER_PROFILE_FAILED);
					b.putString("description", description);
					msg.setData(b);
					ActionHandler.sendMessage(msg);
				}
			}

			@Override
			public void onProgress(int progress, String description) {
				Message msg = ActionHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("action", ACTION_SHOW_PROGRESS);
				// The title is carried in the Bundle, but showProgressDialog does not apply it, so
				// only the content text is shown.
				b.putString("title", MyAccountActivity.this.getResources().getString(R.string.myaccount_uploadavatar));
				b.putString("content", description);
				msg.setData(b);
				ActionHandler.sendMessage(msg);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In shutdown state every key is consumed: back returns the shutdown result, and any other
		// key, for example MENU, returns true and does nothing. Otherwise the default key handling
		// decides.
		boolean ret = true;
		if(flag == FLAG_SHUTDOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "shutdown");
				bundle.putInt("callback", CALLBACK_RESET);
				intent.putExtras(bundle);
				this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Builds the four managed dialogs on demand. Because each is created once, the nickname
	 * dialog's EditText keeps its old text unless the caller resets it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = null;
		LinearLayout llayout = null;
		switch (id) {
		case DIALOG_UPLOAD_NICKNAME:
			factory = LayoutInflater.from(this);
			llayout = (LinearLayout) factory.inflate(
					R.layout.myaccount_changenickname, null);
			nameedit = (EditText) llayout
					.findViewById(R.id.myaccount_changnickname_edit);
			nameedit.setText(nick);
			dialog = new AlertDialog.Builder(this)
					.setTitle(this.getResources().getString(R.string.myaccount_changenickname))
					.setView(llayout)
					.setPositiveButton(this.getResources().getString(R.string.alert_dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// An empty or whitespace-only entry shows an alert, and an
									// unchanged one sends nothing. For example, with nick "Ann",
									// typing " Ann " trims to "Ann" and no upload starts.
									if (nameedit.getText().toString().trim().length() == 0) {
										confirmFailed(MyAccountActivity.this.getResources().getString(R.string.myaccount_toast_edit_empty));
									} else {
										if (!nameedit.getText().toString()
												.trim().equals(nick)) {
											// The trimmed name is uploaded, and on success the
											// returned description becomes the new nick in
											// ActionHandler.
											MyAccountService myaccountService = new MyAccountService();
											myaccountService.uploadNickname(
													MyAccountActivity.this,
																		 nameedit
																			.getText().toString()
																			.trim(),
																		 new IUploadStatus(){
																				@Override
																				public void onComplete(
																						int result,
																						String description) {
																					Message msg = ActionHandler.obtainMessage();
																					Bundle b = new Bundle();
																					b.putInt("action", ACTION_UPLOAD_NICKNAME_SUCCESS);
																					b.putString("nickname", description);
																					msg.setData(b);
																					ActionHandler.sendMessage(msg);
																				}
	
																				@Override
																				public void onError(
																						int result,
																						String description) {
																					Message msg = ActionHandler.obtainMessage();
																					Bundle b = new Bundle();
																					b.putInt("action", ACTION_UPLOAD_NICKNAME_FAILED);
																					b.putString("description", description);
																					msg.setData(b);
																					ActionHandler.sendMessage(msg);
																				}
	
																				@Override
																				public void onProgress(
																						int progress,
																						String description) {
																					Message msg = ActionHandler.obtainMessage();
																					Bundle b = new Bundle();
																					b.putInt("action", ACTION_SHOW_PROGRESS);
																					b.putString("title", MyAccountActivity.this
																							.getResources()
																							.getString(R.string.myaccount_uploadnickname));
																					b.putString("content", description);
																					msg.setData(b);
																					ActionHandler.sendMessage(msg);
																				}
																		 });
										}
									}
								}
							})
					.setNegativeButton(this.getResources().getString(R.string.alert_dialog_cancel),
							new DialogInterface.OnClickListener() {
								// Empty listener: the AlertDialog dismisses itself when the button
								// is pressed.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_DELETE_DATA:
			dialog = new AlertDialog.Builder(this)
					.setTitle(this.getResources().getString(
							R.string.myaccount_dialog_important_title))
					.setMessage(this.getResources().getString(
							R.string.myaccount_dialog_delete_content))
					.setPositiveButton(this.getResources().getString(
							R.string.alert_dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Clears stored data through the open database adapter. On
									// completion the callback hides the progress spinner and
									// finishes with CALLBACK_DELETE_DATA directly, without passing
									// through a handler case.
									MyAccountService myaccountService = new MyAccountService();
									myaccountService.clearData(MyAccountActivity.this,
																			 mDataBaseAdapter,
																			 new IUploadStatus(){
																					@Override
																					public void onComplete(
																							int result,
																							String description) {
																						Message msg = ActionHandler.obtainMessage();
																						Bundle b = new Bundle();
																						b.putInt("action", ACTION_HIDE_PROGRESS);
																						msg.setData(b);
																						ActionHandler.sendMessage(msg);
																						
																						// The caller reads the "callback" extra from this
																						// Intent to learn that data was deleted.
																						Bundle bundle = new Bundle();
																						bundle.putInt("callback", CALLBACK_DELETE_DATA);
																						intent.putExtras(bundle);
																						MyAccountActivity.this.setResult(Activity.RESULT_OK, intent);
																						finish();
																					}

																					@Override
																					public void onError(
																							int result,
																							String description) {
																						Message msg = ActionHandler.obtainMessage();
																						Bundle b = new Bundle();
																						b.putInt("action", ACTION_CLEAR_FAILED);
																						b.putString("description", description);
																						msg.setData(b);
																						ActionHandler.sendMessage(msg);
																					}

																					@Override
																					public void onProgress(
																							int progress,
																							String description) {
																						Message msg = ActionHandler.obtainMessage();
																						Bundle b = new Bundle();
																						b.putInt("action", ACTION_SHOW_PROGRESS);
																						b.putString("title", MyAccountActivity.this
																								.getResources()
																								.getString(R.string.myaccount_delete));
																						b.putString("content", description);
																						msg.setData(b);
																						ActionHandler.sendMessage(msg);
																					}
																			 });
								}
							})
					.setNegativeButton(this.getResources().getString(R.string.alert_dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_RESET:
			dialog = new AlertDialog.Builder(this)
					.setTitle(this.getResources().getString(
							R.string.myaccount_dialog_important_title))
					.setMessage(this.getResources().getString(
							R.string.myaccount_dialog_reset_content))
					.setPositiveButton(this.getResources().getString(
							R.string.alert_dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Resets through the same adapter. Completion is routed
									// through ACTION_RESET_COMPLETE, which switches the screen
									// into shutdown state.
									MyAccountService myaccountService = new MyAccountService();
									myaccountService.reset(MyAccountActivity.this,
																			   mDataBaseAdapter,
																			   new IUploadStatus(){
																					@Override
																					public void onComplete(int result,
																							String description) {
																						Message msg = ActionHandler.obtainMessage();
																						Bundle b = new Bundle();
																						b.putInt("action", ACTION_RESET_COMPLETE);
																						msg.setData(b);
																						ActionHandler.sendMessage(msg);
																					}

																					// Reset failures reuse ACTION_CLEAR_FAILED, so they
																					// produce the same alert as a failed delete.
																					@Override
																					public void onError(int result,
																							String description) {
																						Message msg = ActionHandler.obtainMessage();
																						Bundle b = new Bundle();
																						b.putInt("action", ACTION_CLEAR_FAILED);
																						b.putString("description", description);
																						msg.setData(b);
																						ActionHandler.sendMessage(msg);
																					}

																					@Override
																					public void onProgress(
																							int progress,
																							String description) {
																						Message msg = ActionHandler.obtainMessage();
																						Bundle b = new Bundle();
																						b.putInt("action", ACTION_SHOW_PROGRESS);
																						b.putString("title", MyAccountActivity.this
																								.getResources()
																								.getString(R.string.myaccount_delete));
																						b.putString("content", description);
																						msg.setData(b);
																						ActionHandler.sendMessage(msg);
																					}
																			   });
								}
							})
					.setNegativeButton(this.getResources().getString(R.string.alert_dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_SHUTDOWN:
			// Has only an OK button. If it is dismissed another way, flag is already
			// FLAG_SHUTDOWN, so the back key or the back title still return the same shutdown
			// result.
			dialog = new AlertDialog.Builder(this)
					.setMessage(this.getResources().getString(
							R.string.myaccount_dialog_shutdown_content))
					.setPositiveButton(this.getResources().getString(
							R.string.alert_dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The result carries action "shutdown" and CALLBACK_RESET, the
									// same extras that onKeyDown and textBackButtonClicked send.
									Bundle bundle = new Bundle();
									bundle.putString("action", "shutdown");
									bundle.putInt("callback", CALLBACK_RESET);
									intent.putExtras(bundle);
									MyAccountActivity.this.setResult(Activity.RESULT_OK, intent);
									finish();
								}
							}).create();
			break;
		}
		return dialog;
	}

	private IClickItem onListItemClicked = new IClickItem() {
		@Override
		public void onClick(int position, int type, Object obj) {
			// Once the screen is in shutdown state, all list clicks are ignored.
			if(flag != FLAG_SHUTDOWN) {
				// type 1: account info part, type 2: data management part
				if (type == MyAccountListView.TYPE_INFO_ADAPTER) {
					switch (position) {
					case 0:
						Intent intent = new Intent(MyAccountActivity.this,
								MyAccountChangeHeadActivity.class);
						startActivityForResult(intent, INTENT_CHANGEHEAD);
						break;
					case 1:
						// The cached dialog keeps whatever was last typed, so the field is reset
						// to the current nick before the dialog is shown again.
						if(nameedit != null) {
							nameedit.setText(nick);
						}
						showDialog(DIALOG_UPLOAD_NICKNAME);
						break;
					default:
						break;
					}
				} else if (type == MyAccountListView.TYPE_MANAGER_ADAPTER) {
					switch (position) {
					case 0:
						showDialog(DIALOG_DELETE_DATA);
						break;
					case 1:
						showDialog(DIALOG_RESET);
						break;
					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * The Handler is created with the activity, so it runs on the main thread. That lets every
	 * case touch views, even though service callbacks post to it.
	 */
	private final Handler ActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String title = null;
			String content = null;
			String description = null;
			String newnick = null;
			String newpath = null;
			String path = null;

			// Missing extras read as null, and the view methods receive them as they are.
			int action = msg.getData().getInt("action");
			switch (action) {
			case ACTION_SHOW_PROGRESS:
				title = msg.getData().getString("title");
				content = msg.getData().getString("content");
				showProgressDialog(title, content);
				break;
			case ACTION_HIDE_PROGRESS:
				hideProgressDialog();
				break;
			case ACTION_UPLOAD_NICKNAME_FAILED:
				hideProgressDialog();
				description = msg.getData().getString("description");
				confirmFailed(description);
				break;
			case ACTION_UPLOAD_NICKNAME_SUCCESS:
				hideProgressDialog();
				newnick = msg.getData().getString("nickname");
				// A successful nickname upload updates the field, the label and the locally stored
				// nickname together.
				nick = newnick;
				nickname.setText(nick);
				MyAccountService.setNickname(MyAccountActivity.this, nick);
				break;
			case ACTION_UPLOAD_HEADPORTRAIT_SUCCESS:
				hideProgressDialog();
				newpath = msg.getData().getString("path");
				// The path returned by setHeadPortrait is what gets decoded. A null return leaves
				// the current image and imgpath unchanged.
				path = MyAccountService.setHeadPortrait(MyAccountActivity.this, newpath);
				if(path != null) {
					imgpath = path;
					Bitmap bm = BitmapFactory.decodeFile(imgpath);
					imgview.setImageBitmap(bm);
				}
				break;
			case ACTION_UPLOAD_HEADPORTRAIT_FAILED:
				hideProgressDialog();
				description = msg.getData().getString("description");
				confirmFailed(description);
				break;
			case ACTION_RESET_COMPLETE:
				// The flag is set before the dialog appears, so the back paths already return the
				// shutdown result while the dialog is open.
				flag = FLAG_SHUTDOWN;
				hideProgressDialog();
				showDialog(DIALOG_SHUTDOWN);
				break;
			case ACTION_GET_USER_PROFILE_SUCCESS:
				hideProgressDialog();
				String object = msg.getData().getString("object");
				// Only non-empty fields are applied, and only the nickname is stored locally; the
				// avatar path just updates the view. For example, {"nickname":"Bo"} sets nick to
				// "Bo" and leaves the image as it is. Invalid JSON is logged and changes nothing.
				try {
					JSONObject infoJSONObject = new JSONObject(object);
					if(infoJSONObject.has("imgpath")) {
						String path_temp = infoJSONObject.getString("imgpath");
						if(path_temp != null && path_temp.length() != 0) {
							imgpath = path_temp;
							Bitmap bm = BitmapFactory.decodeFile(imgpath);
							imgview.setImageBitmap(bm);
						}
					}
					if(infoJSONObject.has("nickname")) {
						String name_temp = infoJSONObject.getString("nickname");
						if(name_temp != null && name_temp.length() != 0) {
							nick = name_temp;
							nickname.setText(nick);
							MyAccountService.setNickname(MyAccountActivity.this, nick);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case ACTION_GET_USER_PROFILE_FAILED:
			// Both failures hide the spinner and show the service's description in an alert.
			case ACTION_CLEAR_FAILED:
				hideProgressDialog();
				description = msg.getData().getString("description");
				confirmFailed(description);
				break;
			default:
				break;
			}
		}
	};

	private ProgressDialog mProgressDialog;
	/**
	 * One non-cancelable spinner is reused for every operation. Later progress calls
	 * only replace the message, and show() runs only if it is not already visible. The title
	 * argument is not applied.
	 */
	private void showProgressDialog(String title, String content) {
		// The spinner is created once, on first use, and kept in the field for later calls.
		if(mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(content);
		if(!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
	/**
	 * Does nothing if the spinner has never been created.
	 */
	private void hideProgressDialog() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	/**
	 * Shows a fresh alert each time, with the given text; its OK button only dismisses it.
	 */
	private void confirmFailed(String description) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(description);
		builder.setPositiveButton(this.getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Mirrors onKeyDown: in shutdown state the back title returns the shutdown result; otherwise
	 * it just finishes with no result set here.
	 */
	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(flag == FLAG_SHUTDOWN) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "shutdown");
				bundle.putInt("callback", CALLBACK_RESET);
				intent.putExtras(bundle);
				MyAccountActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				finish();
			}
		}
	};

	/**
	 * Assigned in onCreate and closed in onDestroy; the delete and reset dialogs use it in
	 * between.
	 */
	private MyMessageDataBaseAdapter mDataBaseAdapter;
}
