/*
 * A WebView that hosts a plugin page: setInterface installs the given clients, turns on JavaScript
 * and exposes iPlugin to the page's scripts as the global object "engine".
 */
package com.weltatia.android.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltatia.android.service.IPlugin;

public class PluginContainer extends WebView {

	public PluginContainer(Context context) {
		super(context);
	}
	
	public PluginContainer(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public void setInterface(IPlugin iPlugin, WebChromeClient myChromClient, WebViewClient webViewClient) {
		this.setWebViewClient(webViewClient);    
		this.setWebChromeClient(myChromClient);
		this.getSettings().setJavaScriptEnabled(true);
		this.setHorizontalScrollBarEnabled(false);
		// Scripts can call iPlugin only after this runs, so the page should be loaded after
		// setInterface.
		this.addJavascriptInterface(iPlugin, "engine");
	}

}
