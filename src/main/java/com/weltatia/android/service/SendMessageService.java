/*
 * Sends messages in two ways, each on a new background thread that reports through
 * ISendMessageStatus. The first sendMessage splits text with SmsManager and sends it straight to
 * each number. The second obtains an access key, uploads local attachments through sendAttachment
 * (MD5 lookup, then signed PUT URL, put and didUploadAttachment), posts the message to the server,
 * asks CheckUser for one id per receiver, and then sends each chosen receiver a short SMS with a
 * link. The access key is passed through every server call, and the class keeps no instance state
 * between calls.
 */
package com.weltatia.android.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import com.weltatia.android.R;
import com.weltatia.android.po.MyMessageItem;
import com.weltatia.android.utils.FileUtils;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both sendMessage methods return at once; every ISendMessageStatus callback runs on the worker
 * thread they start, not on the caller's thread.
 */
public class SendMessageService extends Activity {

	/**
	 * Upper bound on the notice text built in the second sendMessage; the plain SMS path ignores
	 * it and relies on SmsManager.divideMessage.
	 */
	public static final int MAX_SMS_LENGTH = 65;
	public static final String SIGNATURE = "[通过友信发送]";

	/**
	 * Action strings of the broadcast intents attached to every sent SMS as sent and delivery
	 * callbacks.
	 */
	public static final String SENT = "SMS_SENT";
	public static final String DELIVERED = "SMS_DELIVERED";

	/**
	 * In every call shown, progressType is 1; onComplete gets null messages and zero counts from
	 * the plain SMS path.
	 */
	public static interface ISendMessageStatus {
		void onStartSend();

		void onProgress(int progressType, String val);

		void onError(int progressType, String info);

		void onComplete(int progressType, ArrayList<MyMessageItem> messages,
				int mmsCount, int count);

	}

	/**
	 * Plain SMS path: sendToStr is a comma-separated list of numbers, and content is split once
	 * and reused for every receiver.
	 */
	public void sendMessage(final Context context, final String sendToStr,
			final String content, final ISendMessageStatus status) {
		new Thread(new Runnable() {
			public void run() {
				status.onProgress(1, context.getResources().getString(
						R.string.send_message_service_sending_message));
				SmsManager sms = SmsManager.getDefault();
				ArrayList<String> conts = sms.divideMessage(content);

				Log.i("YouX.in Messenger:SendMessageService",
						"sms size:" + conts.size());
				// Entries are not trimmed; an empty entry, e.g. between two adjacent commas, is
				// skipped, as SmsManager refuses an empty destination.
				String[] sendTos = sendToStr.split(",");
				for (String sendTo : sendTos) {
					Log.i("YouX.in Messenger:SendMessageService", "sendTo:"
							+ sendTo);
					if (sendTo.length() == 0) {
						continue;
					}
					// A split into several parts needs one sent and one delivered intent per part,
					// so both lists are filled to conts.size() before the multipart send.
					if (conts.size() != 1) {
						ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
						ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>();
						for (int j = 0; j < conts.size(); j++) {
							PendingIntent sentPI = PendingIntent
									.getBroadcast(
											context,
											0,
											new Intent(SendMessageService.SENT),
											0);
							PendingIntent deliveredPI = PendingIntent
									.getBroadcast(context, 0, new Intent(
											SendMessageService.DELIVERED), 0);
							sentPIs.add(sentPI);
							deliveredPIs.add(deliveredPI);
						}
						sms.sendMultipartTextMessage(sendTo, null, conts,
								sentPIs, deliveredPIs);
					} else {
						PendingIntent sentPI = PendingIntent.getBroadcast(
								context, 0, new Intent(
										SendMessageService.SENT), 0);
						PendingIntent deliveredPI = PendingIntent.getBroadcast(
								context, 0, new Intent(
										SendMessageService.DELIVERED), 0);
						sms.sendTextMessage(sendTo, null, conts.get(0), sentPI,
								deliveredPI);
					}
				}
				// Reached after every receiver has been handed to SmsManager; it reports nothing
				// about actual delivery.
				status.onComplete(1, null, 0, 0);
			}
		}).start();
	}

