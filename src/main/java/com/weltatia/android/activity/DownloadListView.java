/*
 * Lists downloaded message attachments in a ListView. getDownloads reads the items from the
 * message database and rewrites each sender and receiver number into a display name. It then posts
 * ACTION_DRAW to ActionHandler, which wraps the downloads list in a new adapter. clear and sort
 * redraw through the same message. Each row shows name, size, relative date, sender, receivers and
 * a preview: a rounded thumbnail for image files, cached per adapter, or a type icon otherwise.
 * Clicks and long clicks are passed to the registered IClickItem with the position and item.
 */
package com.weltatia.android.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.po.MyDownloadItem;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.BitmapUtils;
import com.weltatia.android.utils.ContactsUtils;
import com.weltatia.android.utils.FileUtils;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DownloadListView extends ListView{
	public static final long K50 = 1024*64;
	public static final long K100 = 1024*128;
	public static final long K500 = 1024*512;
	public static final long M1 = 1024*1024;
	public static final long M4 = 1024*1024*4;
	
	private ArrayList<MyDownloadItem> downloads;
	private Context context;
	private SimpleDateFormat 	dayFormat;
	private SimpleDateFormat 	monthFormat;
	private String				secondAgo;
	private String				muniteAgo;
	
	/**
	 * Called once getDownloads has rewritten the names and posted the redraw, with the number of
	 * items loaded.
	 */
	public static interface IGetDownloads {
		public void onGet(int count);
	}
	
	public static interface IClickItem {
		public void onClick(int i, MyDownloadItem item);
		public void onLongClick(int i, MyDownloadItem item);
	}
	
	private IClickItem iClickItem;
	
	public DownloadListView(Context context) {
		super(context);
		this.context = context;
		this.init();
		dayFormat = new SimpleDateFormat("HH:mm");
		monthFormat = new SimpleDateFormat(context.getResources().getString(R.string.message_item_date_format));
		secondAgo = context.getResources().getString(R.string.message_item_second_before);
		muniteAgo = context.getResources().getString(R.string.message_item_minute_before);
	}
	
	public DownloadListView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		this.init();
		dayFormat = new SimpleDateFormat("HH:mm");
		monthFormat = new SimpleDateFormat(context.getResources().getString(R.string.message_item_date_format));
		secondAgo = context.getResources().getString(R.string.message_item_second_before);
		muniteAgo = context.getResources().getString(R.string.message_item_minute_before);
	}
	
	/**
	 * Both constructors call this, so the item listeners are registered before any rows exist.
	 */
	public void init() {
		this.setOnItemLongClickListener(onDownloadListItemLongClicked);
		this.setOnItemClickListener(onDownloadListItemClicked);
	}
	
	public void setOnClickDownloadItem(IClickItem iClickItem) {
		this.iClickItem = iClickItem;
	}
	
	public void getDownloads(MyMessageDataBaseAdapter messageDBAdapter, ContactDBAdapter contactDBAdapter, IGetDownloads iGetDownloads) {
		this.downloads = messageDBAdapter.getDownloadItems();
		for(MyDownloadItem item : this.downloads) {
			// Receivers are a comma list. Blanks are skipped, the own number becomes the "myself"
			// label, and others become contact names or the bare number. For example,
			// "111,,YX:222" with no matching contacts builds ",111,222", and replaceFirst drops
			// the leading comma to give "111,222".
			String[] receivers = item.getReceiver().split(",");
			StringBuilder sb = new StringBuilder();
			for(String r : receivers) {
				if(r.trim().length() == 0)
					continue;
				if(r.trim().equals(UserService.getMobilePhone())) {
					sb.append(",").append(context.getResources().getString(R.string.displayname_myself));
				} else {
					String receiverName = ContactsUtils.getContactNameByNumber(r.trim(), contactDBAdapter);
					if(receiverName == null) {
						receiverName = r.trim();
						// replace removes every "YX:" in the string, not only the prefix.
						if(receiverName.startsWith("YX:"))
							receiverName = receiverName.replace("YX:", "");
					}
					sb.append(",").append(receiverName);
				}
			}
			item.setReceiver(sb.toString().replaceFirst(",", ""));
			
			if(item.getSender().equals(UserService.getMobilePhone())) {
				// The contact order takes the other party from getOtherName, which knows an own item
				// only by the number, so the named receivers are cached before the sender becomes "Me".
				item.getOtherName();
				item.setSender(context.getResources().getString(R.string.displayname_myself));
			} else {
				String sender = ContactsUtils.getContactNameByNumber(item.getSender(), contactDBAdapter);
				if(sender == null) {
					sender = item.getSender();
					if(sender.startsWith("YX:"))
						sender = sender.replace("YX:", "");
				}
				item.setSender(sender);
			}
		}
		// The adapter is set by the handler, not here. onGet below runs right after posting, so it
		// can fire before the rows are redrawn.
		Message msg = ActionHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("action", ACTION_DRAW);
		msg.setData(b);
		ActionHandler.sendMessage(msg);
		if(iGetDownloads != null) {
			iGetDownloads.onGet(this.downloads.size());
		}
	}
	
	public void clear() {
		this.downloads = new ArrayList<MyDownloadItem>();
		Message msg = ActionHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("action", ACTION_DRAW);
		msg.setData(b);
		ActionHandler.sendMessage(msg);
	}
	
	public void sort(int type) {
		// Sorts the shared list in place; the redraw then builds a fresh adapter over the new
		// order.
		Collections.sort(downloads, MyDownloadItem.getComparator(type));
		Message msg = ActionHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("action", ACTION_DRAW);
		msg.setData(b);
		ActionHandler.sendMessage(msg);
	}
	
	private class MyDownloadAdapter extends ArrayAdapter<MyDownloadItem> {
		
		/**
		 * Preview cache keyed by attachment path. Every ACTION_DRAW creates a new adapter, so the
		 * cache starts empty after each getDownloads, clear or sort.
		 */
		private HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
		
		public MyDownloadAdapter(Context context, int rid, List<MyDownloadItem> items) {
			super(context, rid, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View newView = convertView;
			
			MyDownloadItem item = getItem(position);
			if(newView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(
		                    Context.LAYOUT_INFLATER_SERVICE);
				newView = inflater.inflate(R.layout.downloaditem, null);
			}
	        	
			TextView			name = (TextView)			newView.findViewById(R.id.downloaditem_name);
			TextView			date = (TextView)			newView.findViewById(R.id.downloaditem_date);
			ImageView 			preview = (ImageView)		newView.findViewById(R.id.downloaditem_icon);
			TextView			size = (TextView)			newView.findViewById(R.id.downloaditem_size);
			TextView 			from = (TextView)			newView.findViewById(R.id.downloaditem_from);
	        from.getPaint().setFakeBoldText(true);
	        TextView 			to = (TextView)				newView.findViewById(R.id.downloaditem_to);
	        to.getPaint().setFakeBoldText(true);
	        
	        // A negative size means the size is unknown, so the field is left blank.
	        if(item.getSize() < 0) {
				size.setText("");
			} else {
				size.setText(FileUtils.getFileSizeDisplayString(item.getSize()));
			}
			name.setText(item.getName());
			date.setText(getDisplayDate(item.getDate()));
			from.setText(item.getSender());
			to.setText(item.getReceiver());
	        
	        String attachmentFileName = item.getPath();
			// Url and map entries have no local path and get the placeholder "unknown". It has no
			// image extension, so those rows take the icon branch below.
			if(attachmentFileName == null) {
				String objectKey = item.getObjectKey();
				if(objectKey.startsWith("@[url]")) {
					attachmentFileName = "unknown";
				} else if(objectKey.startsWith("@tag[url:map]")) {
					attachmentFileName = "unknown";
				}
			}
	        
			if(attachmentFileName.toLowerCase().endsWith(".jpeg") || 
                    attachmentFileName.toLowerCase().endsWith(".jpg") || 
                    attachmentFileName.toLowerCase().endsWith(".png") || 
                    attachmentFileName.toLowerCase().endsWith(".gif") ) {         
				try {
					Drawable d;
					if(drawables.containsKey(attachmentFileName)) {
						preview.setImageDrawable(drawables.get(attachmentFileName));
					} else {
						// make thumbnail
						String thumbnailFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_THUMBNAILS);
						// The thumbnail name joins the message id and item name. For example, id
						// 42 and name "a.jpg" give "<folder>/42-a.jpg.thumbnail.jpg".
						String thumbnailPath = thumbnailFolderPath + "/" + item.getMessageId() + "-" + item.getName() + ".thumbnail.jpg";
						File attachmentThumbnail = new File(thumbnailPath);
						// The name comes from message data, so the resolved path is checked to
						// stay inside the thumbnail folder. The exception is caught below, and the
						// row then gets no new preview.
						if(!isInsideFolder(attachmentThumbnail, new File(thumbnailFolderPath))) {
							throw new IOException("thumbnail path outside thumbnail folder: " + thumbnailPath);
						}
						Log.i("YouX.in Messenger:DownloadListView", attachmentThumbnail.getAbsolutePath());
						Bitmap bm;
						if(attachmentThumbnail.exists()) {
							Log.i("YouX.in Messenger:DownloadListView", "load thumbnail:" + attachmentFileName);
							bm = BitmapFactory.decodeFile(attachmentThumbnail.getAbsolutePath());
						} else {
							Log.i("YouX.in Messenger:DownloadListView", "create thumbnail:" + attachmentFileName);
							File thumbnailFolder = new File(thumbnailFolderPath);
							if(!thumbnailFolder.exists()) {
								thumbnailFolder.mkdirs();
							}
							// Writes a 64x64 thumbnail to thumbnailPath, so later views load it
							// from disk instead of rebuilding it.
							bm = FileUtils.createThumbnail(attachmentFileName, attachmentThumbnail.getAbsolutePath(), 64, 64);
						}
						// Rounding is applied on both the load and create paths, so the cached
						// drawable is always the rounded one.
						bm = BitmapUtils.getRoundedCornerBitmap(bm);
						preview.setImageBitmap(bm);
						d = preview.getDrawable();
						drawables.put(attachmentFileName, d);
					}
				} catch (Exception e) {
					Log.i("YouX.in Messenger:DownloadListView", attachmentFileName);
					e.printStackTrace();
				}
				
            } else {
            	int iconId;
            	// Map keys get a ".@tag[ext:map]" suffix and url keys a ".jpg" suffix, so getIcon
            	// picks their icon by that extension rather than by the stored name.
            	if(item.getObjectKey().startsWith("@tag[url:map]")) {
            		iconId = FileUtils.getIcon(item.getName() + ".@tag[ext:map]");
            	} else if(item.getObjectKey().startsWith("@[url]")) {
            		iconId = FileUtils.getIcon(item.getName() + ".jpg");
            	} else {
            		iconId = FileUtils.getIcon(item.getName());
            	}
            	preview.setImageResource(iconId);
            }
			
	        return newView;
		}
        
	}
	
	private final Handler ActionHandler = new Handler() {
		
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle b = msg.getData();
			int action = b.getInt("action");
			switch(action) {
			case ACTION_DRAW:
				DownloadListView.this.setAdapter(
						new MyDownloadAdapter(	context, R.layout.downloaditem, DownloadListView.this.downloads));
				break;
			default:
				break;
			}
		}
		
	};
	
	private static final int ACTION_DRAW = 1;
	
	/**
	 * Returning true consumes the long press, so the plain click listener does not also fire for
	 * it.
	 */
	private OnItemLongClickListener onDownloadListItemLongClicked = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> av, View v, int i, long l) {
			MyDownloadItem item = downloads.get(i);
			if(iClickItem != null)
				iClickItem.onLongClick(i, item);
			return true;
		}
	};
	
	private OnItemClickListener onDownloadListItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int i, long l) {
			MyDownloadItem item = downloads.get(i);
			if(iClickItem != null)
				iClickItem.onClick(i, item);
		}
	};
	
	/**
	 * Compares canonical paths, which resolve ".." and links. A trailing separator is added so a
	 * sibling folder with the same prefix fails. For example, with folder /sd/thumbs,
	 * /sd/thumbs/../x.jpg resolves to /sd/x.jpg and fails, and /sd/thumbs2/a also fails.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if(!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}
	
	/**
	 * Turns a timestamp into a relative label. Ninety seconds ago gives sec 90, min 1, hour 0, so
	 * the result is "1" plus the minute suffix. Under a day old on the same weekday gives HH:mm,
	 * and anything else uses the month format. Future times clamp to 0, giving "0" plus the second
	 * suffix.
	 */
	private String getDisplayDate(long date) {
		Date now = new Date();
		Date messageDate = new Date(date);
		long dis = now.getTime() - date;
		if(dis < 0) dis = 0;
		int sec = (int)(dis/1000);
		int min = sec/60;
		int hour = min/60;
		if(hour == 0 && min == 0) return sec + secondAgo;
		else if(hour == 0) return min + muniteAgo;
		else if(hour < 24 && now.getDay() == messageDate.getDay()) return dayFormat.format(messageDate);
		else return monthFormat.format(messageDate);
	}
	
}
