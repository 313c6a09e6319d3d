/*
 * Operations a plugin implements: playing or opening URLs, friend actions and sending messages.
 */
package com.weltatia.android.service;

public interface IPlugin {

	void play (String url);
	
	void addFriend ();
	
	boolean isFriend ();
	
	void requireSendMessage (String number, String message);
	
	void sendMessage (String message);
	
	void openUrl (String url);
}
