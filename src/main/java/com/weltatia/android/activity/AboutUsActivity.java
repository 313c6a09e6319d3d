/*
 * Shows the about screen: a custom title bar whose text is the more_about string and whose back
 * label closes the activity, and a line with the version_name label, a colon and the installed
 * package's versionName.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.weltatia.android.R;

public class AboutUsActivity extends Activity{
	
	private TextView textTitle;
	private TextView textBack;
	
	private TextView version_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView adds content, since Android
		// throws once content exists; the title layout can only be set after setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.aboutus);		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back_title); 
		
		textTitle = (TextView) findViewById(R.id.back_title_text);
		textTitle.setText(getResources().getString(R.string.more_about));
		
		textBack = (TextView) findViewById(R.id.back_title_back);		
		textBack.setOnClickListener(textBackButtonClicked);	
		
		version_text = (TextView) findViewById(R.id.aboutus_version);
		PackageManager pm = getPackageManager();
		try {
			// Flags 0 ask only for the basic package fields, which include versionName; a label
			// "Version" and versionName "1.2" would show "Version:1.2".
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			version_text.setText(getResources().getString(R.string.version_name)+":"+pi.versionName);
		} catch (NameNotFoundException e) {
			// If this app's own package can't be found, the line is left blank rather than showing
			// a label with no value.
			version_text.setText("");
		}
	}
	
	private OnClickListener textBackButtonClicked = new OnClickListener(){		
		@Override
		public void onClick(View v) {
			// Closes this screen and returns to the activity that started it.
			finish();
		}		
	};	
}
