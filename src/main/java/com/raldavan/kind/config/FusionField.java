/*
 * Holds app-wide state in static fields: the server addresses, challenge code, device id and
 * server time filled in by the init request, plus login and reading flags. Values from init live
 * only in memory and keep their initial values until doGetInitFromServer succeeds. Login state,
 * the VIP end date and the reader flag go through PreferenceUtils as int values and survive
 * restarts. getUserHash recomputes the user hash on every call from the saved user name and the
 * current challenge code, so its result changes whenever init brings a new challenge code.
 */
package com.raldavan.kind.config;

import com.raldavan.apputils.resHash.hashjni;
import com.raldavan.util.PreferenceUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 全局数据：init 服务器返回的各服务器地址、挑战码、服务器时间等，以及登录和阅读状态
 */
public class FusionField {
    /** 页面/用户 hash 计算 */
    public static hashjni gReshash = new hashjni();
    /** 正在下载的期刊 issueid */
    public static Map<Integer, Integer> gMapDownloadIssue = new HashMap<Integer, Integer>();
    /** 期刊的阅读页码 issueid -> page index */
    public static Map<Integer, Integer> gMapIndexPager = new HashMap<Integer, Integer>();
    /** 设备信息 json，随请求提交 */
    public static JSONObject deviceJson;
    public static boolean isNetworkConnect = true;
    public static String sessionId = "";
    public static String deviceToken = "";
    /** 本次运行中登录用的密码，只留在内存里，供登录界面回填 */
    public static String userPassword = "";

    /**
     * Preference keys; the booleans stored under them are written as int 1 or 0.
     */
    private static final String KEY_ISLOGINED = "islogined";
    private static final String KEY_READERLAND = "readerlandflag";
    private static final String KEY_ROLEENDDATE = "userroleenddate";

    /**
     * Overwritten as a group by doGetInitFromServer; until then each keeps its initial value here.
     */
    private static String business_server = "";
    private static String ids_server = "";
    private static String log_server = "";
    private static String page_server = "";
    private static String purchase_server = "";
    private static String share_server = "";
    private static String url_server = "";
    private static String download_server = "";
    private static String challengcode = "";
    private static int share_page = 0;
    private static String deviceId = "";
    /**
     * Stays null until init stores it; getServerTime substitutes the local time while it is null
     * or too short.
     */
    private static String serverTime;

    /**
     * Kept in memory only, so these reset to 0 and false on each process start.
     */
    private static int singleTotal = 0;
    private static int market_price = 0;
    private static boolean newMessageFlag = false;
    private static boolean messageMain = false;

    /* ---------------- 服务器地址 ---------------- */

    public static String getbusiness_server() {
        return business_server;
    }

    public static void setbusiness_server(String server) {
        business_server = server;
    }

    public static String getids_server() {
        return ids_server;
    }

    public static void setids_server(String server) {
        ids_server = server;
    }

    public static String getlog_server() {
        return log_server;
    }

    public static void setlog_server(String server) {
        log_server = server;
    }

    public static String getpage_server() {
        return page_server;
    }

    public static void setpage_server(String server) {
        page_server = server;
    }

    public static String getpurchase_server() {
        return purchase_server;
    }

    public static void setpurchase_server(String server) {
        purchase_server = server;
    }

    public static String getShare_server() {
        return share_server;
    }

    public static void setShare_server(String server) {
        share_server = server;
    }

    public static String getUrlServer() {
        return url_server;
    }

    public static void setUrlServer(String server) {
        url_server = server;
    }

    public static String getdownload_server() {
        return download_server;
    }

    public static void setdownload_server(String server) {
        download_server = server;
    }

    /* ---------------- init 返回的其它数据 ---------------- */

    public static String getChallengcode() {
        return challengcode;
    }

    public static void setChallengcode(String code) {
        challengcode = code;
    }

    public static int getShare_page() {
        return share_page;
    }

    public static void setShare_page(int count) {
        share_page = count;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    /** 服务器时间 yyyyMMddHHmmss；未取得时为本机当前时间 */
    public static String getServerTime() {
        // A value under 8 characters, null included, falls back to the device clock formatted as
        // 14 digits; a value of 8 or more characters is returned as is, even if it holds only a
        // date.
        if (serverTime == null || serverTime.length() < 8) {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        }
        return serverTime;
    }

    public static void setServerTime(String time) {
        serverTime = time;
    }

    /* ---------------- 用户 ---------------- */

    public static boolean getIsLogined() {
        // Only a stored 1 reads as logged in; a missing key defaults to 0 and reads as false.
        return PreferenceUtils.getInt(KEY_ISLOGINED, 0) == 1;
    }

    public static void setIsLogined(boolean logined) {
        PreferenceUtils.commitInt(KEY_ISLOGINED, logined ? 1 : 0);
    }

    /** VIP 到期日 yyyyMMdd，0 表示不是 VIP */
    public static int getUserRoleEndtate() {
        return PreferenceUtils.getInt(KEY_ROLEENDDATE, 0);
    }

    public static void setUserRoleEndtate(int enddate) {
        PreferenceUtils.commitInt(KEY_ROLEENDDATE, enddate);
    }

    public static void setUserRoleEndtate(String enddate) {
        // Integer.parseInt throws NumberFormatException for a non-numeric string, such as a date
        // with dashes, and nothing is stored in that case.
        setUserRoleEndtate(Integer.parseInt(enddate));
    }

    public static int getUserID() {
        // Read from the "userid" preference, which is written outside this class; gives 0 when
        // absent.
        return PreferenceUtils.getInt("userid", 0);
    }

    public static String getUserHash() {
        // Same computation as the login reply in RaldavanHttpUtil, but it takes the name from the
        // saved "userName" preference instead of a server reply.
        return gReshash.userhash(PreferenceUtils.getString("userName", ""), getChallengcode());
    }

    /* ---------------- 阅读、期刊、消息 ---------------- */

    public static boolean getReaderLandFlag() {
        return PreferenceUtils.getInt(KEY_READERLAND, 0) == 1;
    }

    public static void setReaderLandFlag(boolean flag) {
        PreferenceUtils.commitInt(KEY_READERLAND, flag ? 1 : 0);
    }

    public static int getSingleTotal() {
        return singleTotal;
    }

    public static void setSingleTotal(int total) {
        singleTotal = total;
    }

    public static void setMarket_price(int price) {
        market_price = price;
    }

    public static boolean getNewMessageFlag() {
        return newMessageFlag;
    }

    public static void setNewMessageFlag(boolean flag) {
        newMessageFlag = flag;
    }

    public static boolean getMessageMain() {
        return messageMain;
    }

    public static void setMessageMain(boolean flag) {
        messageMain = flag;
    }
}
