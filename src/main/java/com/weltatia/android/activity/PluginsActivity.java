/*
 * Shows a grid of plugins fetched as JSON and opens PluginViewActivity for the one tapped.
 * loadPluginsAsyn shows a blocking spinner and downloads on a background thread. It then posts
 * back through the grid view so that plugins is stored and a PluginAdapter attached on the UI
 * thread. The adapter and the click handler both read plugins by position. Icons load through
 * AsyncImageLoader, and each icon view is tagged with its URL so that a late callback finds the
 * right cell. The refresh menu item runs the same load again.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.utils.AsyncImageLoader;
import com.weltatia.android.utils.SystemEnvironment;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PluginsActivity extends Activity {
	
	/**
	 * Array of the last successful download; null until one succeeds, and kept unchanged when a
	 * later load fails.
	 */
	private JSONArray plugins = null;
	
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private GridView pluginsGridView = null;

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugins);
		pluginsGridView = (GridView) findViewById(R.id.gridview_plugins);
		
		loadPluginsAsyn();
		
		pluginsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			try {
    				// position indexes plugins directly, since PluginAdapter maps grid positions
    				// one to one. Entries without "portalurl" are ignored. A missing "name" or
    				// "apiurl" throws a JSONException that is caught below, so nothing opens.
    				JSONObject plugin = plugins.getJSONObject(position);
    				if(plugin.has("portalurl")) {
        				Log.i("mShare", "click " + plugin.getString("name") + "\t" + plugin.getString("portalurl"));
        				Intent intent = new Intent(PluginsActivity.this, PluginViewActivity.class);
        				intent.putExtra("pluginName", plugin.getString("name"));
        				intent.putExtra("pluginPortalUrl", plugin.getString("portalurl"));
        				intent.putExtra("pluginApiUrl", plugin.getString("apiurl"));
        				startActivity(intent);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            }
        });
	}
	
	public void loadPluginsAsyn() {
		// The dialog cannot be cancelled by the user; both the failure and success paths below
		// dismiss it.
		showProgressDialog(getResources().getString(R.string.plugins_wait), getResources().getString(R.string.plugins_load_list));
		Thread thread = new Thread(new Runnable() {

			public void run() {
				JSONArray list = null;
				try {
					HttpParams httpParameters = new BasicHttpParams();
					// 10000 ms limits both the connection and each socket read.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
					String url = SystemEnvironment.getURL(SystemEnvironment.INDEX_PLUGINS_URL);
					HttpGet httpget = new HttpGet(url);
					httpget.setParams(httpParameters);
					HttpResponse response = httpclient.execute(httpget);
					String result = EntityUtils.toString(response.getEntity());
					httpclient.getConnectionManager().shutdown();
					// The response must be an object holding a "plugins" array; a network, HTTP or
					// parse failure falls into the catch.
					JSONObject pluginsObject = new JSONObject(result);
					list = pluginsObject.getJSONArray("plugins");
				} catch (Exception e) {
    				// The dialog is touched only on the UI thread, so each outcome is posted
    				// through the grid view.
    				pluginsGridView.post(new Runnable() {
    					public void run() {
							hideProgressDialog();
    					}
    				});
				}
				// list is still null after a failure, so the grid keeps its previous adapter and
				// contents.
				final JSONArray loaded = list;
				if(loaded!=null) {
					pluginsGridView.post(new Runnable() {
						public void run() {
							// Assigned on the UI thread right before the new adapter is set, the
							// same thread on which the adapter and the click handler read it.
							plugins = loaded;
							hideProgressDialog();
							pluginsGridView.setAdapter(new PluginAdapter(PluginsActivity.this));
						}
					});
				}
			}
		});
		thread.start();
	}
	
	public class PluginAdapter extends BaseAdapter {
		
		private Context mContext = null;
		
		public PluginAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return plugins.length();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by position; callers look the plugin up in plugins
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled cells are reused, so every field below must be reset for the new position.
			if (view == null) {
				LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
				view = mLayoutInflater.inflate(R.layout.pluginitem, parent, false);
			}
			try {
				JSONObject plugin = plugins.getJSONObject(position);
				ImageView pluginIconView = (ImageView) view.findViewById(R.id.pluginitem_icon);
				TextView pluginNameView = (TextView) view.findViewById(R.id.pluginitem_name);
				String name = plugin.getString("name");
				String icon = plugin.getString("icon");
				// The URL tag lets the callback find this view; a recycled cell gets the new URL,
				// so a late image for its old URL no longer matches it.
				pluginIconView.setTag(icon);
				pluginNameView.setText(name);
		    	// A non-null return is applied at once; the callback covers images that are
		    	// delivered later and is ignored when no view carries that URL any more.
		    	Drawable cachedImage = asyncImageLoader.loadDrawable(icon, new AsyncImageLoader.ImageCallback() {
		    		public void imageLoaded(Drawable imageDrawable, String urlString) {
		    			if(imageDrawable!=null) {
		    				ImageView imageViewByTag = (ImageView) pluginsGridView.findViewWithTag(urlString);
		    				if (imageViewByTag != null) {
		    					imageViewByTag.setImageDrawable(imageDrawable);
		    				}
		    			}
		    		}
		    	});
		    	if(cachedImage!=null) {
		            pluginIconView.setImageDrawable(cachedImage);
		    	}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}
	
	private void showProgressDialog(String title, String content) {
		// Created once and reused on each refresh.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(content);
		// A refresh while the dialog is already open only updates its message.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the value onOptionsItemSelected matches to reload the list.
		menu.add(android.view.Menu.NONE, 1, 0, R.string.action_refresh).setIcon(R.drawable.optionmenu_refresh);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
		case 1:    
			loadPluginsAsyn();
			break;
		}
		// true is returned for every item, so selections never reach the default handling.
		return true;
	}

}
