/*
 * Flattens an ordered map of captioned child adapters into one list. Every positional method walks
 * the sections in insertion order: a position of 0 is the header, a position up to the section's
 * count is one of its rows, and otherwise the section's count plus one is subtracted before the
 * next section. The rows of a section therefore shift when an earlier section changes size. View
 * types are renumbered per section after the header type.
 */
package com.weltatia.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list adapter made of captioned sections: each section shows one header row, made by
 * getHeaderView, followed by the rows of its own adapter. Headers cannot be clicked.
 */
public abstract class SectionedAdapter extends BaseAdapter {

	/**
	 * View type of the header rows; the sections' own types follow it.
	 */
	private static final int TYPE_HEADER = 0;

	/**
	 * Sections by caption, in the order they were first put.
	 */
	private final LinkedHashMap<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

	/**
	 * Builds the header row of a section; index is the section's place in the list, from 0.
	 */
	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	/**
	 * Adds a section at the end, or replaces the adapter of the section with this caption in its
	 * place.
	 */
	public void putSection(String caption, Adapter adapter) {
		sections.put(caption, adapter);
	}

	public void clear() {
		sections.clear();
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections.values()) {
			// The +1 is the section's header, so an empty section still shows its caption:
			// sections of 2 and 0 rows give 4.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * A header row gives its caption; other rows give their section's item.
	 */
	@Override
	public Object getItem(int position) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			Adapter adapter = section.getValue();
			if (position == 0) {
				return section.getKey();
			}
			// With sections A (2 rows) and B (0 rows), position 2 gives A's item 1 and position 3
			// gives caption B.
			if (position <= adapter.getCount()) {
				return adapter.getItem(position - 1);
			}
			position -= adapter.getCount() + 1;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// If A's adapter has 2 types and B's has 1, A's rows get types 1 and 2 and B's rows type
		// 3, within the total of 4 from getViewTypeCount.
		int typeOffset = TYPE_HEADER + 1;
		for (Adapter adapter : sections.values()) {
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position <= adapter.getCount()) {
				int type = adapter.getItemViewType(position - 1);
				// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted, so the list
				// still skips recycling those rows.
				if (type < 0) {
					return type;
				}
				return typeOffset + type;
			}
			position -= adapter.getCount() + 1;
			typeOffset += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Child types are shifted to 1 or more, so only headers equal TYPE_HEADER; positions past
		// the end give IGNORE_ITEM_VIEW_TYPE and count as enabled.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = 0;
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			Adapter adapter = section.getValue();
			if (position == 0) {
				return getHeaderView(section.getKey(), index, convertView, parent);
			}
			if (position <= adapter.getCount()) {
				// convertView is passed on as it came; it fits because the list recycles views by
				// the shifted view type.
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= adapter.getCount() + 1;
			index++;
		}
		return null;
	}

}
