/*
 * Reacts to incoming SMS broadcasts by posting a notification for each received message. Every
 * onReceive opens fresh contact and message database adapters, wires them into the models and
 * closes them at the end, so no database state outlives a single broadcast. For each message the
 * sender address is formatted, the raw and formatted pair is stored through MessageModel, and the
 * notification text uses the contact's name when one matches the formatted number, or the number
 * itself otherwise.
 */
package com.weltatia.android.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.weltatia.android.R;
import com.weltatia.android.db.MyMessageDataBaseAdapter;
import com.weltatia.android.db.adapter.ContactDBAdapter;
import com.weltatia.android.model.ContactModel;
import com.weltatia.android.model.MessageModel;
import com.weltatia.android.utils.NotificationController;
import com.weltatia.android.utils.PhoneNumberFormater;

public class SMSReceivedReceiver extends BroadcastReceiver {

	private ContactModel contactModel;
	private MyMessageDataBaseAdapter messageDBAdapter;
	private ContactDBAdapter contactDBAdapter;
	private MessageModel messageModel;
	
	/**
	 * Compared against the incoming action, so any other broadcast delivered here only opens and
	 * closes the adapters.
	 */
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	@Override
	public void onReceive(Context context, Intent intent) {
		initDBAdapters(context);
		openDBAdapters();
		initModels(context);
		
		//---get the SMS message passed in---
        if ((intent.getAction().equals(SMS_RECEIVED))) {
        	 Bundle intentExtras = intent.getExtras();
             if (intentExtras != null)
             {
                 // Each element of the pdus extra is the raw bytes of one message part and becomes
                 // one SmsMessage here.
                 Object[] pdus = (Object[]) intentExtras.get("pdus");
                 SmsMessage[] msg=new SmsMessage[pdus.length];
                 for(int i = 0;i<pdus.length;i++){
                     msg[i]=SmsMessage.createFromPdu((byte[]) pdus[i]);
                 }
                 
                 // A notification is posted per PDU, so a message arriving in several parts yields
                 // one notify call for each part, all with the same formatted number.
                 for(SmsMessage currMsg:msg)
                 {
                	 String senderNumber=currMsg.getDisplayOriginatingAddress();
                	 String number=PhoneNumberFormater.format(senderNumber, context);
                	 updateMapForFormat(currMsg.getDisplayOriginatingAddress(),number);
                 	
	             	 // A null name means no contact matched, which switches the text to the
	             	 // formatted number.
	             	 String contactName=contactModel.getContactNameByFormattedNumber(number, null);
	             	 
	             	 String messageStr;
	             	 if(contactName!=null)
	             	 {
	             		 messageStr=contactName+" "+context.getResources().getString(R.string.fresh_news_notification);
	             	 }else
	             	 {
	             		 messageStr=number+" "+context.getResources().getString(R.string.fresh_news_notification);
	             	 }
	             	 
	             	 NotificationController.notify(context, number, messageStr);
                 }
             }                        
        }
        
        // Reached for every broadcast, matching the open at the top of onReceive.
        closeDBAdapters();
	}

	private void initDBAdapters(Context context)
	{
		contactDBAdapter=new ContactDBAdapter(context);
		messageDBAdapter=new MyMessageDataBaseAdapter(context);
	}
	
	private void openDBAdapters()
	{
		contactDBAdapter.open();
		messageDBAdapter.open();
	}
	
	private void closeDBAdapters()
	{
		contactDBAdapter.close();
		messageDBAdapter.close();
	}
	
	private void initModels(Context context)
	{
		contactModel=new ContactModel(context);
		contactModel.init(contactDBAdapter);
		
		messageModel=new MessageModel(context);
		messageModel.init(messageDBAdapter);
	}
	
	private void updateMapForFormat(String senderNumber,String formattedNumber)
	{
		ContentValues initialValues=messageModel.getContentValues(senderNumber, formattedNumber, 1);
		messageModel.updateMapForFormat(initialValues, null);
	}
}
