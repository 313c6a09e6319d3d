package com.weltatia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltatia.android.R;
import com.weltatia.android.po.MessageSessionListItem;
import com.weltatia.android.utils.DateUtils;
import com.weltatia.android.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Une ListView customisé pour afficher une conversation entre deux
 * ou plusieur personne.
 * @see MessageSessionAdapterHolder
 * @see IClickItem
 */
public class MessageSessionListView extends ListView
{
    /**
     * Cet ListView utilise un ArrayAdapter comme pour les autres listes.
     * Mais pour ce type d'ArrayAdapter nous utilisons les MessageSessionListItem
     * qui vont reprendre tous les informations à mettre dans cette adapter, tels que
     * le type (envoi ou reception, la date, etc)
     * @see MessageSessionListItem
     */
    private MessageSessionAdapter listAdapter = null;
    /**
     * Contexte
     */
    private Context context = null;

    /**
     * Interface qui doit être implementé par n'importe quelle class qui veut utilisé la liste.
     * Comme ça l'interface implementé dira qu'est-ce qui faut faire quand on clique un item.
     */
    public interface IClickItem
    {
        /**
         * Si c'est un attachment qui est cliqué.
         * @param object le JSONObject de l'attachment cliqué
         */
        public void onAttachmentClicked(Object object);
        /**
         * Quand on clique sur un item
         * @param position la position
         * @param itemObject le MessageSessionListItem cliqué
         */
        public void onClicked(int position, Object itemObject);
        /**
         * Quand on fait un long clique
         * @param position la position
         * @param itemObject le MessageSessionListItem cliqué
         */
        public void onLongClicked(int position, Object itemObject);
    }

    /**
     * Declaration du interface qui appelle un algo de la class qui implemente notre interface
     */
    private IClickItem iClickItem = null;

    /**
     * Constructeur
     * @param context contexte
     */
    public MessageSessionListView(Context context)
	{
		super(context);
		this.context = context;
	}

    /**
     * Contructeur
     * @param context contexte
     * @param attrs attrs
     */
	public MessageSessionListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Cette méthode initialise le composant
	 * @param iClickItem l'interface à appeler pour l'algorithme à executé si on clique!
	 */
	public void init(IClickItem iClickItem)
	{
	    this.iClickItem = iClickItem;
        // The adapter gets its own empty list, which it shares with ArrayAdapter. init must run
        // before addItems, clearList, notifyDataSetChanged or setStack, because those use
        // listAdapter directly.
        listAdapter = new MessageSessionAdapter(context, R.layout.messagesessionitem, new ArrayList<MessageSessionListItem>());
	    setAdapter(listAdapter);
	    // Both item listeners call iClickItem without a check, so init expects a non-null
	    // callback.
	    setOnItemClickListener(onItemClicked);
	    setOnItemLongClickListener(onItemLongClicked);
	    setItemsCanFocus(true);
	}
	
	/**
	 * Ajoute des items à la liste puis la trie par date
	 * @param itemslist la liste à ajouter
	 * @see MessageSessionListItem
	 */
	public void addItems(List<MessageSessionListItem> itemslist)
	{
	        // Items go straight into the backing list and no notification is sent. The caller must
	        // call notifyDataSetChanged afterwards.
	        for(MessageSessionListItem messageSessionListItem : itemslist)
	            listAdapter.add(messageSessionListItem);
            // The whole list is sorted once, after all items are added, in ascending date order
            // (oldest first). Collections.sort is stable, so items with equal dates keep the order
            // they were added in.
            listAdapter.sortList(dateComparator);
	}
	
	/**
	 * Nettoie la liste
	 */
	public void clearList()
	{
            // Empties the backing list without notifying; notifyDataSetChanged must follow.
            listAdapter.clear();
	}
	
