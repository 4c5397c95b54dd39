/*
 * Builds one usage-log row stamped with the current time and session id, then hands it to the
 * local log database.
 */
package com.raldavan.util;

import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.RaldavanDPLogUtil;
import com.raldavan.kind.model.LogModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 使用日志：记入本地库，下次启动时导出上传
 */
public class LogUtil {

    /**
     * @param page   页面编号
     * @param action 动作，如 "In"、"Out"、"read_open"
     * @param data   附加数据
     */
    public static void record(int page, String action, String data) {
        LogModel model = new LogModel();
        // The time is a 14-digit local stamp, from year down to second, with no separators.
        model.time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        model.sessionid = FusionField.sessionId;
        model.page = page;
        model.action = action;
        model.data = data;
        RaldavanDPLogUtil.getInstance().DBInsertLog(model);
    }
}
