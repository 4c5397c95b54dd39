/*
 * Caches one catalog per issue id in the catalog table as a JSON string and reads it back through
 * a single listener slot. getInstance lazily creates one shared instance. A page registers with
 * setCatalogCallBack and calls DBGetCatalog, then receives the result before that call returns.
 */
package com.raldavan.kind.db;

import android.content.ContentValues;

import com.raldavan.kind.model.CatalogModel;

import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDPCatalogUtil.java
 @description	-		期刊目录表
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDPCatalogUtil {

	private static RaldavanDPCatalogUtil mInstance = null;
	/**
	 * There is one slot, so setting a callback drops the previous one. A query made while the slot
	 * is null still runs but reports nothing.
	 */
	private IDBCallBackInterface.IDBCatalogCallback mIDBCatalogCallback = null;

	public static synchronized RaldavanDPCatalogUtil getInstance() {
		if (mInstance == null)
			mInstance = new RaldavanDPCatalogUtil();
		return mInstance;
	}

	public void setCatalogCallBack(IDBCallBackInterface.IDBCatalogCallback callback) {
		mIDBCatalogCallback = callback;
	}

	/** 页面销毁时调用：回调仍是该页面时清除 */
	public void removeCatalogCallBack(IDBCallBackInterface.IDBCatalogCallback callback) {
		if (mIDBCatalogCallback == callback)
			mIDBCatalogCallback = null;
	}

	public void DBInsertCatalog(String issueid, CatalogModel model) {
		ContentValues values = new ContentValues();
		values.put("issueid", issueid);
		values.put("json", RaldavanDBHelper.toJson(model));
		// replace inserts the row; where it conflicts with an existing key, it overwrites that row
		// instead of failing.
		RaldavanDBHelper.getDB().replace("catalog", null, values);
	}

	/** 本地没有时回调 (-1, null) */
	public void DBGetCatalog(int issueid) {
		List<CatalogModel> list = RaldavanDBHelper.queryList("SELECT json FROM catalog WHERE issueid=?",
				new String[] { String.valueOf(issueid) }, CatalogModel.class);
		if (mIDBCatalogCallback != null) {
			// If several rows share the issueid, only the first one returned is passed on.
			if (list.size() > 0)
				mIDBCatalogCallback.onDBCatalogCallback(0, list.get(0));
			else
				mIDBCatalogCallback.onDBCatalogCallback(-1, null);
		}
	}
}
