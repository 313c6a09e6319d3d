/*
 * Fetches one message from the server by its identity, parses the JSON reply, checks and prepares
 * a local path for each attachment, downloads any thumbnails, and then fills a MyMessageItem that
 * the caller passes in. getMyMessage reports the outcome as a status code rather than throwing.
 * isInsideFolder keeps every built path inside its cache folder. getSignedUrl turns a thumbnail
 * key into a download URL, either by stripping a marker or by asking the server. The item's
 * setters run only after every attachment has been handled.
 */
package com.weltatia.android.service;

import android.content.Context;
import android.os.Environment;

import com.weltatia.android.po.MyMessageItem;
import com.weltatia.android.utils.FileDownloader;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessageService {
	/**
	 * Status codes returned by getMyMessage: zero means success and each negative value names the
	 * step that stopped the fetch.
	 */
	public static final int GET_MESSAGE_STAUS_SUCCESS=0;
	public static final int GET_MESSAGE_STAUS_DOWNLOAD_ATTACHMENT_FAILED=-1;
	public static final int GET_MESSAGE_STAUS_DATA_INVALID=-2;
	public static final int GET_MESSAGE_STAUS_NETWORK_ERROR=-3;
	public static final int GET_MESSAGE_STAUS_DOWNLOAD_THUMBNAIL_FAILED=-4;
	
	//cache folder
	public static final String ATTACHMENT_FOLDER=Environment .getExternalStorageDirectory() .getAbsolutePath()+"/YouX.in/YouX.in Attachments";
	public static final String THUMBNAIL_FOLDER=Environment .getExternalStorageDirectory() .getAbsolutePath()+"/YouX.in/.thumbnails";
	public static interface IMyMessageService{
		public void onGetMyMessage(MyMessageItem item);
		public void onGetMyMessageProgress(String uuid);
		public void onGetMyMessageFailed(String uuid);
	}
	/**
	 * Returns one of the status codes. myMessageItem must be non-null. sidentity and accessKey are
	 * appended to the query string as they are. A failed request, a reply that is not JSON, or a
	 * missing top-level key gives NETWORK_ERROR through the outer catch. Problems inside the
	 * attachment loop give DATA_INVALID or THUMBNAIL_FAILED instead.
	 */
	public int getMyMessage(Context context,String sidentity, String sender,
			MyMessageItem myMessageItem,String accessKey) {
		File file=new File(ATTACHMENT_FOLDER);
		if(!file.exists()){
			file.mkdirs();
		}
		file=new File(THUMBNAIL_FOLDER);
		if(!file.exists()){
			file.mkdirs();
		}
		int status=GET_MESSAGE_STAUS_SUCCESS;
		
		// The same params object goes to both the client and the request, so both 30-second limits
		// apply to this call.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30*1000); //30 seconds connection timeout
		HttpConnectionParams.setSoTimeout(httpParameters, 30*1000); //30 seconds read timeout
		
		DefaultHttpClient httpclient=new DefaultHttpClient(httpParameters);
		HttpGet httpget=new HttpGet(SystemEnvironment.getURL(SystemEnvironment.INDEX_GET_MESSAGE_URL)+"?UUID="+sidentity+"&accessKey="+accessKey);
		httpget.setParams(httpParameters);
		try {
			HttpResponse response=httpclient.execute(httpget);
			String json=EntityUtils.toString(response.getEntity()).trim();
			JSONObject obj=new JSONObject(json);
			String subject=obj.getString("subject");
			String content=obj.getString("content");
			long date=obj.getLong("createDate");//timestamp
			// This object is later stored on the item as it is, so the loop below adds numCount,
			// filePath, thumbPath and length to it in place.
			JSONObject attachments=obj.getJSONObject("attachments");
			String receiver=UserService.getMobilePhone(context);
			/**
			 * check attachment data format and download thumbnails
			 */
			Log.i("YouX.in Messenger:MyMessageService", "receive message "+sender);
			try{
				JSONArray array=attachments.getJSONArray("attachments");
				// numCount mirrors the array size; for example, three entries give numCount 3.
				attachments.put("numCount", array.length());
				file=new File(ATTACHMENT_FOLDER);
				if(!file.exists()){
					file.mkdirs();
				}
				FileDownloader downloader=null;
				for(int i=0;i<array.length();i++){
					JSONObject attach=array.getJSONObject(i);
					String name=attach.getString("name");
					String path=ATTACHMENT_FOLDER+"/"+name;
					// A name such as "../x" resolves outside the folder, so the check fails. The
					// IOException is caught below and turned into DATA_INVALID.
					if(!isInsideFolder(ATTACHMENT_FOLDER, path)){
						throw new IOException("invalid attachment name "+name);
					}
					// The stored filePath is whatever duplicate returns for the joined path.
					path=SendMessageService.duplicate(path);
					attach.put("filePath", path);
					
					//try to create thumbnails
					if(attach.has("thumbnailKey")){
						// The message identity prefixes the file name, so an identity "m1" and a
						// name "a.png" give ".../m1-a.png.thumbnail.jpg". The same name in two
						// messages therefore gets two thumbnails.
						String thumbPath=THUMBNAIL_FOLDER+"/"+sidentity+"-"+name+".thumbnail.jpg";
						if(!isInsideFolder(THUMBNAIL_FOLDER, thumbPath)){
							throw new IOException("invalid thumbnail name "+name);
						}
						// A null here means the signed-URL request threw, so the fetch stops with
						// THUMBNAIL_FAILED.
						String url=getSignedUrl(attach.getString("thumbnailKey"),accessKey);
						if(url!=null){
							downloader=new FileDownloader();
							// A negative length counts as a failed download. Returning at once
							// skips the remaining attachments and leaves the item unfilled.
							long thumbnailLength=downloader.downloadFile(url, thumbPath);
							if(thumbnailLength<0){
								status=GET_MESSAGE_STAUS_DOWNLOAD_THUMBNAIL_FAILED;
								return status;
							}
							attach.put("thumbPath", thumbPath);
							Log.i("YouX.in Messenger:MyMessageService", "thumb downloaded "+thumbPath);
						}else{
							status=GET_MESSAGE_STAUS_DOWNLOAD_THUMBNAIL_FAILED;
							return status;
						}
					}
					
					//try to create thumbnails
					if(attach.has("url")){
						// This uses the same thumbPath as the thumbnailKey branch, so an entry
						// with both keys is downloaded twice to one file. Its length is taken from
						// this second download.
						String thumbPath=THUMBNAIL_FOLDER+"/"+sidentity+"-"+name+".thumbnail.jpg";
						if(!isInsideFolder(THUMBNAIL_FOLDER, thumbPath)){
							throw new IOException("invalid thumbnail name "+name);
						}
						String url=attach.getString("url");
						downloader=new FileDownloader();
						long thumbnailLength=downloader.downloadFile(url, thumbPath);
						if(thumbnailLength<0){
							status=GET_MESSAGE_STAUS_DOWNLOAD_THUMBNAIL_FAILED;
							return status;
						}
						attach.put("thumbPath", thumbPath);
						attach.put("length", thumbnailLength);
						Log.i("YouX.in Messenger:MyMessageService", "thumb downloaded "+thumbPath);
					}
				}
			}catch(Exception e){
				// Any exception in the loop, such as a missing "name" or a failed path check, ends
				// with DATA_INVALID.
				e.printStackTrace();
				status=GET_MESSAGE_STAUS_DATA_INVALID;
				return status;
			}
			
			//fill in the message item
			myMessageItem.setSender(sender);
			myMessageItem.setRead(false);
			myMessageItem.setSid(sidentity);
			myMessageItem.setReceiver(receiver);
			myMessageItem.setSubject(subject);
			myMessageItem.setDate(date);
			myMessageItem.setContent(content);
			myMessageItem.setAttachments(attachments);
		} catch (Exception e) {
			e.printStackTrace();
			status=GET_MESSAGE_STAUS_NETWORK_ERROR;
		} finally {
			// Runs on the early returns too, so the client is shut down on every path.
			httpclient.getConnectionManager().shutdown();
		}
		return status;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops a base of
	 * "/a/b" from accepting "/a/bc/x".
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base=new File(folder).getCanonicalPath();
		String target=new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base+File.separator);
	}
	
	/**
	 * get signed url from server
	 */
	public static String getSignedUrl(String key,String accessKey){
		String result=null;
		// replace removes every "@[url]" in the key, not only the leading one.
		if(key.startsWith("@[url]")){
			result=key.replace("@[url]", "");
		}else{
			try{
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000); //5 seconds connection timeout
				HttpConnectionParams.setSoTimeout(httpParameters, 5000); //5 seconds read timeout
				
				DefaultHttpClient httpclient=new DefaultHttpClient(httpParameters);
				// Sends objectKey and accessKey as a UTF-8 form post and treats the trimmed body
				// as the URL. On any exception the result stays null.
				HttpPost httppost=new HttpPost(SystemEnvironment.getURL(SystemEnvironment.SIGNED_URL)); 
				httppost.setParams(httpParameters);
				List<NameValuePair> params=new ArrayList<NameValuePair>(); 
				params.add(new BasicNameValuePair("objectKey",key));
				params.add(new BasicNameValuePair("accessKey",accessKey));
				UrlEncodedFormEntity entity=new UrlEncodedFormEntity(params,HTTP.UTF_8);
				httppost.setEntity(entity);
				HttpResponse response=httpclient.execute(httppost);
				result=EntityUtils.toString(response.getEntity()).trim();
				httpclient.getConnectionManager().shutdown();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
}
