/*
 * Polls the server for new message headers and then downloads each pending message, running both
 * steps in order on a worker thread started from onCreate. checkFreshNews asks for headers newer
 * than the "lastCheckUpdate" checkpoint in the USER_INFOS preferences and stores each one as a
 * waiting entry. On the first sync it also queues system tasks for the user's contacts and saves
 * the nickname and head portrait. downloadMessage then fetches each waiting message, stores it
 * with its attachment download items, notifies the user and broadcasts NEWS_BROADCAST. The service
 * stops itself when done, and onDestroy closes both database adapters.
 */
package com.weltatia.android.bgservice;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;

import com.weltatia.android.R;
import com.weltatia.android.controller.service.SystemTaskService;
import com.weltatia.android.db.MyDownload;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.SystemTaskDBAdapter;
import com.weltatia.android.po.MyDownloadItem;
import com.weltatia.android.po.MyMessageItem;
import com.weltatia.android.service.ContactsService;
import com.weltatia.android.service.MyAccountService;
import com.weltatia.android.service.MyMessageService;
import com.weltatia.android.service.SystemService;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.ContactsUtils;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.NotificationController;
import com.weltatia.android.utils.PhoneNumberFormater;
import com.weltatia.android.utils.StatusUtils;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckFreshNewsService extends Service {

	/**
	 * Opened in onCreate and used from the worker thread. It is closed and set to null in
	 * onDestroy.
	 */
	private MyMessageDataBaseAdapter mDataBaseAdapter;
	
	private SystemTaskDBAdapter systemDBAdapter;
	
	/**
	 * Action of the broadcast sent once per stored message. Its "from" extra holds the sender and
	 * it is limited to this package.
	 */
	public static final String NEWS_BROADCAST ="com.weltatia.android.NEWS_BROADCAST"; 
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	@Override
	public void onCreate() {		 
		Log.i("YouX.in Messenger:CheckFreshNewsService","on create") ;
		
		// With no network the service stops at once and the adapters are never opened, which is
		// why onDestroy checks them for null.
		if(!StatusUtils.isNetworkAvaliable(this)){
			stopSelf() ;
			return;
		}
		
		mDataBaseAdapter = new MyMessageDataBaseAdapter(this) ;
		mDataBaseAdapter.open() ;
		
		systemDBAdapter = new SystemTaskDBAdapter(this) ;
		systemDBAdapter.open() ;
		
		// Loads the server settings so that the SystemEnvironment.getURL call below can build the
		// request URL.
		if (!SystemEnvironment.isInit()){
			SystemEnvironment.getProperty(this,"SERVER"); 
		}
		
		// Order matters: checkFreshNews fills the waiting list that downloadMessage then drains,
		// and downloadMessage ends by stopping the service.
		new Thread(new Runnable(){
			@Override
			public void run() {				
				checkFreshNews() ;
				downloadMessage() ;
			}
		}).start() ;
		
	}
	@Override
    public void onStart(Intent intent, int startid)
    {          
        Log.i("YouX.in Messenger:CheckFreshNewsService","on start") ;
       
    }
	@Override
	public void onDestroy() {
		Log.i("YouX.in Messenger:CheckFreshNewsService","on destroy") ;
		if(mDataBaseAdapter != null) {
			mDataBaseAdapter.close() ;
			mDataBaseAdapter = null ;
		}
	
		if(systemDBAdapter != null){
			systemDBAdapter.close() ;
			systemDBAdapter = null ;
		}
	}
	public void checkFreshNews() {
		String mobilePhone = UserService.getMobilePhone(this) ;
		// A value of 0 means no sync has finished yet, which selects the first-sync branch further
		// down.
		long since = getSharedPreferences("USER_INFOS", MODE_PRIVATE).getLong("lastCheckUpdate", 0);
		Log.i("YouX.in Messenger:CheckFreshNewsService","lastCheckUpdate:" + getSharedPreferences("USER_INFOS", MODE_PRIVATE).getLong("lastCheckUpdate", 0)) ;
		// With no phone number nothing is requested here, and downloadMessage then stops the
		// service.
		if(mobilePhone != null) {
			HttpParams httpParameters = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters); 
	        Date date = new Date(since) ;
	        // The key is built from the phone number and the checkpoint date. A null key ends the
	        // check without touching the checkpoint.
	        String accessKey = SystemService.getAccessKey(mobilePhone, date) ;
	        if(accessKey == null) {
	        	Log.i("YouX.in Messenger:CheckFreshNewsService","accessKey == null") ;
	        	return ;
	        }
	        
			String url = null ;
			// URL without the access key, safe for logging
			String logUrl = null ;
			try {
				// logUrl ends with "&accessKey=", so url only appends the key while the logs print
				// "***" in its place. For example, since=0 gives
				// "...?mobilePhone=<encoded>&since=0&accessKey=".
				logUrl = SystemEnvironment.getURL(SystemEnvironment.INDEX_CHECK_FRESH_NEWS_URL) + "?mobilePhone=" + URLEncoder.encode(mobilePhone,"UTF-8") + "&since=" + since + "&accessKey=" ;
				url = logUrl + accessKey ;
				Log.i("YouX.in Messenger:CheckFreshNewsService","url:" + logUrl + "***") ;
			} catch (UnsupportedEncodingException e) {
				Log.i("YouX.in Messenger:CheckFreshNewsService","UnsupportedEncodingException while encode mobilePhone") ;
				e.printStackTrace();
				return ;
			}
			Log.i("YouX.in Messenger:CheckFreshNewsService","HttpGet " + logUrl + "***") ;
			HttpGet httpget = new HttpGet(url) ;
			httpget.setParams(httpParameters) ;
			HttpResponse httpResponse ;
			try {			 
				httpResponse = httpclient.execute(httpget) ;
			} catch (IOException e) {
				Log.i("YouX.in Messenger:CheckFreshNewsService","checkFreshNews response exception") ;
				e.printStackTrace();
				return ;
			}	

			// 500 and 404 are tested separately only to log different lines. Any status other than
			// 200 returns before the checkpoint moves, so the next run asks again from the same
			// since value.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				Log.i("YouX.in Messenger:CheckFreshNewsService","checkFreshNews httpResponse status == 500") ;
				return ;
			}
			
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				Log.i("YouX.in Messenger:CheckFreshNewsService","checkFreshNews httpResponse status == 404") ;
				return ;
			}

			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				Log.i("YouX.in Messenger:CheckFreshNewsService","checkFreshNews httpResponse status != 200") ;
				return ;
			}
		
			String result=null ;
			
			try {
				result=EntityUtils.toString(httpResponse.getEntity()) ; 
				Log.i("YouX.in Messenger:CheckFreshNewsService","result:" + result) ; 
			} catch (IOException e) {
				Log.i("YouX.in Messenger:CheckFreshNewsService","checkFreshNews EntityUtils toString exception") ;
				e.printStackTrace();
				return ;
			}
	
			JSONObject jsonObject = null ;
			try {
				jsonObject = new JSONObject(result) ;
			} catch (JSONException e) {
				Log.i("YouX.in Messenger:CheckFreshNewsService","checkFreshNews json object exception") ;
				e.printStackTrace();
				return ;
			}
			
			JSONArray msgItems ;
			try {
				msgItems = jsonObject.getJSONArray("messages") ;
				int len = msgItems.length() ;
				// Each entry must have "UUID" and "sender". A missing one throws, which ends the
				// loop and skips the checkpoint update, although entries inserted before it stay
				// in the table.
				for(int i=0;i<len;i++) {
					JSONObject msgItem = msgItems.getJSONObject(i) ;
					String sid = msgItem.getString("UUID") ;
					String realsender =  msgItem.getString("sender") ;
					// Headers without a "date" are stamped with the local receive time.
					long msgDate = new Date().getTime() ;
					if (msgItem.has("date")) {
						msgDate = msgItem.getLong("date") ;
					}
					// Messages whose sender is the user's own number are not queued.
					if(!realsender.equals(mobilePhone)){
						ContentValues values = new ContentValues() ;
						values.put("sid", sid) ;
						values.put("sender", realsender) ;
						values.put("date", msgDate) ;
						// Stored as a waiting entry with status 0 and no content yet. The content
						// is fetched later by downloadMessage.
						values.put("status", 0) ;			
						mDataBaseAdapter.insertNewMessage(values) ;
					}  
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return ;
			}
			
			// Runs only on the first sync, when no checkpoint has been saved.
			if(since == 0){
				try {
					final CheckFreshNewsService mCall = this ;
					// The callback can run later on another path. For each contact number it
					// queues one type-2 and one type-1 system task, then one more type-2 task, and
					// starts SystemTaskService to work through them.
					new ContactsService().findFriendMD5Asyn(this, new ContactsService.IFindFriend() {
						@Override
						public void find(ArrayList<String> contactList) {							
							// Called after the service may have stopped and closed its adapters, so it opens its own.
							SystemTaskDBAdapter taskDBAdapter = new SystemTaskDBAdapter(mCall) ;
							taskDBAdapter.open() ;
							for(String number : contactList){
 								// Numbers are normalized before they are queued, so the same
 								// contact in different formats gives the same task content.
 								String formatNumber = PhoneNumberFormater.format(number, mCall);
								
								ContentValues avatarTaskValues = new ContentValues();
								avatarTaskValues.put("type", 2);
								avatarTaskValues.put("content", formatNumber);
								taskDBAdapter.insertSystemTask(avatarTaskValues);
								
								ContentValues profileTaskValues = new ContentValues();
								profileTaskValues.put("type", 1);
								profileTaskValues.put("content", formatNumber);
								taskDBAdapter.insertSystemTask(profileTaskValues);
							}	
							
							ContentValues avatarTaskValues = new ContentValues();
							avatarTaskValues.put("type", 2);
							avatarTaskValues.put("content", "YX:小Y助手");
							taskDBAdapter.insertSystemTask(avatarTaskValues);
							taskDBAdapter.close() ;
							
							Intent serviceIntent = new Intent(mCall, SystemTaskService.class);
							// Started through the outer service as its Context, so this works even
							// after the worker thread has finished.
							startService(serviceIntent);							
						}

						@Override
						public void complete() {}						
					});
					
					// A nickname is saved only when it is present and not empty.
					if (jsonObject.has("user")) {
						JSONObject user = jsonObject.getJSONObject("user") ;
						if(user.has("nickName")) {
							String nickName = user.getString("nickName") ;
							if(nickName != null && nickName.length() != 0) {
								MyAccountService.setNickname(this, nickName) ;
							}
						}
						if(user.has("headportraitObjectKey")) {
							String objectKey = user.getString("headportraitObjectKey") ;
							if(objectKey != null && objectKey.length() != 0) {
								String httpUrl = "http://share.example/" + objectKey ;
								HttpGet httpGet = new HttpGet(httpUrl) ;
								try {
									// Reuses the same client and its 30-second timeouts. Any
									// status other than 200 leaves the avatar unsaved.
									httpResponse = httpclient.execute(httpGet) ;
									if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
										byte[] img = EntityUtils.toByteArray(httpResponse.getEntity()) ;
										// The file name is the part of objectKey before the first
										// "/". For example, "abc/def" is saved as "abc.jpg" in the
										// head-portrait folder on external storage.
										String namepath = objectKey.split("/")[0] ;
										File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
												+ SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT)) ;
										if(!file.exists()) {
											file.mkdirs() ;
										}
										String imgPath = file.getAbsolutePath() + "/" + namepath + ".jpg" ;
										// The bytes are decoded and written again as JPEG at
										// quality 80. Data that cannot be decoded writes no file.
										Bitmap bitmap = BitmapFactory.decodeByteArray(img,0,img.length) ;
										if (bitmap != null) {
											FileOutputStream fos = new FileOutputStream(imgPath) ;
											bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos) ;
											fos.close() ;
										}
									}
								} catch (IOException e) {
									// Network or file errors here skip only the avatar, and the
									// checkpoint still advances below.
									e.printStackTrace();
								}
							}
						}
					}
				} catch (JSONException e) {
					// A JSON error in the user object returns before the checkpoint is saved, so
					// the next run starts the first sync again.
					e.printStackTrace();
					return ;
				}	
			}
			
			try {
				// The new checkpoint comes from the server's "date", not the local clock. If it is
				// missing, the old checkpoint is kept.
				long lastDate = jsonObject.getLong("date") ;
				getSharedPreferences("USER_INFOS", MODE_PRIVATE).edit().putLong("lastCheckUpdate",lastDate).commit() ;
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Drains the waiting list filled by checkFreshNews, using an access key computed from the
	 * checkpoint as it stands now, after checkFreshNews may have moved it.
	 */
	public void downloadMessage() {
		String mobilePhone = UserService.getMobilePhone(this) ;
		if(mobilePhone == null) {
			stopSelf() ;
			return ;
		}
		long since = getSharedPreferences("USER_INFOS", MODE_PRIVATE).getLong("lastCheckUpdate", 0);
		Date date = new Date(since) ;
		String accessKey = SystemService.getAccessKey(mobilePhone, date) ;
		if(accessKey == null){
			stopSelf() ;
			return ;
		}
		
		// Waiting entries are read by the "uuid" and "sender" columns.
		ArrayList<ContentValues> waitList = mDataBaseAdapter.getWaitingList();
		for (ContentValues values : waitList) {
			String sid = values.getAsString("uuid");
			String from = values.getAsString("sender") ;
			MyMessageItem item = new MyMessageItem() ;
			
			// 根据消息的UUID和发送方的手机号，从Server端下载特定消息
			int status = new MyMessageService().getMyMessage(this, sid, from, item, accessKey) ;
			// On success onGetMessage stores the message and removes its waiting entry. Invalid
			// data only removes the entry. Any other status keeps the entry for the next run.
			if(status == MyMessageService.GET_MESSAGE_STAUS_SUCCESS) {
				onGetMessage(item);
			} else if(status == MyMessageService.GET_MESSAGE_STAUS_DATA_INVALID) {
				// delete from waiting list
				mDataBaseAdapter.removeFromWatingListById(sid) ;
			}				
		}
		// Stopping here triggers onDestroy, which closes the adapters the thread has been using.
		stopSelf() ;
	}
	/**
	 * Stores one downloaded message, records each attachment as a download item, removes the
	 * waiting entry, notifies the user if allowed, and broadcasts the sender.
	 */
	public void onGetMessage(MyMessageItem message) {
		ContentValues values = new ContentValues();
		values.put("sid",message.getSid()) ;
		values.put("thread_id",0) ; 
		values.put("address",message.getSender()) ;
		values.put("contactname",message.getContactName()) ;
		values.put("date",message.getDate()) ;
		values.put("subject",message.getSubject()) ;
		values.put("content",message.getContent()) ;
		values.put("attachments",message.getAttachments().toString()) ;
		// The read flag is stored as 1 or 0.
		values.put("read",message.isRead()?1:0) ; 
		values.put("type",1) ; 
		
		mDataBaseAdapter.insertMessage3(values) ;
		
		if(message.getAttachments() != null) {
			try {
				JSONArray jsonArray = message.getAttachments().getJSONArray("attachments");
				JSONObject jsonObject;
				for(int i=0;i < jsonArray.length();i++){
					jsonObject = jsonArray.getJSONObject(i) ;
					MyDownloadItem downloadItem = new MyDownloadItem() ;
					downloadItem.setMessageId(message.getSid()) ;
					downloadItem.setDate(message.getDate()) ;
					downloadItem.setName(jsonObject.getString("name")) ;
					downloadItem.setPath(jsonObject.getString("filePath")) ;
					if(jsonObject.has("thumbPath")){
						downloadItem.setThumbPath(jsonObject.getString("thumbPath")) ;
					}
					if(jsonObject.has("length")){
						downloadItem.setSize(jsonObject.getLong("length")) ;
					} else {
						// A size of -1 marks an attachment whose length is unknown.
						downloadItem.setSize(-1) ;
					}
					
					// The object key's prefix records where the attachment came from. "url" gives
					// "@[url]" plus the URL, "openUrlStr" gives "@tag[url:map]" with the size
					// forced to -1, and anything else uses "objectKey" as it is. For example, url
					// "x" becomes "@[url]x".
					if( jsonObject.has("url") ) {
						downloadItem.setObjectKey("@[url]" + jsonObject.getString("url")) ;
					} else if( jsonObject.has("openUrlStr") ){
						downloadItem.setObjectKey( "@tag[url:map]" + jsonObject.getString("openUrlStr") ) ;
						downloadItem.setSize(-1);
					} else {
						downloadItem.setObjectKey(jsonObject.getString("objectKey")) ;
					}//end if...else...
					
					if( jsonObject.has("thumbnailKey") ){
						downloadItem.setThumbKey(jsonObject.getString("thumbnailKey")) ;
					}//end if...
					
					downloadItem.setReceiver(message.getReceiver()) ;
					downloadItem.setSender(message.getSender()) ;
					mDataBaseAdapter.insertDownloadItem(MyDownload.toContentValues(downloadItem)) ;
				}//end for...
			} catch (Exception e) {
				// Any error stops the remaining attachments, but the message row is already stored
				// and its waiting entry is still removed below.
				e.printStackTrace(); 
				Log.i("YouX.in Messenger:CheckFreshNewsService", e.toString());
			}
		}
		mDataBaseAdapter.removeFromWatingListById(message.getSid()) ;
		
		// Get contact name of the sender
		String contact = ContactsUtils.getDisplayNameByNumber(this, message.getSender());
		
		// The sender's display name is put before the notification text from resources.
		String messageStr = contact + getResources().getString(R.string.fresh_news_notification);
		
		// Reads the app's default preference file, where notifications are on unless the user has
		// turned them off.
		SharedPreferences share=getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
    	boolean notice_on_newmessage =share.getBoolean("notice_on_newmessage", true);
    	
    	if(notice_on_newmessage==true){
					NotificationController.notify(this , message.getSender() ,
							 PhoneNumberFormater.forshow(messageStr)); 
    	}
		

		updateMessageSession(message.getSender()); 
	}
	public void updateMessageSession(String from){
		Intent intent=new Intent(NEWS_BROADCAST); 
		intent.putExtra("from", from) ;
		// Limiting the broadcast to this package keeps other apps from receiving the sender
		// number.
		intent.setPackage(getPackageName()) ;
		sendBroadcast(intent);
	} 
}
