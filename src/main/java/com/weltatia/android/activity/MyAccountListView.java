/*
 * A ListView that shows account actions in two captioned sections: change info (avatar, nickname)
 * and manage account (delete, reset). getContents must be called with the hosting activity,
 * because header views are inflated from it. It fills a SectionedAdapter with one StringAdapter
 * per section and posts a message so the adapter is attached from the handler. Each row stores its
 * label as its tag, and a tap passes that label to the IClickItem listener.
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

public class MyAccountListView extends ListView {
	
	private Context context;
	private Activity activity;
	
	/**
	 * Row labels for each section, rebuilt on every getContents call.
	 */
	private ArrayList<String> changeInfoArray;
	private ArrayList<String> manageArray;
	
	/**
	 * Must be set through setOnClickListItem before any row is tapped, because the click handler
	 * calls it directly.
	 */
	private IClickItem iClickItem = null;
	
	public MyAccountListView(Context context) {
		super(context);
		this.context=context;
		init();
	}
	
	public MyAccountListView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context=context;
		init();
	}
	
	private void init() {
		this.setOnItemClickListener(onMyListItemClicked);
	}
	
	public void setOnClickListItem(IClickItem iClickItem) {
		this.iClickItem = iClickItem;
	}
	
	public interface IClickItem {
		/**
		 * position is the list position reported by the ListView, section is always 0 from this
		 * view's handler, and obj is the tapped row's label.
		 */
		public void onClick(int position, int section, Object obj);
	}
	
	private OnItemClickListener onMyListItemClicked = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header views built here get no tag, so only StringAdapter rows, tagged with their
			// label, reach the listener.
			if(view.getTag() instanceof String) {
				iClickItem.onClick(position, 0, (String)view.getTag());
			}
		}
		
	};

	public void getContents(Activity _activity) {
		this.activity = _activity;
		
		changeInfoArray = new ArrayList<String>();
		changeInfoArray.add(getResources().getString(R.string.myaccount_changeavatar));
		changeInfoArray.add(getResources().getString(R.string.myaccount_changenickname));
		manageArray = new ArrayList<String>();
		manageArray.add(getResources().getString(R.string.myaccount_delete));
		manageArray.add(getResources().getString(R.string.myaccount_reset));
			
		// Each caption is passed to getHeaderView as the header text above its adapter's rows.
		this.sectionedAdpater.putSection
			(getResources().getString(R.string.myaccount_section_changeinfo), 
					new StringAdapter(this.context, R.layout.myaccount_list_control, changeInfoArray));
		this.sectionedAdpater.putSection
			(getResources().getString(R.string.myaccount_section_manageaccount), 
					new StringAdapter(this.context, R.layout.myaccount_list_control, manageArray));
		
		// The adapter is attached from the handler rather than directly; action 1 is the only
		// value handleMessage acts on.
		Message msg = ActionHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("action", 1);
		msg.setData(b);
		ActionHandler.sendMessage(msg);
	}
	
	private class StringAdapter extends ArrayAdapter<String> {
		List<String> items;
		
		public StringAdapter(Context context, int rid, List<String> items) {
			super(context, rid, items);
			this.items=items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh, ignoring convertView, and tagged with its label so the
			// click handler can read it back.
			LayoutInflater layoutInflater = (LayoutInflater) MyAccountListView.this.context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.myaccount_list_control, null);
			
			String item = items.get(position);
			TextView textview = (TextView) view.findViewById(R.id.myaccount_list_control_text);
			textview.setText(item);
			view.setTag(item);
			
			return view;
		}
	}
	
	private SectionedAdapter sectionedAdpater = new SectionedAdapter() {
		@Override
		protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
			TextView result = (TextView) convertView;
			
			// A recycled header is reused when given; otherwise it is inflated from the activity
			// passed to getContents, so that call must come first.
			if(convertView == null) {
				result = (TextView) activity.getLayoutInflater().inflate(R.layout.header, null);
			}
			
			result.setText(caption);
			return result;
		}
	};
	
	private final Handler ActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			if (b.getInt("action") == 1) {
				MyAccountListView.this.setAdapter(MyAccountListView.this.sectionedAdpater);
			}
		}
	};

}
