/*
 * Describes a received file with its message id, sender, receiver, name, paths, storage keys, size
 * and date. From these it derives a lower-case extension, the other party's number, a relative
 * time text and a JSON description. The extension and other party are cached in fields after their
 * first computation. Comparators sort items by time, by extension or by other party, picked by
 * index.
 */
package com.weltatia.android.po;

import com.weltatia.android.service.UserService;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: MyDownloadItem
 * @Description: 表示了已接收文件时的所需信息
 * 
 */
public class MyDownloadItem {

	/**
	 * Shared formatters: hours and minutes for same-day dates, month and day otherwise.
	 */
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("MM'月'dd'日'");

	private int _id = -1;
	private String messageId = null;
	private String sender = null;
	private String receiver = null;
	private String name = null;
	private String path = null;
	private String thumbPath = null;
	private String objectKey = null;
	private String thumbKey = null;
	private long size = 0;
	private long date = 0;

	/**
	 * Caches filled lazily by getNameExt and getOtherName.
	 */
	private String nameExt = null;
	private String otherName = null;

	public MyDownloadItem() {

	}

	public MyDownloadItem(String messageId, String sender, String receiver, String name, String path, long size,
			long date, String thumbPath, String objectKey, String thumbKey) {
		this.messageId = messageId;
		this.sender = sender;
		this.receiver = receiver;
		this.name = name;
		this.path = path;
		this.size = size;
		this.date = date;
		this.thumbPath = thumbPath;
		this.objectKey = objectKey;
		this.thumbKey = thumbKey;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setThumbKey(String thumbKey) {
		this.thumbKey = thumbKey;
	}

	public String getThumbKey() {
		return thumbKey;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Takes the text after the last dot, lower-cased: "Photo.JPG" gives "jpg". A name without a
	 * dot returns "" without caching, so it is recomputed each call; name must be non-null.
	 */
	public String getNameExt() {
		if (nameExt != null) {
			return nameExt;
		} else {
			int index = name.lastIndexOf('.');
			if (index < 0) {
				return "";
			} else {
				nameExt = name.substring(index + 1).toLowerCase();
				return nameExt;
			}
		}
	}

	/**
	 * Picks whichever of sender and receiver is not the user's phone from UserService; sender must
	 * be non-null. The result is cached, so later changes to sender, receiver or user do not alter
	 * it.
	 */
	public String getOtherName() {
		if (otherName != null) {
			return otherName;
		} else {
			String mobilePhone = UserService.getMobilePhone();
			if (sender.equals(mobilePhone)) {
				otherName = receiver;
			} else {
				otherName = sender;
			}
			return otherName;
		}
	}

	/**
	 * Elapsed time is clamped at 0 and split into whole units: 90000 ms gives 90 s, 1 min, 0 h and
	 * the text "1分钟前". Under an hour shows seconds or minutes. Under 24 hours on the same weekday
	 * (getDay is the day of the week) shows HH:mm, else month and day.
	 */
	public String getDisplayDate() {
		Date nowDate = new Date();
		Date messageDate = new Date(date);
		long dis = nowDate.getTime() - date;
		if (dis < 0) {
			dis = 0;
		}
		int second = (int) (dis / 1000);
		int min = second / 60;
		int hour = min / 60;
		if (hour == 0 && min == 0) {
			return second + "秒前";
		} else if (hour == 0) {
			return min + "分钟前";
		} else if (hour < 24 && nowDate.getDay() == messageDate.getDay()) {
			return dayFormat.format(messageDate);
		} else {
			return monthFormat.format(messageDate);
		}
	}

	public static Comparator<MyDownloadItem> TimeComparator = new Comparator<MyDownloadItem>() {

		@Override
		public int compare(MyDownloadItem arg0, MyDownloadItem arg1) {
			// Arguments are swapped, so newer dates come first.
			return Long.compare(arg1.getDate(), arg0.getDate());
		}
	};

	public static Comparator<MyDownloadItem> TypeComparator = new Comparator<MyDownloadItem>() {

		@Override
		public int compare(MyDownloadItem arg0, MyDownloadItem arg1) {
			// Extensions compare alphabetically; equal extensions fall back to newest first.
			String ext0 = arg0.getNameExt();
			String ext1 = arg1.getNameExt();
			if (ext0.equals(ext1)) {
				return Long.compare(arg1.getDate(), arg0.getDate());
			} else {
				return ext0.compareTo(ext1);
			}
		}

	};

	public static Comparator<MyDownloadItem> ContactComparator = new Comparator<MyDownloadItem>() {

		@Override
		public int compare(MyDownloadItem arg0, MyDownloadItem arg1) {
			return (arg0.getOtherName().compareTo(arg1.getOtherName()));
		}

	};

	public static Comparator[] comparators = new Comparator[] { TimeComparator, TypeComparator, ContactComparator };

	/**
	 * 根据一个分类标签返回一个比较器
	 * 
	 * @param tap
	 * @return 比较器
	 */
	public static Comparator getComparator(int tap) {
		// Index 0 is time, 1 type, 2 contact; any other index throws
		// ArrayIndexOutOfBoundsException.
		return comparators[tap];
	}

	public String getJSONString() {
		JSONObject obj = new JSONObject();
		try {
			// A key "@tag[url:map]abc" yields only openUrlStr "abc", name and filePath. Other keys
			// yield the file fields, with thumbPath and thumbnailKey only when non-null. objectKey
			// must be non-null, and a JSON error returns null.
			if (objectKey.startsWith("@tag[url:map]")) {
				obj.put("openUrlStr", objectKey.replaceFirst("@tag\\[url\\:map\\]", ""));
				obj.put("name", name);
				obj.put("filePath", path);
			} else {
				obj.put("name", name);
				obj.put("filePath", path);
				obj.put("length", size);
				if (thumbPath != null)
					obj.put("thumbPath", thumbPath);
				obj.put("objectKey", objectKey);
				if (thumbKey != null)
					obj.put("thumbnailKey", thumbKey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return obj.toString();
	}
}
