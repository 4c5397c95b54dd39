/*
 * Singleton wrapper over the readrecord table, built like the collection wrapper. Rows are JSON
 * issue models keyed by an issue id string. They can be deleted per id or all at once, and they
 * are read back through the callback registered beforehand.
 */
package com.raldavan.kind.db;

import android.content.ContentValues;

import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind.model.ClassContextResponeModel;

import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDPRecentReaderUtil.java
 @description	-		最近阅读表
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDPRecentReaderUtil {

	private static RaldavanDPRecentReaderUtil mInstance = null;
	private IDBCallBackInterface.IDBRecentReaderCallback mIDBRecentReaderCallback = null;

	public static synchronized RaldavanDPRecentReaderUtil getInstance() {
		if (mInstance == null)
			mInstance = new RaldavanDPRecentReaderUtil();
		return mInstance;
	}

	public void setDBRecentReaderCallback(IDBCallBackInterface.IDBRecentReaderCallback callback) {
		mIDBRecentReaderCallback = callback;
	}

	public void DBInsertReadRecordContext(ClassContextResponeModel model, String issueid) {
		// Each item is inserted without a duplicate check, so reading an issue again adds more
		// rows rather than moving the existing ones.
		for (ClassContextItemModel item : model.data) {
			ContentValues values = new ContentValues();
			values.put("issueid", issueid);
			values.put("json", RaldavanDBHelper.toJson(item));
			RaldavanDBHelper.getDB().insert("readrecord", null, values);
		}
	}

	public void DBDeleteReadRecordContext(String issueid) {
		RaldavanDBHelper.getDB().delete("readrecord", "issueid=?", new String[] { issueid });
	}

	public void DBDeleteAllReadRecordContext() {
		RaldavanDBHelper.getDB().delete("readrecord", null, null);
	}

	/** 按阅读先后返回 */
	public void DBGetReadRecordContext() {
		// Ascending rowid returns the oldest record first; a most-recent-first view has to reverse
		// the list.
		List<ClassContextItemModel> list = RaldavanDBHelper.queryList("SELECT json FROM readrecord ORDER BY rowid",
				null, ClassContextItemModel.class);
		if (mIDBRecentReaderCallback != null)
			mIDBRecentReaderCallback.onDBRecentReaderCallback(0, list);
	}
}
