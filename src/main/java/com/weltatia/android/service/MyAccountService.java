/*
 * Runs the account operations of a chat client: it uploads the user's head portrait and nickname,
 * downloads the portrait and the profile, and wipes local messages, downloads and stored user
 * settings. Each network or wipe operation starts its own worker thread and reports back through
 * IUploadStatus, calling onProgress first and then either onError or onComplete. The user's phone
 * number from UserService, with "+" removed, names both the remote portrait path and the local
 * portrait file, so the download, upload-copy and lookup methods all meet at one file under
 * external storage. The "USER_INFOS" preferences hold the nickname and the lastCheckUpdate time
 * used to get access keys, and reset removes them.
 */
package com.weltatia.android.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.weltatia.android.R;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.po.MyDownloadItem;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyAccountService {
	/**
	 * Error codes passed as the what argument of onError. Most failure paths pass a literal 1,
	 * which equals GET_USERPROFILE_ERROR, so callers can't tell errors apart by code alone except
	 * in getUserProfile and the catch of uploadNickname.
	 */
	public static final int UNKNOWN_ERROR=0;
	public static final int GET_USERPROFILE_ERROR=1;
	public static final int GET_HEADPORTRAIT_ERROR=2;
	/**
	 * Posts the image at uri to the upload endpoint on a new thread. All callbacks arrive on that
	 * worker thread, not on the caller's thread, so UI code must switch threads itself.
	 */
	public void uploadHeadPortrait(final Context context,final String uri,final IUploadStatus status){
		new Thread(new Runnable(){
			@Override
			public void run() {	
				status.onProgress(1,context.getResources().getString(R.string.myaccount_service_pleasewait));
				try{
					//Upload Head Portrait
					String sender=UserService.getMobilePhone(context);
					// When no lastCheckUpdate has been stored, the default 0 becomes the epoch
					// Date handed to getAccessKey.
					long lastCheckUpdate=context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getLong("lastCheckUpdate", 0);
					String access_key=SystemService.getAccessKey(sender,new Date(lastCheckUpdate));
					// Without an access key no request is made; the caller gets onError and no
					// onComplete.
					if(access_key==null){
						status.onError(1,context.getResources().getString(R.string.myaccount_service_upload_failed));
						return;
					}
					// The same params give both a 5000 ms connect timeout and a 5000 ms socket
					// read timeout.
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params,5000);
					HttpConnectionParams.setSoTimeout(params,5000);
					
					
					DefaultHttpClient httpclient = new DefaultHttpClient(params);
					HttpPost httppost = new HttpPost(SystemEnvironment.getURL(SystemEnvironment.INDEX_UPLOAD_HEAD_URL));
					httppost.setParams(params);
					
					// uri is treated as a plain filesystem path, not a content URI. The multipart
					// body carries the three parts "user", "file" and "accessKey".
					File image = new File(uri);
					FileBody img=new FileBody(image);
			        StringBody user = new StringBody(sender);
			        StringBody accessKey = new StringBody(access_key);  
			        MultipartEntity reqEntity = new MultipartEntity();
			        reqEntity.addPart("user", user);
			        reqEntity.addPart("file", img);
			        reqEntity.addPart("accessKey", accessKey);
			        httppost.setEntity(reqEntity);
			        HttpResponse response = httpclient.execute(httppost);
					// Only status 200 counts as success. On success the original uri, not a server
					// path, is passed back through onComplete.
					if(HttpStatus.SC_OK != response.getStatusLine().getStatusCode()){
						status.onError(1,context.getResources().getString(R.string.myaccount_service_upload_failed));
					}else{
						status.onProgress(1,context.getResources().getString(R.string.myaccount_service_upload_success));
						status.onComplete(1, uri);
					}
				}catch(Exception e){
					// Any failure here, such as an unreadable file or a timeout, ends in onError
					// with code 1.
					e.printStackTrace();
					status.onError(1,context.getResources().getString(R.string.myaccount_service_upload_failed));
				}
			}
		}).start();
	}
	/**
	 * Sends the nickname as a UTF-8 form post on a new thread, using the same access-key steps as
	 * the portrait upload. It does not call setNickname, so the locally stored nickname is left
	 * unchanged.
	 */
	public void uploadNickname(final Context context,final String nickname,final IUploadStatus status){
		new Thread(new Runnable(){
			@Override
			public void run() {
				status.onProgress(1,context.getResources().getString(R.string.myaccount_service_pleasewait));
				try{
					//Upload nickname
					String sender=UserService.getMobilePhone(context);
					long lastCheckUpdate=context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getLong("lastCheckUpdate", 0);
					String access_key=SystemService.getAccessKey(sender,new Date(lastCheckUpdate));
					if(access_key==null){
						status.onError(1,context.getResources().getString(R.string.myaccount_service_upload_failed));
						return;
					}
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params,5000);
					HttpConnectionParams.setSoTimeout(params,5000);
					
					DefaultHttpClient httpclient = new DefaultHttpClient(params);
					HttpPost httppost = new HttpPost(SystemEnvironment.getURL(SystemEnvironment.INDEX_UPLOAD_NICKNAME_URL));
					httppost.setParams(params);
					List <NameValuePair> formparams = new ArrayList <NameValuePair>(); 
					formparams.add(new BasicNameValuePair("user", sender)); 
					formparams.add(new BasicNameValuePair("nickname",nickname));
					formparams.add(new BasicNameValuePair("accessKey",access_key));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8"); 
					httppost.setEntity(entity);
					HttpResponse response = httpclient.execute(httppost);
					if(HttpStatus.SC_OK != response.getStatusLine().getStatusCode()){
						status.onError(1,context.getResources().getString(R.string.myaccount_service_upload_failed));
					}else{
						status.onProgress(1,context.getResources().getString(R.string.myaccount_service_upload_success));
				        status.onComplete(1, nickname);
					}
				}catch(Exception e){
					e.printStackTrace();
					// Unlike the non-200 branch, exceptions are reported with UNKNOWN_ERROR (0)
					// rather than 1.
					status.onError(UNKNOWN_ERROR,context.getResources().getString(R.string.myaccount_service_upload_failed));
				}
			}
		}).start();
	}
	/**
	 * Downloads the user's portrait from a fixed path built from the phone number and saves it
	 * locally. For example, a number "+123456" gives the remote path segment "123456" and the
	 * local file "123456.jpg".
	 */
	public void getHeadPortrait(final Context context,final IUploadStatus status){
		new Thread(new Runnable(){
			@Override
			public void run() {
				status.onProgress(1,context.getResources().getString(R.string.myaccount_service_pleasewait));
				try{
					String sender=UserService.getMobilePhone(context);
					String numberpath=sender.replace("+", "");
					
					//Get Head Portrait
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params,5000);
					HttpConnectionParams.setSoTimeout(params,5000);
					DefaultHttpClient httpclient = new DefaultHttpClient(params);
					HttpGet httpGet = new HttpGet("http://share.acme.example/"+numberpath+"/headportrait.jpg");
					HttpResponse response = httpclient.execute(httpGet);
					if(HttpStatus.SC_OK != response.getStatusLine().getStatusCode()){
						Log.i("Acme Chat:MyAccountService", "sc_ok != 200");
						status.onError(1,context.getResources().getString(R.string.myaccount_service_upload_failed));
						return;
					}
					// The whole response body is read into memory before decoding.
					byte[] img = EntityUtils.toByteArray(response.getEntity());
					
					//SD Card
			        String imgpath;
 					// The portrait folder under external storage is created when it is absent.
 					File folder=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT));
					if(!folder.exists()){
						folder.mkdirs();
					}
					// This is the same path the static getHeadPortrait(Context) checks, so a
					// successful download makes that lookup return a path.
					imgpath=folder.getAbsolutePath()+"/"+numberpath+".jpg";
					FileOutputStream out=new FileOutputStream(imgpath);
					
					// The bytes are decoded and re-encoded as JPEG at quality 80 instead of being
					// written raw. If they aren't an image, decodeByteArray returns null, compress
					// throws, and the catch reports onError.
					Bitmap bmp = BitmapFactory.decodeByteArray(img, 0,img.length);
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.close();
					
					status.onProgress(1,context.getResources().getString(R.string.myaccount_service_upload_success));
					status.onComplete(1, imgpath);
				}catch(Exception e){
					e.printStackTrace();
					Log.i("Acme Chat:MyAccountService", "get head exception");
					status.onError(1,context.getResources().getString(R.string.myaccount_service_upload_failed));
				}
			}
		}).start();
	}
	/**
	 * Fetches the profile JSON, optionally downloads the portrait it names, and completes with a
	 * small JSON string that holds the local image path and the nickname.
	 */
	public void getUserProfile(final Context context,final IUploadStatus status){
		new Thread(new Runnable(){
			@Override
			public void run() {
				status.onProgress(1,context.getResources().getString(R.string.myaccount_service_pleasewait));
				try{
					String imgpath="";
					String sender=UserService.getMobilePhone(context);
					String numberpath=sender.replace("+", "");
					
					// Keys and Integer values must match what httpGet reads; any other value type
					// would throw ClassCastException there.
					Map<String, Object> httpSettings=new HashMap<String, Object>();
					httpSettings.put("connection_timeout", 5000);
					httpSettings.put("so_timeout", 5000);
					
					// Unlike the upload methods, the key is requested with the epoch date rather
					// than the stored lastCheckUpdate.
					String access_key=SystemService.getAccessKey(sender,new Date(0));
					
					// The user is URL-encoded, so "+123" is sent as "%2B123"; the access key is
					// appended as it is.
					HttpResponse response=httpGet(SystemEnvironment.getURL(SystemEnvironment.INDEX_GET_USER_INFO_URL)+
							"?user="+URLEncoder.encode(sender)+
							"&accessKey="+access_key,
							httpSettings);
					// httpGet returns null both for I/O failure and for any status other than 200.
					if(response==null){
						status.onError(GET_USERPROFILE_ERROR,context.getResources().getString(R.string.myaccount_service_upload_failed));
			        	return;
					}	
					// A body that isn't a JSON object throws JSONException, which the outer catch
					// reports as UNKNOWN_ERROR.
					JSONObject userInfoJSONObject=new JSONObject(EntityUtils.toString(response.getEntity()).trim());
					Log.i("Acme Chat:MyAccountService", userInfoJSONObject.toString());
					String nickname="";
					// nickname stays "" when the key is missing or empty.
					if(userInfoJSONObject.has("nickName")){ 
						String name_temp=userInfoJSONObject.getString("nickName");
						if(name_temp!=null && name_temp.length()!=0){
							nickname=name_temp;
						}
					}
					// The object key is appended to the fixed share host path. If this download
					// fails, onError with GET_HEADPORTRAIT_ERROR is sent and onComplete still
					// follows, so callers may receive both for one call.
					if(userInfoJSONObject.has("headportraitObjectKey")){ 
						String headportraitObjKey=userInfoJSONObject.getString("headportraitObjectKey");
						if(headportraitObjKey!=null && headportraitObjKey.length()!=0){
							response=httpGet("http://share.acme.example/"+headportraitObjKey,
									httpSettings);
							if(response==null){
								// the profile is still reported below without a head portrait
						        status.onError(GET_HEADPORTRAIT_ERROR,context.getResources().getString(R.string.myaccount_service_upload_failed));
							}else{
								byte[] img = EntityUtils.toByteArray(response.getEntity());
						        File folder=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT));
						        if(!folder.exists()){
						        	folder.mkdirs();
						        }
						        // The file is named after the caller's number, not the object key,
						        // so it overwrites any earlier portrait and matches
						        // getHeadPortrait(Context).
						        imgpath=folder.getAbsolutePath()+"/"+numberpath+".jpg";
						        FileOutputStream out=new FileOutputStream(imgpath);
						        Bitmap bmp = BitmapFactory.decodeByteArray(img, 0,img.length);
						        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
						        out.close();
							}
						}
					}
					if(userInfoJSONObject.has("friends")){ 
						JSONArray friendsJSONArray=userInfoJSONObject.getJSONArray("friends");
						if(friendsJSONArray!=null){
							for(int i=0;i<friendsJSONArray.length();i++){
								String number=friendsJSONArray.getString(i).trim();
								if(number.length()==0){
									continue;
								}
							}					
						}
					}
					// For example, without a portrait the result is
					// {"imgpath":"","nickname":"Bob"}; imgpath stays "" whenever no file was
					// written.
					JSONObject infoJSONObject=new JSONObject();
					infoJSONObject.put("imgpath", imgpath);
					infoJSONObject.put("nickname", nickname);
					Log.i("Acme Chat:MyAccountService", infoJSONObject.toString());
					status.onProgress(1,context.getResources().getString(R.string.myaccount_service_upload_success));
					status.onComplete(1, infoJSONObject.toString());
				}catch(Exception e){
					e.printStackTrace();
					status.onError(UNKNOWN_ERROR,context.getResources().getString(R.string.myaccount_service_upload_failed));
				}
			}
		}).start();
	}
	/**
	 * Shared GET helper that applies optional timeouts from settings and returns the response only
	 * on status 200, otherwise null.
	 */
	private HttpResponse httpGet(String url,Map<String, Object> settings){
		HttpParams params = new BasicHttpParams();
		// A missing key leaves the HttpClient default for that timeout.
		if(settings.get("connection_timeout")!=null){
			HttpConnectionParams.setConnectionTimeout(params,(Integer)settings.get("connection_timeout"));
		}
		if(settings.get("so_timeout")!=null){
			HttpConnectionParams.setSoTimeout(params,(Integer)settings.get("so_timeout"));
		}
		
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		HttpGet httpGet = new HttpGet(url);
		HttpResponse response;
		// Only IOException is caught here; runtime exceptions reach the caller's own catch.
		try {
			response=httpclient.execute(httpGet);
		} catch (IOException e) {
			Log.i("Acme Chat:MyAccountService", "httpGet response Exception");
			e.printStackTrace();
			return null;
		}
		// On a non-200 status the connection manager is shut down before returning null. On 200
		// the client is left open so the caller can still read the entity.
		if(HttpStatus.SC_OK != response.getStatusLine().getStatusCode()){
			httpclient.getConnectionManager().shutdown();
			return null;
		}else{
			return response;
		}
		
	}
	/**
	 * Callback contract for the thread-based operations. what is 1 on progress and completion and
	 * an error code on failure; obj is a display message or, on completion, the operation's result
	 * string.
	 */
	public interface IUploadStatus{
		public void onProgress(int what,String obj);
		public void onError(int what,String obj);
		public void onComplete(int what,String obj);
	}
	
	/**
	 * Returns the stored nickname, or null when none is stored or reading fails. Both branches log
	 * and return the same value.
	 */
	public static String getNickname(Context context){
		try{
			String nickname=context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getString("myNickname", null);
			if(nickname==null){
				Log.i("Acme Chat:MyAccountService", "getNickname:"+nickname);
				return nickname;
			}else{
				Log.i("Acme Chat:MyAccountService", "getNickname:"+nickname);
				return nickname;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * commit() writes synchronously, so a following getNickname sees the new value.
	 */
	public static void setNickname(Context context,String nickname){
		context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit()
	    		 .putString("myNickname", nickname)
	    		 .commit();
	}
	
	
	
	/**
	 * Does no network work: it builds the same local portrait path as the download methods and
	 * returns it only if the file exists, otherwise null.
	 */
	public static String getHeadPortrait(Context context){
		try{
			String imgpath;
			String sender=UserService.getMobilePhone(context);
			String numberpath=sender.replace("+", "");
			imgpath=Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT)+"/"+numberpath+".jpg";
			File imgfile=new File(imgpath);
			if(!imgfile.exists()){
				return null;
			}else{
				return imgpath;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Copies a local image into the user's portrait file, re-encoded as JPEG at quality 80, and
	 * returns the new path. It returns null when the source is missing or any step throws, and it
	 * overwrites any existing portrait.
	 */
	public static String setHeadPortrait(Context context,String uri){
		try{
			String imgpath;
 			
 			File file=new File(uri);
 			if(!file.exists()){
 				return null;
 			}
 			// decodeFile returns null for a file that isn't an image; the later compress call then
 			// throws and the method returns null.
 			Bitmap bm = BitmapFactory.decodeFile(uri);
 			File folder=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT));
 			if(!folder.exists()){
 				folder.mkdirs();
 			}
 			
 			//User
 			String sender=UserService.getMobilePhone(context);
 			imgpath=Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT)+"/"+sender.replace("+", "")+".jpg";
 			FileOutputStream out=new FileOutputStream(imgpath);
 			
 			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
 			out.close();
 			
			return imgpath;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * Wipes message and download data on a new thread. The download rows are read before
	 * clearDownload because they hold the file paths; clearing first would lose the files to
	 * delete.
	 */
	public void clearData(final Context context,final MyMessageDataBaseAdapter database,final IUploadStatus status){
		new Thread(new Runnable(){
			@Override
			public void run() {
				status.onProgress(1,context.getResources().getString(R.string.myaccount_service_pleasewait));
				
				database.clearMessage3Table();
				ArrayList<MyDownloadItem> downloads=database.getDownloadItems();
				for(MyDownloadItem item:downloads){
					String thumbnailFolderPath=Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_THUMBNAILS);
	        		// Thumbnail names follow "<messageId>-<name>.thumbnail.jpg", for example
	        		// "42-photo.jpg.thumbnail.jpg".
	        		String thumbnailPath=thumbnailFolderPath+"/"+item.getMessageId()+"-"+item.getName()+".thumbnail.jpg";
					File file=new File(thumbnailPath);
					if(file.exists()){
						file.delete();
			        }
					File downloadFile=new File(item.getPath());
					if(downloadFile.exists()){
						downloadFile.delete();
			        }
				}
				database.clearDownload();
				status.onComplete(1, "");
			}
		}).start();
	}
	/**
	 * Does everything clearData does, then removes the stored user settings and deletes the local
	 * portrait files, so the app returns to a signed-out state.
	 */
	public void reset(final Context context,final MyMessageDataBaseAdapter database,final IUploadStatus status){
		new Thread(new Runnable(){
			@Override
			public void run() {
				status.onProgress(1,context.getResources().getString(R.string.myaccount_service_pleasewait));
				
				database.clearMessage3Table();
				ArrayList<MyDownloadItem> downloads=database.getDownloadItems();
				for(MyDownloadItem item:downloads){
					String thumbnailFolderPath=Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_THUMBNAILS);
	        		String thumbnailPath=thumbnailFolderPath+"/"+item.getMessageId()+"-"+item.getName()+".thumbnail.jpg";
					File file=new File(thumbnailPath);
					if(file.exists()){
						file.delete();
			        }
					File downloadFile=new File(item.getPath());
					if(downloadFile.exists()){
						downloadFile.delete();
			        }
				}
				database.clearDownload();
				
				//clear SharedPreferences
				context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit().remove("myNickname").commit();
				// Each key is removed and committed on its own, so a failure partway leaves the
				// earlier removals in place.
				context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit().remove("lastCheckUpdate").commit();
				context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit().remove("userId").commit();
				context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit().remove("lastContacts").commit();
				context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit().remove("friends").commit();
				context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit().remove("countryCode").commit();
				context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit().remove("mobilePhone").commit();
				
				// Only the entries directly inside the portrait folder are deleted; the folder
				// itself is kept.
				String headportraitFolderPath=Environment.getExternalStorageDirectory().getAbsolutePath()+SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT);
				File file=new File(headportraitFolderPath);
				if(file.exists()){
					File[] files=file.listFiles();
					for(File f:files){
						f.delete();
					}
		        }
				
				// Reads each removed key back with a default ("null" or 0), so the log shows the
				// default when removal worked.
				Log.i("Acme Chat:MyAccountService", "myNickname:"+context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getString("myNickname", "null"));
				Log.i("Acme Chat:MyAccountService", "lastCheckUpdate:"+context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getLong("lastCheckUpdate",0));
				Log.i("Acme Chat:MyAccountService", "userId:"+context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getString("userId","null"));
				Log.i("Acme Chat:MyAccountService", "lastContacts:"+context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getString("lastContacts","null"));
				Log.i("Acme Chat:MyAccountService", "friends:"+context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getString("friends","null"));
				Log.i("Acme Chat:MyAccountService", "countryCode:"+context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getString("countryCode","null"));
				Log.i("Acme Chat:MyAccountService", "mobilePhone:"+context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).getString("mobilePhone","null"));
				
				// Completes with an empty string because there is no result to return.
				status.onComplete(1, "");
			}
		}).start();
	}
}
