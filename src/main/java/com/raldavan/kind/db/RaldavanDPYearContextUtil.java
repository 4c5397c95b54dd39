/*
 * Caches one issue list per magazine type id and year as JSON and reports it to a single listener.
 * DBInsertYearContext deletes any row for the same typeid and year before inserting, so this
 * method leaves at most one row per pair. DBGetYearContext uses the first match.
 */
package com.raldavan.kind.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.raldavan.kind.model.YearContextResponeModel;

import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDPYearContextUtil.java
 @description	-		杂志某年的期刊表
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDPYearContextUtil {

	private static RaldavanDPYearContextUtil mInstance = null;
	private IDBCallBackInterface.IDBYearContextCallback mIDBYearContextCallback = null;

	public static synchronized RaldavanDPYearContextUtil getInstance() {
		if (mInstance == null)
			mInstance = new RaldavanDPYearContextUtil();
		return mInstance;
	}

	public void setDBYearContextCallback(IDBCallBackInterface.IDBYearContextCallback callback) {
		mIDBYearContextCallback = callback;
	}

	/** 页面销毁时调用：回调仍指向该页面时才清除 */
	public void removeDBYearContextCallback(Object owner) {
		// Takes an Object and compares references. Passing the page that registered itself as the
		// listener clears the slot; any other object leaves it as it is.
		if (mIDBYearContextCallback == owner)
			mIDBYearContextCallback = null;
	}

	/** 替换该杂志该年的期刊 */
	public void DBInsertYearContext(YearContextResponeModel item, int typeid, String magazinename, int year) {
		String[] args = new String[] { String.valueOf(typeid), String.valueOf(year) };
		SQLiteDatabase db = RaldavanDBHelper.getDB();
		db.delete("yearcontext", "typeid=? AND year=?", args);
		ContentValues values = new ContentValues();
		values.put("typeid", typeid);
		values.put("year", year);
		values.put("magazinename", magazinename);
		values.put("json", RaldavanDBHelper.toJson(item));
		db.insert("yearcontext", null, values);
	}

	public void DBGetYearContext(int typeid, int year) {
		List<YearContextResponeModel> list = RaldavanDBHelper.queryList(
				"SELECT json FROM yearcontext WHERE typeid=? AND year=?",
				new String[] { String.valueOf(typeid), String.valueOf(year) }, YearContextResponeModel.class);
		// A miss yields a new empty model, so the listener always gets a non-null item. It must
		// check the code, -1 here, to tell a miss from stored data.
		YearContextResponeModel item = list.size() > 0 ? list.get(0) : new YearContextResponeModel();
		if (mIDBYearContextCallback != null)
			mIDBYearContextCallback.onDBYearContextCallback(list.size() > 0 ? 0 : -1, item);
	}
}