	/**
	 * Server path: uuid names the message, and its first 8 characters are used in the SMS links,
	 * so a shorter uuid makes substring throw and ends in onError through the outer catch.
	 */
	public void sendMessage(final Context context, final String uuid,
			final String sendToStr, final String subject,
			final String content, final String[] attachments,
			final ISendMessageStatus status) {
		new Thread(new Runnable() {
			public void run() {
				status.onProgress(1, context.getResources().getString(
						R.string.send_message_service_sending_message));
				String localuser = UserService.getMobilePhone(context);
				try {
					Log.i("YouX.in Messenger:SendMessageService", "UUID = "
							+ uuid);

					final SharedPreferences userinfo = context
							.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE);
					// With no stored value, the key is requested with new Date(0).
					long lastCheckUpdate = userinfo.getLong("lastCheckUpdate",
							0);
					String accessKey = null;
					// Up to three immediate attempts with no delay; only a null result triggers a
					// retry.
					for (int tryCount = 0; tryCount < 3; tryCount++) {
						accessKey = SystemService.getAccessKey(localuser,
								new Date(lastCheckUpdate));
						if (accessKey != null)
							break;
					}
					if (accessKey == null) {
						status.onError(
								1,
								context.getResources()
										.getString(
												R.string.send_message_service_sending_message_failed));
						return;
					}

					JSONObject attachmentsJSONObject = new JSONObject();
					JSONArray attachmentsJSONArray = new JSONArray();
					List<String> attachmentsCopy = new ArrayList<String>();
					List<String> thumbPaths = new ArrayList<String>();
					// Each attachment string takes one of three forms: a map entry ending in
					// .@tag[ext:map], a JSON object prefixed by @tag[json:attachment], or a local
					// file path.
					if (attachments != null) {
						File attachmentFolder = new File(
								MyMessageService.ATTACHMENT_FOLDER);
						if (!attachmentFolder.exists()) {
							attachmentFolder.mkdirs();
						}
						for (int i = 0; i < attachments.length; i++) {
							String specialStr = attachments[i];
							if (specialStr.endsWith(".@tag[ext:map]")) {
								JSONObject attachmentJSONObject = new JSONObject();
								specialStr = specialStr.replace(
										".@tag[ext:map]", "");
								// The map form must hold name and URL separated by @tag[split:,];
								// without the separator, specialSplit[1] throws and the whole send
								// ends in onError.
								String[] specialSplit = specialStr
										.split("@tag\\[split\\:,\\]");
								String name = specialSplit[0];
								String url = specialSplit[1];
								attachmentJSONObject.put("name", name);
								attachmentJSONObject.put("openUrlStr", url);
								attachmentJSONObject.put("filePath", name);
								attachmentsJSONArray
										.put(attachmentJSONObject);
								// Null placeholders keep attachmentsCopy and thumbPaths
								// index-aligned with attachmentsJSONArray, as nothing is uploaded
								// for this entry.
								attachmentsCopy.add(null);
								thumbPaths.add(null);
							} else if (specialStr
									.startsWith("@tag[json:attachment]")) {
								String specialJson = specialStr.replaceFirst(
										"@tag\\[json\\:attachment\\]", "");
								JSONObject attachmentJSONObject = new JSONObject(
										specialJson);
								attachmentsJSONArray
										.put(attachmentJSONObject);
								attachmentsCopy.add(null);
								thumbPaths.add(null);
							} else {
								File attachmentFile = new File(attachments[i]);
								// A path to a missing file is skipped silently and adds nothing to
								// any of the three lists.
								if (attachmentFile.exists()) {
									String sourceFile = attachments[i];
									// duplicate picks a name not yet taken in the attachment
									// folder, so an earlier copy is never overwritten; the
									// downsampled copy, not the source, is what gets uploaded.
									String toFile = duplicate(MyMessageService.ATTACHMENT_FOLDER + "/" + attachmentFile.getName() );
									FileUtils.createDownSample(sourceFile, toFile, 640, 480, 30, 40*1024);
									JSONObject attachmentJSONObject = new JSONObject();
									
									status.onProgress(
											1,
											String.format(
													context.getResources()
															.getString(
																	R.string.send_message_service_sending_attachment),
													i + 1));
									// 发送附件
									String objectKey = sendAttachment(toFile,
											uuid, localuser.replaceAll("\\+",
													""), accessKey);
									
									// 缓存文件
									File orginFile = new File(toFile);
									// The downsampled copy stays in the attachment folder as the
									// local cached file.
									String orginPath = orginFile.getAbsolutePath();
									attachmentsCopy.add(orginPath);
									
									// 缓存缩略图
									String thumbnailFileIndex = "-" + orginFile.getName() + ".thumbnail.jpg";
									// For example, uuid "abc" and copy "photo_1.jpg" give
									// THUMBNAIL_FOLDER/abc-photo_1.jpg.thumbnail.jpg; the
									// thumbnail is made from the original file, not the copy.
									String thumbnailFile = MyMessageService.THUMBNAIL_FOLDER+"/"+uuid+thumbnailFileIndex;
									FileUtils.createThumbnail(
											attachments[i],
											thumbnailFile, 64, 64);
									
									String thumbnailKey = null;
									File targetFile = new File(thumbnailFile);
									if(targetFile.exists()){
										thumbnailKey = sendAttachment(
												thumbnailFile, uuid, localuser
														.replaceAll("\\+", ""),
												accessKey);
										thumbPaths.add(thumbnailFile);
									}else{
										// null keeps thumbPaths at one entry per entry of
										// attachmentsJSONArray when no thumbnail was made.
										thumbPaths.add(null);
									}

									// The main upload result is checked only after the thumbnail
									// work; a failure aborts the whole send before the message is
									// posted.
									if (objectKey == null) {
										Log.i("YouX.in Messenger:SendMessageService",
												"发送附件" + (i + 1) + "失败!");
										status.onError(
												1,
												String.format(
														context.getResources()
																.getString(
																		R.string.send_message_service_sending_attachment_failed),
														i + 1));
										return;
									}
									attachmentJSONObject
											.put("objectKey", objectKey);
									attachmentJSONObject.put("name",
											orginFile.getName());
									attachmentJSONObject.put("length",
											orginFile.length());
									if (thumbnailKey != null) {
										attachmentJSONObject.put(
												"thumbnailKey", thumbnailKey);
									}

									attachmentsJSONArray
											.put(attachmentJSONObject);
								}
							}
						}
					}
					// attachmentsJSONObject is serialized for the form at this point, so the local
					// paths added after the post never reach the server.
					attachmentsJSONObject.put("attachments",
							attachmentsJSONArray);
					attachmentsJSONObject.put("numCount",
							attachmentsJSONArray.length());

					// The message post allows 30 seconds each to connect and to read, longer than
					// the 5 seconds used by the helper requests.
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					DefaultHttpClient httpclient = new DefaultHttpClient(params);
					HttpPost httppost = new HttpPost(
							SystemEnvironment
									.getURL(SystemEnvironment.INDEX_POST_URL));
					httppost.setParams(params);
					List<NameValuePair> formparams = new ArrayList<NameValuePair>();
					formparams.add(new BasicNameValuePair("UUID", uuid));
					formparams.add(new BasicNameValuePair("sender", localuser));
					formparams.add(new BasicNameValuePair("subject", subject));
					formparams.add(new BasicNameValuePair("content", content));
					formparams.add(new BasicNameValuePair("sendToStr",
							sendToStr));
					formparams.add(new BasicNameValuePair("attachments",
							attachmentsJSONObject.toString()));
					formparams
							.add(new BasicNameValuePair("accessKey", accessKey));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							formparams, HTTP.UTF_8);
					httppost.setEntity(entity);
					HttpResponse response = httpclient.execute(httppost);
					// Local time is the fallback; a body that parses as a long replaces it as the
					// message date, and the body is read before the status is checked.
					long date = new Date().getTime();

					try {
						date = Long.parseLong(EntityUtils
								.toString(response.getEntity()).trim());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Any status other than 200 stops here, before any item is built or any SMS is
					// sent.
					if (HttpStatus.SC_OK != response.getStatusLine()
							.getStatusCode()) {
						Log.i("YouX.in Messenger:SendMessageService", "发送信息失败!");
						status.onError(
								1,
								context.getResources()
										.getString(
												R.string.send_message_service_sending_message_failed));
						return;
					}

					Log.i("YouX.in Messenger:SendMessageService", "正在发送通知信息...");
					
					// Split by the same rule as sendTos below; empty entries make no item.
					String[] receivers = sendToStr.split(",");
					ArrayList<MyMessageItem> mymessages = new ArrayList<MyMessageItem>();
					
					// 更新附件上传信息
					if (attachments != null) {
						for (int i = 0; i < attachmentsJSONArray.length(); i++) {
							if (attachmentsCopy.get(i) != null) {
								// attachmentsJSONArray, attachmentsCopy and thumbPaths hold one
								// entry each per sent attachment, in the same order; map and JSON
								// entries have null copies, and missing files are in none of them.
								JSONObject attachmentJSONObject = attachmentsJSONArray
										.getJSONObject(i);
								// filePath and thumbPath go only into the in-memory JSON that the
								// returned items carry.
								attachmentJSONObject.put("filePath",attachmentsCopy.get(i));
								if(thumbPaths.get(i) != null){
									attachmentJSONObject.put("thumbPath",thumbPaths.get(i));
								}
							}
						}
					}
					
					for (String receiver : receivers) {
						if(receiver.length() != 0){
							MyMessageItem mymessage = new MyMessageItem();
							mymessage.setSender(localuser);
							mymessage.setContactName(context
									.getString(R.string.displayname_myself));
							mymessage.setSid(uuid);
							mymessage.setSubject(subject);
							mymessage.setContent(content);
							mymessage.setDate(date);
							mymessage.setRead(true);
							mymessage.setReceiver(receiver);
							// Every item is given the same attachmentsJSONObject instance.
							mymessage.setAttachments(attachmentsJSONObject);
							mymessages.add(mymessage);
						}
					}

					int count = 0;
					int mmsCount = 0;
					Log.i("YouX.in Messenger:SendMessageService", "checkuser "
							+ sendToStr);
					// The reply must be a comma-separated list of ids in the same order as
					// sendToStr; a network failure here reaches the outer catch, which reports
					// onError although the message was already posted.
					String sendToIdStr = CheckUser(sendToStr, accessKey);
					String[] sendTos = sendToStr.split(",");
					String[] sendToIds = sendToIdStr.split(",");
					Log.i("YouX.in Messenger:SendMessageService",
							"checkuserresult " + sendToIdStr);
					SharedPreferences config = context.getSharedPreferences(
							context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
					// When the preference is true (also the default), receivers whose id is "0"
					// get no SMS; when false, they do.
					boolean send_mms = config.getBoolean("send_mms", true);
					// Receivers beyond the length of the shorter list get no SMS and are not
					// counted.
					for (int i = 0; i < sendTos.length && i < sendToIds.length; i++) {
						String sendTo = sendTos[i];
						// 跳过以 YX: 开头的号码
						if (sendTo.startsWith("YX:")) {
							continue;
						}
						String id = sendToIds[i];
						if (sendTo == null || sendTo.length() == 0) {
							continue;
						}
						// count includes every non-empty receiver that does not start with YX:,
						// whether or not an SMS follows; mmsCount counts only the SMS actually
						// sent.
						count++;
						UserService.contact(sendTo);
						Log.i("YouX.in Messenger:SendMessageService",
								"connect " + sendTo);
						if ("0".equals(id) && send_mms) {
							Log.i("YouX.in Messenger:SendMessageService",
									sendTo + " equals with " + id);
							continue;
						}
						if (sendTo.startsWith("YouXPI:")) {
							Log.i("YouX.in Messenger:SendMessageService",
									sendTo + " is a YouX plugin");
							continue;
						}
						// Only receivers that are actually sent an SMS get TYPE_SMS.
						for (MyMessageItem myMessageItem : mymessages) {
							if (sendTo.equals(myMessageItem.getReceiver())) {
								myMessageItem.setType(MyMessageItem.TYPE_SMS);
								break;
							}
						}

						// 短信发送
						mmsCount++;
						PendingIntent sentPI = PendingIntent
								.getBroadcast(context, 0, new Intent(
										SendMessageService.SENT), 0);
						PendingIntent deliveredPI = PendingIntent
								.getBroadcast(context, 0, new Intent(
										SendMessageService.DELIVERED), 0);
						SmsManager sms = SmsManager.getDefault();
						String mms = "";
						// Each <img…> tag, matched up to its first '>', becomes "@" so that markup
						// does not use up SMS length.
						String contentWithOutImg = content.replaceAll("<img.*?>","@");
						if (attachments != null && attachments.length > 0) {
							// Only the first attachment's extension is shown, whatever the number
							// of attachments; the link ends in the first 8 uuid characters
							// followed by the receiver index i.
							String ext = FileUtils.getFileExtA(attachments[0]);
							mms = "\n"
									+ "["
									+ ext
									+ "]"
									+ SystemEnvironment
											.getURL(SystemEnvironment.INDEX_SERVER)
									+ "/m/" + uuid.substring(0, 8) + i;
							// For example, a 40-character link leaves 25: content of 30 characters
							// becomes its first 22 plus "..." for exactly 65 in all; with 3 or
							// fewer left, only the link is sent.
							int remainLength = MAX_SMS_LENGTH - mms.length();
							if(remainLength > 3){
								mms = (contentWithOutImg.length() > remainLength?(contentWithOutImg.substring(0, remainLength-3) + "..."):contentWithOutImg) + mms;
							}
						} else if (contentWithOutImg.length() + SIGNATURE.length() + 1 < MAX_SMS_LENGTH) {
							mms = contentWithOutImg + "\n" + SIGNATURE;
						} else if (contentWithOutImg.length() < MAX_SMS_LENGTH) {
							mms = contentWithOutImg;
						} else {
							// Longer content is truncated by the same rule as the attachment case,
							// with a plain "more" link in place of the file extension.
							mms = "\n[更多]"
									+ SystemEnvironment
											.getURL(SystemEnvironment.INDEX_SERVER)
									+ "/m/" + uuid.substring(0, 8) + i;
							int remainLength = MAX_SMS_LENGTH - mms.length();
							if(remainLength > 3){
								mms = (contentWithOutImg.length() > remainLength?(contentWithOutImg.substring(0,
										remainLength-3) + "..."):contentWithOutImg) + mms;
							}
						}
						Log.i("YouX.in Messenger:SendMessageService",
								"send message length:" + mms.length());
						sms.sendTextMessage(sendTo, null, mms, sentPI,
								deliveredPI);
					}

					status.onProgress(1, context.getResources().getString(
							R.string.send_message_service_sending_message_success));

					status.onComplete(1, mymessages, mmsCount, count);
					Log.i("YouX.in Messenger:SendMessageService", "发送成功");
				} catch (Exception e) {
					e.printStackTrace();
					status.onError(
							1,
							context.getResources().getString(
									R.string.send_message_service_sending_failed));
					Log.i("YouX.in Messenger:SendMessageService", "发送失败");
				}
			}
		}).start();
	}

