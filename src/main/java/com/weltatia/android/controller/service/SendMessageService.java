/*
 * Drains the app's outgoing message queue on a background worker thread. The worker runs a small
 * state machine that is polled every 300 ms. It picks queued messages, important ones first, and
 * tries to deliver each batch through the server: it uploads attachments, posts the body and
 * checks which recipients the server can reach. Recipients the server does not take are then sent
 * one SMS each, and SmsManager results come back through SMSSentReceiver into volatile fields the
 * worker polls. Outcomes are written back through MessageModel and announced with
 * SEND_MESSAGE_SERVICE_BROADCAST, and the worker stops the service when the queue is empty or it
 * hits an unknown state.
 */
package com.weltatia.android.controller.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.weltatia.android.R;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.utils.SMSMessageUtils;
import com.weltatia.android.model.MessageModel;
import com.weltatia.android.po.MyMessageItem3;
import com.weltatia.android.service.MyMessageService;
import com.weltatia.android.service.SystemService;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.FileUtils;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageService extends Service
{
	
	/**
	 * Action of every status broadcast from this service; the intent carries one of the extras
	 * "thread_id", "des_addresses" or "error_code".
	 */
	public static final String SEND_MESSAGE_SERVICE_BROADCAST="com.weltatia.android.controller.service.SEND_MESSAGE_SERVICE_BROADCAST";
	/**
	 * Value of the "error_code" extra sent by doUnknown when the worker reaches STATE_UNKNOWN.
	 */
	public static final int ERROR_THREAD_UNKNOWN_STATE=1;
	
	/**
	 * Opened in onCreate and closed in onDestroy; messageModel reads and writes through this
	 * adapter.
	 */
	private MyMessageDataBaseAdapter messageDBAdapter;
	private MessageModel messageModel;
	/**
	 * One worker per service instance; a Java Thread can only be started once, which is why
	 * onStart checks its state.
	 */
	private SendMessageThread sendMessageThread;
	private SMSSentReceiver smsSentReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service only runs through startService.
		return null;
	}

	@Override
	public void onCreate() {
		// The order matters: the adapter must be open before the model is given it, the model must
		// exist before the thread stores it, and the receiver is registered before the thread can
		// send any SMS.
		Log.i("YouX.in Messenger:SendMessageService","on create");
		initDBAdapters();
		openDBAdapters();
		initModels();
		initReceivers();
		registerReceivers();
		initThreads();
	}

	@Override
	public void onStart(Intent intent, int startId) {


		// onStart runs on every startService call, and calling start() a second time would throw
		// IllegalThreadStateException. Later requests are therefore ignored while the worker runs,
		// and messages queued meanwhile are still picked up because doReady queries the queue
		// again each time the snapshot is empty.
		if (sendMessageThread.getState()==Thread.State.NEW) {
			Log.i("YouX.in Messenger:SendMessageService","send message thread start");
			sendMessageThread.start();
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering first means no further SMS results reach the worker once the database is
		// closed.
		unregisterReceivers();
		closeDBAdapters();
	}
	
	private void initThreads(){
		sendMessageThread=new SendMessageThread(this);
		sendMessageThread.init(messageModel);
	}
	
	private void initModels(){
		messageModel=new MessageModel(this);
		messageModel.init(messageDBAdapter);
	}
	
	private void initDBAdapters(){
		messageDBAdapter = new MyMessageDataBaseAdapter(this);
	}
	
	private void openDBAdapters(){
		messageDBAdapter.open();
	}
	
	private void closeDBAdapters(){
		messageDBAdapter.close();
	}
	private void initReceivers(){
		smsSentReceiver=new SMSSentReceiver();
	}
	
	private void registerReceivers(){
		// Only the sent action is listened for; the delivered PendingIntents built in
		// sendSMSMessage have no receiver in this class.
		registerReceiver(smsSentReceiver, new IntentFilter(SendMessageThread.SMS_SENT_BROADCAST));
	}
	
	private void unregisterReceivers(){
		unregisterReceiver(smsSentReceiver);
	}
	
	/**
	 * Worker that moves through STATE_READY, STATE_MESSAGE_SENDING, STATE_SMS_MESSAGE_SENDING and
	 * STATE_SMS_MESSAGE_SENT until it reaches STATE_EXIT or STATE_UNKNOWN. Each step runs one
	 * handler, which sets the next state.
	 */
	private class SendMessageThread extends Thread
	{
		public static final String SMS_SENT_BROADCAST="com.weltatia.android.controller.service.SMS_SENT";
		public static final String SMS_DELIVERED_BROADCAST="com.weltatia.android.controller.service.SMS_DELIVERED";
		
		/**
		 * Values of smsSentState, which is written from the receiver; they share numbers with the
		 * STATE_ constants below but belong to a separate field.
		 */
		public static final int STATE_SMS_STATE_SENDING=1;
		public static final int STATE_SMS_STATE_SUCCESS=2;
		public static final int STATE_SMS_STATE_FAILED=3;
		
		/**
		 * Values of the state field that drives the run loop.
		 */
		private static final int STATE_UNKNOWN=0;
		private static final int STATE_READY=1;
		private static final int STATE_SMS_MESSAGE_SENDING=2;
		private static final int STATE_SMS_MESSAGE_SENT=3;
		private static final int STATE_MESSAGE_SENDING=4;
		private static final int STATE_EXIT=5;
		
		private MessageModel messageModel;

		/**
		 * Snapshot of the queue loaded by doReady; handled items are removed from it until it is
		 * empty, which sends the worker back to doReady.
		 */
		private ArrayList<MyMessageItem3> messagesForSendList;
		/**
		 * The batch in flight: either one item or all queued items with the same thread id.
		 * Recipients leave it as they are saved as sent or failed, and whatever remains goes down
		 * the SMS path.
		 */
		private ArrayList<MyMessageItem3> messageSendingList;
		
		private Context context;
		private Service service;
		private int state;
		private boolean isRunning;
		
		/**
		 * Scratch data for the current batch, filled by doMessageSending and sendMessage and read
		 * by the save methods and getSMSContent; it is overwritten for every batch.
		 */
		private ArrayList<String> cachedDesAddresses;
		private HashMap<String,String> cachedTagsMap;
		private String cachedText;
		private String cachedSubject;
		private long cachedDate;
		private JSONObject cachedAttachmentsJSONObject;
		private String cachedUUID;
		private String cachedSrcAddress;
		private int cachedThreadId;
		/**
		 * Number of polls spent waiting for the SMS result; see doSMSMessageSent for the limit.
		 */
		private int cachedSentSMSMessageCount;
		
		/**
		 * Volatile because SMSSentReceiver writes these on the main thread while the worker reads
		 * them.
		 */
		private volatile int smsSentState;
		private volatile int smsPartsLeft;
		private volatile boolean smsPartFailed;
		
		public SendMessageThread(Context context){
			super();
			this.context=context;
			service=(Service)context;
			state=STATE_UNKNOWN;
			messagesForSendList=new ArrayList<MyMessageItem3>();
			messageSendingList=new ArrayList<MyMessageItem3>();
		}
		
		/**
		 * Must be called before start(); if initCache fails, state stays STATE_UNKNOWN and the
		 * first run step broadcasts the error and stops the service.
		 */
		public void init(MessageModel messageModel){
			this.messageModel=messageModel;
			int err=initCache();
			if(err<0){
				state=STATE_UNKNOWN;
			}else{
				state=STATE_READY;
			}
			isRunning=false;
		}
		
		public boolean isRunning(){
			return isRunning;
		}
		
		/**
		 * Resets every cached field to an empty value; it returns -1 only when building the empty
		 * attachments object throws.
		 */
		private int initCache(){
			cachedDesAddresses=new ArrayList<String>();
			cachedTagsMap=new HashMap<String,String>();
			cachedText="";
			cachedSubject="";
			cachedSrcAddress="";
			cachedUUID="";
			cachedThreadId=-1;
			cachedAttachmentsJSONObject=new JSONObject();
			try{
				cachedAttachmentsJSONObject.put("attachments", new JSONArray());
				cachedAttachmentsJSONObject.put("numCount", 0);
			}catch(JSONException e){
				e.printStackTrace();
				return -1;
			}
			cachedDate=-1;
			cachedSentSMSMessageCount=-1;
			return 0;
		}
		
		public void setCachedAttachmentsJSONObject(JSONObject aJSONObject){
			cachedAttachmentsJSONObject=aJSONObject;
		}
		
		public void setCachedDesAddresses(ArrayList<String> desAddresses){
			cachedDesAddresses=desAddresses;
		}
		
		public void setCachedDate(long date){
			cachedDate=date;
		}
		
		public void setCachedSrcAddress(String address){
			cachedSrcAddress=address;
		}
		
		public void setSMSSentState(int smsSentState){
			this.smsSentState=smsSentState;
		}
		
		//a message is sent once all its parts are, and failed once all are reported and one of them failed
		public void setSMSPartSentState(int smsSentState){
			smsPartFailed|=smsSentState==STATE_SMS_STATE_FAILED;
			// Each sent callback counts down once, and the failure flag is sticky. For example,
			// three parts reporting SUCCESS, FAILED, SUCCESS set the flag on the second report,
			// and the third brings the count to 0, so the message ends as FAILED.
			if(--smsPartsLeft==0){
				setSMSSentState(smsPartFailed?STATE_SMS_STATE_FAILED:smsSentState);
			}
		}
		
		/**
		 * Address-to-tag entries are added by sendMessage for recipients that must be reached by
		 * SMS; getSMSContent needs the tag to build the attachment link.
		 */
		public void setTagToCachedMap(String address, String tag){
			cachedTagsMap.put(address, tag);
		}
		
		public void setCachedText(String text){
			cachedText=text;
		}
		
		public void setCachedUUID(String uuid){
			cachedUUID=uuid;
		}
		
		public void setCachedThreadId(int threadId){
			cachedThreadId=threadId;
		}
		
		/**
		 * Called before each SMS so the timeout in doSMSMessageSent counts per message and not per
		 * batch.
		 */
		private void resetSentSMSMessageCount(){
			cachedSentSMSMessageCount=0;
		}
		
		private void countSentSMSMessageCount(){
			cachedSentSMSMessageCount++;
		}
		
		@Override
		public void run() {
			// Only STATE_UNKNOWN and STATE_EXIT end the loop. Every other state sleeps 300 ms
			// between steps, and an interrupt is only logged, so it does not stop the worker.
			isRunning=true;
			while(true){
				switch (state) {
				case STATE_UNKNOWN:
					Log.i("YouX.in Messenger:SendMessageService","send message thread doUnknown");
					doUnknown();
					return;
				case STATE_READY:
					Log.i("YouX.in Messenger:SendMessageService","send message thread doReady");
					doReady();
					break;
				case STATE_SMS_MESSAGE_SENDING:
					Log.i("YouX.in Messenger:SendMessageService","send message thread doSMSMessageSending");
					doSMSMessageSending();
					break;
				case STATE_SMS_MESSAGE_SENT:
					Log.i("YouX.in Messenger:SendMessageService","send message thread doSMSMessageSent");
					doSMSMessageSent();
					break;
				case STATE_MESSAGE_SENDING:
					Log.i("YouX.in Messenger:SendMessageService","send message thread doMessageSending");
					doMessageSending();
					break;
				case STATE_EXIT:
					Log.i("YouX.in Messenger:SendMessageService","send message thread doExit");
					doExit();
					return;
				default:
					break;
				}
				try{
					Thread.sleep(300);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}

		private void sendFreshMessageBroadcast(int threadId){
			Intent intent=new Intent(SEND_MESSAGE_SERVICE_BROADCAST);
			intent.putExtra("thread_id", threadId);
			context.sendBroadcast(intent);
		}
		
		/**
		 * The address list is copied into a String[] for the "des_addresses" extra, and the
		 * broadcast is limited to this app's package.
		 */
		private void sendFreshMessageBroadcast(ArrayList<String> addresses){
			Intent intent=new Intent(SEND_MESSAGE_SERVICE_BROADCAST);
			String[] strArray=new String[addresses.size()];
			for(int i=0;i<addresses.size();i++){
				strArray[i]=addresses.get(i);
			}
			intent.putExtra("des_addresses", strArray);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		
		private void doUnknown(){
			// Reports ERROR_THREAD_UNKNOWN_STATE and stops the service; run() returns right after
			// this call.
			Intent intent=new Intent(SEND_MESSAGE_SERVICE_BROADCAST);
			intent.putExtra("error_code", ERROR_THREAD_UNKNOWN_STATE);
			context.sendBroadcast(intent);
			service.stopSelf();
		}
		
		private void doReady(){
			// Important queued messages always go first. The regular queue is only read when there
			// are none, and with both empty the worker exits.
			messagesForSendList=messageModel.getImportantQueuedMessages(null);
			if(messagesForSendList.size()!=0){
				setThreadState(STATE_MESSAGE_SENDING);
			}else{
				messagesForSendList=messageModel.getQueuedMessages(null);
				if(messagesForSendList.size()==0){
					setThreadState(STATE_EXIT);
				}else{
					setThreadState(STATE_MESSAGE_SENDING);
				}
			}
		}
	
		private void doSMSMessageSending(){
			// Sends SMS to the head of messageSendingList one recipient at a time. An empty list
			// means the batch is done, and control returns to the queue.
			if(messageSendingList.size()==0){
				setThreadState(STATE_MESSAGE_SENDING);
			}else{
				String address=messageSendingList.get(0).getAddress();
				// "YX:" addresses are never sent by SMS; they are marked failed right away through
				// the normal SENT path.
				if(address.startsWith("YX:")){
					setThreadState(STATE_SMS_MESSAGE_SENT);
					setSMSSentState(STATE_SMS_STATE_FAILED);
				}else{
					String text=getSMSContent(address,messageSendingList.get(0).getContent());
					// A null text means the batch has attachments but this recipient has no link
					// tag, so an SMS without the attachment is not sent.
					if(text==null){
						setThreadState(STATE_SMS_MESSAGE_SENT);
						setSMSSentState(STATE_SMS_STATE_FAILED);
					}else{
						setCachedText(text);
						resetSentSMSMessageCount();
						// The state and SENDING are set before the send call. This way a sent
						// callback that arrives quickly is not overwritten by SENDING afterwards.
						setThreadState(STATE_SMS_MESSAGE_SENT);
						setSMSSentState(STATE_SMS_STATE_SENDING);
						sendSMSMessage(context, address, text);
					}
				}
			}
		}
	
		private void doSMSMessageSent(){
			ArrayList<String> addressList=null;
			int err;
			// Called on each poll while waiting. SUCCESS and FAILED save the result for the head
			// recipient and move on to the next recipient.
			switch(smsSentState){
			case STATE_SMS_STATE_SENDING:
				countSentSMSMessageCount();
				// The 51st poll while still SENDING marks the SMS failed; at 300 ms per poll that
				// is about 15 seconds, and the next poll then saves the failure.
				if(cachedSentSMSMessageCount>50){
					setSMSSentState(STATE_SMS_STATE_FAILED);
				}
				setThreadState(STATE_SMS_MESSAGE_SENT);
				return;
			case STATE_SMS_STATE_SUCCESS:
				addressList=new ArrayList<String>();
				// The head recipient becomes the only entry in cachedDesAddresses, so the save
				// method touches just that recipient's item.
				addressList.add(messageSendingList.get(0).getAddress());
				setCachedDesAddresses(addressList);
				err=saveSuccessSMSMessages();
				if(err<0){
					setThreadState(STATE_UNKNOWN);
					return;
				}
				break;
			case STATE_SMS_STATE_FAILED:
				addressList=new ArrayList<String>();
				addressList.add(messageSendingList.get(0).getAddress());
				setCachedDesAddresses(addressList);
				err=saveFailedMessages();
				if(err<0){
					setThreadState(STATE_UNKNOWN);
					return;
				}
			}
			// Goes back for the next recipient still in messageSendingList.
			setThreadState(STATE_SMS_MESSAGE_SENDING);
		}
	
		private void doMessageSending(){
			// Takes the head of the queue snapshot and sends either that item alone or its whole
			// thread as one server message.
			if(messagesForSendList.size()==0){
				setThreadState(STATE_READY);
			}else{
				MyMessageItem3 item=messagesForSendList.get(0);
				// Items of type 7 skip the server. They go straight to the SMS path with a fresh
				// uuid and an empty attachments object, so getSMSContent returns the plain text.
				if(item.getType()==7){
					messageSendingList=new ArrayList<MyMessageItem3>();
					messageSendingList.add(item);
					setCachedUUID(UUID.randomUUID().toString().replaceAll("-", ""));
					setCachedAttachmentsJSONObject(getEmptyJSONObject());
					setThreadState(STATE_SMS_MESSAGE_SENDING);
				}else {
					// The batch is every queued item with the head's thread id, or just the head
					// when that id is 0. The id is kept for saveSuccessMessages.
					messageSendingList=getMessagesForSendByThreadId(item.getThreadId());
					setCachedThreadId(item.getThreadId());
					if(messageSendingList.size()==0){
						setThreadState(STATE_UNKNOWN);
					}else{
						String[] desAddresses=new String[messageSendingList.size()];
						for(int i=0;i<messageSendingList.size();i++){
							desAddresses[i]=messageSendingList.get(i).getAddress();
							// UserService.contact is called once for each recipient of the batch.
							UserService.contact(desAddresses[i]);
						}
						// Date, attachments, subject and content are all taken from the first
						// item, so every item in a batch is sent with the same values.
						long date=messageSendingList.get(0).getDate();
						setCachedDate(date);
						String[] attachments=getAttachmentsForSend(messageSendingList.get(0).getAttachments());
						String uuid=UUID.randomUUID().toString().replaceAll("-", "");
						setCachedUUID(uuid);
						String srcAddress=UserService.getMobilePhone(context);
						setCachedSrcAddress(srcAddress);
						// Without the user's own number nothing can be sent, so the whole batch is
						// marked failed and the worker moves to the next queued item.
						if(srcAddress==null){
							ArrayList<String> addressList=new ArrayList<String>();
							for(String address : desAddresses){
								addressList.add(address);
							}
							setCachedDesAddresses(addressList);
							saveFailedMessages();
							setThreadState(STATE_MESSAGE_SENDING);
							return;
						}
						String subject=messageSendingList.get(0).getSubject();
						String text=messageSendingList.get(0).getContent();
						// Returns -1 when the whole batch failed, with every recipient in
						// cachedDesAddresses. Otherwise it returns the number of recipients the
						// server took, and only those are in cachedDesAddresses.
						int success=sendMessage(context, uuid, desAddresses, srcAddress, subject, text, attachments);
						if(success<0){
							int err=saveFailedMessages();
							if(err<0){
								setThreadState(STATE_UNKNOWN);
								return;
							}
							setThreadState(STATE_MESSAGE_SENDING);
							return;
						}
						// Removes the recipients the server took from messageSendingList. The rest
						// go through SMS next; if none remain, doSMSMessageSending returns to the
						// queue.
						int err=saveSuccessMessages();
						if(err<0){
							setThreadState(STATE_UNKNOWN);
							return;
						}
						setThreadState(STATE_SMS_MESSAGE_SENDING);
					}
				}
			}
		}
		
		private void doExit(){
			service.stopSelf();
		}

		private void setThreadState(int state){
			this.state=state;
		}
		
		private String getSMSContent(String address,String content){
			// Every "<img src .../>" tag becomes "@", so for example "hi<img src=\"a\"/>" becomes
			// "hi@". Without attachments that text is the SMS.
			String returnContent=content.replaceAll("<img src.*?/>", "@");
			try{
				int file_cnt=cachedAttachmentsJSONObject.getInt("numCount");
				if(file_cnt<=0){
					return returnContent;
				}
				// Only the first attachment decides the label: openUrlStr gives the location
				// string, url gives the picture string, and otherwise the extension of filePath is
				// used.
				JSONObject firstAttachment=cachedAttachmentsJSONObject.getJSONArray("attachments").getJSONObject(0);
				String ext;
				if(firstAttachment.has("openUrlStr")){
					ext=context.getResources().getString(R.string.file_ext_location);
				}else if(firstAttachment.has("url")){
					ext=context.getResources().getString(R.string.file_ext_picture);
				}else{
					ext=FileUtils.getFileExtA(firstAttachment.getString("filePath"));
				}
				String tag=cachedTagsMap.get(address);
				// The link is "\n[label]" followed by the index server URL, "/m/" and this
				// recipient's tag. Without a tag, or on a JSON error, the method returns null.
				if(tag!=null){
					returnContent+="\n["+ext+"]"+SystemEnvironment.getURL(SystemEnvironment.INDEX_SERVER)+"/m/"+tag;
					return returnContent;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		private String[] getAttachmentsForSend(JSONObject jsonObject){
			// Turns a stored attachments object into the string list that sendMessageAttachments
			// expects. Entries with openUrlStr, url or objectKey are passed on as
			// "@tag[json:attachment]" plus their JSON, so they are reused as they are. Entries
			// with only filePath are passed as a path to upload.
			try {
				if(!jsonObject.has("attachments")||!jsonObject.has("numCount")){
					return null;
				}
				JSONArray jsonArray=jsonObject.getJSONArray("attachments");
				int num=jsonObject.getInt("numCount");
				// A numCount that differs from the array length, a missing key, or an entry with
				// none of the known keys gives null, which later makes sendMessage fail the batch.
				if (num!=jsonArray.length()){
					return null;
				}
				String[] attachmentsStrList=new String[num];
				for(int i=0;i<num;i++){
					JSONObject attachmentJSONObject=jsonArray.getJSONObject(i);
					if(attachmentJSONObject.has("openUrlStr")||attachmentJSONObject.has("url")){
						attachmentsStrList[i]="@tag[json:attachment]"+attachmentJSONObject.toString();
					}else{
						if(attachmentJSONObject.has("objectKey")){
							attachmentsStrList[i]="@tag[json:attachment]"+attachmentJSONObject.toString();
						}else if(attachmentJSONObject.has("filePath")){
							attachmentsStrList[i]=attachmentJSONObject.getString("filePath");
						}else{
							return null;
						}
					}
				}
				return attachmentsStrList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		private int saveSuccessSMSMessages(){
			// Records a successful SMS for each address in cachedDesAddresses, which in the SMS
			// path is the single head recipient. The SMS goes into the system store with
			// cachedText and the cachedDate stamped by the receiver.
			int threadId=0;
			for (String address : cachedDesAddresses){
				// The index only advances when nothing is removed, because remove(i) shifts the
				// next element down to i and it would otherwise be skipped.
				for (int i=0;i<messageSendingList.size();){
					MyMessageItem3 item=messageSendingList.get(i);
					if(address.equals(item.getAddress())){
						threadId=item.getThreadId();

						//insert into sms message database
						ContentValues values=SMSMessageUtils.getContentValues(item.getAddress(), cachedDate, cachedText, 1, -1);
						SMSMessageUtils.insertSentSMSMessage(context, values);

						//update message database
						int numCount=getAttachmentsJSONObjectSize(cachedAttachmentsJSONObject);
						// With attachments, the local item is kept as the server copy: it gets the
						// uuid as sid, thread 0 and type 2. Without attachments the SMS copy
						// replaces it, so it is deleted. A count of -1 from a mismatch is treated
						// as no attachments.
						if(numCount>0){
							item.setSid(cachedUUID);
							item.setThreadId(0);
							item.setType(2);
							//dated one millisecond before the sent SMS
							item.setDate(cachedDate-1);
							item.setAttachments(cachedAttachmentsJSONObject);
							messageModel.updateMessage(item.get_id(), messageModel.getContentValues(item.getSid(),item.getThreadId(),item.getAddress(),item.getContactName(),item.getDate(),item.getSubject(),item.getContent(),item.getAttachments(),item.isRead(),item.getType()),null);
						}else{
							messageModel.deleteMessage(item.get_id(), null);
						}

						messageSendingList.remove(i);
					}else{
						i++;
					}
				}
				// Every item in the queue snapshot with the same address is also dropped, so
				// doMessageSending cannot pick it again.
				for (int i=0;i<messagesForSendList.size();){
					MyMessageItem3 item=messagesForSendList.get(i);
					if(address.equals(item.getAddress())){
						messagesForSendList.remove(i);
					}else{
						i++;
					}	
				}
			}
			// threadId is that of the last matched item, or 0 when nothing matched.
			sendFreshMessageBroadcast(threadId);
			sendFreshMessageBroadcast(cachedDesAddresses);	
			return 0;
		}
		
		private int saveSuccessMessages(){
			// Download rows are written for every recipient still in the batch, including those
			// about to get SMS. Only then are the server-reached recipients marked type 2 with the
			// shared uuid, the server date and the uploaded attachments.
			String desAddresses[]=new String[messageSendingList.size()];
			for(int i=0;i<messageSendingList.size();i++){
				desAddresses[i]=messageSendingList.get(i).getAddress();
			}
			saveAttachments(cachedUUID, cachedSrcAddress, desAddresses, cachedDate, cachedAttachmentsJSONObject);	
			// When the server took exactly one recipient, that item is saved under thread 0
			// instead of the batch's thread id. For example, a three-recipient thread where only
			// one is an app user stores that one item with thread 0.
			if(cachedDesAddresses.size()==1){
				setCachedThreadId(0);
			}
			for (String address : cachedDesAddresses){
				for (int i=0;i<messageSendingList.size();){
					MyMessageItem3 item=messageSendingList.get(i);
					if(address.equals(item.getAddress())){	
						item.setSid(cachedUUID);
						item.setThreadId(cachedThreadId);
						item.setType(2);
						item.setDate(cachedDate);
						item.setAttachments(cachedAttachmentsJSONObject);
						messageModel.updateMessage(item.get_id(), messageModel.getContentValues(item.getSid(),item.getThreadId(),item.getAddress(),item.getContactName(),item.getDate(),item.getSubject(),item.getContent(),item.getAttachments(),item.isRead(),item.getType()),null);
						messageSendingList.remove(i);
					}else{
						i++;
					}
				}
				for (int i=0;i<messagesForSendList.size();){
					MyMessageItem3 item=messagesForSendList.get(i);
					if(address.equals(item.getAddress())){
						messagesForSendList.remove(i);
					}else{
						i++;
					}	
				}
			}
			sendFreshMessageBroadcast(cachedThreadId);
			sendFreshMessageBroadcast(cachedDesAddresses);
			return 0;
		}
		
		private int saveFailedMessages(){
			// Marks each listed recipient's item as type 5 and keeps its other fields. Those
			// recipients are removed from the batch and from the queue snapshot, so they get no
			// SMS attempt.
			for (String address : cachedDesAddresses){
				for (int i=0;i<messageSendingList.size();){
					MyMessageItem3 item=messageSendingList.get(i);
					if(address.equals(item.getAddress())){
						item.setType(5);
						messageModel.updateMessage(item.get_id(), messageModel.getContentValues(item.getSid(),item.getThreadId(),item.getAddress(),item.getContactName(),item.getDate(),item.getSubject(),item.getContent(),item.getAttachments(),item.isRead(),item.getType()),null);
						messageSendingList.remove(i);
					}else{
						i++;
					}
				}
				for (int i=0;i<messagesForSendList.size();){
					MyMessageItem3 item=messagesForSendList.get(i);
					if(address.equals(item.getAddress())){
						messagesForSendList.remove(i);
					}else{
						i++;
					}	
				}
			}
			sendFreshMessageBroadcast(cachedDesAddresses);
			return 0;
		}
		
		/**
		 * Returns numCount only when it equals the array length. A mismatch or a missing key gives
		 * -1.
		 */
		private int getAttachmentsJSONObjectSize(JSONObject jsonObject){
			JSONArray jsonArray;
			try {
				jsonArray = jsonObject.getJSONArray("attachments");
				int num=jsonObject.getInt("numCount");
				if (num!=jsonArray.length()){
					return -1;
				}
				return num;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return -1;
		}
	
		/**
		 * Inserts one download row per attachment and returns how many inserts succeeded. Empty
		 * receivers, a null object, a missing "attachments" key or a count mismatch give 0.
		 */
		private int saveAttachments(String uuid, String sender, String[] receiversList, long date, JSONObject aJSONObject) {

			int insertedDownloads=0;

			if(receiversList==null||receiversList.length==0){
				return 0;
			}
			if(aJSONObject==null){
				return 0;
			}
			int receiverSize = receiversList.length;

			StringBuilder sb =new StringBuilder();
			// Receivers are joined with commas, for example {"a","b"} becomes "a,b", and stored in
			// every row.
			sb.append(receiversList[0]);
			for(int i=1;i<receiverSize;i++){
				sb.append(","+receiversList[i]);
			}
			String receiver=sb.toString();

			try{
				if(!aJSONObject.has("attachments")){
					return 0;
				}
				JSONArray jsonArray=aJSONObject.getJSONArray("attachments");
				int num=aJSONObject.getInt("numCount");
				if (num!=jsonArray.length()){
					return 0;
				}
				for(int i=0;i<jsonArray.length();i++){
					try {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String name=jsonObject.getString("name");
						String filePath=null;
						String thumbPath=null;
						String thumbnailKey=null;
						String objectKey;
						long length=-1;
						if(jsonObject.has("thumbPath")){
							thumbPath=jsonObject.getString("thumbPath");
						}
						if(jsonObject.has("thumbnailKey")){
							thumbnailKey=jsonObject.getString("thumbnailKey");
						}
						if(jsonObject.has("length")){
							length=jsonObject.getLong("length");
						}
						// The object key depends on the kind of attachment. A map gets its prefix
						// plus openUrlStr with length forced to -1, and a link gets "@[url]" plus
						// url. An uploaded file needs both objectKey and filePath, or the JSON
						// error skips just that entry.
						if(jsonObject.has("openUrlStr")){
							objectKey="@tag[url:map]"+jsonObject.getString("openUrlStr");
							length=-1;
						}else if(jsonObject.has("url")){
							objectKey="@[url]"+jsonObject.getString("url");
						}else{
							objectKey=jsonObject.getString("objectKey");
							filePath=jsonObject.getString("filePath");
						}
						ContentValues values=messageModel.getContentValues(uuid,sender,receiver,name,filePath,length,date,thumbPath,objectKey, thumbnailKey);
						int err=messageModel.insertDownload(values, null);
						if(err>=0){
							insertedDownloads++;
						}
					} catch (JSONException e) {
						// A bad entry is skipped while the remaining attachments are still saved.
						e.printStackTrace();
					}
				}
			} catch(JSONException e){
				e.printStackTrace();
			}
			return insertedDownloads;
		}
		
		private ArrayList<MyMessageItem3> getMessagesForSendByThreadId(int threadId){
			ArrayList<MyMessageItem3> messages=new ArrayList<MyMessageItem3>();
			// Thread 0 means the item is not grouped, so only the head is sent. Otherwise every
			// queued item with that id is taken in queue order, the head included.
			if(threadId==0){
				messages.add(messagesForSendList.get(0));
			}else{
				for(MyMessageItem3 message: messagesForSendList){
					if(message.getThreadId()==threadId){
						messages.add(message);
					}
				}
			}
			return messages;
		}
		
		private void sendSMSMessage(Context context, String desAddress, String text) {	
			// divideMessage splits text too long for one SMS. Empty text gives no parts and
			// nothing is sent, so smsSentState stays SENDING until the poll limit marks it failed.
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> divideMessage = smsManager.divideMessage(text);
			if (divideMessage.size() == 0) {
				return;
			}
			// Both fields must be set before sending, because the receiver counts each part's
			// callback down against them.
			smsPartsLeft = divideMessage.size();
			smsPartFailed = false;
			if (divideMessage.size() > 1) {
				ArrayList<PendingIntent> smsSentPIs = new ArrayList<PendingIntent>();
				ArrayList<PendingIntent> smsDeliveredPIs = new ArrayList<PendingIntent>();
				// sendMultipartTextMessage takes one sent and one delivered PendingIntent per
				// part, so both lists are built to the same length as the parts.
				for (int i = 0; i < divideMessage.size(); i++) {
					PendingIntent pi=PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT_BROADCAST), 0);
					smsSentPIs.add(pi);
					pi=PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIVERED_BROADCAST), 0);
					smsDeliveredPIs.add(pi);
				}
				smsManager.sendMultipartTextMessage(desAddress, null, divideMessage, smsSentPIs, smsDeliveredPIs);
				return;
			}
			PendingIntent smsSentPI = PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT_BROADCAST), 0);
			PendingIntent smsDeliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIVERED_BROADCAST), 0);
			smsManager.sendTextMessage(desAddress, null, divideMessage.get(0), smsSentPI, smsDeliveredPI);
		}

		/*
		 * @return successCount
		 */
		private int sendMessage(Context context, String uuid, String[] desAddresses, String srcAddress, String subject, String text, String[] attachments){
			// Sends one server message to all recipients in four steps: get an access key, upload
			// the attachments, post the body, then check which recipients the server can reach. If
			// any step fails and there were no attachments (a non-null empty array), it returns 0
			// with no successes, so every recipient falls back to SMS. With attachments, or with
			// unparseable ones (null), it returns -1 and every recipient is marked failed.
			ArrayList<String> successAddressList = null;
			int successCount=0;

			Log.i("YouX.in Messenger:SendMessageService","getting accessKey...");
			String accessKey=this.getAccessKey(context,srcAddress);
			if (accessKey == null){
				Log.i("YouX.in Messenger:SendMessageService","get accessKey failed");
				if(attachments!=null&&attachments.length==0){
					Log.i("YouX.in Messenger:SendMessageService","try to send SMS message");
					setCachedAttachmentsJSONObject(getEmptyJSONObject());
					setCachedDesAddresses(new ArrayList<String>());
					return 0;
				}
				Log.i("YouX.in Messenger:SendMessageService","send message failed");
				setCachedDesAddresses(getStringListFromVector(desAddresses));
				return -1;
			}

			Log.i("YouX.in Messenger:SendMessageService","sending attachments...");
			JSONArray attachmentsJSONArray = sendMessageAttachments(attachments, uuid, srcAddress, accessKey);
			if(attachmentsJSONArray==null){
				Log.i("YouX.in Messenger:SendMessageService","send attachments failed");
				if(attachments!=null&&attachments.length==0){
					Log.i("YouX.in Messenger:SendMessageService","try to send SMS message");
					setCachedAttachmentsJSONObject(getEmptyJSONObject());
					setCachedDesAddresses(new ArrayList<String>());
					return 0;
				}
				Log.i("YouX.in Messenger:SendMessageService","send message failed");
				setCachedDesAddresses(getStringListFromVector(desAddresses));
				return -1;
			}
			JSONObject attachmentsJSONObject = new JSONObject();
			try{
				Log.i("YouX.in Messenger:SendMessageService","creating jsonObject...");
				attachmentsJSONObject.put("attachments", attachmentsJSONArray);
				attachmentsJSONObject.put("numCount",attachmentsJSONArray.length());
			}catch(JSONException e){
				e.printStackTrace();
				Log.i("YouX.in Messenger:SendMessageService","create jsonObject failed");
				if(attachments!=null&&attachments.length==0){
					Log.i("YouX.in Messenger:SendMessageService","try to send SMS message");
					setCachedAttachmentsJSONObject(getEmptyJSONObject());
					setCachedDesAddresses(new ArrayList<String>());
					return 0;
				}
				Log.i("YouX.in Messenger:SendMessageService","send message failed");
				setCachedDesAddresses(getStringListFromVector(desAddresses));
				return -1;
			}

			Log.i("YouX.in Messenger:SendMessageService","sending message body...");
			StringBuilder sb=new StringBuilder();
			// Recipients are joined with commas, for example {"a","b","c"} becomes "a,b,c"; this
			// string is both the body's sendToStr and the checkUser query.
			sb.append(desAddresses[0]);
			for(int i=1;i<desAddresses.length;i++){
				sb.append(",");
				sb.append(desAddresses[i]);
			}
			String users=sb.toString();
			// The server answers with the message date as a number; a non-200 response or a
			// network error gives -1.
			long date = sendMessageBody(uuid, users, srcAddress, subject, text, attachmentsJSONObject.toString(), accessKey);
			if (date < 0){
				Log.i("YouX.in Messenger:SendMessageService","send message body failed");
				if(attachments!=null&&attachments.length==0){
					Log.i("YouX.in Messenger:SendMessageService","try to send SMS message");
					setCachedAttachmentsJSONObject(getEmptyJSONObject());
					setCachedDesAddresses(new ArrayList<String>());
					return 0;
				}
				Log.i("YouX.in Messenger:SendMessageService","send message failed");
				setCachedDesAddresses(getStringListFromVector(desAddresses));
				return -1;
			}

			Log.i("YouX.in Messenger:SendMessageService","checking user...");
			// The reply is a comma-separated list of ids in the same order as the recipients.
			String userIdStr = checkUser(users, accessKey);
			if (userIdStr == null){
				Log.i("YouX.in Messenger:SendMessageService","check user failed");
				if(attachments!=null&&attachments.length==0){
					Log.i("YouX.in Messenger:SendMessageService","try to send SMS message");
					setCachedAttachmentsJSONObject(getEmptyJSONObject());
					setCachedDesAddresses(new ArrayList<String>());
					return 0;
				}
				Log.i("YouX.in Messenger:SendMessageService","send message failed");
				setCachedDesAddresses(getStringListFromVector(desAddresses));
				return -1;
			}

			int addressesSize=desAddresses.length;
			String[] userIds=userIdStr.split(",");
			int userIdsSize=userIds.length;
			successCount=0;
			successAddressList = new ArrayList<String>();
			// With send_mms off, app users (id "0") get the SMS with the link too.
			boolean send_mms = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("send_mms", true);
			// Example with recipients {"YX:q","p1","p2"} and reply "5,0,7" while send_mms is on:
			// "YX:q" and "p1" count as successes. "p2" gets a tag and stays in the batch for SMS.
			// A reply shorter than the recipient list sends the missing ones to SMS too.
			for(int i=0;i<addressesSize;i++){
				if(desAddresses[i].startsWith("YX:")){
					successCount++;
					successAddressList.add(desAddresses[i]);
				}else if(i<userIdsSize&&userIds[i].equals("0")&&send_mms){
					successCount++;
					successAddressList.add(desAddresses[i]);
				}else{
					// The tag is the first 8 characters of the uuid followed by the recipient's
					// index; at index 2 it is those 8 characters plus "2".
					setTagToCachedMap(desAddresses[i], uuid.substring(0, 8)+i);
				}
			}
			// The server's date replaces the first item's date, and saveSuccessMessages stores it.
			setCachedDate(date);
			setCachedDesAddresses(successAddressList);
			Log.i("YouX.in Messenger:SendMessageService","successAddressList:"+successAddressList.toString());
			// From here on the cached attachments are the uploaded entries, which the save methods
			// and the SMS link text read.
			setCachedAttachmentsJSONObject(attachmentsJSONObject);
			return successCount;
		}
	
		private ArrayList<String> getStringListFromVector(String[] vector){
			// Copies the array into a new mutable list in the same order.
			ArrayList<String> strList=new ArrayList<String>();
			for (String str : vector){
				strList.add(str);
			}
			return strList;
		}
		
		private JSONObject getEmptyJSONObject(){
			// Same shape as the object initCache builds, but a JSON error gives null instead of an
			// error code.
			JSONObject jsonObject=new JSONObject();
			try {
				jsonObject.put("attachments", new JSONArray());
				jsonObject.put("numCount", 0);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject=null;
			}
			return jsonObject;
		}

		private JSONArray sendMessageAttachments(String[] attachmentsStrList, String uuid, String sender, String accessKey){
			// Uploads in order and stops at the first failure with null, so one bad attachment
			// fails the batch. A null input also gives null, and an empty input gives an empty
			// array.
			if (attachmentsStrList==null){
				return null;
			}
			JSONArray attachmentsJSONArray = new JSONArray();
			for(String attachmentStr : attachmentsStrList){
				JSONObject attachmentJSONObject = sendMessageAttachment(attachmentStr,uuid, sender, accessKey);
				if (attachmentJSONObject==null){
					return null;
				}
				attachmentsJSONArray.put(attachmentJSONObject);
			}
			return attachmentsJSONArray;
		}
		
		private String getAccessKey(Context context, String mobilePhone){
			// Up to three tries with no pause between them; each passes the "lastCheckUpdate" time
			// from USER_INFOS, which is 0 when that key is absent.
			SharedPreferences settins = context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE);
			long last = settins.getLong("lastCheckUpdate", 0);
			String accessKey = null;
			for(int i=0; i<3; i++){
				accessKey = SystemService.getAccessKey(mobilePhone, new Date(last));
				if(accessKey != null)
				{
					break;
				}
			}
			return accessKey;
		}
		
		private String getObjectKeyByMD5(String md5, String accessKey){
			// Asks the server for an existing object key for this MD5. The trimmed body is
			// returned on 200, and null on any other status or an I/O error; both timeouts are 5
			// seconds.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(SystemEnvironment.getURL(SystemEnvironment.GET_OBJECTKEY_BY_MD5_URL));
			httpPost.setParams(httpParameters);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();            
			nameValuePairs.add(new BasicNameValuePair("md5", md5));  	
			nameValuePairs.add(new BasicNameValuePair("accessKey", accessKey));  	
			try {
				UrlEncodedFormEntity urlEncodedFormEntity=new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				httpPost.setEntity(urlEncodedFormEntity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if(HttpStatus.SC_OK==httpResponse.getStatusLine().getStatusCode()){
					String returnValue = EntityUtils.toString(httpResponse.getEntity());
					return returnValue.trim();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		private int didUploadAttachment(String md5, String objectKey, String sender, String accessKey){	
			// Tells the server which key holds the file with this MD5; it returns 0 only on a 200
			// response and -1 otherwise.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(SystemEnvironment.getURL(SystemEnvironment.DID_UPLOAD_ATTACHMENT_URL));
			httpPost.setParams(httpParameters);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();            
			nameValuePairs.add(new BasicNameValuePair("md5", md5));  	
			nameValuePairs.add(new BasicNameValuePair("objectKey", objectKey));  	
			nameValuePairs.add(new BasicNameValuePair("sender", sender));  	
			nameValuePairs.add(new BasicNameValuePair("accessKey", accessKey));  	
			try {
				UrlEncodedFormEntity urlEncodedFormEntity=new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				httpPost.setEntity(urlEncodedFormEntity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if(HttpStatus.SC_OK==httpResponse.getStatusLine().getStatusCode()){
					return 0;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return -1;
		}

		private String getSignedPutUrl(File attachmentFile, String objectKey, String accessKey){
			// Asks the server for a signed PUT URL for objectKey and returns the trimmed body on
			// 200, or null otherwise.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(SystemEnvironment.getURL(SystemEnvironment.INDEX_GET_UPLOADURL_URL));
			httpPost.setParams(httpParameters);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();            
			nameValuePairs.add(new BasicNameValuePair("objectKey", objectKey));  	
			nameValuePairs.add(new BasicNameValuePair("accessKey", accessKey));  	
			try {
				UrlEncodedFormEntity urlEncodedFormEntity=new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				httpPost.setEntity(urlEncodedFormEntity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if(HttpStatus.SC_OK==httpResponse.getStatusLine().getStatusCode()){
					String returnValue = EntityUtils.toString(httpResponse.getEntity());
					return returnValue.trim();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		private String uploadAttachmentFile(String attachmentFilePath, String uuid, String sender, String accessKey){
			// Returns the object key holding the file, or null on any failure. A file the server
			// already knows by MD5 reuses its key without uploading. Otherwise the upload goes to
			// a signed URL, and both cases then register the MD5 and key.
			File attachmentFile = new File(attachmentFilePath);
			if(!attachmentFile.exists()){
				return null;
			}
			String md5=FileUtils.fileMD5(attachmentFile);
			String objectKey=getObjectKeyByMD5(md5,accessKey);
			// Both a failed lookup and a body of "null" lead to a fresh upload. The new key is
			// sender/uuid/file name, for example "s/u/a_1.jpg".
			if(objectKey==null||objectKey.equals("null")){
				objectKey=sender+"/"+uuid+"/"+attachmentFile.getName();
				String url = getSignedPutUrl(attachmentFile, objectKey, accessKey);
				int err=uploadFile(url,attachmentFile);
				if(err<0){
					return null;
				}
			}
			int err=didUploadAttachment(md5,objectKey,sender,accessKey);
			if(err<0){
				return null;
			}
			return objectKey;
		}
		
		private int uploadFile(String putUrl, File file){
			//no signed url was obtained
			if(putUrl==null){
				// Only a 200 reply to the PUT counts as uploaded; the client uses default
				// parameters instead of the 5-second timeouts set elsewhere.
				return -1;
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpPut httpput = new HttpPut(putUrl);
			HttpEntity reqEntity = new FileEntity(file, "binary/octet-stream");
			httpput.setEntity(reqEntity);
			httpput.setHeader("Content-Type", null);
			try{
				HttpResponse response = httpclient.execute(httpput);
				if(HttpStatus.SC_OK==response.getStatusLine().getStatusCode()){
					return 0;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return -1;
		}
		
		private JSONObject sendMessageAttachment(String attachmentStr,String uuid, String sender, String accessKey){
			// Builds the JSON for one attachment string in one of three forms. A map marker string
			// is split into name and openUrlStr, and a "@tag[json:attachment]" string is parsed as
			// it is. Anything else is a local file path, which is downsized, uploaded and given a
			// thumbnail.
			if (attachmentStr == null){
				return null;
			}
			try{
				JSONObject attachmentJSONObject=new JSONObject();
				if(attachmentStr.endsWith(".@tag[ext:map]")){
					// The marker suffix is removed, then the rest is split on "@tag[split:,]"; for
					// example "N@tag[split:,]U.@tag[ext:map]" gives name "N" and openUrlStr "U".
					String[] splitList = attachmentStr.replace(".@tag[ext:map]","").split("@tag\\[split\\:,\\]");
					String name=splitList[0];
					String openUrlStr=splitList[1];
					attachmentJSONObject.put("name", name);
					attachmentJSONObject.put("openUrlStr", openUrlStr);
					return attachmentJSONObject;
				}else if(attachmentStr.startsWith("@tag[json:attachment]")){
					attachmentStr=attachmentStr.replaceFirst("@tag\\[json\\:attachment\\]","");
					return new JSONObject(attachmentStr);
				}
				File attachmentFile=new File(attachmentStr);
				if(!attachmentFile.exists()){
					return null;
				}

				String srcFilePath;
				String dstFilePath;
				// These sizes, quality and compressSize are passed as they are to
				// FileUtils.createDownSample.
				int imageWidth=640;
				int imageHeight=480;
				int quality=30;
				int compressSize=40960;

				//downsize picture and upload
				srcFilePath=attachmentStr;
				// duplicate picks a name not yet in the attachment folder, so earlier copies of a
				// file with the same name are not overwritten.
				dstFilePath=duplicate(MyMessageService.ATTACHMENT_FOLDER+"/"+attachmentFile.getName());				
				FileUtils.createDownSample(srcFilePath, dstFilePath, imageWidth, imageHeight, quality, compressSize);
				// "+" is removed from the sender before it becomes part of the object key.
				String objectKey = uploadAttachmentFile(dstFilePath,uuid, sender.replaceAll("\\+", ""), accessKey);

				if (objectKey == null){
					return null;
				}

				File fdstFilePath=new File(dstFilePath);
				if(fdstFilePath.exists()){
					attachmentJSONObject.put("filePath",dstFilePath);
				}

				//create thumbnail and upload
				srcFilePath=attachmentStr;
				// The thumbnail is built from the original file, but it is named after the uuid
				// and the downsized copy's name.
				dstFilePath=MyMessageService.THUMBNAIL_FOLDER+"/"+uuid+"-"+fdstFilePath.getName()+".thumbnail.jpg";
				FileUtils.createThumbnail(srcFilePath, dstFilePath, 64, 64);
				File fdstFilePathAfterCreateThumbnail=new File(dstFilePath);
				String thumbnailKey=null;

				// The thumbnail is best effort. If it is missing or its upload fails, thumbnailKey
				// stays null, the key is left out, and the attachment still succeeds.
				if(fdstFilePathAfterCreateThumbnail.exists()){
					attachmentJSONObject.put("thumbPath",dstFilePath);
					thumbnailKey=uploadAttachmentFile(dstFilePath,uuid,sender.replaceAll("\\+", ""),accessKey);
				}

				//put attachments JSONObject
				attachmentJSONObject.put("objectKey", objectKey);
				// Name and length describe the downsized copy that was uploaded, not the original
				// file.
				attachmentJSONObject.put("name", fdstFilePath.getName());
				attachmentJSONObject.put("length", fdstFilePath.length());
				if(thumbnailKey!=null){
					attachmentJSONObject.put("thumbnailKey", thumbnailKey);
				}
				return attachmentJSONObject;
			}catch(JSONException e){
				e.printStackTrace();
			}
			return null;
		}

		private long sendMessageBody(String uuid, String sendToStr, String sender, String subject, String content, String attachments, String accessKey){		
			// Posts the message as a form. The timeouts are 30 seconds instead of the 5 used for
			// the smaller calls, and a 200 body is parsed as the message date.
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(SystemEnvironment.getURL(SystemEnvironment.INDEX_POST_URL));
			httpPost.setParams(httpParameters);       
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();          
			nameValuePairs.add(new BasicNameValuePair("UUID", uuid));  		
			nameValuePairs.add(new BasicNameValuePair("sender", sender));  		
			nameValuePairs.add(new BasicNameValuePair("subject", subject));  		
			nameValuePairs.add(new BasicNameValuePair("content", content)); 
			nameValuePairs.add(new BasicNameValuePair("sendToStr", sendToStr));     
			nameValuePairs.add(new BasicNameValuePair("attachments", attachments));     
			nameValuePairs.add(new BasicNameValuePair("accessKey", accessKey));          
			try { 
				UrlEncodedFormEntity urlEncodedFormEntity=new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				httpPost.setEntity(urlEncodedFormEntity);
				HttpResponse httpResponse = httpClient.execute(httpPost);    		    			             		  
				if(HttpStatus.SC_OK==httpResponse.getStatusLine().getStatusCode()){
					String returnValue = EntityUtils.toString(httpResponse.getEntity());
					return Long.parseLong(returnValue.trim());
				}    
			}catch (UnsupportedEncodingException e) {    
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return -1;
		}

		private String checkUser(String users, String accessKey){		
			// Recipients and access key go in the query string with an empty POST, and only the
			// recipient list is URL-encoded; the trimmed body is returned on 200.
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			try {
				HttpPost httpPost = new HttpPost(SystemEnvironment.getURL(SystemEnvironment.INDEX_CHECK_MOBILEPHONES_URL)+"?mobilePhones="+URLEncoder.encode(users, "UTF-8")+"&accessKey="+accessKey);  
				httpPost.setParams(httpParameters);           	  
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if(HttpStatus.SC_OK==httpResponse.getStatusLine().getStatusCode()){
					String returnValue = EntityUtils.toString(httpResponse.getEntity());
					return returnValue.trim();
				}        
			} catch (UnsupportedEncodingException e) {    
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}	
		
		private String duplicate(String toFile) {
			// Returns the first path that does not exist. It adds "_1" to a name without a numeric
			// suffix and otherwise raises that suffix, so "pic.jpg" becomes "pic_1.jpg" and then
			// "pic_2.jpg". A name with no dot, or with a dot only at the start, keeps no
			// extension, so ".x" becomes ".x_1".
			String tmp = toFile;
			while(true){
				if (!(new File(tmp).exists())) {
					break;
				}
				File f = new File(tmp);
				String name = f.getName();
				int pos = name.lastIndexOf(".");
				if (pos <= 0) {
					pos = name.length();
				}
				String onewithoutext = name.substring(0,pos);
				String ext = name.substring(pos);
				String path = f.getParent();
				if (!path.endsWith(File.separator)) {
					path += File.separator;
				}
				if (onewithoutext.matches("^.*_\\d+$")) {
					pos = onewithoutext.lastIndexOf("_");
					Long num = Long.parseLong(onewithoutext.substring(pos + 1)) + 1;
					onewithoutext = onewithoutext.substring(0,pos + 1) + num.toString();
				} else {
					onewithoutext += "_1";
				}
				tmp = path + onewithoutext + ext;
				
			}
			return tmp;
		}			
	}
	
	/**
	 * Runs on the main thread and turns each SMS part's sent result into a part state on the
	 * worker. Result codes not listed are ignored, which leaves the part uncounted until the
	 * worker's poll limit ends the wait.
	 */
	private class SMSSentReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(SendMessageThread.SMS_SENT_BROADCAST)){
				int resultCode=getResultCode();
				switch (resultCode) {
				case Activity.RESULT_OK:
					Log.i("YouX.in Messenger:SendMessageService","SMS sent OK");
					// The date is set before the part state, so the SMS date is already in place
					// when the worker sees SUCCESS; for a multipart SMS the last successful part's
					// time is kept.
					sendMessageThread.setCachedDate(new Date().getTime());
					sendMessageThread.setSMSPartSentState(SendMessageThread.STATE_SMS_STATE_SUCCESS);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Log.i("YouX.in Messenger:SendMessageService","SMS sent generic failure");
					sendMessageThread.setSMSPartSentState(SendMessageThread.STATE_SMS_STATE_FAILED);
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.i("YouX.in Messenger:SendMessageService","SMS sent no service");
					sendMessageThread.setSMSPartSentState(SendMessageThread.STATE_SMS_STATE_FAILED);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Log.i("YouX.in Messenger:SendMessageService","SMS sent null pdu");
					sendMessageThread.setSMSPartSentState(SendMessageThread.STATE_SMS_STATE_FAILED);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Log.i("YouX.in Messenger:SendMessageService","SMS sent radio off");
					sendMessageThread.setSMSPartSentState(SendMessageThread.STATE_SMS_STATE_FAILED);
					break;
				default:
					break;
				}
			}
		}
	}
}
