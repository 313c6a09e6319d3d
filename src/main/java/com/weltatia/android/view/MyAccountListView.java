/*
 * Shows account options as two captioned sections of plain strings, "change info" first and
 * "manage account" second, each held in its own MyAccountAdapter and joined by a SectionedAdapter
 * that puts a header row above each section. init must run before items are added, because it
 * creates both section adapters and installs the combined adapter. A click's flat list position is
 * mapped back to a section and an index inside it, then passed to IClickItem with
 * TYPE_INFO_ADAPTER or TYPE_MANAGER_ADAPTER.
 */
package com.weltatia.android.view;

import android.app.Activity;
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
import com.weltatia.android.view.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Une ListView customisé pour le compte,
 * avec une section par type d'items.
 */
public class MyAccountListView extends ListView
{
    /**
     * Cet ListView utilise un ArrayAdapter comme pour les autres listes.
     *
     */
    private MyAccountAdapter infoAdapter = null;
    
    /**
     * Passed as listtype when the clicked row belongs to the first (info) section.
     */
    public static final int TYPE_INFO_ADAPTER = 1;
    
    private MyAccountAdapter managerAdapter = null;
    
    public static final int TYPE_MANAGER_ADAPTER = 2;
    
    private Context context = null;
    
    private SectionedAdapter sectionAdapter = null;
    
    public interface IClickItem
    {
        /**
         * position is the index inside the section named by listtype, with header rows already
         * removed, and obj is the string at that index.
         */
        public void onClick(int position,int listtype,Object obj);
    }
    
    private IClickItem iClickItem = null;
    

    public MyAccountListView(Context context)
	{
		super(context);
		this.context = context;
	}
    
	public MyAccountListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Relies on init having created infoAdapter; adding through the section adapter also refreshes
	 * the combined list.
	 */
	public void addInfoItem(String item)
	{
		infoAdapter.add(item);
	}
	
	public void addManagerItem(String item)
	{
		managerAdapter.add(item);
	}

	/**
	 * Puesta en marcha de la listview
	 */
	public void init(IClickItem iClickItem)
	{
		this.iClickItem = iClickItem;
		infoAdapter = new MyAccountAdapter(context, R.layout.myaccount_list_control,
				new ArrayList<String>());
		managerAdapter = new MyAccountAdapter(context, R.layout.myaccount_list_control,
				new ArrayList<String>());
		sectionAdapter = new SectionedAdapter()
	    {
	    	protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) 
    		{
    			TextView result = (TextView)convertView;
  
    			// A recycled header is reused and only relabelled; a new one is inflated through
    			// the context cast to Activity, so this view must be created with an Activity
    			// context.
    			if (convertView == null)
    					result = (TextView)((Activity)context).getLayoutInflater().inflate(R.layout.header, null);

    			result.setText(caption);

    			return(result);
    		}
		};
		
		// Registration order sets display order, and the click listener assumes the info section
		// comes first.
		sectionAdapter.putSection(context.getResources().getString(R.string.myaccount_section_changeinfo), infoAdapter);
		sectionAdapter.putSection(context.getResources().getString(R.string.myaccount_section_manageaccount), managerAdapter);
		
        setOnItemClickListener(onListItemClicked);
        
        setItemsCanFocus(true);
        
        // Installed last, once both sections are registered, so the list counts all rows and
        // headers from the start.
        setAdapter(sectionAdapter);
	}
  
    private class MyAccountAdapter extends ArrayAdapter<String>
    {
    	private Context context = null;
        private List<String> items = null;

    	public MyAccountAdapter(Context context, int textViewResourceId, List<String> objects)
		{
			super(context, textViewResourceId, objects);
			this.context = context;
			items = objects;
		}
    	
    	@Override
		public int getCount() 
    	{
			// Counts the backing list directly, so the section adapter sees an added item as soon
			// as it is in items.
			return items.size();
		}
    	
		public String get(int i)
		{
			return items.get(i);
		}

		@Override
		public void add(String object)
		{
			items.add(object);
			// The list observes sectionAdapter, not this section.
			sectionAdapter.notifyDataSetChanged();
		}
		
		public void add(int location, String object)
		{
			items.add(location, object);
		}
		
		public void remove(int index)
		{
			items.remove(index);
		}

		@Override
		public void clear()
		{
			items.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MyAccountAdapterHolder holder = null;
			
			LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated and its holder stored in the tag only when no recycled row is
            // offered; a recycled row keeps its holder and just gets new text.
            if(convertView == null)
            {
                holder = new MyAccountAdapterHolder();

                convertView = infl.inflate(R.layout.myaccount_list_control, null);

                holder.setContentTextView((TextView)convertView.findViewById(R.id.myaccount_list_control_text));

                convertView.setTag(holder);
            }
            else
                holder = (MyAccountAdapterHolder) convertView.getTag();
			
			String item = items.get(position);
			
			holder.getContentTextView().setText(item);
			
			return convertView;
		}
    }
    
    /**
     * Evento do item da lista quando é clicado
     *
     */
    private AdapterView.OnItemClickListener onListItemClicked = new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int index, long id) 
      {
    	int position = index;
    	
        // Les positions comptent un header par section
        if(position > (infoAdapter.getCount() + 1))
        {
            // Example with 3 info items: row 0 is the info header, rows 1 to 3 are info items and
            // row 4 is the manager header. A click on row 5 passes the test above (5 > 4), becomes
            // 5 - 4 = 1, then 0 after the decrement, so managerAdapter.get(0) is reported.
            position = position - (infoAdapter.getCount() + 1) ;
            
            if(position == 0)
                return;
            
            position --;
            
            String item = managerAdapter.get(position);
            
            iClickItem.onClick(position, TYPE_MANAGER_ADAPTER, item);
        }
        else
        {
            // Row 0 is the info header and reports nothing; row 2, for example, is decremented to
            // 1 and reports infoAdapter.get(1).
            if(position == 0)
                return;
            
            position --;
            
            String item = infoAdapter.get(position);
            
            iClickItem.onClick(position, TYPE_INFO_ADAPTER, item);
        }
      }
    };
    
    /**
     * Holder des vues d'un item de la liste
     *
     */
    private class MyAccountAdapterHolder
    {
        private TextView contentTextView = null;

        public MyAccountAdapterHolder() { }

        public TextView getContentTextView() {
            return contentTextView;
        }

        public void setContentTextView(TextView contentTextView) {
            this.contentTextView = contentTextView;
        }
    }
}
