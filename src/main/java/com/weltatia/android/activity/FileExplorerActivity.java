/*
 * Lets the user browse external storage and pick a file, returning its absolute path as the "path"
 * extra with RESULT_OK. onCreate lists the storage root. Tapping a directory replaces parent and
 * items and installs a fresh adapter. Tapping a file sets the result and finishes. Below the root,
 * getItems puts a null entry first; the click handler treats it as the parent directory, and the
 * adapter draws it as the "..." row. Click positions index straight into items, so items must
 * always be the same array the current adapter shows.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.utils.FileUtils;

import java.io.File;

public class FileExplorerActivity extends Activity {
	private ListView listFiles;  
	/**
	 * Current listing; list position i is items[i], so this is replaced together with the adapter.
	 */
	private File [] items=null;  
	/**
	 * Directory whose contents are currently shown.
	 */
	private File parent=null;  
	
	private TextView textBack;
	private TextView textTitle;
	private TextView textFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_explorer);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.back_title);
        
		// Browsing starts at the storage root, where getItems adds no up entry.
		parent=Environment.getExternalStorageDirectory();  
		items=getItems(parent);
		
		textTitle = (TextView)findViewById(R.id.back_title_text);
		textTitle.setText(getResources().getString(R.string.title_select_file));
		
		textFilePath = (TextView)findViewById(R.id.file_explorer_text);
		textFilePath.setText(parent.getAbsolutePath());
		
	    listFiles=(ListView)findViewById(R.id.file_explorer_list);  
	    listFiles.setAdapter(new FEAdapter(this,R.layout.fileitem,items));  
	    listFiles.setOnItemClickListener(fileClickListener);  
	    
	    textBack = (TextView)findViewById(R.id.back_title_back);
        textBack.setOnClickListener(textBackButtonClicked);
	}
	
	private View.OnClickListener textBackButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FileExplorerActivity.this.finish();
		}
    };
	
	private AdapterView.OnItemClickListener fileClickListener= new AdapterView.OnItemClickListener(){  
        @Override  
        public void onItemClick(AdapterView adpterView, View v, int position, long l){  
      
       // A null entry can only be position 0 below the root; for example, in /sdcard/DCIM it
       // resolves to /sdcard.
       File file=items[position];  
       if (file==null)file = parent.getParentFile();
       
       // Directories are navigated into in place, and the path label follows the new parent.
       if (file.isDirectory()){

            parent=file;  
            items=getItems(parent);  
            
            textFilePath.setText(parent.getAbsolutePath());
            listFiles.setAdapter(new FEAdapter(FileExplorerActivity.this,R.layout.fileitem,items));  
       }  
       else{ 
    	    // The launching intent is reused as the result data, with the chosen path added under
    	    // "path".
    	    Intent i = getIntent();
       	    Bundle b = new Bundle();
       	    b.putString("path", file.getAbsolutePath());
       	    i.putExtras(b);
       	    FileExplorerActivity.this.setResult(RESULT_OK, i);
       	    finish();

       }  
    }  
 };  
 
	// Below the storage root, a leading null entry stands for the parent directory
	private File [] getItems(File parent){ 
     File [] items=null;  
     // The up entry is left out only when the absolute path equals the storage root's path string.
     if(!parent.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
    	 File [] childs= parent.listFiles();  
    	 // listFiles gives null for an unreadable directory; an empty array then leaves just the
    	 // up row.
    	 if (childs==null) childs=new File[0];
    	 // Children shift down one slot; for example, 3 children give 4 entries, with children at
    	 // 1..3.
    	 items=new File[childs.length+1];  
    	 items[0]=null;
	     for(int i=0;i<childs.length;i++)items[i+1]=childs[i];  
     }else{
    	 items=parent.listFiles();  
    	 if (items==null) items=new File[0];
     }

     return items;  
	}  
	
	private class FEAdapter extends ArrayAdapter<File>{  
        /**
         * Own reference to the array so getView can read the File at each position, including the
         * null entry.
         */
        private File [] items=null;  
        public FEAdapter(Context context,int rid,File [] items){  
               super(context,rid,items);  
               this.items=items;  
        }  
        @Override  
        public View getView(int position, View convertView, ViewGroup parent){

        	File file=items[position];  
        	LayoutInflater li=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            View row=li.inflate(R.layout.fileitem, null);  
            ImageView icon=(ImageView)row.findViewById(R.id.icon);  
            TextView filename=(TextView)row.findViewById(R.id.filename);  
            TextView description=(TextView)row.findViewById(R.id.description);  
           
            if(file!=null){  
			
	            icon.setImageResource(FileUtils.getIcon(file));  
	            filename.setText(file.getName());  
	            if(file.isFile()){  
	                   // Integer division gives whole kilobytes; for example, 1500 bytes shows
	                   // "1KB" and anything under 1024 bytes shows "0KB".
	                   description.setText(file.length()/1024+"KB");  
	            }  
	            else description.setText("目录");  
            }else{
            	// The null entry is drawn as the up row with the folder icon.
            	icon.setImageResource(R.drawable.icon_folder);  
	            filename.setText("...");  
	            description.setText("上一级");  
            }
	        return (row);  
        }  
	        
 };  
 
}
