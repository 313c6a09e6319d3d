/*
 * Shows one web page under a back title bar. onCreate first sets up the custom title from the
 * title extra, then prepares the YouXWebView with plain chrome and view clients and loads the url
 * extra. Tapping the back text finishes the activity.
 */
package com.weltatia.android.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.view.YouXWebView;

/**
 * Shows the page of the "url" extra in a YouXWebView under a back title bar titled with the
 * "title" extra.
 */
public class YouXWebViewActivity extends Activity {

	private TextView textTitle;
	private TextView textBack;
	private YouXWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView and set with
		// setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.youx_webview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back_title);

		textTitle = (TextView) findViewById(R.id.back_title_text);
		textTitle.setText(getIntent().getStringExtra("title"));
		textBack = (TextView) findViewById(R.id.back_title_back);
		textBack.setOnClickListener(textBackButtonClicked);

		webView = (YouXWebView) findViewById(R.id.youx_webview_wv);
		// init runs before loadUrl, so both clients are handed over before the first page loads.
		webView.init(new WebChromeClient(), new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
