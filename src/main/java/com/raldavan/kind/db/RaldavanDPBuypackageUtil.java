/*
 * Singleton access to the buypackage table. DBInsertBuypackage replaces the stored package list.
 * DBGetBuypackage reads the list back in insertion order and delivers it to the callback set with
 * setBuypackageCallBack instead of returning it.
 */
package com.raldavan.kind.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.raldavan.kind.model.BuypackageItemModel;

import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDPBuypackageUtil.java
 @description	-		VIP套餐表
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDPBuypackageUtil {

	private static RaldavanDPBuypackageUtil mInstance = null;
	private IDBCallBackInterface.IDBBuypackageCallback mIDBBuypackageCallback = null;

	public static synchronized RaldavanDPBuypackageUtil getInstance() {
		if (mInstance == null)
			mInstance = new RaldavanDPBuypackageUtil();
		return mInstance;
	}

	public void setBuypackageCallBack(IDBCallBackInterface.IDBBuypackageCallback callback) {
		mIDBBuypackageCallback = callback;
	}

	/** 替换全部套餐 */
	public void DBInsertBuypackage(List<BuypackageItemModel> list) {
		SQLiteDatabase db = RaldavanDBHelper.getDB();
		// The delete and all inserts commit as one transaction, so the old list is replaced as a
		// whole. An empty list just clears the table.
		db.beginTransaction();
		db.delete("buypackage", null, null);
		for (BuypackageItemModel item : list) {
			ContentValues values = new ContentValues();
			values.put("json", RaldavanDBHelper.toJson(item));
			db.insert("buypackage", null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void DBGetBuypackage() {
		// Results go only to the registered callback, with status 0; if no callback is set, the
		// list is read and then dropped.
		List<BuypackageItemModel> list = RaldavanDBHelper.queryList("SELECT json FROM buypackage ORDER BY rowid",
				null, BuypackageItemModel.class);
		if (mIDBBuypackageCallback != null)
			mIDBBuypackageCallback.onDBBuypackageCallback(0, list);
	}
}
