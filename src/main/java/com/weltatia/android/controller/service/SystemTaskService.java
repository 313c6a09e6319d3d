/*
 * Works through stored system tasks in the background and stops itself when none remain. onCreate
 * opens the contact and task database adapters, builds the models on them and creates a
 * SystemTaskThread; onStart starts that thread once. The thread is a state machine: READY loads
 * all pending tasks, TASK_DOING handles the head task (type 1 fetches a profile over HTTP into the
 * common contact table, type 2 downloads an avatar to external storage) and deletes it, and EXIT
 * or UNKNOWN stop the service. The models are shared by service and thread, and the adapters close
 * in onDestroy.
 */
package com.weltatia.android.controller.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;

import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.db.adapter.SystemTaskDBAdapter;
import com.weltatia.android.model.ContactModel;
import com.weltatia.android.model.SystemTaskModel;
import com.weltatia.android.po.CommonContactItem;
import com.weltatia.android.po.SystemTaskItem;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.PhoneNumberFormater;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemTaskService extends Service {

	public static final String SYSTEM_TASK_SERVICE_BROADCAST = "com.weltatia.android.controller.service.SYSTEM_TASK_SERVICE_BROADCAST";

	/**
	 * Sent as error_code in SYSTEM_TASK_SERVICE_BROADCAST when the thread finds itself in
	 * STATE_UNKNOWN.
	 */
	public static final int ERROR_THREAD_UNKNOWN_STATE = 1;

	private SystemTaskThread systemTaskThread;

	private SystemTaskModel systemTaskModel;
	private ContactModel contactModel;

	private SystemTaskDBAdapter systemTaskDBAdapter;
	private ContactDBAdapter contactDBAdapter;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("Example Messenger:SystemTaskService", "on create");
		initDBAdapters();
		openDBAdapters();

		initModels();
		initThreads();
	}

	@Override
	public void onDestroy() {
		Log.i("Example Messenger:SystemTaskService", "on destroy");

		closeDBAdapters();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A thread can be started only once, so later start commands are ignored; after it has
		// stopped the service, a fresh thread exists only once the service is created again.
		if (systemTaskThread.getState() == Thread.State.NEW) {
			Log.i("Example Messenger:SystemTaskService", "start running");

			systemTaskThread.start();

		}
	}

	private void initThreads() {
		systemTaskThread = new SystemTaskThread(this);
		// init moves the thread from STATE_UNKNOWN to STATE_READY, so it must run before start or
		// run would only broadcast the error and stop.
		systemTaskThread.init(systemTaskModel, contactModel);
	}

	private void initDBAdapters() {
		contactDBAdapter = new ContactDBAdapter(this);
		systemTaskDBAdapter = new SystemTaskDBAdapter(this);
	}

	private void openDBAdapters() {
		contactDBAdapter.open();
		systemTaskDBAdapter.open();
	}

	private void closeDBAdapters() {
		contactDBAdapter.close();
		systemTaskDBAdapter.close();
	}

	private void initModels() {
		contactModel = new ContactModel(this);
		contactModel.init(contactDBAdapter);
		systemTaskModel=new SystemTaskModel(this);
		systemTaskModel.init(systemTaskDBAdapter);
	}

	private class SystemTaskThread extends Thread {
		private static final int STATE_UNKNOWN = 0;
		private static final int STATE_READY = 1;
		private static final int STATE_TASK_DOING = 2;
		private static final int STATE_EXIT = 3;

		private Context context;
		private Service service;

		private boolean isRunning;
		private int state;

		/**
		 * Working copy of the pending tasks; doTask consumes it from the front and doReady
		 * replaces it from the database.
		 */
		private ArrayList<SystemTaskItem> tasksList;
		
		private SystemTaskModel systemTaskModel;
		private ContactModel contactModel;

		public SystemTaskThread(Context context) {
			this.context = context;
			service = (Service) context;
			state = STATE_UNKNOWN;
			tasksList = new ArrayList<SystemTaskItem>();
		}

		public void init(SystemTaskModel systemTaskModel,ContactModel contactModel) {
			this.systemTaskModel=systemTaskModel;
			this.contactModel=contactModel;
			
			state = STATE_READY;
			isRunning = false;
		}

		public boolean isRunning() {
			return isRunning;
		}

		@Override
		public void run() {

			isRunning = true;

			// One state step per pass, 300 ms apart; only the UNKNOWN and EXIT branches return and
			// end the thread.
			while (true) {
				switch (state) {
				case STATE_READY:
					Log.i("Example Messenger:SystemTaskService", "do ready");
					doReady();
					break;
				case STATE_TASK_DOING:
					Log.i("Example Messenger:SystemTaskService", "do task");
					doTask();
					break;
				case STATE_UNKNOWN:
					Log.i("Example Messenger:SystemTaskService", "do unknown");
					doUnknown();
					
					return;
				case STATE_EXIT:
					Log.i("Example Messenger:SystemTaskService", "do exit");
					doExit();
					
					return;
				default:
					break;
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		private void doReady() {
			// The database is asked again every time the list runs out, so tasks stored while
			// earlier ones were processed are picked up before the service stops.
			tasksList = systemTaskModel.getSystemTasks(null);
			
			if(tasksList.size()!=0)
			{
				setThreadState(STATE_TASK_DOING);
			}else
			{
				setThreadState(STATE_EXIT);
			}
		}

		private void doTask() {
			
			// An empty list sends the thread back to READY to reload instead of exiting directly;
			// EXIT is chosen only when that reload is empty too.
			if(tasksList.size()==0)
			{
				setThreadState(STATE_READY);
			}else
			{
				SystemTaskItem item=tasksList.get(0);
				
				// 1: fetch profile, 2: fetch avatar
				switch(item.getType())
				{
				case 1:
					doGetProfileTask(item);
					break;
				case 2:
					doGetAvatar(item);
					break;
				}
				
				// The task row is deleted whatever the handler returned, so a failed fetch is not
				// tried again by this loop.
				systemTaskModel.deleteSystemTask(item.get_id(), null);
				tasksList.remove(0);
				
				
				setThreadState(STATE_TASK_DOING);
			}
		}
		
		private void doExit() {
			// stopSelf only asks the service to stop; onDestroy then closes the adapters.
			service.stopSelf();
		}
		
		private void doUnknown()
		{
			Intent broadcastIntent = new Intent(SYSTEM_TASK_SERVICE_BROADCAST);
			broadcastIntent.putExtra("error_code", ERROR_THREAD_UNKNOWN_STATE);
			context.sendBroadcast(broadcastIntent);

			service.stopSelf();
		}
		
		private int doGetProfileTask(SystemTaskItem item)
		{
			
			Log.i("Example Messenger:SystemTaskService", "do get profile content:"+item.getContent());
			JSONObject profileJSONObject=getProfileJSONObject(item.getContent());
			
			String nickName=null;
			// A missing key, the text null, a blank value or a parse failure all leave nickName
			// null.
			if(profileJSONObject!=null&&profileJSONObject.has("nickName"))
			{
				try {
					nickName=profileJSONObject.getString("nickName");
					if(nickName==null||nickName.equals("null")||nickName.trim().length()==0)
					{
						nickName=null;
					}
				} catch (JSONException e) {
					Log.printStackTrace(e);
					nickName=null;
				}
			}
			
			String contactName=contactModel.getContactNameByFormattedNumber(item.getContent(), null);
			
			// Rows are looked up by the task content as a number: with no match a new common
			// contact gets only nickname, contact name and number, otherwise the first match keeps
			// its sid, username, number and email and has nickname and contact name replaced.
			ArrayList<CommonContactItem> items=contactModel.getCommonContactByNumber(item.getContent(), null);
			if(items.size()==0)
			{
				Log.i("Example Messenger:SystemTaskService", "items size == 0");
				
				contactModel.insertCommonContact(contactModel.getContentValues(null, null, 
						nickName, contactName, item.getContent(), null), null);
			}else
			{
				CommonContactItem cItem=items.get(0);
				Log.i("Example Messenger:SystemTaskService", "items size != 0, id:"+cItem.get_id());
				contactModel.updateCommonContact(cItem.get_id(), contactModel.getContentValues(
						cItem.getSid(), cItem.getUsername(), nickName, 
						contactName, cItem.getNumber(), cItem.getEmail()), null);
			}
			
			// Always 0; a failed profile fetch shows only as a null nickname.
			return 0;
		}
		
		private int doGetAvatar(SystemTaskItem item)
		{
			int resultCode=0;
			
			// Null means the download failed or the server did not answer 200.
			byte[] imgVector=getAvatarByteVector(item.getContent());
			if(imgVector==null)
			{
				resultCode=-1;
			}else
			{
				File folder = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()+
						SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT));
				if (!folder.exists()) {
					folder.mkdirs();
				}
				
				// The file name comes from PhoneNumberFormater.forPicName of the task content, so
				// each number has one avatar file, truncated and rewritten on the next download.
				String imgpath=folder.getAbsolutePath()+"/"+
					PhoneNumberFormater.forPicName(item.getContent())+".jpg";
				
				FileOutputStream out;
				try {
					out = new FileOutputStream(imgpath);
				} catch (FileNotFoundException e) {
					Log.printStackTrace(e);
					return -1;
				}
				
				// Bytes that do not decode to a bitmap still leave an opened, empty file, which is
				// deleted below once resultCode is negative.
				Bitmap bmp = BitmapFactory.decodeByteArray(imgVector, 0, imgVector.length);
				if (bmp != null) {
					// Re-encoded as JPEG at quality 80 whatever format the server sent.
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} else {
					resultCode = -1;
				}
				try {
					out.close();
				} catch (IOException e) {
					Log.printStackTrace(e);
				}
				if (resultCode < 0) {
					new File(imgpath).delete();
				}
			}
			
			return resultCode;
		}
		
		private void setThreadState(int state)
		{
			this.state=state;
		}
		
		/**
		 * Returns null on a non-200 status, a network error or a body that is not a JSON object.
		 */
		private JSONObject getProfileJSONObject(String user)
		{
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient=new DefaultHttpClient(httpParameters);
			
			// The user argument is URL-encoded into the query string.
			HttpGet httpGet=new HttpGet(SystemEnvironment.getURL(SystemEnvironment.INDEX_GET_USER_INFO_URL)+
										"?user="+URLEncoder.encode(user));
			try {
				HttpResponse httpResponse=httpClient.execute(httpGet);
				if(HttpStatus.SC_OK==httpResponse.getStatusLine().getStatusCode())
                {
                	String result=EntityUtils.toString(httpResponse.getEntity()).trim();
                	Log.i("Example Messenger:SystemTaskService", "get profile result:"+result);
                	
                    return new JSONObject(result);
                }
			} catch (IOException e) {
				Log.printStackTrace(e);
			} catch (JSONException e) {
				Log.printStackTrace(e);
			}
			
			return null;
		}
		
		private byte[] getAvatarByteVector(String user)
		{
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient=new DefaultHttpClient(httpParameters);
			
			// Any + is stripped before encoding, so +4912 becomes 4912 in the path.
			HttpGet httpGet=new HttpGet("http://share.example/"+URLEncoder.encode(user.replace("+", ""))+"/headportrait.jpg");
			try {
				HttpResponse httpResponse=httpClient.execute(httpGet);
				if(HttpStatus.SC_OK==httpResponse.getStatusLine().getStatusCode())
                {
                    return EntityUtils.toByteArray(httpResponse.getEntity());
                }
			} catch (IOException e) {
				Log.printStackTrace(e);
			} 
			
			return null;
		}
	}
}