	/**
	 * The numbers go URL-encoded in the query string, and the access key is appended as given; an
	 * HTTP failure propagates to the caller.
	 */
	private String CheckUser(String sendToStr, String accessKey)
			throws Exception {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(
				SystemEnvironment.getURL(SystemEnvironment.INDEX_CHECK_MOBILEPHONES_URL)
						+ "?mobilePhones="
						+ URLEncoder.encode(sendToStr, HTTP.UTF_8)
						+ "&accessKey=" + accessKey);
		httppost.setParams(params);
		HttpResponse response = httpclient.execute(httppost);

		return EntityUtils.toString(response.getEntity()).trim(); // 获得返回的结果
	}

	/**
	 * Returns the server object key, or null when the file is missing, the PUT status is not 200,
	 * or any step throws.
	 */
	private String sendAttachment(String filePath, String uuid, String sender,
			String accessKey) throws Exception {
		try {
			Log.i("YouX.in Messenger:SendMessageService", "attachment send "
					+ filePath + " " + uuid + " " + sender);
			File fileData = new File(filePath);
			if (!fileData.exists())
				return null;
			String md5 = FileUtils.fileMD5(fileData);
			Log.i("YouX.in Messenger:SendMessageService", "md5: " + md5);
			// A key already stored for the same MD5 is reused, and the upload is skipped; the
			// literal text "null" counts as no key.
			String objectKey = getObjectKeyByMD5(md5, accessKey);
			Log.i("YouX.in Messenger:SendMessageService", "objectKey: "
					+ objectKey);
			if (objectKey != null && !"null".equals(objectKey)) {
				didUploadAttachment(md5, objectKey, sender, accessKey);
				return objectKey;
			}
			// The sender arrives with '+' removed, so "+123" and uuid "u" give "123/u/name.jpg".
			objectKey = sender + "/" + uuid + "/" + fileData.getName();
			Log.i("YouX.in Messenger:SendMessageService", objectKey);
			String putUrl = getSignedPutUrl(fileData, objectKey, accessKey);
			Log.i("YouX.in Messenger:SendMessageService", "putUrl " + putUrl);
			int result = put(putUrl, fileData);
			Log.i("YouX.in Messenger:SendMessageService", "uploadComplete "
					+ putUrl);
			Log.i("YouX.in Messenger:SendMessageService", String.valueOf(result));
			// The server is told about the object only after a 200 from the PUT, so a failed
			// upload is never recorded.
			if (result == HttpStatus.SC_OK) {
				didUploadAttachment(md5, objectKey, sender, accessKey);
				return objectKey;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Uploads through jets3t using the signed URL alone, with no credentials; any exception is
	 * printed and turned into false.
	 */
	public static boolean putObject(S3Object object, String signedPutUrl) {
		boolean success = true;
		try {
			RestS3Service restS3Service = new RestS3Service(null);
			restS3Service.putObjectWithSignedUrl(signedPutUrl, object);
		} catch (final Exception ex) {
			ex.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Returns the trimmed response body, or null on an error status or a network or encoding error.
	 */
	public static String getObjectKeyByMD5(String md5, String accessKey) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(
				SystemEnvironment.getURL(SystemEnvironment.GET_OBJECTKEY_BY_MD5_URL));
		httppost.setParams(params);
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("md5", md5));
		formparams.add(new BasicNameValuePair("accessKey", accessKey));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					HTTP.UTF_8);
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);

			String results = EntityUtils.toString(response.getEntity()).trim(); // 获得返回的结果
			System.out.println(results);
			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode())
				return null;
			return results;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The response is not checked, and any failure is only printed, so callers cannot tell whether
	 * the record was stored.
	 */
	public static void didUploadAttachment(String md5, String objectKey,
			String sender, String accessKey) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(
				SystemEnvironment
						.getURL(SystemEnvironment.DID_UPLOAD_ATTACHMENT_URL));
		httppost.setParams(params);
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("md5", md5));
		formparams.add(new BasicNameValuePair("objectKey", objectKey));
		formparams.add(new BasicNameValuePair("sender", sender));
		formparams.add(new BasicNameValuePair("accessKey", accessKey));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					HTTP.UTF_8);
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity httpEntity = response.getEntity();
			httpEntity.toString();
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The trimmed body is returned as the URL whatever the status code; only an exception gives
	 * null.
	 */
	public static String getSignedPutUrl(File file, String objectKey,
			String accessKey) {
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			DefaultHttpClient httpclient = new DefaultHttpClient(params);
			HttpPost httppost = new HttpPost(
					SystemEnvironment
							.getURL(SystemEnvironment.INDEX_GET_UPLOADURL_URL));
			httppost.setParams(params);
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("objectKey", objectKey));
			formparams.add(new BasicNameValuePair("accessKey", accessKey));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, HTTP.UTF_8);

			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			return EntityUtils.toString(response.getEntity()).trim(); // 获得返回的结果
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the raw status code and leaves error handling to the caller; I/O errors propagate.
	 */
	public static int put(String putUrl, File file)
			throws ClientProtocolException, IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPut httpput = new HttpPut(putUrl);
		FileEntity reqEntity = new FileEntity(file, "binary/octet-stream");
		httpput.setEntity(reqEntity);
		httpput.setHeader("Content-Type", null);
		HttpResponse response = httpclient.execute(httpput);
		int statusCode = response.getStatusLine().getStatusCode();
		// Shutting down the connection manager frees this one-off client's connections after each
		// upload.
		httpclient.getConnectionManager().shutdown();
		return statusCode;
	}

	/**
	 * Loops until the path does not exist: "a.jpg" becomes "a_1.jpg", then "a_2.jpg";
	 * "photo_09.jpg" becomes "photo_10.jpg" and "photo_007" becomes "photo_8".
	 */
	public static String duplicate(String toFile) {
		String tmp = toFile;
		while(new File(tmp).exists()){
			File file = new File(tmp);
			
			String name = file.getName();
			String path = null;
			int pos = name.lastIndexOf(".");
			// No dot, or a leading dot as in ".profile", makes the whole name the base with an
			// empty extension, which gives ".profile_1".
			if (pos <= 0) {
				pos = name.length();
			}
			String n = name.substring(0, pos);
			String ext = name.substring(pos);
			path = file.getParent();
			if(!path.endsWith(File.separator)){
				path+=File.separator;
			}
			Log.i("YouX.in Messenger:SendMessageService", "path:" + path);
			// 若有数字后缀
			if (n.matches("^.*_\\d+$")) {
				int last_ = n.lastIndexOf("_");
				// The suffix is parsed as a Long, so a run of more than 18 digits can throw
				// NumberFormatException.
				Long num = Long.parseLong(n.substring(last_ + 1)) + 1;
				n = n.substring(0, last_ + 1) + num.toString();
			} else {
				n += "_1";
			}
			
			tmp = path + n + ext;
		}
		Log.i("YouX.in Messenger:SendMessageService", "tmp:" + tmp);
		return tmp;

	}

}
