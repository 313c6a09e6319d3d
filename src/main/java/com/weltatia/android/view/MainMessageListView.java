/*
 * Shows message conversations as a list kept newest first; each row shows a name (with a count
 * when above one), the content, a display date, an unread badge and a rounded avatar. init must be
 * called first: it creates the adapter over an empty list and routes taps and long presses to the
 * caller's IClickItem together with the row's item. addItem and addItems append and then re-sort
 * by date, removal works by thread id or by address, and IStatus, when given, is called once the
 * change is done. None of these refresh the rows, so callers follow them with
 * notifyDataSetChanged.
 */
package com.weltatia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import com.weltatia.android.po.MainMessageListItem;
import com.weltatia.android.utils.BitmapUtils;
import com.weltatia.android.utils.DateUtils;
import com.weltatia.android.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMessageListView extends ListView {
	public interface IClickItem {
		public void onClicked(int position, Object data);

		public void onLongClicked(int position, Object data);
	}

	/**
	 * Optional completion callback for list edits, called synchronously right after the change on
	 * the caller's thread.
	 */
	public interface IStatus {
		public void onComplete();
	}

	private Context context;
	private MainMessageAdapter listAdapter;
	private IClickItem iClickItem;

	private OnItemClickListener onItemClicked = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			iClickItem.onClicked(position, listAdapter.get(position));
		}
	};

	private OnItemLongClickListener onItemLongClicked = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			iClickItem.onLongClicked(position, listAdapter.get(position));
			return true;
		}
	};

	/**
	 * Sorts by date in descending order so the newest item comes first; equal dates compare as 0.
	 */
	private Comparator<MainMessageListItem> dateComparator = new Comparator<MainMessageListItem>() {

		@Override
		public int compare(MainMessageListItem a, MainMessageListItem b) {
			if (a.getDate() > b.getDate()) {
				return -1;
			}
			if (a.getDate() == b.getDate()) {
				return 0;
			}
			return 1;
		}
	};

	private class MainMessageAdapter extends ArrayAdapter<MainMessageListItem> {
		private Context context;
		private List<MainMessageListItem> items;
		private Map<String, Drawable> drawablesMap;
		private SimpleDateFormat dayFormat;
		private SimpleDateFormat monthFormat;
		/**
		 * Badge icons indexed by unread count. Index 0 is a placeholder because a count of 0 hides
		 * the badge, and counts above 10 use the last icon.
		 */
		private int[] notReadCountIconResouces = {-1, R.drawable.sms1, R.drawable.sms2, R.drawable.sms3, R.drawable.sms4, R.drawable.sms5, R.drawable.sms6, R.drawable.sms7, R.drawable.sms8, R.drawable.sms9, R.drawable.sms10};
		
		public MainMessageAdapter(Context context, int textViewResourceId, List<MainMessageListItem> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.items = objects;
			this.drawablesMap = new HashMap<String, Drawable>();
			// Both formats are built once per adapter and passed to DateUtils.getDisplayDate for
			// every row; the second pattern comes from a string resource.
			this.dayFormat = new SimpleDateFormat("HH:mm");
			this.monthFormat = new SimpleDateFormat(context.getResources().getString(R.string.message_item_date_format));
		}

		public MainMessageListItem get(int position) {
			return this.items.get(position);
		}

		public void sortList(Comparator<MainMessageListItem> comparator) {
			Collections.sort(items, comparator);
		}

		@Override
		public void add(MainMessageListItem object) {
			items.add(object);
		}

		public void add(int index, MainMessageListItem object) {
			items.add(index, object);
		}

		public void remove(int index) {
			items.remove(index);
		}

		/**
		 * Removes only the first item with this thread id and does nothing if none matches.
		 */
		public void removeByThreadId(int threadId) {
			for (int index = 0; index < items.size(); index++) {
				MainMessageListItem item = items.get(index);
				if (item.getThreadId() == threadId) {
					items.remove(index);
					break;
				}
			}
		}

		/**
		 * Looks only at items whose thread id is 0 and removes the first one that lists the
		 * address among its addresses; items with a thread id are logged and skipped.
		 */
		public void removeByAddress(String address) {
			Log.i("SampleApp:MainMessageListView", "remove item from items[address]:" + address + " start!");
			for (int index = 0; index < items.size(); index++) {
				MainMessageListItem item = items.get(index);
				if (item.getThreadId() == 0) {
					String[] addresses = item.getAddresses();
					for (String addr : addresses) {
						if (addr.equals(address)) {
							Log.i("SampleApp:MainMessageListView", "items[" + index + "] removed");
							items.remove(index);
							return;
						}
					}
				} else {
					Log.i("SampleApp:MainMessageListView", "items[" + index + "] thread id:" + item.getThreadId());
				}
			}
			Log.i("SampleApp:MainMessageListView", "no item removed");
		}

		@Override
		public void clear() {
			items.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MainMessageAdapterHolder holder;

			if (convertView == null) {
				holder = new MainMessageAdapterHolder();
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.messageitem, null);
				holder.setNameTextView((TextView) convertView.findViewById(R.id.messageitem_displayname));
				holder.setContentTextView((TextView) convertView.findViewById(R.id.messageitem_content));
				holder.setDateTextView((TextView) convertView.findViewById(R.id.messageitem_date));
				holder.setNotReadCountImageView((ImageView) convertView.findViewById(R.id.messageitem_isread));
				holder.setAvatarImageView((ImageView) convertView.findViewById(R.id.messageitem_headportrait));
				holder.getNameTextView().getPaint().setFakeBoldText(true);
				
				convertView.setTag(holder);
			} else {
				holder = (MainMessageAdapterHolder) convertView.getTag();
			}

			MainMessageListItem item = this.items.get(position);

			// Example: an unread count of 3 shows the icon at index 3, while 15 shows the icon at
			// index 10.
			if(item.getNotReadCount() == 0) {
				holder.getNotReadCountImageView().setVisibility(View.INVISIBLE);
			} else {
				holder.getNotReadCountImageView().setVisibility(View.VISIBLE);
				if(item.getNotReadCount() > 10) {
					holder.getNotReadCountImageView().setImageResource(notReadCountIconResouces[10]);
				} else {
					holder.getNotReadCountImageView().setImageResource(notReadCountIconResouces[item.getNotReadCount()]);
				}
			}

			String key = "";
			String[] address = item.getAddresses();
			// Rows with more than one address always use the default avatar key. A row with one
			// address is keyed by that address, so getAddresses must hold at least one entry.
			if (address.length > 1) {
				key = "@tag[default]";// several addresses share the default avatar
			} else {
				key = address[0];// a single address is used as the cache key
			}

			// A cached Drawable avoids decoding the file again.
			if (this.drawablesMap.containsKey(key)) {
				holder.getAvatarImageView().setImageDrawable(this.drawablesMap.get(key));
			} else {
				if (item.getAvatarPath() != null && address.length == 1) {
					// fall back to the default avatar when the avatar file does not exist
					File imgfile = new File(item.getAvatarPath());
					Bitmap bm;
					// Only an existing avatar file is decoded and cached under its address. When
					// the file is missing the default avatar is shown, but nothing is stored under
					// the address, so the file check repeats each time that row is bound.
					if (imgfile.exists()) {
						bm = BitmapFactory.decodeFile(item.getAvatarPath());
					    bm = BitmapUtils.getRoundedCornerBitmap(bm);
						holder.getAvatarImageView().setImageBitmap(bm);
						this.drawablesMap.put(key, holder.getAvatarImageView().getDrawable());
					} else {
						if (this.drawablesMap.containsKey("@tag[default]")) {
							holder.getAvatarImageView().setImageDrawable(this.drawablesMap.get("@tag[default]"));
						} else {
							bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_headportrait);
						    bm = BitmapUtils.getRoundedCornerBitmap(bm);
							holder.getAvatarImageView().setImageBitmap(bm);
							this.drawablesMap.put("@tag[default]", holder.getAvatarImageView().getDrawable());
						}
					}
				} else {
					// Rows with no avatar path or with several addresses share one default
					// Drawable, which is decoded and rounded on first use.
					if (this.drawablesMap.containsKey("@tag[default]")) {
						holder.getAvatarImageView().setImageDrawable(this.drawablesMap.get("@tag[default]"));
					} else {
						Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_headportrait);
					    bm = BitmapUtils.getRoundedCornerBitmap(bm);
						holder.getAvatarImageView().setImageBitmap(bm);
						this.drawablesMap.put("@tag[default]", holder.getAvatarImageView().getDrawable());
					}
				}
			}
			
			// Example: the name "Ann" with count 4 shows "Ann (4)", while a count of 1 shows just
			// "Ann".
			if(item.getCount() > 1) {
				holder.getNameTextView().setText(item.getName() + " (" + item.getCount() + ")");
			} else {
				holder.getNameTextView().setText(item.getName());
			}
			
			holder.getContentTextView().setText(item.getContent());
			holder.getDateTextView().setText(DateUtils.getDisplayDate(item.getDate(), this.dayFormat, this.monthFormat));
			
			return convertView;
		}
	}

	private class MainMessageAdapterHolder {
		private TextView nameTextView = null;
		private TextView contentTextView = null;
		private TextView dateTextView = null;
		private ImageView notReadCountImageView = null;
		private ImageView avatarImageView = null;

		public MainMessageAdapterHolder() {
		}

		public TextView getNameTextView() {
			return nameTextView;
		}

		public void setNameTextView(TextView tv) {
			this.nameTextView = tv;
		}

		public TextView getContentTextView() {
			return contentTextView;
		}

		public void setContentTextView(TextView tv) {
			this.contentTextView = tv;
		}

		public TextView getDateTextView() {
			return dateTextView;
		}

		public void setDateTextView(TextView tv) {
			this.dateTextView = tv;
		}

		public ImageView getNotReadCountImageView() {
			return notReadCountImageView;
		}

		public void setNotReadCountImageView(ImageView iv) {
			this.notReadCountImageView = iv;
		}

		public ImageView getAvatarImageView() {
			return avatarImageView;
		}

		public void setAvatarImageView(ImageView iv) {
			this.avatarImageView = iv;
		}
	}

	public MainMessageListView(Context context) {
		super(context);
		this.context = context;
	}

	public MainMessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void init(IClickItem iClickItem) {
		this.iClickItem = iClickItem;

		listAdapter = new MainMessageAdapter(this.context, R.layout.messageitem, new ArrayList<MainMessageListItem>());
		setAdapter(listAdapter);
		setOnItemClickListener(onItemClicked);
		setOnItemLongClickListener(onItemLongClicked);
		setItemsCanFocus(true);
	}

	/**
	 * Sorting after each single add keeps the newest-first order; the rows still need
	 * notifyDataSetChanged to show it.
	 */
	public void addItem(MainMessageListItem item, IStatus iStatus) {
		listAdapter.add(item);
		listAdapter.sortList(dateComparator);
		if (iStatus != null)
			iStatus.onComplete();
	}

	/**
	 * The whole batch is appended before a single sort, so a batch costs one sort rather than one
	 * per item.
	 */
	public void addItems(ArrayList<MainMessageListItem> items, IStatus iStatus) {
		for (MainMessageListItem item : items) {
			listAdapter.add(item);
		}
		listAdapter.sortList(dateComparator);
		if (iStatus != null)
			iStatus.onComplete();
	}

	public void removeByAddress(String address) {
		listAdapter.removeByAddress(address);
	}

	/**
	 * Performs the same removal as the one-argument form, then calls the optional callback whether
	 * or not an item was removed.
	 */
	public void removeByAddress(String address, IStatus iStatus) {
		listAdapter.removeByAddress(address);
		if (iStatus != null)
			iStatus.onComplete();
	}

	public void removeByThreadId(int threadId) {
		listAdapter.removeByThreadId(threadId);
	}

	public void clearList() {
		listAdapter.clear();
	}

	public void notifyDataSetChanged() {
		listAdapter.notifyDataSetChanged();
	}
}
