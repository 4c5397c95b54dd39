/*
 * Stores pushed messages with their status in its own column beside the JSON of the whole message,
 * and returns them newest first to a single listener. DBInsertMessage writes the database id back
 * into the model, and DBUpdateMessage changes only the status column. DBGetMessage rebuilds each
 * model from the JSON, then overwrites id and status from their columns.
 */
package com.raldavan.kind.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.raldavan.kind.model.MessageModel;

import java.util.ArrayList;
import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDPMessageUtil.java
 @description	-		推送消息表, id由数据库生成
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDPMessageUtil {

	private static RaldavanDPMessageUtil mInstance = null;
	private IDBCallBackInterface.IDBMessageCallback mIDBMessageCallback = null;

	public static synchronized RaldavanDPMessageUtil getInstance() {
		if (mInstance == null)
			mInstance = new RaldavanDPMessageUtil();
		return mInstance;
	}

	public void setMessageCallBack(IDBCallBackInterface.IDBMessageCallback callback) {
		mIDBMessageCallback = callback;
	}

	/** 页面销毁时调用：回调仍是该页面时清除 */
	public void removeMessageCallBack(IDBCallBackInterface.IDBMessageCallback callback) {
		if (mIDBMessageCallback == callback)
			mIDBMessageCallback = null;
	}

	public void DBInsertMessage(MessageModel item) {
		ContentValues values = new ContentValues();
		values.put("status", item.status);
		values.put("json", RaldavanDBHelper.toJson(item));
		// insert returns the new rowid, or -1 if the insert fails, so item.id is -1 in that case.
		// The long result is narrowed to int.
		item.id = (int) RaldavanDBHelper.getDB().insert("message", null, values);
	}

	/** 最新的在前 */
	public void DBGetMessage() {
		List<MessageModel> list = new ArrayList<MessageModel>();
		Cursor cursor = RaldavanDBHelper.getDB().rawQuery("SELECT id, status, json FROM message ORDER BY id DESC", null);
		while (cursor.moveToNext()) {
			MessageModel item = RaldavanDBHelper.fromJson(cursor.getString(2), MessageModel.class);
			// The JSON was written before the id was assigned and never sees later status updates,
			// so both values come from the columns. For example, a message inserted with status 0
			// and then set to 1 reads back as 1.
			item.id = cursor.getInt(0);
			item.status = cursor.getInt(1);
			list.add(item);
		}
		cursor.close();
		if (mIDBMessageCallback != null)
			mIDBMessageCallback.onDBMessageCallback(0, list);
	}

	public void DBUpdateMessage(int id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		RaldavanDBHelper.getDB().update("message", values, "id=?", new String[] { String.valueOf(id) });
	}

	public void DBDeleteMessageAll() {
		RaldavanDBHelper.getDB().delete("message", null, null);
	}
}
