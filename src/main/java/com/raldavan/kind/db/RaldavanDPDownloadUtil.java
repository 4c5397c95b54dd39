/*
 * Keeps one row per issue with its download progress and the whole DownloadItemModel as JSON. It
 * answers through two independent listener slots: one for the full list and one for a single
 * issue's progress. Progress changes update rows in place, so rows keep the order in which they
 * were first inserted. Each query calls its listener before returning, and it reports nothing when
 * that slot is null.
 */
package com.raldavan.kind.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavan.kind.model.DownloadItemModel;

import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDPDownloadUtil.java
 @description	-		下载表: 期刊及其下载进度, 每期一行
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDPDownloadUtil {

	private static RaldavanDPDownloadUtil mInstance = null;
	private IDBCallBackInterface.IDBDownloadContextCallback mIDBDownloadContextCallback = null;
	private IDBCallBackInterface.IDBDownloadFlagQueryCallback mIDBDownloadFlagQueryCallback = null;

	public static synchronized RaldavanDPDownloadUtil getInstance() {
		if (mInstance == null)
			mInstance = new RaldavanDPDownloadUtil();
		return mInstance;
	}

	public void setIDBDownloadContextCallback(IDBCallBackInterface.IDBDownloadContextCallback callback) {
		mIDBDownloadContextCallback = callback;
	}

	/** 页面销毁时调用：回调仍是该页面时清除 */
	public void removeIDBDownloadContextCallback(IDBCallBackInterface.IDBDownloadContextCallback callback) {
		if (mIDBDownloadContextCallback == callback)
			mIDBDownloadContextCallback = null;
	}

	public void setIDBDownloadFlagQueryCallback(IDBCallBackInterface.IDBDownloadFlagQueryCallback callback) {
		mIDBDownloadFlagQueryCallback = callback;
	}

	/** 更新同一期的进度, 没有则插入(保持下载先后顺序) */
	public void DBInsertDownloadContext(DownloadItemModel item) {
		SQLiteDatabase db = RaldavanDBHelper.getDB();
		ContentValues values = new ContentValues();
		values.put("progress", item.progress);
		values.put("json", RaldavanDBHelper.toJson(item));
		String[] args = new String[] { String.valueOf(item.item.issueid) };
		// update returns the number of rows changed. A result of 0 means there is no row for this
		// issue yet, so issueid is added and a new row is inserted. Updating in place keeps the
		// row's rowid: if issue 5 is stored, then issue 7, a later progress change on 5 still
		// lists 5 before 7.
		if (db.update("download", values, "issueid=?", args) == 0) {
			values.put("issueid", item.item.issueid);
			db.insert("download", null, values);
		}
	}

	/** 回调 (已存的下载进度, 是否存在) */
	public void DBQueryDownloadContext(int issueid) {
		Cursor cursor = RaldavanDBHelper.getDB().rawQuery("SELECT progress FROM download WHERE issueid=?",
				new String[] { String.valueOf(issueid) });
		// moveToFirst is false on an empty result, which gives progress 0 and isExist false.
		boolean isExist = cursor.moveToFirst();
		int progress = isExist ? cursor.getInt(0) : 0;
		cursor.close();
		if (mIDBDownloadFlagQueryCallback != null)
			mIDBDownloadFlagQueryCallback.onDBDownloadFlagQueryCallback(progress, isExist);
	}

	public void DBDeleteDownloadContext(int issueid) {
		RaldavanDBHelper.getDB().delete("download", "issueid=?", new String[] { String.valueOf(issueid) });
	}

	public void DBDeleteDownloadContextAll() {
		RaldavanDBHelper.getDB().delete("download", null, null);
	}

	public void DBGetDownloadContext() {
		// ORDER BY rowid returns issues in the order they were first stored, because
		// DBInsertDownloadContext never re-inserts an existing issue.
		List<DownloadItemModel> list = RaldavanDBHelper.queryList("SELECT json FROM download ORDER BY rowid",
				null, DownloadItemModel.class);
		if (mIDBDownloadContextCallback != null)
			mIDBDownloadContextCallback.onDBDownloadContextCallback(0, list);
	}
}
