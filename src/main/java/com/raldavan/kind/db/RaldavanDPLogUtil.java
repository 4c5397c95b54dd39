/*
 * Appends usage log entries as JSON rows, hands all of them to one listener in id order, and
 * empties the table on request. DBDeleteLogAll removes every row, including any added after the
 * last DBGetLog.
 */
package com.raldavan.kind.db;

import android.content.ContentValues;

import com.raldavan.kind.model.LogModel;

import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDPLogUtil.java
 @description	-		使用日志表: 启动时读出上传, 上传后清空
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDPLogUtil {

	private static RaldavanDPLogUtil mInstance = null;
	private IDBCallBackInterface.IDBLogCallback mIDBLogCallback = null;

	public static synchronized RaldavanDPLogUtil getInstance() {
		if (mInstance == null)
			mInstance = new RaldavanDPLogUtil();
		return mInstance;
	}

	public void setLogCallBack(IDBCallBackInterface.IDBLogCallback callback) {
		mIDBLogCallback = callback;
	}

	public void DBInsertLog(LogModel model) {
		ContentValues values = new ContentValues();
		values.put("json", RaldavanDBHelper.toJson(model));
		RaldavanDBHelper.getDB().insert("log", null, values);
	}

	public void DBGetLog() {
		// The insert never sets id, so this order depends on how the table fills that column.
		List<LogModel> list = RaldavanDBHelper.queryList("SELECT json FROM log ORDER BY id", null, LogModel.class);
		if (mIDBLogCallback != null)
			mIDBLogCallback.onDBLogCallback(0, list);
	}

	public void DBDeleteLogAll() {
		RaldavanDBHelper.getDB().delete("log", null, null);
	}
}
