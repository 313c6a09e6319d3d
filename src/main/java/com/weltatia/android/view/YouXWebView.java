/*
 * Subclasses WebView so that one init call installs the given chrome and page clients and turns on
 * JavaScript for the page. setInterface later replaces only the chrome client.
 */
package com.weltatia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class YouXWebView extends WebView
{
    public YouXWebView(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public YouXWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}
	
	private Context context = null;
	

	/**
	 * Iniciamiento de nuestro webview
	 */
	public void init(WebChromeClient myChromClient, WebViewClient webViewClient)
	{
		setWebChromeClient(myChromClient);
		setWebViewClient(webViewClient);
		getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * The WebViewClient and the JavaScript setting made in init stay as they are.
	 */
	public void setInterface(WebChromeClient myChromClient)
	{
		setWebChromeClient(myChromClient);
	}
}
