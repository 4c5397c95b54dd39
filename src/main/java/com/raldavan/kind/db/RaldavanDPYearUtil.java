/*
 * Stores a magazine's list of years as one JSON row per year, and returns them to a single
 * listener in the order they were saved. DBInsertYears swaps the whole list for a typeid.
 * DBGetYears reads it back and always reports code 0.
 */
package com.raldavan.kind.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.raldavan.kind.model.YearItemModel;

import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDPYearUtil.java
 @description	-		杂志的年份表
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDPYearUtil {

	private static RaldavanDPYearUtil mInstance = null;
	private IDBCallBackInterface.IDBYearCallback mIDBYearCallback = null;

	public static synchronized RaldavanDPYearUtil getInstance() {
		if (mInstance == null)
			mInstance = new RaldavanDPYearUtil();
		return mInstance;
	}

	public void setDBYearCallback(IDBCallBackInterface.IDBYearCallback callback) {
		mIDBYearCallback = callback;
	}

	/** 页面销毁时调用：回调仍指向该页面时才清除 */
	public void removeDBYearCallback(Object owner) {
		if (mIDBYearCallback == owner)
			mIDBYearCallback = null;
	}

	/** 替换该杂志的年份 */
	public void DBInsertYears(int typeid, List<YearItemModel> items) {
		SQLiteDatabase db = RaldavanDBHelper.getDB();
		// The transaction commits the delete and all the inserts together, so a reader never sees
		// the magazine with only part of its years. An empty items list leaves the magazine with
		// no stored years.
		db.beginTransaction();
		db.delete("years", "typeid=?", new String[] { String.valueOf(typeid) });
		for (YearItemModel item : items) {
			ContentValues values = new ContentValues();
			values.put("typeid", typeid);
			values.put("json", RaldavanDBHelper.toJson(item));
			db.insert("years", null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void DBGetYears(int typeid) {
		// Within one save, rowid order is insertion order, so the list comes back in the same
		// order as items was given.
		List<YearItemModel> list = RaldavanDBHelper.queryList("SELECT json FROM years WHERE typeid=? ORDER BY rowid",
				new String[] { String.valueOf(typeid) }, YearItemModel.class);
		if (mIDBYearCallback != null)
			mIDBYearCallback.onDBYearCallback(0, list);
	}
}
