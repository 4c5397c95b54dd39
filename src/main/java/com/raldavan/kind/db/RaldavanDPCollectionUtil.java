/*
 * Singleton wrapper over the collection table. An insert stores each issue model of a response as
 * its own JSON row under an issue id, and a delete removes every row for an id. Two reads exist:
 * an existence check that reports a boolean, and DBGetCollection, which reads all rows. Both reads
 * deliver through callbacks that must be set beforehand.
 */
package com.raldavan.kind.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind.model.ClassContextResponeModel;

import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDPCollectionUtil.java
 @description	-		收藏表
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDPCollectionUtil {

	private static RaldavanDPCollectionUtil mInstance = null;
	private IDBCallBackInterface.IDBCollectionCallback mIDBCollectionCallback = null;
	private IDBCallBackInterface.IDBCollectionQueryCallback mIDBCollectionQueryCallback = null;

	public static synchronized RaldavanDPCollectionUtil getInstance() {
		if (mInstance == null)
			mInstance = new RaldavanDPCollectionUtil();
		return mInstance;
	}

	public void setDBCollectionCallback(IDBCallBackInterface.IDBCollectionCallback callback) {
		mIDBCollectionCallback = callback;
	}

	public void setIDBCollectionQueryCallback(IDBCallBackInterface.IDBCollectionQueryCallback callback) {
		mIDBCollectionQueryCallback = callback;
	}

	public void DBInsertCollectionContext(ClassContextResponeModel model, String issueid) {
		// Rows are inserted one at a time without a transaction or duplicate check, so saving the
		// same issue twice stores it twice.
		for (ClassContextItemModel item : model.data) {
			ContentValues values = new ContentValues();
			values.put("issueid", issueid);
			values.put("json", RaldavanDBHelper.toJson(item));
			RaldavanDBHelper.getDB().insert("collection", null, values);
		}
	}

	public void DBDeleteCollectionContext(int issueid) {
		RaldavanDBHelper.getDB().delete("collection", "issueid=?", new String[] { String.valueOf(issueid) });
	}

	public void DBQueryCollectionContext(int issueid) {
		// Counts matching rows instead of loading them; any count above zero is reported as true.
		long count = DatabaseUtils.queryNumEntries(RaldavanDBHelper.getDB(), "collection", "issueid=?",
				new String[] { String.valueOf(issueid) });
		if (mIDBCollectionQueryCallback != null)
			mIDBCollectionQueryCallback.onCollectionQueryCallback(0, count > 0);
	}

	/** 按收藏先后返回 */
	public void DBGetCollection() {
		List<ClassContextItemModel> list = RaldavanDBHelper.queryList("SELECT json FROM collection ORDER BY rowid",
				null, ClassContextItemModel.class);
		if (mIDBCollectionCallback != null)
			mIDBCollectionCallback.onDBCollectionCallback(0, list);
	}
}
