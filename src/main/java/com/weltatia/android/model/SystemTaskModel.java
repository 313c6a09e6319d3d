/*
 * Wraps a system-task database adapter: init must supply the adapter before use, and until then
 * the delete and list calls report ERROR_NOT_INIT to an optional status callback and return -1 or
 * an empty list instead.
 */
package com.weltatia.android.model;

import android.content.ContentValues;
import android.content.Context;

import com.weltatia.android.db.adapter.SystemTaskDBAdapter;
import com.weltatia.android.po.SystemTaskItem;

import java.util.ArrayList;

/**
 * 系统任务
 */
public class SystemTaskModel extends Model {

	private Context context = null;
	/**
	 * Null until init; both data calls check it before touching the database.
	 */
	private SystemTaskDBAdapter systemTaskDBAdapter = null;

	public SystemTaskModel(Context context) {
		this.context = context;
	}

	public void init(SystemTaskDBAdapter systemTaskDBAdapter) {
		this.systemTaskDBAdapter = systemTaskDBAdapter;
	}

	/**
	 * Returns -1 and reports ERROR_NOT_INIT to iStatus when init has not supplied an adapter;
	 * otherwise returns the adapter's delete result.
	 */
	public int deleteSystemTask(int id, Model.IStatus iStatus) {
		if (systemTaskDBAdapter == null) {
			if (iStatus != null) {
				iStatus.onError(ERROR_NOT_INIT, null);
			}
			return -1;
		}
		return systemTaskDBAdapter.deleteSystemTask(id);
	}

	public ArrayList<SystemTaskItem> getSystemTasks(Model.IStatus iStatus) {
		if (systemTaskDBAdapter == null) {
			if (iStatus != null) {
				iStatus.onError(ERROR_NOT_INIT, null);
			}
			return new ArrayList<SystemTaskItem>();
		}
		return systemTaskDBAdapter.getSystemTasks();
	}

	/**
	 * Builds a row with just the type and content columns, e.g. (3, "hi") gives type 3 and content
	 * "hi"; it works without init.
	 */
	public ContentValues getContentValues(int type, String content) {
		ContentValues ctv = new ContentValues();
		ctv.put("type", Integer.valueOf(type));
		ctv.put("content", content);
		return ctv;
	}

}