	/**
	 * Dit à la liste que l'adapteur doit être notifié
	 */
	public void notifyDataSetChanged()
	{
            listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Sirve a cambiar el modo de visulización de la lista, si hay mas de 3 items (muchos),
	 * vamos a display la lista a partir de abajo, permitiendo hacer scroll para más abajo.
	 */
	public void setStack()
	{
            // With more than 3 items the list is anchored to the bottom, so the newest messages
            // (last after the date sort) are visible. With 0 to 3 items it is anchored to the top.
            if(listAdapter.getCount() > 3)
                setStackFromBottom(true);
            else
                setStackFromBottom(false);
	}

    /**
     * Image Getter : charge les images du contenu HTML depuis les assets.
     */
	private Html.ImageGetter imageGetter = new Html.ImageGetter()
    {
        @Override
        public Drawable getDrawable(String source)
        {
            Drawable d = null;

            try
            {
                // The HTML image source is read as an asset path. Any failure, such as a missing
                // asset, is swallowed and null is returned.
                InputStream in = context.getAssets().open(source);
                d = Drawable.createFromStream(in, source);
                in.close();

                // Bounds are required: a drawable without bounds gets a zero-size image span.
                // Embedded images are always drawn at 32x32 pixels.
                d.setBounds(0, 0, 32, 32);
            }
            catch(Exception e) { }

            return d;
        }
    };

    /**
     * Evento do item da lista quando é clicado
     * @see AdapterView.OnItemClickListener
     */
    private AdapterView.OnItemClickListener onItemClicked = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			// No header views are added to this list, so position indexes the adapter's items
			// directly.
			iClickItem.onClicked(position,listAdapter.get(position));
		}
    };
    
    /**
     * Evento do item da lista quando é clicado largo
     * @see AdapterView.OnItemLongClickListener
     */
    private AdapterView.OnItemLongClickListener onItemLongClicked = new AdapterView.OnItemLongClickListener()
    {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			iClickItem.onLongClicked(position,listAdapter.get(position));
			// Returning true consumes the long press, so onItemClick does not also fire for it.
			return true;
		}
    };

    /**
     * La classe usada per comparar dos MessageSessionListItem
     * aos seus efetos de ordenação.
     * @see MessageSessionListItem
     */
    private Comparator<MessageSessionListItem> dateComparator =
            new Comparator<MessageSessionListItem>()
            {
                public int compare(MessageSessionListItem item1, MessageSessionListItem item2)
                {
                    // Orders by ascending date. For dates 1000 and 2000 this returns -1, so the
                    // older item comes first; equal dates give 0.
                    return item1.getDate() - item2.getDate() > 0 ? 1 :
                            item1.getDate() == item2.getDate() ? 0 : -1;
                }
            };

    /**
     * Adaptador dos items a ser usado em cada item da lista. Neste caso será o MessageSessionListItem
     * @see MessageSessionListItem
     */
    private class MessageSessionAdapter extends ArrayAdapter<MessageSessionListItem>
    {
        /**
         * A lista com os items a colocar dentro do conteudo da lista
         */
        private List<MessageSessionListItem> items;
        /**
         * Tipo de view receiver
         */
        private static final int VIEW_RECEIVER_TYPE = 0;
        /**
         * Tipo de view sender
         */
        private static final int VIEW_SENDER_TYPE = 1;
        /**
         * Numero de tipos de views (linhas) que pode
         * ter nesta lista.
         */
        private static final int VIEW_TYPE_COUNT = 2;
        /**
         * Contexte
         */
        private Context context = null;

        /**
         * Un SimpleDateFormat pour de format
         * de temps seulement de hour
         */
		private SimpleDateFormat dayFormat = null;
		/**
         * Un SimpleDateFormat pour de format
         * de temps seulement de year/month
         */
		private SimpleDateFormat monthFormat = null;

        /**
         * Constructeur
         * @param context context
         * @param textViewResourceId textViewResourceId a ser afecté
         * @param objects la lista de object a ser dans la ListView
         */
    	public MessageSessionAdapter(Context context, int textViewResourceId, List<MessageSessionListItem> objects)
		{
			// The same list object is given to ArrayAdapter, so getCount and getItem read the list
			// that the methods below change.
			super(context, textViewResourceId, objects);
			this.context = context;
			items = objects;
            // Times show on a 24-hour clock, for example 14:05. Which of the two formats is used
            // for a date is decided by DateUtils.getDisplayDate.
            dayFormat = new SimpleDateFormat("HH:mm");
            monthFormat = new SimpleDateFormat(context.getResources().getString(R.string.message_item_date_format));
		}

		/**
		 * Un getter pour un items dans la liste
		 * @param i la position du items dans la liste des elements
		 * @return MessageSessionListItem le items obtendré a la position i dans la list
		 */
		public MessageSessionListItem get(int i)
		{
			return items.get(i);
		}
		
		/**
		 * Ordina la lista de elementos según el comparator da classe
		 * em los MessageSessionListItem
		 * @see MessageSessionListItem
		 */
		public void sortList(Comparator<MessageSessionListItem> comparator)
		{
			// Sorts the shared list in place and sends no notification.
			Collections.sort(items, comparator);
		}
		
		/**
		 * Ajoute um items à la liste
		 * @param item le items à ajouter à la list
		 * @see MessageSessionListItem
		 */
		public void add(MessageSessionListItem item)
		{
			// Replaces ArrayAdapter.add, so adding no longer notifies the list by itself.
			items.add(item);
		}

		/**
		 * Ajoute un items à la position i de la lista
		 * @param index l'index de la liste
		 * @param object l'object (MessageSessionListItem) à metre dans la liste
		 */
		public void add(int index, MessageSessionListItem object)
		{
			items.add(index, object);
		}

		/**
		 * Eliminate un item de la position index
		 * @param index la position du items à eliminer dans la liste
		 */
		public void remove(int index)
		{
			items.remove(index);
		}

		/**
		 * Limpa la lista (todos los items en ella serán removidos)
		 */
		public void clear()
		{
			items.clear();
		}

        @Override
        public int getItemViewType(int position)
        {
            MessageSessionListItem item = items.get(position);
            // Only type 1 uses the receiver layout. Every other type, including the status types
            // 5, 6 and 7, uses the sender layout.
            return item.getType() == MessageSessionListItem.TYPE_INBOX ?
                   VIEW_RECEIVER_TYPE : VIEW_SENDER_TYPE;
        }

        @Override
        public int getViewTypeCount()
        {
            // Must equal the number of distinct values from getItemViewType, 0 and 1, which must
            // both be below this count.
            return VIEW_TYPE_COUNT;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
            // convertView is ignored and every call inflates a new row. That is why attachment
            // views can be added below without first clearing old ones; reusing rows would require
            // emptying the attachment container first.
            MessageSessionAdapterHolder holder = new MessageSessionAdapterHolder();

            LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View row = null;
            int type = getItemViewType(position);

            if(type == VIEW_RECEIVER_TYPE)
            {
                row = infl.inflate(R.layout.messagesessionitem_receiver, null);
                holder.setAttachmentLayout((LinearLayout)row.findViewById(R.id.msi_receiver_attachment_container));
                holder.setContentTextView((TextView)row.findViewById(R.id.msi_receiver_content));
                holder.setDateTextView((TextView)row.findViewById(R.id.msi_receiver_date));
                holder.setTypeImageView((ImageView)row.findViewById(R.id.msi_receiver_sms));
            }
            else
            {
                row = infl.inflate(R.layout.messagesessionitem_sender, null);
                holder.setAttachmentLayout((LinearLayout)row.findViewById(R.id.msi_sender_attachment_container));
                holder.setContentTextView((TextView)row.findViewById(R.id.msi_sender_content));
                holder.setDateTextView((TextView)row.findViewById(R.id.msi_sender_date));
                holder.setTypeImageView((ImageView)row.findViewById(R.id.msi_sender_sms));
                // Only the sender layout has an exclamation view. On receiver rows the holder
                // keeps it null.
                holder.setExclamationImageView((ImageView)row.findViewById(R.id.msi_sender_exclamation));
            }

            row.setTag(holder);

            final MessageSessionListItem item = items.get(position);

            // Null or whitespace-only content hides the text view. Other content is parsed as
            // HTML, with images loaded through imageGetter.
            if(item.getContent() != null && item.getContent().trim().length() != 0)
            {
                holder.getContentTextView().setVisibility(View.VISIBLE);
                holder.getContentTextView().setText(Html.fromHtml(item.getContent(),
                        imageGetter, null));
            }
            else
                holder.getContentTextView().setVisibility(View.GONE);

            // The guard is required because receiver holders have no exclamation view. INVISIBLE
            // keeps the icon's space, so sender rows stay the same width.
            if(type == VIEW_SENDER_TYPE)
            {
                // 5 : envoi échoué
                if(item.getType() == MessageSessionListItem.TYPE_FAILED)
                    holder.getExclamationImageView().setVisibility(View.VISIBLE);
                else
                    holder.getExclamationImageView().setVisibility(View.INVISIBLE);
            }

            // Types 6, 7 and 5 replace the date with a status string and hide the channel icon.
            // All other types show the formatted date, followed by a channel label when
            // getMessageType is 2 or 1.
            if(item.getType() == MessageSessionListItem.TYPE_QUEUED)
            {
                holder.getDateTextView().setText(context.getResources().getString(
                        R.string.message_type_sending));
                holder.getTypeImageView().setVisibility(View.GONE);
            }
            else if(item.getType() == MessageSessionListItem.TYPE_IMPORTANT_QUEUED)
            {
                holder.getDateTextView().setText(context.getResources().getString(
                        R.string.message_type_sms_sending));
                holder.getTypeImageView().setVisibility(View.GONE);
            }
            else if(item.getType() == MessageSessionListItem.TYPE_FAILED)
            {
                holder.getDateTextView().setText(context.getResources().getString(
                        R.string.message_type_failed));
                holder.getTypeImageView().setVisibility(View.GONE);
            }
            else
            {
                // Convertir la date en string pour la transformer pour l'affichage.
                String strDate = DateUtils.getDisplayDate(item.getDate(), dayFormat, monthFormat);

                if(item.getMessageType() == MessageSessionListItem.MESSAGE_TYPE_SMS)
                {
                    holder.getTypeImageView().setVisibility(View.VISIBLE);
                    holder.getTypeImageView().setImageResource(R.drawable.sms_48x48);
                    holder.getDateTextView().setText(strDate + " " +
                            context.getResources().getString(R.string.message_session_sms));
                }
                else if(item.getMessageType() == MessageSessionListItem.MESSAGE_TYPE_YX)
                {
                    holder.getTypeImageView().setVisibility(View.VISIBLE);
                    holder.getTypeImageView().setImageResource(R.drawable.icon);
                    holder.getDateTextView().setText(strDate + " " +
                            context.getResources().getString(R.string.message_session_youxin));
                }
                else
                {
                    holder.getTypeImageView().setVisibility(View.GONE);
                    holder.getDateTextView().setText(strDate);
                }
            }

            // Only an object with an "attachments" key shows attachments. In every other case the
            // container is hidden.
            final JSONObject attachmentsJSONObject = item.getAttachmentsJSONObject();

            if(attachmentsJSONObject != null && attachmentsJSONObject.has("attachments"))
            {
                try
                {
                    JSONArray jsonArray =
                            attachmentsJSONObject.getJSONArray("attachments");

                    int attached = 0;
                    // Stays empty until a name is taken, so only the first attachment that has
                    // both "openUrlStr" and "name" adds text to the content.
                    String openStr = "";

                    for(int i = 0 ; i < jsonArray.length() ; i ++)
                    {
                        JSONObject attachmentJSONObject = jsonArray.getJSONObject(i);

                        // Le nom du premier attachment à URL est ajouté au contenu
                        if(openStr.equals("") && attachmentJSONObject.has("openUrlStr") &&
                                attachmentJSONObject.has("name"))
                        {
                            String temp = attachmentJSONObject.getString("name");

                            if(temp != null)
                            {
                                openStr = temp;

                                holder.getContentTextView().setVisibility(View.VISIBLE);

                                // The name goes on a new line after any existing content, or
                                // stands alone when there is no content.
                                if(holder.getContentTextView().getText().length() == 0)
                                    holder.getContentTextView().setText(openStr);
                                else
                                    holder.getContentTextView().setText(TextUtils.concat(
                                            holder.getContentTextView().getText(), "\n", openStr));
                            }
                        }

                        // A null result means that attachment failed to parse. It is skipped and
                        // not counted.
                        View attachmentView = getAttachmentView(attachmentJSONObject, infl,
                                type, item.getSid());

                        if(attachmentView != null)
                        {
                            attached ++;
                            holder.getAttachmentLayout().addView(attachmentView);
                        }
                    }

                    // The container is shown only when at least one attachment view was added.
                    if(attached == 0)
                        holder.getAttachmentLayout().setVisibility(View.GONE);
                    else
                        holder.getAttachmentLayout().setVisibility(View.VISIBLE);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    // An error in the array or in any element hides the whole container, including
                    // views already added to it.
                    holder.getAttachmentLayout().setVisibility(View.GONE);
                }
            }
            else
                holder.getAttachmentLayout().setVisibility(View.GONE);

			return row;
		}

        private View getAttachmentView(final JSONObject attachmentJSONObject,
                LayoutInflater infl, int type, String sid)
        {
            View attachmentView = null;

            ImageView attachmentPreviewView = null;
            TextView attachmentNameView = null;

            // type is always 0 or 1 here. Any other value would leave both views null.
            switch(type)
            {
                case VIEW_RECEIVER_TYPE:
                {
                    attachmentView =
                            infl.inflate(R.layout.messagesessionitem_attachment_preview, null);
                    attachmentPreviewView =
                            (ImageView) attachmentView.findViewById(R.id.messagesessionitem_preview);
                    attachmentNameView =
                            (TextView) attachmentView.findViewById(R.id.messagesessionitem_name);
                    break;
                }
                case VIEW_SENDER_TYPE:
                {
                    attachmentView =
                            infl.inflate(R.layout.messagesessionitem_attachment_preview_back, null);
                    attachmentPreviewView =
                            (ImageView) attachmentView.findViewById(R.id.messagesessionitem_preview_back);
                    attachmentNameView =
                            (TextView) attachmentView.findViewById(R.id.messagesessionitem_name_back);
                    break;
                }
            }

            // The name label is always hidden, even though its text is still set below.
            attachmentNameView.setVisibility(View.GONE);

            try
            {
                Bitmap bitmap = null;

                if(attachmentJSONObject.has("openUrlStr"))
                {
                    // A fixed name is passed, so every URL attachment gets the same icon.
                    int icon = FileUtils.getIcon("anything.@tag[ext:map]");

                    attachmentPreviewView.setImageResource(icon);
                }
                else if(attachmentJSONObject.has("filePath"))
                {
                    String path = attachmentJSONObject.getString("filePath");

                    File file = new File(path);

                    String filename = file.getName();

                    // The extension check ignores case, so "Photo.JPG" counts as an image. Other
                    // files get an icon chosen from the file.
                    if(filename.toLowerCase().endsWith(".jpeg") ||
                       filename.toLowerCase().endsWith(".jpg") ||
                       filename.toLowerCase().endsWith(".png") ||
                       filename.toLowerCase().endsWith(".gif"))
                    {
                        // Thumbnail order: first the "thumbPath" file if it exists, then the
                        // cached file, then a newly made 64x64 thumbnail.
                        if(attachmentJSONObject.has("thumbPath"))
                        {
                            String thumbPath =
                                    attachmentJSONObject.getString("thumbPath");

                            File thumbFile = new File(thumbPath);

                            if(thumbFile.exists())
                                bitmap = BitmapFactory.decodeFile(thumbPath);
                        }

                        // Sinon, on utilise ou on crée la miniature dans le cache local
                        if(bitmap == null)
                        {
                            String thumbDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                    "/YouX.in/.thumbnails";
                            // With sid "42" and file "a.jpg" the path is
                            // <external>/YouX.in/.thumbnails/42-a.jpg.thumbnail.jpg. The sid
                            // prefix keeps files with the same name from different sessions apart.
                            String thumbnailPatch = thumbDir + "/" + sid + "-" +
                                    filename + ".thumbnail.jpg";

                            File file2 = new File(thumbnailPatch);

                            if(file2.exists())
                                bitmap = BitmapFactory.decodeFile(file2.getAbsolutePath());
                            else
                            {
                                file = new File(thumbDir);

                                // The directory must exist before createThumbnail is given a path
                                // inside it.
                                if(!file.exists())
                                    file.mkdirs();

                                bitmap = FileUtils.createThumbnail(path, file2.getAbsolutePath(), 64, 64);
                            }
                        }

                        // bitmap can still be null if decoding fails, and then the preview shows
                        // no image.
                        attachmentPreviewView.setImageBitmap(bitmap);
                    }
                    else
                    {
                        int icon = FileUtils.getIcon(file);

                        attachmentPreviewView.setImageResource(icon);
                    }
                }

                // An attachment with neither "openUrlStr" nor "filePath" keeps the layout's
                // default preview image.
                if(attachmentJSONObject.has("name"))
                    attachmentNameView.setText(attachmentJSONObject.
                            getString("name"));
                else
                    attachmentNameView.setText("");
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                // The caller treats null as an attachment to leave out.
                return null;
            }

            // Only the preview image reports attachment clicks. It passes the attachment's own
            // JSON object, not the row item.
            attachmentPreviewView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    iClickItem.onAttachmentClicked(attachmentJSONObject);
                }
            });

            return attachmentView;
        }
    }

    /**
     * Classe para ser usado na lista MessageSessionAdapter da classe
     * MessageSessionListView. Guarda as views de um item.
     * @see MessageSessionAdapter
     */
    private class MessageSessionAdapterHolder
    {
        /**
         * Views of one row. exclamationImageView is set only for sender rows.
         */
        private LinearLayout attachmentLayout = null;
        private TextView contentTextView = null;
        private TextView dateTextView = null;
        private ImageView typeImageView = null;
        private ImageView exclamationImageView = null;

        public MessageSessionAdapterHolder() { }

        public LinearLayout getAttachmentLayout() {
            return attachmentLayout;
        }

        public void setAttachmentLayout(LinearLayout attachmentLayout) {
            this.attachmentLayout = attachmentLayout;
        }

        public TextView getContentTextView() {
            return contentTextView;
        }

        public void setContentTextView(TextView contentTextView) {
            this.contentTextView = contentTextView;
        }

        public TextView getDateTextView() {
            return dateTextView;
        }

        public void setDateTextView(TextView dateTextView) {
            this.dateTextView = dateTextView;
        }

        public ImageView getTypeImageView() {
            return typeImageView;
        }

        public void setTypeImageView(ImageView typeImageView) {
            this.typeImageView = typeImageView;
        }

        public ImageView getExclamationImageView() {
            return exclamationImageView;
        }

        public void setExclamationImageView(ImageView exclamationImageView) {
            this.exclamationImageView = exclamationImageView;
        }
    }
}
