/*
 * Lets the user replace the account's head portrait by taking a camera photo, cropping it and
 * handing the resulting file path back to the caller. An int flag drives the left button through
 * two states. First it launches the camera, which writes to a new JPEG file. After a successful
 * capture the crop screen opens on the same file and the button becomes a confirm button.
 * Confirming returns RESULT_OK with the path under "path". The right button and the title's back
 * text finish with RESULT_CANCELED. imgpath is the state shared by these steps and is saved with
 * the instance state.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.service.MyAccountService;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.util.Date;

public class MyAccountChangeHeadActivity extends Activity {
	
	private TextView textTitle;
	private TextView textBack;
	private ImageView imgview;
	private Button leftbutton;
	private Button rightbutton;
	/**
	 * Path of the image shown or being captured; the camera writes to it and it is passed to the
	 * crop screen. Empty string, never null, once no portrait is stored.
	 */
	private String imgpath;
	/**
	 * The intent that started this activity; results are returned by adding extras to it rather
	 * than to a new intent.
	 */
	private Intent intent;
	
	/**
	 * Values of flag: 1 means the left button launches the camera, 2 means a photo was taken and
	 * the left button confirms it.
	 */
	private static final int STATE_NEED_TO_TAKE_PHOTO = 1;
	private static final int STATE_PHOTO_TAKED = 2;
	/**
	 * Request codes that let onActivityResult tell the camera result from the crop result.
	 */
	private static final int INTENT_TAKEPHOTO = 1;
	private static final int INTENT_CROPPHOTO = 2;
	
	private int flag;
	
	private OnClickListener leftButtonClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(flag == STATE_NEED_TO_TAKE_PHOTO) {
				// The camera folder sits under the external storage root and is created on first
				// use, so the camera app has a directory to write into.
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_CAMERA));
				if(!file.exists()) {
					file.mkdirs();
				}
				// The current time in milliseconds as the file name gives each capture its own
				// file.
				imgpath = file.getAbsolutePath() + "/" + (new Date().getTime()) + ".jpg";
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera saves the full picture at imgpath, which is why
				// onActivityResult never reads the returned data intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imgpath)));
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(intent, INTENT_TAKEPHOTO);
			}
			else if(flag == STATE_PHOTO_TAKED) {
				// Reached only after a capture succeeded; the caller reads the new file's path
				// from the "path" extra.
				Bundle bundle = new Bundle();
				bundle.putString("path", imgpath);
				intent.putExtras(bundle);
				MyAccountChangeHeadActivity.this.setResult(RESULT_OK, intent);
				MyAccountChangeHeadActivity.this.finish();
			}
		}
		
	};
	
	private OnClickListener rightButtonClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cancelling returns the incoming intent without a "path" extra.
			MyAccountChangeHeadActivity.this.setResult(RESULT_CANCELED, intent);
			MyAccountChangeHeadActivity.this.finish();
		}
		
	};
	
	private OnClickListener textBackButtonClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MyAccountChangeHeadActivity.this.setResult(RESULT_CANCELED, intent);
			MyAccountChangeHeadActivity.this.finish();
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView and its layout set after it, or
		// the back_title layout is not installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.myaccount_changehead);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back_title);
		
		textTitle = (TextView) findViewById(R.id.back_title_text);
		textTitle.setText(getResources().getString(R.string.myaccount_changeavatar));
		textBack = (TextView) findViewById(R.id.back_title_back);
		textBack.setOnClickListener(textBackButtonClicked);
		
		intent = this.getIntent();
		imgview = (ImageView) this.findViewById(R.id.myaccount_changehead_imgview);
		leftbutton = (Button) this.findViewById(R.id.myaccount_changehead_leftbutton);
		rightbutton = (Button) this.findViewById(R.id.myaccount_changehead_rightbutton);
		
		// Show the stored portrait, or the default drawable when there is none; null is turned
		// into "" so later code never sees a null path.
		imgpath = MyAccountService.getHeadPortrait(this);
		if(imgpath==null) {
			imgpath = "";
			imgview.setImageResource(R.drawable.default_headportrait);
		}
		else {
			Bitmap bm = BitmapFactory.decodeFile(imgpath);
			imgview.setImageBitmap(bm);
		}
		// When the activity is recreated, for example while the camera app was in front, the saved
		// capture path replaces the stored one so the photo can still be found. The preview above
		// was already decoded from the stored portrait.
		if(savedInstanceState!=null) {
			imgpath = savedInstanceState.getString("path");
		}
		
		leftbutton.setOnClickListener(leftButtonClicked);
		rightbutton.setOnClickListener(rightButtonClicked);
		
		// Every creation, recreated or not, starts in the take-photo state.
		flag = STATE_NEED_TO_TAKE_PHOTO;
		leftbutton.setText(getResources().getString(R.string.myaccount_changehead_camera));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same "path" key that onCreate reads back.
		outState.putString("path", imgpath);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Capture succeeded: switch to the confirm state, then hand the same path to the crop
		// screen; its answer arrives later with INTENT_CROPPHOTO.
		if(requestCode==INTENT_TAKEPHOTO && resultCode==RESULT_OK) {
			flag = STATE_PHOTO_TAKED;
			leftbutton.setText(getResources().getString(R.string.myaccount_changehead_ok));
			Intent intent = new Intent(MyAccountChangeHeadActivity.this, com.weltatia.android.activity.CropImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", imgpath);
			intent.putExtras(bundle);
			startActivityForResult(intent, INTENT_CROPPHOTO);
		}
		if(requestCode==INTENT_CROPPHOTO && resultCode==RESULT_OK) {
			// Crop accepted: reload the preview from the file at imgpath.
			imgview.setImageBitmap(BitmapFactory.decodeFile(imgpath));
		}
		// Crop cancelled: drop the capture path, show the stored portrait again and return the
		// button to the camera state, so confirm cannot return the uncropped photo.
		if(requestCode==INTENT_CROPPHOTO && resultCode==RESULT_CANCELED) {
			imgpath = MyAccountService.getHeadPortrait(this);
			if(imgpath==null) {
				imgpath = "";
				imgview.setImageResource(R.drawable.default_headportrait);
			}
			else {
				Bitmap bm = BitmapFactory.decodeFile(imgpath);
				imgview.setImageBitmap(bm);
			}
			
			flag = STATE_NEED_TO_TAKE_PHOTO;
			leftbutton.setText(getResources().getString(R.string.myaccount_changehead_camera));
		}
	}
}
