/*
 * Groups the listener interfaces that the local database helpers use to hand back query results,
 * one nested interface per kind of result. In the helpers shown, each query calls its listener
 * directly on the calling thread before it returns. The first int argument is 0 on success, or -1
 * where a single record was not found. The download flag query passes the stored progress and
 * whether a row exists instead.
 */
package com.raldavan.kind.db;

import com.raldavan.kind.model.BuypackageItemModel;
import com.raldavan.kind.model.CatalogModel;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind.model.DownloadItemModel;
import com.raldavan.kind.model.LogModel;
import com.raldavan.kind.model.MessageModel;
import com.raldavan.kind.model.YearContextResponeModel;
import com.raldavan.kind.model.YearItemModel;

import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		IDBCallBackInterface.java
 @description	-		本地数据库查询结果回调
 -------------------------------------------------------------------------------------------------------------------*/
public interface IDBCallBackInterface {

	public interface IDBYearCallback {
		public void onDBYearCallback(int error, List<YearItemModel> items);
	}

	/**
	 * When nothing is stored for that magazine and year, this gets -1 with a newly built empty
	 * model rather than null, so item can be used without a null check.
	 */
	public interface IDBYearContextCallback {
		public void onDBYearContextCallback(int errorcode, YearContextResponeModel item);
	}

	/**
	 * Unlike the year context case, a miss arrives with a null item, so check for null before
	 * using it.
	 */
	public interface IDBCatalogCallback {
		public void onDBCatalogCallback(int errorcode, CatalogModel item);
	}

	public interface IDBBuypackageCallback {
		public void onDBBuypackageCallback(int errorcode, List<BuypackageItemModel> items);
	}

	public interface IDBCollectionCallback {
		public void onDBCollectionCallback(int errorcode, List<ClassContextItemModel> list);
	}

	public interface IDBCollectionQueryCallback {
		public void onCollectionQueryCallback(int errorcode, boolean isExist);
	}

	public interface IDBRecentReaderCallback {
		public void onDBRecentReaderCallback(int errorcode, List<ClassContextItemModel> list);
	}

	public interface IDBDownloadContextCallback {
		public void onDBDownloadContextCallback(int errorcode, List<DownloadItemModel> list);
	}

	/** progress 为已存的下载进度(百分比) */
	public interface IDBDownloadFlagQueryCallback {
		public void onDBDownloadFlagQueryCallback(int progress, boolean isExsit);
	}

	public interface IDBMessageCallback {
		public void onDBMessageCallback(int errorcode, List<MessageModel> items);
	}

	public interface IDBLogCallback {
		public void onDBLogCallback(int error, List<LogModel> modelList);
	}
}
