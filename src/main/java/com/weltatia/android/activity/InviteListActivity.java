/*
 * Shows the invite screen, with a custom back-title bar over an InviteListView, and turns a tap on
 * one of the list's rows into a share action. onCreate fills the list through getContents and
 * hands it the callback built by getIClickItem. That callback picks an action by list position:
 * the contact picker, an email send intent, or a YouXWebViewActivity page that loads a share URL
 * for Sina Weibo, Renren or Douban. The back label just finishes the activity.
 */
package com.weltatia.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.controller.activity.YouXWebViewActivity;

import java.net.URLEncoder;

public class InviteListActivity extends Activity {  
	private InviteListView listview;
	private TextView textTitle;
	private TextView textBack;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化窗口
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.invitelist);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.back_title);
        
        //设置标题
        textTitle=(TextView)this.findViewById(R.id.back_title_text);
        textTitle.setText(getResources().getString(R.string.more_invite));
        textBack=(TextView)this.findViewById(R.id.back_title_back);
        
        //设置按键
        textBack.setOnClickListener(this.textBackButtonClicked);
        
        listview=(InviteListView)this.findViewById(R.id.invitelist_listview);
        // The list's item listener calls this callback with no null check, so it must be set here
        // before any row can be tapped.
        listview.setOnClickListItem(this.getIClickItem());
        listview.getContents(this);        
    }
    
    private View.OnClickListener textBackButtonClicked = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			InviteListActivity.this.finish();
		}
    	
    };
    
    private InviteListView.IClickItem getIClickItem(){
    	return new InviteListView.IClickItem(){

			@Override
			public void onClick(int position, int type, Object item) {
				String content_value = getResources().getString(R.string.invite_content);
				String url_value = "http://app-host.example/m/faq.htm";
				String title_value = getResources().getString(R.string.invite_title);
				// InviteListView reports type 0 for every tap it forwards, so each tap reaches the
				// switch; positions 0 and 3 fall through to default.
				if(type == 0){
					switch(position){
					case 2:
						// 邮件
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("plain/text");
						intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_content));
 						startActivity(intent);
 						break;
					case 1:
						//选择联系人
						Intent newIntent=new Intent(InviteListActivity.this,InviteContactsSelectorActivity.class);
						InviteListActivity.this.startActivity(newIntent);
						break;
					case 4:						
						//新浪微博使用网页分享
						Intent newIntent2 = new Intent(InviteListActivity.this,YouXWebViewActivity.class);
						// URLEncoder turns spaces into '+', so for example "join us" is sent as
						// join+us in the title parameter.
						newIntent2.putExtra("url", "http://v.t.sina.com.cn/share/share.php?title=" + URLEncoder.encode(content_value));
						newIntent2.putExtra("title", InviteListActivity.this.getResources().getString(R.string.more_invite));
					    InviteListActivity.this.startActivity(newIntent2);
 						break;
					case 5:
						//人人网使用网页分享
						Intent newIntent3 = new Intent(InviteListActivity.this,YouXWebViewActivity.class);
						// url_value is appended as is, while only the title is URL-encoded; both
						// web share pages show the same more_invite screen title.
						newIntent3.putExtra("url", "http://share.renren.com/share/buttonshare.do?link=" + url_value + "&title=" + URLEncoder.encode(title_value));
						newIntent3.putExtra("title", InviteListActivity.this.getResources().getString(R.string.more_invite));
					    InviteListActivity.this.startActivity(newIntent3);
 						break;
					case 6:
						//豆瓣网使用webview方式实现
						Intent newIntent4 = new Intent(InviteListActivity.this,YouXWebViewActivity.class);
						newIntent4.putExtra("url", "http://www.douban.com/recommend/?url=" + url_value + "&title=" + URLEncoder.encode(content_value));
						newIntent4.putExtra("title", InviteListActivity.this.getResources().getString(R.string.more_invite));
					    InviteListActivity.this.startActivity(newIntent4);
 						break;
 					default:
 						break;
					}
				}
			}    		
    	};
    }

 }
