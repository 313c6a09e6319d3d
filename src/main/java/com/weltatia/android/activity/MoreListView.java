/*
 * Presents a fixed eight-row menu whose labels and icons are built in init, which both
 * constructors call, and whose taps open other screens. MenuAdapter draws each row from the shared
 * menus list. The item listener maps the tapped position to an action. Invite, about and plugins
 * start their activity from context. Help and blog open YouXWebViewActivity with a url and a title
 * extra. Account, settings and feedback work through the activity given by setActivity.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.controller.activity.YouXWebViewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed "more" menu whose rows open the account, invite, settings, help, blog, feedback, about and
 * plugins screens.
 */
public class MoreListView extends ListView {
	private Context context = null;
	/**
	 * The order of entries here is the position order that the click listener's switch relies on,
	 * from index 0 for my account through index 7 for plugins.
	 */
	private List<MyMenu> menus = new ArrayList<MyMenu>();
	private Activity activity;
	
	public MoreListView(Context context) {
		super(context);
		this.context = context;
		this.init();
	}

	public MoreListView(Context context,AttributeSet attr) {
		super(context,attr);
		this.context = context;
		this.init();
	}
	
	/**
	 * The constructors only receive a Context, so the hosting activity has to be passed in
	 * separately here after the view is created.
	 */
	public void setActivity(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * This runs from the constructors only after context is assigned, since every label is read
	 * from context's resources and the adapter is built on this list.
	 */
	public void init(){
		menus.add(new MyMenu(context.getResources().getString(R.string.more_myaccount),R.drawable.my_account));
		menus.add(new MyMenu(context.getResources().getString(R.string.more_invite),R.drawable.invite));
		menus.add(new MyMenu(context.getResources().getString(R.string.more_setting),R.drawable.setting));
		menus.add(new MyMenu(context.getResources().getString(R.string.more_help),R.drawable.help));
		menus.add(new MyMenu(context.getResources().getString(R.string.more_blog),R.drawable.twitter));
		menus.add(new MyMenu(context.getResources().getString(R.string.more_suggest),R.drawable.suggest));
		menus.add(new MyMenu(context.getResources().getString(R.string.more_about),R.drawable.about));
		menus.add(new MyMenu(context.getResources().getString(R.string.more_plugin),R.drawable.plugins));
		// The adapter and the switch below both depend on the eight entries above being added
		// first and in this order.
		this.setAdapter(new MenuAdapter(context,R.layout.more_menuitem,menus));
		this.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> av, View v, int i, long l) {
				switch(i){
					case 0:
						// Rows 0, 2 and 5 go through activity, so setActivity must be called
						// before they can be tapped. Request codes INTENT_MYACCOUNT_RESET and
						// INTENT_PREFERENCES let the activity tell the results apart in onActivityResult.
						Intent intent0=new Intent(context,MyAccountActivity.class);
						//Activity向本Activity返回值
						activity.startActivityForResult(intent0,MainActivity3.INTENT_MYACCOUNT_RESET);
						break;
					case 1:
						//邀请列表
						Intent intent=new Intent(context,InviteListActivity.class);
						context.startActivity(intent);
						break;					
					case 2:
						//设置
						Intent intent1=new Intent(context,PreferencesActivity.class);
						activity.startActivityForResult(intent1, MainActivity3.INTENT_PREFERENCES);
						break;
					case 3:
						//帮助
						Intent intent2 = new Intent(context,YouXWebViewActivity.class);
						intent2.putExtra("url", "http://app-host.example/m/faq.htm");
						intent2.putExtra("title", MoreListView.this.getResources().getString(R.string.more_help));
						context.startActivity(intent2);
						break;
					case 4:
						//微博
						Intent intent3 = new Intent(context,YouXWebViewActivity.class);
						intent3.putExtra("url", "http://t.sina.com/app_account");
						intent3.putExtra("title", MoreListView.this.getResources().getString(R.string.more_blog));
						context.startActivity(intent3);
						break;
					// showDialog hands DIALOG_MORELIST_CONTACT_US to the activity's onCreateDialog,
					// which must build that dialog.
					case 5:
						//意见反馈
						activity.showDialog(MainActivity3.DIALOG_MORELIST_CONTACT_US);
						break;
					case 6:
						//关于
						Intent intent4 = new Intent(context,AboutUsActivity.class);
						context.startActivity(intent4);
						break;
					case 7:
						// plugins
						Intent intent5 = new Intent(context,PluginsActivity.class);
						context.startActivity(intent5);
						break;
					default:
						break;
				}
			}
		});
	}
	
	/**
	 * Holds one row's label text and the drawable resource id of its icon.
	 */
	class MyMenu{
		public String name = null;
		public int icon = 0;
		public MyMenu(String name,int icon){
			this.name = name;
			this.icon = icon;
		}
	}
	
	/**
	 * The list passed to super is the same menus list that getView reads, so the adapter's count
	 * and the lookup by position always agree.
	 */
	private class MenuAdapter extends ArrayAdapter<MyMenu>{
		public MenuAdapter(Context context,int rid,List<MyMenu> menus){
			super(context,rid,menus);
		}
		
		@Override
		public View getView(int position,View convertView,ViewGroup parent){
			// Each call inflates a new more_menuitem view rather than reusing convertView, then
			// fills its icon and label from the entry at that position.
			MyMenu menu = MoreListView.this.menus.get(position);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.more_menuitem, null);
	        ImageView icon = (ImageView)view.findViewById(R.id.more_menuitem_icon);
	        TextView name = (TextView)view.findViewById(R.id.more_menuitem_name);
	        icon.setImageResource(menu.icon);
	        name.setText(menu.name);
	        return view;
		}
	}
	
}
