/*
 * Builds the invite menu as a ListView with two captioned sections, one for sending to friends by
 * SMS or email and one for sharing to three blogs, and forwards row taps to an IClickItem.
 * getContents must run once after construction. It stores the activity used to inflate headers,
 * fills both string lists, registers them with the SectionedAdapter and posts a message so
 * ActionHandler attaches that adapter on a later pass of the message loop. A tap reaches the
 * callback only when the row's tag is a String, which StringAdapter sets on each item row.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.view.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;

public class InviteListView extends ListView {
	private Context context;
	private Activity activity;
	private ArrayList<String> sendToFriendsArray;
	private ArrayList<String> shareToBlogsArray;
	private IClickItem iClickItem;
	
	private AdapterView.OnItemClickListener onListItemClicked = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> av, View v, int i, long l) {
			// Header views from getHeaderView are never tagged, so this check lets only item rows
			// through. Position i is counted over the whole sectioned list, and type is always 0.
			if(v.getTag() instanceof String){
				iClickItem.onClick(i, 0, (String)v.getTag());
			}
		}
	};
	
	public InviteListView(Context context) {
		super(context);
		this.context = context;
		init();
	}
    
	public InviteListView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		init();
	}    
	
    private void init(){    	
    	this.setOnItemClickListener(onListItemClicked);    	
    }
    
    /**
     * activity is set first because getHeaderView uses it, and the adapter is attached only after
     * this method posts its message, so no header can be requested before then.
     */
    public void getContents(Activity activity){
    	this.activity = activity;
    	// 设置发送到朋友的列表
    	sendToFriendsArray = new ArrayList<String>();
    	sendToFriendsArray.add(getResources().getString(R.string.invite_by_sms));
    	sendToFriendsArray.add(getResources().getString(R.string.invite_by_email));
    	
    	// 设置发送到博客的列表
    	shareToBlogsArray = new ArrayList<String>();
    	shareToBlogsArray.add(getResources().getString(R.string.invite_by_sina));
    	shareToBlogsArray.add(getResources().getString(R.string.invite_by_renren));
    	shareToBlogsArray.add(getResources().getString(R.string.invite_by_douban));
    	
    	// 设置一个sectionedAdapter
    	sectionedAdpater.putSection(getResources().getString(R.string.invite_section_send), new StringAdapter(context, R.layout.myaccount_list_control, sendToFriendsArray));
    	sectionedAdpater.putSection(getResources().getString(R.string.invite_section_share), new StringAdapter(context, R.layout.myaccount_list_control, shareToBlogsArray));
    	
    	// 延迟设置adapter
    	Message msg = ActionHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("action", 1);
        msg.setData(b);
        ActionHandler.sendMessage(msg);
    }

	public void setOnClickListItem(IClickItem iClickItem){
		this.iClickItem = iClickItem;
	}
    
    public interface IClickItem{
    	void onClick(int position, int type, Object item);
    }
    
	private class StringAdapter extends ArrayAdapter<String>{
		List<String> items;
		
		public StringAdapter(Context context, int rid,
				List<String> items) {
			super(context, rid, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A new row is inflated on every call instead of reusing convertView. The item text is
			// also stored as the tag that onListItemClicked checks.
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.myaccount_list_control, null);
			
			String item = items.get(position);
					
			// 印射控件
			TextView textview = (TextView) view.findViewById(R.id.myaccount_list_control_text);
			textview.setText(item);
			
			// 将此类中添加想tag中
			view.setTag(item);
			return view;
		}
	}	   
	
	private SectionedAdapter sectionedAdpater = new SectionedAdapter(){
		@Override
		protected View getHeaderView(String caption, int index,
				View convertView, ViewGroup parent) {
			// convertView is reused only when one is given; otherwise a fresh header is inflated.
			// Both casts assume the header layout's root is a TextView.
			TextView result = (TextView) convertView;

			if (convertView == null) {
				result = (TextView) activity.getLayoutInflater().inflate(R.layout.header, null);
			}
			result.setText(caption);
			return (result);
		}
	};	
	
	/**
	 * Created with no Looper argument, the handler is bound to the thread that constructs the
	 * view, so setAdapter runs on that thread. Only action 1 is acted on; any other value is
	 * ignored.
	 */
	private final Handler ActionHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			int action = b.getInt("action");
			
			// 设置adapter
			if (action == 1){
				InviteListView.this.setAdapter(sectionedAdpater);
			}
		}
	}; 	
}
