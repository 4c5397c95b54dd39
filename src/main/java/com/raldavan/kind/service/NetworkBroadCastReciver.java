/*
 * Broadcast receiver that keeps FusionField.isNetworkConnect in step with connectivity. The
 * constructor sets the flag once from the current state, and each received broadcast recomputes it
 * through NetUtil, treating every state except NETWORN_NONE as connected.
 */
package com.raldavan.kind.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.util.Debug;
import com.raldavan.util.NetUtil;

/**
 * 网络变化广播：更新 FusionField.isNetworkConnect
 */
public class NetworkBroadCastReciver extends BroadcastReceiver {

    public NetworkBroadCastReciver() {
        // 注册时先按当前网络状态设置
        FusionField.isNetworkConnect = NetUtil.getNetworkState(AppHelper.appContext) != NetUtil.NETWORN_NONE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FusionField.isNetworkConnect = NetUtil.getNetworkState(context) != NetUtil.NETWORN_NONE;
        Debug.print("NetworkBroadCastReciver," + intent.getAction() + " isNetworkConnect=" + FusionField.isNetworkConnect);
    }
}
