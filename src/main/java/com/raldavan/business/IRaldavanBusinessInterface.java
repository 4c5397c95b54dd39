/*
 * Callback contracts for network request results and download progress. Each nested interface has
 * a single method that pairs an integer status or error code with the parsed results of one kind
 * of request. Implementers must branch on the code before using the other arguments.
 */
package com.raldavan.business;

import com.raldavan.kind.model.BuypackageItemModel;
import com.raldavan.kind.model.CatalogModel;
import com.raldavan.kind.model.ConfirmItemModel;
import com.raldavan.kind.model.InitModel;
import com.raldavan.kind.model.OrderItemModel;
import com.raldavan.kind.model.PayChannelItemModel;
import com.raldavan.kind.model.UserRoleModel;
import com.raldavan.kind.model.YearContextResponeModel;
import com.raldavan.kind.model.YearResponeModel;

import java.util.List;

/**
 * 业务回调接口：网络请求的结果（在主线程回调）和下载进度
 */
public interface IRaldavanBusinessInterface {

    /** 账户类请求：-1 网络不通，0 失败（obj 为服务器提示），1 成功（obj 为结果） */
    interface IHttpCallback {
        /**
         * obj means different things depending on ErrorCode, so check the code before casting obj.
         */
        void onHttpReturn(int ErrorCode, Object obj);
    }

    /** init 服务器：200 成功，地址等已存入 FusionField */
    interface IHttpInitServerCallback {
        void onHttpInitServerCallback(int status);
    }

    /** 业务服务器 init：-1 网络不通 */
    interface IHttpInitCallback {
        void onHttpInitCallback(int status, InitModel initModel);
    }

    interface IHttpYearCallback {
        void onHttpYearCallback(int errorcode, YearResponeModel item);
    }

    interface IHttpYearContextCallback {
        void onHttpYearContextCallback(int errorcode, YearContextResponeModel item);
    }

    interface IHttpCatalogCallback {
        void onHttpCatalogCallback(int errorcode, CatalogModel item);
    }

    interface IHttpUserRoleCallback {
        void onHttpUserRoleCallback(int status, UserRoleModel item);
    }

    interface IHttpPayInfoCallback {
        /**
         * Delivers two results of one request together: the purchasable packages and the available
         * payment channels.
         */
        void onHttpPayInfoCallback(int status, List<BuypackageItemModel> bItems, List<PayChannelItemModel> pItems);
    }

    /** 下订单：1 成功 */
    interface IHttpOrderCallback {
        void onHttpOrderCallback(int status, String message, OrderItemModel item);
    }

    /** 支付确认：1 成功 */
    interface IHttpConfirmCallback {
        void onHttpConfirmCallback(int status, String message, ConfirmItemModel item);
    }

    /** 意见反馈：status 1 成功，-1 网络不通，其它为服务器拒绝 */
    interface IHttpFeedbackCallback {
        void onHttpFeedbackCallback(int errorcode, int status);
    }

    /** 下载进度：status -1 失败，pre 百分比 */
    interface IDownloadCallback {
        /**
         * issueid lets a listener that follows several downloads tell which issue the progress
         * belongs to.
         */
        void onDownloadCallback(int status, int pre, int issueid);
    }
}
