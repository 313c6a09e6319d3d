/*
 * Holds one contact of the app with its number, name, pinyin and original number. Static string
 * comparators sort contacts by number or by pinyin, picked by index.
 */
package com.weltatia.android.po;

import java.util.Comparator;

/**
 * 
 * @ClassName: MyContactItem
 * @Description: 表示了这个应用的联系人信息
 * 
 */
public class MyContactItem {

	/**
	 * Stays -1 unless set_id is called; neither constructor sets it.
	 */
	private int _id = -1;
	private String number = null;
	private String name = null;
	private String pinyin = null;
	private String originalNumber = null;

	public MyContactItem() {

	}

	public MyContactItem(String number, String name, String pinyin, String originalNumber) {
		this.number = number;
		this.name = name;
		this.pinyin = pinyin;
		this.originalNumber = originalNumber;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getOriginalNumber() {
		return originalNumber;
	}

	public void setOriginalNumber(String originalNumber) {
		this.originalNumber = originalNumber;
	}

	/**
	 * Plain String.compareTo on numbers, so order is by character codes, not numeric value: "10"
	 * sorts before "9". Both numbers must be non-null, as must both pinyins for the next
	 * comparator.
	 */
	public static Comparator<MyContactItem> NumberComparator = new Comparator<MyContactItem>() {
		@Override
		public int compare(MyContactItem obj1, MyContactItem obj2) {
			return obj1.getNumber().compareTo(obj2.getNumber());
		}
	};

	public static Comparator<MyContactItem> PinyinComparator = new Comparator<MyContactItem>() {
		@Override
		public int compare(MyContactItem obj1, MyContactItem obj2) {
			return obj1.getPinyin().compareTo(obj2.getPinyin());
		}
	};

	// 将所有的比较器保存到一个数组当中
	public static Comparator[] comparators = new Comparator[] { NumberComparator, PinyinComparator };

	/**
	 * 根据一个分类标签返回一个比较器
	 * 
	 * @param tap
	 * @return 比较器
	 */
	public static Comparator getComparator(int tap) {
		// Index 0 gives the number comparator and 1 the pinyin one; any other value throws
		// ArrayIndexOutOfBoundsException.
		return comparators[tap];
	}

}
