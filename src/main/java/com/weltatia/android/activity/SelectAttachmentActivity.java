/*
 * Lets the user pick one downloaded item as a message attachment. It opens two database adapters,
 * has DownloadListView load its entries on a worker thread while a spinner is shown, and hides the
 * spinner when the list reports back. Tapping an entry returns the item's JSON, tagged as an
 * attachment, under "path" with RESULT_OK and finishes. The adapters opened in onCreate are closed
 * in onDestroy.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.po.MyDownloadItem;

public class SelectAttachmentActivity extends Activity {

	private TextView textTitle;
	private TextView textBack;

	private DownloadListView myDownloadListView;

	private MyMessageDataBaseAdapter mDataBaseAdapter;
	private ContactDBAdapter contactDBAdapter;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title has to be requested before setContentView for setFeatureInt below to
		// apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.selectattachment);

		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.back_title);
		textTitle = (TextView)findViewById(R.id.back_title_text);
		textTitle.setText(getResources().getString(R.string.title_select_attachment));
		textBack = (TextView)findViewById(R.id.back_title_back);
		textBack.setOnClickListener(textBackButtonClicked);

		// Both adapters must be open before getDownloads hands them to the list view.
		mDataBaseAdapter = new MyMessageDataBaseAdapter(this);
		mDataBaseAdapter.open();
		contactDBAdapter = new ContactDBAdapter(this);
		contactDBAdapter.open();

		myDownloadListView = (DownloadListView)findViewById(R.id.downloadlist);
		myDownloadListView.setOnClickDownloadItem(onDownloadClicked);

		getDownloads();
	}

	@Override
	protected void onDestroy() {
		mDataBaseAdapter.close();
		contactDBAdapter.close();
		super.onDestroy();
	}

	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private DownloadListView.IClickItem onDownloadClicked = new DownloadListView.IClickItem() {

		@Override
		public void onClick(int position, MyDownloadItem item) {
			Intent i = getIntent();
			Bundle b = new Bundle();
			// The result is the literal "@tag[json:attachment]" followed directly by the item's
			// JSON string.
			b.putString("path", "@tag[json:attachment]"+item.getJSONString());
			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
		}

		@Override
		public void onLongClick(int position, MyDownloadItem item) {}

	};

	public void getDownloads() {
		this.showProgressDialog(getResources().getString(R.string.select_attachment_wait), getResources().getString(R.string.select_attachment_load_list));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result code passed to onGet is not checked; the spinner is hidden whatever
				// it is.
				myDownloadListView.getDownloads(mDataBaseAdapter, contactDBAdapter, new DownloadListView.IGetDownloads() {
					@Override
					public void onGet(int code) {
						hideProgressDialog();
					}
				});
			}
		}).start();
	}

	/**
	 * Lazily creates one non-cancelable spinner and reuses it; the title argument is ignored.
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

}
