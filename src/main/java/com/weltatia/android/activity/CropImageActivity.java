/*
 * Shows the image named by the "path" extra in a CropImageView and, on OK, writes the cropped
 * bitmap back over that same file as JPEG at quality 80 with RESULT_OK. Cancel returns
 * RESULT_CANCELED.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.view.CropImageView;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends Activity{
	
	private CropImageView cropimg;
	private TextView ok;
	private TextView cancel;
	private Intent intent;
	
	private View.OnClickListener cropListener = new View.OnClickListener(){
		public void onClick(View v)
		{
			// The crop overwrites the source file. If writing throws, setResult is skipped, but
			// finish still runs, so the caller gets the activity's default result.
			String path = intent.getExtras().getString("path");
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
				cropimg.cropBitmap().compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.close();
				setResult(RESULT_OK, intent);
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}
			finish();
		}
	};
	private View.OnClickListener cancelListener = new View.OnClickListener(){
		public void onClick(View v)
		{
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);
        intent = getIntent();
        String path = intent.getExtras().getString("path");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and half height (a quarter of the pixels). For example, a
        // 2000x1500 photo loads as 1000x750, and the crop is saved at that size.
        options.inSampleSize = 2;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        cropimg = (CropImageView) findViewById(R.id.cropimage_ciview);
        cropimg.setBitmap(bm);
        ok = (TextView) findViewById(R.id.cropimage_okbutton);
        cancel = (TextView) findViewById(R.id.cropimage_cancelbutton);
        ok.setOnClickListener(cropListener);
        cancel.setOnClickListener(cancelListener);
	}
}
