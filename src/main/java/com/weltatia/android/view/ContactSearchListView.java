/*
 * Shows contact search results as a list in which each row reads either the formatted number alone
 * or "name (number)", and passes taps and long presses to a caller-supplied IClickItem along with
 * that row's item. init must run once before anything else: it creates the adapter over an empty
 * list, attaches it and wires up both listeners, and until then addItems, clearList and
 * notifyDataSetChanged have no adapter to act on. Adding or clearing changes only the backing
 * list, so callers must follow it with notifyDataSetChanged to refresh the rows.
 */
package com.weltatia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.po.ContactSearchListItem;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchListView extends ListView {
	/**
	 * Callback that the host supplies through init; both methods receive the adapter position and
	 * the ContactSearchListItem at that position.
	 */
	public interface IClickItem {
		public void onClicked(int position, Object data);
		public void onLongClicked(int position, Object data);
	}

	private Context context;
	private ContactSearchAdapter listAdapter;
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
			// Returning true consumes the long press, so the ordinary click listener does not also
			// fire for the same touch.
			return true;
		}
	};
	
	/**
	 * Keeps its own reference to the list handed to the superclass, so get, add, remove and clear
	 * act on that list directly and do not trigger the superclass's change notification.
	 */
	private class ContactSearchAdapter extends ArrayAdapter<ContactSearchListItem> {
		private Context context;
		private List<ContactSearchListItem> items;
		
		public ContactSearchAdapter(Context context, int textViewResourceId, List<ContactSearchListItem> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.items = objects;
		}

		public ContactSearchListItem get(int index) {
			return this.items.get(index);
		}

		@Override
		public void add(ContactSearchListItem object) {
			items.add(object);
		}

		public void add(int index, ContactSearchListItem object) {
			items.add(index, object);
		}

		public void remove(int index) {
			items.remove(index);
		}

		@Override
		public void clear() {
			items.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactSearchAdapterHolder holder;

			// A row is inflated only when no recycled view is offered; the holder stored as the
			// tag lets recycled rows skip the findViewById lookup.
			if (convertView == null) {
				holder = new ContactSearchAdapterHolder();
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.contact_search_list_item, null);
				holder.setContentTextView((TextView) convertView.findViewById(R.id.contact_search_list_item_text));
				holder.getContentTextView().getPaint().setFakeBoldText(true);
				
				convertView.setTag(holder);
			} else {
				holder = (ContactSearchAdapterHolder) convertView.getTag();
			}

			ContactSearchListItem item = this.items.get(position);

			// A null display name shows the number on its own. For example, a null name with
			// number "555 0100" shows "555 0100", while the name "Ann" shows "Ann (555 0100)".
			if(item.getDisplayName() == null) {
				holder.getContentTextView().setText(item.getFormattedNumber());
			} else {
				holder.getContentTextView().setText(item.getDisplayName()+" ("+item.getFormattedNumber()+")");
			}
			
			
			return convertView;
		}
	}

	private class ContactSearchAdapterHolder {
		private TextView contentTextView = null;
		
		public TextView getContentTextView() {
			return contentTextView;
		}
		
		public void setContentTextView(TextView tv) {
			this.contentTextView = tv;
		}

	}

	public ContactSearchListView(Context context) {
		super(context);
		this.context = context;
	}

	public ContactSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void init(IClickItem iClickItem) {
		this.iClickItem = iClickItem;
		
		// The layout id given here only satisfies the superclass constructor; getView inflates and
		// fills the rows itself.
		listAdapter = new ContactSearchAdapter(this.context, R.layout.contact_search_list_item, new ArrayList<ContactSearchListItem>());
		setAdapter(listAdapter);
		setOnItemClickListener(onItemClicked);
		setOnItemLongClickListener(onItemLongClicked);
		setItemsCanFocus(true);
	}

	/**
	 * Appends the items in the given order without sorting or refreshing; call
	 * notifyDataSetChanged afterwards.
	 */
	public void addItems(List<ContactSearchListItem> items) {
		for (ContactSearchListItem item : items) {
			listAdapter.add(item);
		}
	}

	public void clearList() {
		listAdapter.clear();
	}

	public void notifyDataSetChanged() {
		listAdapter.notifyDataSetChanged();
	}
}
